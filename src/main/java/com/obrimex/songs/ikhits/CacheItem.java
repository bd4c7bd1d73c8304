package com.obrimex.songs.ikhits;

import java.io.Serializable;

/**
 * One cached song: its status, the path of its file, whether the file is complete and the
 * download progress.
 */
public class CacheItem implements Serializable {

    /**
     * Saved cache files hold these objects. An incompatible change needs a new serialVersionUID,
     * and old files then fail to read and end in ERROR.
     */
    private static final long serialVersionUID = 1L;

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    /**
     * "" rather than null means no file; isCached tests the length.
     */
    public String path = "";
    public boolean downloaded;
    public int progress;

    /**
     * An item with no path, not downloaded; returned for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        // A new object each time, so changes to it stay out of every cache.
        return new CacheItem();
    }
}
