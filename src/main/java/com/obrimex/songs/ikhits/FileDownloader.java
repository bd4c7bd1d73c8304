/*
 * Runs one HTTP download per request on HelperService's worker thread. It refuses an existing
 * target unless overwrite is set, checks the response code and content type, streams the body into
 * a .part file while broadcasting progress, and renames that file onto the target. The cancelled
 * flag that onDestroy sets is polled between reads.
 */
package com.obrimex.songs.ikhits;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH. Sends DOWNLOADING, PROGRESS now and then,
 * and one of DOWNLOADED, ERROR (with EXTRA_ERROR_MESSAGE) or CANCELLED. The bytes go to a file
 * beside the target that takes its place only when complete.
 */
public class FileDownloader extends HelperService {

    /**
     * Example: a 150000-byte body read in full 8192-byte buffers reports at 65536 and 131072
     * bytes; the last 18928 bytes send no PROGRESS.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    public FileDownloader() {
        // 0 means no foreground notification.
        super(0);
    }

    @Override
    String handle(Intent request, Intent result) throws Exception {
        // Sent before any check, so a refused request also broadcasts DOWNLOADING first.
        send("DOWNLOADING", result);
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // Refused before connecting, so no request reaches the server.
        if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "File exists: " + target);
            return "ERROR";
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                request.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
        File part = new File(target.getPath() + ".part");
        try {
            String accept = request.getStringExtra("com.obrimex.songs.ikhits.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE,
                        "HTTP " + code + " " + connection.getResponseMessage());
                return "ERROR";
            }
            // String.valueOf turns a missing type into "null". Parameters are cut, so "text/html;
            // charset=utf-8" becomes text/html, and it is lowercased, so listed types must be
            // lowercase to match.
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(
                    "com.obrimex.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type.toLowerCase(Locale.ROOT))) {
                result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, "Unacceptable content type " + type);
                return "ERROR";
            }
            // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
            // unchanged.
            long total = connection.getContentLength();
            long bytes = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked only after a read returns, so a blocked read delays cancelling until
                    // data or an error arrives.
                    if (cancelled) {
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        result.putExtra("com.obrimex.songs.ikhits.extra.PROGRESS_BYTES", bytes);
                        result.putExtra("com.obrimex.songs.ikhits.extra.TOTAL_BYTES", total);
                        send("PROGRESS", result);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(target)) {
                throw new IOException("Unable to move the download to " + target);
            }
            return "DOWNLOADED";
        }
        finally {
            // Runs on every exit. After a successful rename the .part file is gone and this does
            // nothing; otherwise it removes the partial bytes.
            part.delete();
            connection.disconnect();
        }
    }
}
