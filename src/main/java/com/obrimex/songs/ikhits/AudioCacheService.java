/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI and hands the real work to
 * other services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) through
 * intents. Four inner receivers listen on LocalBroadcastManager for those services' results and
 * turn them into this service's own broadcasts. Maps pass to and from the workers by file name
 * through the static cacheMap registry, because the intents carry only the name. loadingFileName,
 * savingFileName and pendingFileName keep one load and one save tracked at a time, and a load
 * asked for during a save waits until that save ends. activeDownloads and pendingDownloads count
 * queued downloads, so the service leaves the foreground and saves a changed cache only when the
 * last one finishes.
 */
package com.obrimex.songs.ikhits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started service through onStartCommand and as a bound one through onBind, and serves
 * every AudioCacheManager query from the map held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Actions dispatched by onStartCommand; an intent with an action other than these is accepted
     * and does nothing.
     */
    public static final String ACTION_START = "com.obrimex.songs.ikhits.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.obrimex.songs.ikhits.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.obrimex.songs.ikhits.AudioCache.action.DELETE";
    public static final String ACTION_SET_ITEM = "com.obrimex.songs.ikhits.AudioCache.action.SET_ITEM";
    public static final String ACTION_LOAD_CACHE = "com.obrimex.songs.ikhits.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.obrimex.songs.ikhits.AudioCache.action.SAVE_CACHE";

    /**
     * Extra keys read from incoming command intents and written onto the intents sent to the
     * worker services.
     */
    public static final String EXTRA_TO_PATH = "com.obrimex.songs.ikhits.extra.TO_PATH";
    public static final String EXTRA_FROM_URI = "com.obrimex.songs.ikhits.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "com.obrimex.songs.ikhits.extra.OVERWRITE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.obrimex.songs.ikhits.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_AUTOPLAY = "com.obrimex.songs.ikhits.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.obrimex.songs.ikhits.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_FILENAME = "com.obrimex.songs.ikhits.extra.FILENAME";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obrimex.songs.ikhits.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.obrimex.songs.ikhits.extra.TIMESTAMP";

    /**
     * Actions of the local broadcasts this service sends; each is sent with CATEGORY_DEFAULT, so
     * receivers must include that category in their filters.
     */
    public static final String ACTION_DOWNLOADED = "com.obrimex.songs.ikhits.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.obrimex.songs.ikhits.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DELETED = "com.obrimex.songs.ikhits.AudioCache.broadcast.DELETED";
    public static final String ACTION_STATUS_CHANGE = "com.obrimex.songs.ikhits.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_LOADED = "com.obrimex.songs.ikhits.AudioCache.broadcast.LOADED";
    public static final String ACTION_SAVED = "com.obrimex.songs.ikhits.AudioCache.broadcast.SAVED";
    public static final String ACTION_ERROR = "com.obrimex.songs.ikhits.AudioCache.broadcast.ERROR";
    public static final String ACTION_CANCELLED = "com.obrimex.songs.ikhits.AudioCache.broadcast.CANCELLED";

    /**
     * EXTRA_MERGE_AND_DELETE is read only from loader broadcasts; the other keys go on this
     * service's outgoing broadcasts.
     */
    public static final String EXTRA_STATUS = "com.obrimex.songs.ikhits.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.obrimex.songs.ikhits.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.obrimex.songs.ikhits.extra.FILE";
    public static final String EXTRA_MERGE_AND_DELETE = "com.obrimex.songs.ikhits.extra.MERGE_AND_DELETE";

    /**
     * Size passed to every AudioCacheMap this service creates, through getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Handles AudioCacheLoader results; a result counts only when its file name matches
     * currentFileName or loadingFileName, or when it is a merge-and-delete load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded file takes one of three paths: merge-and-delete into the current cache,
            // adoption as the current cache, or a stale load that is only cleared.
            if ("com.obrimex.songs.ikhits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        // The merge happens only for a file other than the current one and only if
                        // the loader registered a map under its name; otherwise nothing changes
                        // and no LOADED broadcast goes out.
                        boolean merged = false;
                        //merge the current cache into the loaded one, keep it under the current
                        //filename and drop the loaded file
                        if (!fileName.equals(currentFileName)) {
                            // getCache returns null when the loader left no registry entry for
                            // this name, which skips the whole merge.
                            AudioCacheMap tmp = getCache(fileName);
                            if (tmp != null) {
                                // Rewires the loaded map so its deletes and status changes report
                                // to this service, as the current map's did.
                                tmp.callback = cacheCallback;
                                tmp.listener = statusListener;
                                // Merging is skipped when both references are the same map or
                                // there is no current map, so a map is never merged into itself.
                                if (tmp != cache && cache != null) {
                                    tmp.merge(cache);
                                }
                                cache = tmp;
                                // Registering the merged map under the current name makes later
                                // saves, which look the map up by currentFileName, write it to the
                                // current file.
                                putCache(currentFileName, cache);

                                //delete the loaded cache file from disk
                                File file = getFileStreamPath(fileName);
                                // The loaded file is deleted on disk without waiting; the empty
                                // callback means a failed delete is neither retried nor reported.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // Records a notfound_ flag for the merged name and drops its
                                // registry entry, so only the current name keeps the merged map.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMap != null) {
                                    cacheMap.remove(fileName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Bumping lastUpdateTime above lastSaveTime makes hasChanged true, so
                            // the merged result is written by the next saveCurrentIfChanged.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if (fileName.equals(currentFileName)) {
                        // Merging with true keeps entries added in memory while the load ran, when
                        // the registry map differs from the current one.
                        switchCache(fileName, true);
                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared last, so a later loadCache for this name is no longer taken for
                        // a duplicate and ignored.
                        loadingFileName = "";
                    }
                    else if (fileName.equals(loadingFileName)) {
                        // The client switched away while this load ran: its result is not used,
                        // but the name must be cleared so a later load of it is accepted.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.obrimex.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancellations for any name other than the load in flight are ignored.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.obrimex.songs.ikhits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A failed merge-and-delete load is ignored, so the current cache and its name
                // stay as they were.
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.obrimex.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A missing merge source is only flagged in preferences; a missing normal load is
                // reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Set up once in onCreate and unregistered in onDestroy; a null value means it is not
     * registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, "" when there is none; loadCache uses it to drop a second
     * request for the same name.
     */
    private String loadingFileName;
    /**
     * Static registry shared with the worker services, created lazily by putCache; a
     * ConcurrentHashMap, so lookups from several threads see whole entries.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * Every call counts one more active download; the receivers count it back down. Repeated
     * startForeground calls reuse the same notification id, so one notification stands for all
     * downloads.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored. A null cache removes the entry, because ConcurrentHashMap
     * rejects null values.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (cacheMap == null) {
            cacheMap = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            cacheMap.put(filename, cache);
        }
        else {
            cacheMap.remove(filename);
        }
    }

    /**
     * Sets a notfound_<name> flag in the private AudioCacheService preferences; an empty or null
     * name writes nothing. apply() writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Requests for the name already being saved are dropped. A different name starts another saver
     * and replaces savingFileName, so results for the earlier one are then ignored by the saver
     * receiver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0
                && cache != null
                && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver gets only the file name, so the map is registered first for the saver to
            // look up.
            putCache(filename, cache);

            intent.putExtra(EXTRA_FILENAME, filename);
            savingFileName = filename;
            // The start time, not the end time, becomes lastSaveTime when SAVED arrives, so
            // updates made during the save still count as changes.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for an empty name, a registry not yet created, or a name with no entry.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            AudioCacheMap tmp = null;
            if (cacheMap != null) {
                tmp = cacheMap.get(filename);
            }
            return tmp;
        }
        return null;
    }

    /**
     * Handles AudioCacheSaver results; only the save named in savingFileName is acted on.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrimex.songs.ikhits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a successful save advances lastSaveTime, so after a cancel or error
                    // hasChanged() stays true and the cache is saved again later. It takes the
                    // time the save started, so changes made while it ran are saved later too.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // savingFileName must be cleared before loadCache runs, or loadCache would see
                    // a save in progress and defer the load again.
                    savingFileName = "";
                    // Starts a load that loadCache deferred during the save; the name is cleared
                    // here as well as inside loadCache.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.obrimex.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // After a cancel, lastSaveTime keeps its old value, so hasChanged stays true and
                // the next saveCurrentIfChanged tries again.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.obrimex.songs.ikhits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Error ends the save like a cancel but sends the generic error broadcast; a
                // deferred load still starts.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Set in onCreate; every broadcast method uses it, so none can run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, "" when none; while it is set, loadCache defers loads into
     * pendingFileName.
     */
    private String savingFileName;

    /**
     * Handles AudioCacheUpdater results for downloads that finished after the user switched to
     * another cache file, as forwarded by FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obrimex.songs.ikhits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The KEY extra carries the source URI, and PATH the downloaded file, as set when
                // the download was forwarded.
                String fromUri = intent.getStringExtra("com.obrimex.songs.ikhits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String path = intent.getStringExtra("com.obrimex.songs.ikhits.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    // Autoplay fires the caller's pending intent; a cancelled one is ignored and
                    // the result is still recorded.
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                //exceptions are ignored
                            }
                        }
                    }
                    // Example: a download queued under file A while B is now current stays in
                    // pendingDownloads, because the DOWNLOADED handler skipped it; it is counted
                    // down here. A URI not pending was never counted, so it is only broadcast.
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        // pendingDownloads is set to null when it empties, so isPending and
                        // addPendingDownload must handle null.
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);

                        --activeDownloads;
                        // Clamped at zero so an extra finish cannot push the count negative; at
                        // zero the cache is saved if changed and the foreground notification is
                        // removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(fromUri, path);
                    }
                }
            }
            else if ("com.obrimex.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled forwarded download only balances the count; no broadcast goes out.
                String fromUri = intent.getStringExtra("com.obrimex.songs.ikhits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.obrimex.songs.ikhits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A forwarded error is handled like a cancel: no broadcast, only the pending set
                // and count are updated.
                String fromUri = intent.getStringExtra("com.obrimex.songs.ikhits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose map is in cache, "" until switchCache runs; each download intent is
     * stamped with it.
     */
    String currentFileName = "";
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Milliseconds from System.currentTimeMillis; lastUpdateTime moves on each status change and
     * load, lastSaveTime only on a successful save.
     */
    private long lastUpdateTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * A load asked for while a save ran; the saver receiver starts it once the save ends, and a
     * later request replaces it.
     */
    private String pendingFileName = "";
    /**
     * Foreground starts not yet matched by a finish; it is clamped at zero, never below.
     */
    private int activeDownloads;
    /**
     * URIs queued but not yet finished; null rather than empty, so each use checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Turns the map's delete results into DELETED or ERROR broadcasts; set on every map this
     * service adopts.
     */
    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String fromUri, String path, boolean successful) {
            if (successful) {
                broadcastDeleted(fromUri, path);
            }
            else {
                broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    } ;
    /**
     * The current map; replaced by switchCache and merges, and null after onDestroy.
     */
    AudioCacheMap cache;

    /**
     * Each status change marks the cache as changed for hasChanged, broadcasts it, and forwards it
     * to listener when one is set.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Built once and reused, so progress updates change the same notification; "audio_cache"
     * matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet drops duplicates, so a URI announced more than once stays one entry.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Handles FileDownloader broadcasts; a result counts if it belongs to the current file or its
     * URI is already marked downloaded in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The cache file name stamped onto the download when it was queued; it tells results
            // for the current file apart from those for a file switched away from.
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean current = filename != null && filename.equals(currentFileName);

            if ("com.obrimex.songs.ikhits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING adds to pendingDownloads but does not raise activeDownloads;
                    // only downloadFile counts through startForegroundNotification.
                    if (current || cache.isDownloaded(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            if ("com.obrimex.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isDownloaded(fromUri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status, so listeners that read the
                        // item on the status change already see it downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    //exceptions are ignored
                                }
                            }
                        }
                        // Taken before the URI leaves pendingDownloads, because isPending would
                        // return false after the removal.
                        boolean countsAsActive = current || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);

                        // Only downloads counted earlier are counted down, so results for other
                        // files do not lower activeDownloads.
                        if (countsAsActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a non-current file the result is also sent to AudioCacheUpdater, which
                    // records it in that file's cache and reports back to the updater receiver.
                    if (!current) {
                        //the download belongs to another cache file: let AudioCacheUpdater record it there
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Nothing is forwarded without both a cache file name and a target path.
                        if (filename != null && !filename.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent svc = new Intent("com.obrimex.songs.ikhits.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            //copy all extras of the download broadcast
                            // All download extras are copied first so autoplay and the pending
                            // intent reach the updater; the three puts after this override the
                            // keys the updater reads.
                            svc.putExtras(intent.getExtras());
                            svc.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                            svc.putExtra("com.obrimex.songs.ikhits.extra.KEY", fromUri);
                            svc.putExtra("com.obrimex.songs.ikhits.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, svc);
                        }
                    }
                }
            }
            else if ("com.obrimex.songs.ikhits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isDownloaded(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.obrimex.songs.ikhits.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.obrimex.songs.ikhits.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // Shows only the file name: "/a/b/song.mp3" becomes "song.mp3"; a path
                        // with only backslashes is split at the last one, and a path with neither
                        // separator is kept whole.
                        final String nameOnly;
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                nameOnly = path.substring(pos + 1);
                            }
                            else {
                                nameOnly = path;
                            }
                        }
                        else {
                            nameOnly = "";
                        }
                        // The int casts keep only the low 32 bits, so byte counts above
                        // Integer.MAX_VALUE come out wrapped; missing extras give 0 for both
                        // values.
                        Notification notification = getNotificationBuilder()
                                .setContentText(nameOnly)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the id passed to startForeground, so the foreground notification
                        // itself shows the progress.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.obrimex.songs.ikhits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isDownloaded(fromUri)) {
                        // The status becomes CANCELLED before the accounting, so listeners hear of
                        // it even for downloads that were never counted.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.obrimex.songs.ikhits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (current || cache.isDownloaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // The downloader's message goes out under EXTRA_FILE; without one,
                        // broadcastError sends an empty EXTRA_FILE.
                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(ACTION_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        // Same accounting as for a cancel: counted downloads leave the pending set
                        // and lower the active count.
                        if (current || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Saves the current map under any given name; startSaver ignores an empty name.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * These setters do nothing when cache is null, which it is after onDestroy.
     */
    public final void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    public final void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(fromUri, progress, status);
        }
    }

    public final void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Every broadcast method below builds a new intent with CATEGORY_DEFAULT and sends it through
     * broadcaster, which must be set by onCreate.
     */
    final void broadcastDownloading(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Its action has no public constant, so receivers must match this literal string.
     */
    private void broadcastAlreadyInCache(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.obrimex.songs.ikhits.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum constant's name, so receivers must turn it back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(String filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, filename);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries no error message, only an empty EXTRA_FILE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * False when the set is null or the URI is null.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    private AudioCacheManager.StatusListener listener;

    /**
     * If the registry holds a map for the name, it is rewired and adopted, with the current
     * entries merged in when merge is true and the maps differ. Otherwise an empty map is
     * registered under the name and a load is started; the loader receiver adopts the result when
     * it arrives.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap tmp = getCache(filename);
        if (tmp != null) {
            tmp.callback = cacheCallback;
            tmp.listener = statusListener;
            if (merge && this.cache != null && tmp != this.cache) {
                tmp.merge(this.cache);
            }
            this.cache = tmp;
        }
        else {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
            cache.listener = statusListener;
            putCache(filename, cache);
            loadCache(filename);
        }
        currentFileName = filename;
    }

    /**
     * Queues a download with no overwrite and no autoplay.
     */
    public final boolean download(final String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    public final boolean downloadFile(final String fromUri, boolean overwriteEvenIfExists,
                                      final boolean autoplay, final PendingIntent autoplayIntent) {
        // A URI already pending returns true without queuing a second download.
        if (isPending(fromUri)) {
            return true;
        }

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file still exists is reported ready; if the file is gone, the
            // code falls through and downloads it again.
            if (!overwriteEvenIfExists && cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                final File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // With no storage the method returns false and the map is left unchanged.
            if (StorageUtils.isStorageAvailable()) {
                final String dirStr = cache.getDirectory();
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                final File dir = new File(dirStr);
                dir.mkdirs();
                // The path is set before the intent is built, so the map and the downloader agree
                // on where the file goes.
                String toPath = cache.createPath(fromUri);
                cache.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                intent.putExtra("com.obrimex.songs.ikhits.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Lets the receivers tell whether a result still belongs to the current file, if
                // the user switches files while the download runs.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra(EXTRA_OVERWRITE, false);

                // Tells the downloader to reject text/html responses.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.obrimex.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Goes to the foreground only here, once the download is really queued, so the
                // early-return paths above leave the counter as it was.
                startForegroundNotification(notification);
                startService(intent);
                // Being pending is what lets the receivers count this download back down, and what
                // makes a repeat call return early.
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    public final String getCachePath() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Returns true once a delete is accepted, even if the path is empty or the file is already
     * gone; success or failure of a real delete comes later by broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0 && StorageUtils.isStorageAvailable()
                    && cache.isCached(fromUri)) {
                final String path = cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    final File file = new File(path);
                    if (file.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.Callback() {
                            @Override
                            public void onResult(boolean result) {
                                // Runs when FileDeleter finishes; the entry is marked not
                                // downloaded and READY only if the delete worked.
                                if (result) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                }
                                else {
                                    broadcastErrorMessage(fromUri, AudioCacheService.this
                                            .getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    }
                    else {
                        // A missing file only resets the flags; no DELETED broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getItem(final String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        // Without a map the caller gets CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    public final boolean isDownloaded(final String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public final boolean isCached(final String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getCachedPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final String getCachedFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    public AudioCacheService() {
        // A map exists from construction, before onCreate; it has no status listener until
        // onCreate sets one.
        cache = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder around this instance.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, where a notification must name one;
        // IMPORTANCE_LOW, no lights and no vibration keep download notices quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A null or AudioCacheMap.EMPTY map is replaced, so the listener is never set on the EMPTY
        // instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheCallback);
        }
        cache.listener = statusListener;

        // Each receiver is registered only once; onDestroy sets them back to null.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obrimex.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.obrimex.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.obrimex.songs.ikhits.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.obrimex.songs.ikhits.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.obrimex.songs.ikhits.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obrimex.songs.ikhits.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.obrimex.songs.ikhits.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.obrimex.songs.ikhits.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, intentFilter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obrimex.songs.ikhits.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.obrimex.songs.ikhits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.obrimex.songs.ikhits.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.obrimex.songs.ikhits.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obrimex.songs.ikhits.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.obrimex.songs.ikhits.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.obrimex.songs.ikhits.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker result arrives during teardown.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save runs before cache is nulled; startSaver registers the map, so the saver can
        // still read it.
        saveCurrentIfChanged();
        if (cache != null) {
            // Detaches the map, which may stay in the static registry, from this service's
            // callbacks.
            cache.listener = null;
            cache.callback = null;
        }
        cache = null;

        super.onDestroy();
    }

    private void saveCurrentIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Example: updates at 1000 ms and last save at 900 ms give true; a save that started at 1200
     * ms sets lastSaveTime to 1200, giving false until the next update.
     */
    private boolean hasChanged() {
        return (lastUpdateTime > lastSaveTime);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry an action; without one, equals throws a NullPointerException.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to currentFileName; if both are empty, startSaver ignores
            // the request.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED unset, the save always runs.
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; loadCache ignores an empty name.
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            //not handled
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwriteEvenIfExists = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            // The result is ignored; callers learn the outcome from the broadcasts.
            downloadFile(fromUri, overwriteEvenIfExists, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        //prevent recreation
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //have onRebind called when clients bind again
        return true;
    }

    /**
     * Starts AudioCacheLoader for a file, or defers it in pendingFileName while a save runs. A
     * request for the name already being loaded is ignored, and a matching deferred load is
     * cleared since this load covers it.
     */
    final void loadCache(String filename) {
        // An empty name is ignored, as is a name already loading.
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFileName)) {
            // The deferred name is started by the saver receiver when the save ends; a later
            // request replaces it, so only the last one waits.
            if (savingFileName != null && savingFileName.length() > 0) {
                pendingFileName = filename;
                return;
            }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            // Set before the service starts, so a repeat request arriving meanwhile is ignored.
            loadingFileName = filename;
            startService(intent);

            if (filename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }
}
