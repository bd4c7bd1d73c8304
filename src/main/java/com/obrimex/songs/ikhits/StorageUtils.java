package com.obrimex.songs.ikhits;

import android.os.Environment;

public class StorageUtils {

    /**
     * True when external storage is mounted and writable.
     */
    public static boolean isStorageAvailable() {
        // MEDIA_MOUNTED_READ_ONLY is a different state, so read-only storage counts as
        // unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
