package com.obrimex.songs.ikhits;

import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Reads the cache file named by EXTRA_FILENAME and registers its map under that name: LOADED,
 * FILE_NOT_FOUND (no file, or one marked not found), ERROR or CANCELLED.
 */
public class AudioCacheLoader extends HelperService {

    /**
     * 0 means the loader runs without a foreground notification.
     */
    public AudioCacheLoader() {
        super(0);
    }

    @Override
    String handle(Intent request, Intent result) throws Exception {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(filename);
        // A name marked not found counts as missing even when a file of that name exists. Only
        // writeCache clears the mark, when it saves that name.
        if (getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_" + filename, false) || !file.exists()) {
            return "FILE_NOT_FOUND";
        }
        AudioCacheService.putCache(filename, readCache(file));
        return "LOADED";
    }
}
