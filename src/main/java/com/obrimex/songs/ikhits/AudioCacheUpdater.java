package com.obrimex.songs.ikhits;

import android.content.Intent;

import java.io.File;

/**
 * Records a finished download in a cache file that is not the current one: the map in memory, else
 * the one in the file, else a new one, gets KEY downloaded at PATH and is written back. SAVED,
 * ERROR or CANCELLED.
 */
public class AudioCacheUpdater extends HelperService {

    public AudioCacheUpdater() {
        super(2);
    }

    @Override
    String handle(Intent request, Intent result) throws Exception {
        // The name comes from EXTRA_AUDIO_CACHE_FILENAME, not EXTRA_FILENAME.
        String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra("com.obrimex.songs.ikhits.extra.KEY");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            File file = getFileStreamPath(filename);
            // A new map gets the default size and is written below, so the file exists afterwards
            // even when it held nothing before.
            cache = file.exists() ? readCache(file)
                    : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
        cache.setPath(key, request.getStringExtra("com.obrimex.songs.ikhits.extra.PATH"));
        cache.setDownloaded(key, true);
        cache.setStatus(key, CacheItem.Status.DOWNLOADED);
        // Writing also clears the name's not-found mark, so a later load reads this file.
        writeCache(filename, cache);
        return "SAVED";
    }
}
