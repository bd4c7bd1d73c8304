package com.obrimex.songs.ikhits;

/**
 * What AudioCacheService offers as the owner of the audio cache.
 */
public interface AudioCacheManager {

    /**
     * Called only when a status really changes, not on every set, and never under the map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }
}
