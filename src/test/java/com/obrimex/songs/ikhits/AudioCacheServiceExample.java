package com.obrimex.songs.ikhits;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

/**
 * Runs AudioCacheService as an app uses it, with Robolectric as its host. Robolectric creates
 * services but only records the ones they start, so this does the rest of the host's part: it
 * starts each recorded service (create, then the start command), destroys a service once it
 * stopped itself, and runs the main looper until no work is left. The tests use the same host.
 *
 *   mvn -q test -Dtest=AudioCacheServiceExample -Dsteps="switch:songs.cache,download:URI,save"
 *
 * Steps: switch:NAME, download:URI, delete:URI, save[:NAME], load[:NAME], merge:NAME.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

    /**
     * Only these outcomes of AudioCacheService are recorded. The helper services' own broadcasts
     * carry other action names and are not.
     */
    private static final String[] BROADCASTS = {"DOWNLOADED", "DOWNLOADING", "DELETED",
            "STATUS_CHANGE", "LOADED", "SAVED", "ERROR", "CANCELLED", "ALREADY_IN_CACHE"};

    Application app;
    AudioCacheService service;
    final List<Intent> broadcasts = new ArrayList<>();
    boolean print;
    /**
     * Keyed by class name, so each service class has one instance that takes all its start
     * commands, as on Android.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The last start id given to each service. A stopSelf with an older id does not count as
     * stopped.
     */
    private final Map<String, Integer> startIds = new HashMap<>();

    /**
     * Creates AudioCacheService as Android does, with external storage mounted, binds to it and
     * records the broadcasts it sends.
     */
    @SuppressWarnings("unchecked")
    AudioCacheService start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric resets Android's static state for each test, as a new process would have
        // it, but not the Support Library's: its LocalBroadcastManager starts anew here.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Storage must read as mounted for the service to use its cache folder.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS) {
            filter.addAction("com.obrimex.songs.ikhits.AudioCache.broadcast." + name);
        }
        // Needed to match, since HelperService broadcasts carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println("  " + shortName(intent.getAction()) + " " + extras(intent));
                }
            }
        }, filter);
        ServiceController<AudioCacheService> controller =
                Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        startIds.put(AudioCacheService.class.getName(), 0);
        Intent intent = new Intent(app, AudioCacheService.class);
        // onBind is called directly rather than through bindService. The cast holds because
        // AudioCacheService returns a LocalBinder of itself.
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(intent)).getService();
        return service;
    }

    /**
     * Destroys AudioCacheService, as Android does when the app lets it go, and finishes the work
     * that starts.
     */
    void stop() throws Exception {
        // Removed without the stopped check, then runHost runs whatever the destroy started.
        running.remove(AudioCacheService.class.getName()).destroy();
        runHost();
    }

    void step(String step) throws Exception {
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String argument = colon < 0 ? "" : step.substring(colon + 1);
        Intent intent = new Intent(app, AudioCacheService.class);
        if (verb.equals("switch")) {
            // switch calls the service directly, so there is no intent to start.
            service.switchCache(argument, false);
            intent = null;
        }
        else if (verb.equals("download")) {
            intent.setAction(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, argument);
        }
        else if (verb.equals("delete")) {
            intent.setAction(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, argument);
        }
        else if (verb.equals("save")) {
            intent.setAction(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, argument);
        }
        else if (verb.equals("load")) {
            intent.setAction(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, argument);
        }
        else if (verb.equals("merge")) {
            // merge starts AudioCacheLoader itself with EXTRA_MERGE_AND_DELETE instead of going
            // through AudioCacheService.
            intent = new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, argument)
                    .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
        }
        else {
            throw new IllegalArgumentException("Unknown step " + step);
        }
        if (intent != null) {
            app.startService(intent);
        }
        runHost();
    }

    /**
     * Starts every service the app asked to start and runs the main looper, until no service is
     * left at work and no file deletion is pending.
     */
    void runHost() throws Exception {
        // 6000 rounds with 10 ms sleeps gives the services about a minute before the host gives
        // up.
        for (int round = 0; round < 6000; round++) {
            // An empty task queued behind any pending FileDeleter tasks on AsyncTask's serial
            // executor. Waiting for it waits for every deletion queued before it.
            FutureTask<Void> deletions = new FutureTask<>(new Runnable() {
                @Override
                public void run() {
                }
            }, null);
            AsyncTask.SERIAL_EXECUTOR.execute(deletions);
            deletions.get();
            // Runs the main-thread work that was posted: deletion results, stopSelf posts and
            // broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            // One service is started per round, then the loop begins again, so services started in
            // turn run in the order they were asked for.
            if (next != null) {
                startService(next);
                continue;
            }
            boolean busy = false;
            for (String name : new ArrayList<>(running.keySet())) {
                ShadowService shadow = shadowOf(running.get(name).get());
                // Mirrors stopSelf(startId): a service counts as stopped only when its last
                // stopSelf carried the latest start id.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == startIds.get(name)) {
                    running.remove(name).destroy();
                }
                else if (!name.equals(AudioCacheService.class.getName())) {
                    busy = true;
                }
            }
            if (!busy) {
                return;
            }
            // Gives the worker threads time to finish.
            Thread.sleep(10);
        }
        throw new AssertionError("The services did not finish their work");
    }

    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // Created once. Later intents for the same class go to this instance.
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            running.put(name, controller);
            startIds.put(name, 0);
        }
        // Start ids count up from 1 for each service.
        startIds.put(name, startIds.get(name) + 1);
        controller.withIntent(intent).startCommand(0, startIds.get(name));
    }

    static String shortName(String action) {
        // For example "...broadcast.SAVED" gives "SAVED".
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private static String extras(Intent intent) {
        StringBuilder text = new StringBuilder();
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                text.append(shortName(key)).append('=').append(intent.getExtras().get(key)).append(' ');
            }
        }
        return text.toString().trim();
    }

    private static void list(String title, File folder) {
        System.out.println(title + " " + folder);
        // null when the folder does not exist.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                System.out.println("  " + file.getName() + " " + file.length());
            }
        }
    }

    /**
     * Runs the steps, printing each broadcast when print is set, and returns the URIs named.
     */
    Set<String> run(String steps) throws Exception {
        start();
        Set<String> uris = new LinkedHashSet<>();
        for (String step : steps.split(",")) {
            step = step.trim();
            // Skips the empty piece that "" or a trailing comma leaves.
            if (step.length() > 0) {
                if (print) {
                    System.out.println("> " + step);
                }
                step(step);
                // "download:" with no URI is still run, but it names no URI to list.
                if ((step.startsWith("download:") || step.startsWith("delete:")) && !step.endsWith(":")) {
                    uris.add(step.substring(step.indexOf(':') + 1));
                }
            }
        }
        return uris;
    }

    /**
     * Prints each broadcast, then the item of each URI named in the steps and the files.
     */
    @Test
    public void run() throws Exception {
        print = true;
        // With no -Dsteps property, no steps run and only the folders are printed.
        for (String uri : run(System.getProperty("steps", ""))) {
            CacheItem item = service.getItem(uri);
            System.out.println("item " + uri + ": " + item.status + " downloaded=" + item.downloaded
                    + " path=" + item.path + " file=" + service.getCachedFileName(uri));
        }
        list("cache folder", new File(service.getCachePath()));
        list("files folder", app.getFilesDir());
    }
}
