package com.obrimex.songs.ikhits;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the services AudioCacheService starts for its files and downloads. Requests run one at
 * a time on a worker thread, in the order they came; each ends in one local broadcast named
 * "<class name>.broadcast.<outcome>" that carries all the extras of its request, and the service
 * stops itself when none is left. Once stopped, the requests still waiting end in CANCELLED.
 */
abstract class HelperService extends Service {

    /**
     * 0 means no foreground notification.
     */
    private final int notificationId;
    /**
     * One thread per service: its requests never overlap and run in the order they arrived.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set on the main thread in onDestroy and read on the worker; volatile lets the worker see it.
     */
    volatile boolean cancelled;

    /**
     * A service started with startForegroundService passes the id of its notification, others 0.
     */
    HelperService(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Does the work of one request and returns its outcome; extras of the result go into result.
     */
    abstract String handle(Intent request, Intent result) throws Exception;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Called on every start command, before the work is queued. A service started with
        // startForegroundService must call startForeground soon after it starts.
        if (notificationId != 0) {
            startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                    .setContentTitle(getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setOngoing(true)
                    .build());
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The result begins as a copy of the request's extras, so every broadcast carries
                // them.
                Intent result = new Intent().putExtras(intent);
                // Stays CANCELLED when the service was destroyed before this request ran.
                String outcome = "CANCELLED";
                try {
                    if (!cancelled) {
                        outcome = handle(intent, result);
                    }
                }
                catch (Exception e) {
                    // Any exception, such as a failed read, write or rename, ends in ERROR
                    // carrying the exception's text.
                    outcome = "ERROR";
                    result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
                }
                send(outcome, result);
                // Posted only after the broadcast. stopSelf(startId) stops the service only when
                // startId is the latest, so a request that arrived meanwhile keeps it running.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf(startId);
                    }
                });
            }
        });
        // Not restarted after the process is killed, so requests still waiting are lost.
        return START_NOT_STICKY;
    }

    final void send(String outcome, Intent result) {
        Intent intent = new Intent(result);
        // For example "com.obrimex.songs.ikhits.FileDownloader.broadcast.DOWNLOADED".
        intent.setAction(getClass().getName() + ".broadcast." + outcome);
        // A filter matches only when it lists every category of the intent, so receivers must add
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    final AudioCacheMap readCache(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return AudioCacheMap.read(in);
        }
        finally {
            in.close();
        }
    }

    /**
     * Writes a new file beside the old one and only then puts it in the old one's place. Saving a
     * name clears the mark that it was not found.
     */
    final void writeCache(String filename, AudioCacheMap cache) throws IOException {
        File file = getFileStreamPath(filename);
        // A failure while writing leaves the old file whole; only a complete file replaces it.
        File tmp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            cache.write(out);
        }
        finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Unable to replace " + file);
        }
        // apply writes the preferences in the background.
        getSharedPreferences("AudioCacheService", MODE_PRIVATE).edit()
                .remove("notfound_" + filename).apply();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // These services are only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // shutdown still runs the queued requests, but they see cancelled and end in CANCELLED. A
        // running download notices at its next read.
        cancelled = true;
        executor.shutdown();
        super.onDestroy();
    }
}
