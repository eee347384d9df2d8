package com.elratec.djdangdutviral2021;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache metadata: one {@link CacheItem} per source URI, oldest first. Over its size the map drops
 * its oldest entry and deletes that entry's file; every status change goes to statusListener.
 */
public class AudioCacheMap {
    public interface RemoveListener {
        void onRemoveResult(String uriString, String filePath, boolean result);
    }

    /**
     * With size 0, every entry is dropped as soon as it is put. Setters on EMPTY have no lasting
     * effect. A mergeFrom into it drops every entry and deletes the file of each cached one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    RemoveListener removeListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int size, RemoveListener removeListener) {
        this.removeListener = removeListener;
        // Insertion order, not access order: "oldest" means first added, and reading or updating a
        // key never moves it.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // The limit is checked after each put, so the map holds at most size entries. For
                // example, with size 3 the fourth new key drops the first.
                boolean full = size() > size;
                // Only a cached entry owns its file. An uncached eldest is dropped without
                // deleting anything, including its temp path.
                if (full && eldest.getValue().cached) {
                    deleteFile(eldest.getKey(), eldest.getValue().filePath);
                }
                return full;
            }
        };
    }

    /**
     * Deletion is asynchronous. removeListener is read when the result arrives on the main thread,
     * not when the entry is dropped.
     */
    private void deleteFile(final String key, final String path) {
        new FileDeleter(new FileDeleter.DeleteResultListener() {
            @Override
            public void onResult(boolean result) {
                if (removeListener != null) {
                    removeListener.onRemoveResult(key, path, result);
                }
            }
        }).execute(path);
    }

    /**
     * Gets the item for a key, adding an empty one when the key is new.
     */
    private CacheItem item(String key) {
        // Every caller holds the map's lock, except load, which fills a map no one else holds yet.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * For an unknown key this returns a fresh item without adding it, so changes made to that item
     * are lost.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    public synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    /**
     * The listener runs after the lock is released, so the map is not locked while it runs.
     */
    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        if (statusListener != null) {
            statusListener.setStatus(key, status);
        }
    }

    /**
     * These are two separate locked steps, so another thread can see the new progress with the old
     * status.
     */
    public void setProgressAndStatus(String key, int percent, CacheItem.Status status) {
        setProgress(key, percent);
        setStatus(key, status);
    }

    /**
     * Takes in every entry of another map; its items replace those under the same keys.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This takes this map's lock, then other's. The CacheItem objects are shared, not copied.
        // New keys count against the limit and may drop the oldest entries and delete their files.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /**
     * @return the directory of the cached files, inside the app's cache directory
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Issues a new file path in the cache directory for a key and keeps it as the key's temp path.
     */
    public synchronized String newFilePath(String key) {
        CacheItem item = item(key);
        // Each call issues a fresh random name. An earlier temp path of the key is overwritten,
        // not deleted.
        item.tempPath = new File(getDirectory(), UUID.randomUUID().toString()).getPath();
        return item.tempPath;
    }

    /**
     * Reads a map from the app-private file of that name.
     */
    static AudioCacheMap load(Context context, String name) throws IOException {
        // A loaded map gets the default size and no remove listener. If the file holds more
        // entries than that size, the earliest are dropped as they are read, deleting their files
        // when cached.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
            // The layout is a count, then per entry: key, filePath, tempPath, cached, status name,
            // progress. It must match save field by field. A count of zero or less reads no
            // entries.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.filePath = in.readUTF();
                item.tempPath = in.readUTF();
                item.cached = in.readBoolean();
                // An unknown name throws IllegalArgumentException, which callers catch beside
                // IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        }
        return map;
    }

    /**
     * Writes the map to the app-private file of that name.
     */
    synchronized void save(Context context, String name) throws IOException {
        try (DataOutputStream out = new DataOutputStream(
                context.openFileOutput(name, Context.MODE_PRIVATE))) {
            // Field order must match load. writeUTF refuses strings over 65535 encoded bytes with
            // an IOException.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.tempPath);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        }
    }
}
