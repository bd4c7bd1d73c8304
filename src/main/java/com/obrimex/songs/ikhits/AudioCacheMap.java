/*
 * Holds, evicts, looks up and serializes the CacheItems of one cache file. Setters go through
 * item(), which creates a missing entry and so can push out the least recently used one; getters
 * go through getItem, which never adds. Status changes reach the listener after the lock is
 * released, and file deletions run in FileDeleter and report back through the callback. write and
 * read must stay paired: capacity first, then the item map.
 */
package com.obrimex.songs.ikhits;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by the song's URI, at most capacity of them: adding one more
 * drops the least recently used item and deletes its file. Helper services read and write a map on
 * worker threads while AudioCacheService changes it on the main thread, so every access holds the
 * map's lock. The callback and listener are not saved with the items.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String fromUri, String path, boolean successful);
    }

    /**
     * Capacity 0: each entry item() puts is evicted at once (size 1 > 0), so this map stays empty,
     * and since new items have an empty path no file is touched.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteCallback callback;
    public AudioCacheManager.StatusListener listener;

    private final int capacity;
    /**
     * Access order is on, so both get and put move a key to the end, and the eldest entry is the
     * least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteCallback callback) {
        this.capacity = capacity;
        this.callback = callback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. Example with capacity 2 holding URIs 1 then 2: get(1)
                // moves 1 to the end, so putting 3 gives size 3 and evicts 2 along with its file.
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, final String path) {
        // An empty path marks an item that never got a file; a missing file needs no deletion and
        // sends no callback.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.Callback() {
                @Override
                public void onResult(boolean result) {
                    if (callback != null) {
                        callback.onDeleted(fromUri, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * Creating a missing item may evict another; every caller holds the lock.
     */
    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(fromUri);
            // Only a real change is reported, so setting DOWNLOADING twice calls the listener
            // once.
            changed = item.status != status;
            item.status = status;
        }
        // Read once so the null check and the call see the same listener; the call runs outside
        // the lock.
        AudioCacheManager.StatusListener statusListener = listener;
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(fromUri, status);
        }
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).path = path;
    }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets a fresh empty item that is not added, so lookups never evict; a
        // known item is returned live and becomes most recent.
        return item != null ? item : CacheItem.empty();
    }

    public String getPath(String fromUri) {
        return getItem(fromUri).path;
    }

    public String getFileName(String fromUri) {
        return new File(getPath(fromUri)).getName();
    }

    public boolean isCached(String fromUri) {
        return getPath(fromUri).length() > 0;
    }

    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the URI's last segment, with a number added while a
     * file of that name is there already.
     */
    public String createPath(String fromUri) {
        // Example: a URI ending in a.mp3, with a.mp3 already in the folder, gives a-1.mp3, then
        // a-2.mp3 and so on.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Adds the other map's items, replacing those with the same URI.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies under the other map's lock, then inserts under this one's, never holding both at
        // once; each insertion may evict past capacity.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized void write(OutputStream stream) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(stream);
        out.writeInt(capacity);
        // A plain copy is written because the anonymous subclass holds a reference to this
        // AudioCacheMap, which is not Serializable.
        out.writeObject(new LinkedHashMap<>(items));
        out.flush();
    }

    @SuppressWarnings("unchecked")
    public static AudioCacheMap read(InputStream stream) throws IOException {
        ObjectInputStream in = new ObjectInputStream(stream);
        // Capacity is read first, in the order write uses; the new map has no callback or
        // listener.
        AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
        try {
            map.items.putAll((Map<String, CacheItem>) in.readObject());
        }
        catch (ClassNotFoundException | ClassCastException e) {
            // Both mean the stream is not a saved map; wrapping them leaves callers one exception
            // type.
            throw new IOException(e);
        }
        return map;
    }
}
