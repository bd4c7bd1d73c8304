package com.obrimex.songs.ikhits;

import android.content.Intent;

/**
 * Writes the map registered under EXTRA_FILENAME to the file of that name: SAVED, ERROR or
 * CANCELLED.
 */
public class AudioCacheSaver extends HelperService {

    public AudioCacheSaver() {
        // Runs in the foreground with notification id 1.
        super(1);
    }

    @Override
    String handle(Intent request, Intent result) throws Exception {
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Nothing is registered under the name, so the file is left as it is.
        if (cache == null) {
            return "ERROR";
        }
        writeCache(filename, cache);
        return "SAVED";
    }
}
