/*
 * Keeps per-key CacheItem records in an access-ordered LinkedHashMap capped at maxSize, where
 * reads through getItem and writes through itemFor both refresh a key's recency. Setters create
 * missing items on demand. setStatus then tells the status listener, and an eviction that deletes
 * a downloaded file tells the eviction listener. load and save move the same tab-separated lines
 * between the map and an app-private file, and merge folds another map in. Every access to items
 * runs under this map's monitor.
 */
package com.oblerix.djaktakbsaloans;

import android.content.Context;
import android.os.Environment;

import com.oblerix.djaktakbsaloans.CacheItem.CacheItemStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by URL key, least recently used first. Past maxSize items the oldest leaves,
 * its downloaded file deleted. Saved as a private file, a line an item:
 * status, downloaded, size, file name and key, separated by tabs.
 */
class AudioCacheMap {
    interface EvictionListener {
        void onEvicted(String key, String path, boolean deleted);
    }

    /**
     * With maxSize 0, each key added by a setter, load or merge is evicted by the same put, so
     * this shared instance stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile EvictionListener evictionListener;

    private final int maxSize;
    /**
     * The third argument, true, selects access order: get and put move a key to the end, so
     * iteration and eviction start at the least recently touched key, while containsKey leaves the
     * order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxSize) {
                return false;
            }
            CacheItem item = eldest.getValue();
            EvictionListener listener = evictionListener;
            // The entry is removed either way; only a downloaded item with a file name has its
            // file deleted and the listener told the delete result, which is false when the file
            // was already gone.
            if (item.downloaded && item.fileName.length() > 0) {
                String path = new File(getDirectory(), item.fileName).getPath();
                boolean deleted = new File(path).delete();
                if (listener != null) {
                    listener.onEvicted(eldest.getKey(), path, deleted);
                }
            }
            return true;
        }
    };

    AudioCacheMap(int maxSize, EvictionListener evictionListener) {
        this.maxSize = maxSize;
        this.evictionListener = evictionListener;
    }

    /**
     * The app's audio cache directory on external storage.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    synchronized boolean containsKey(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key is not added and yields CacheItem.empty() rather than null, so the getters
        // below read its fields directly.
        return item == null ? CacheItem.empty() : item;
    }

    CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The downloaded file's path, or "" when the item has no file name.
     */
    String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() == 0 ? "" : new File(getDirectory(), fileName).getPath();
    }

    /**
     * A new file name for a download of the key.
     */
    String createFileName(String key) {
        // The key is ignored: every call returns a new random UUID string.
        return UUID.randomUUID().toString();
    }

    synchronized void setFileName(String key, String fileName) {
        itemFor(key).fileName = fileName;
    }

    synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).downloaded = downloaded;
    }

    void setSizeAndStatus(String key, int size, CacheItemStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Adds the key when it is missing; the status listener hears of each change.
     */
    void setStatus(String key, CacheItemStatus status) {
        // The lock covers only the compare and write; an unchanged status returns without
        // notifying, and the listener runs after the lock is released.
        synchronized (this) {
            CacheItem item = itemFor(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Adds the other map's items that this one lacks or holds without a download.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // The other map is copied under its own lock first, so merge never holds both monitors at
        // once; the CacheItem objects themselves are shared, not cloned.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // Example: if this map holds k not downloaded and the other holds k downloaded, k
                // is replaced; if both hold it downloaded, this map's item stays. Each put may
                // evict this map's oldest key.
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Adds the items of the private file; throws FileNotFoundException when there is none.
     */
    void load(Context context, String fileName) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 5 keeps any later tabs inside the key; a short line aborts the load
                // but leaves the items read before it in the map.
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                CacheItem item = new CacheItem();
                item.status = CacheItemStatus.valueOf(fields[0]);
                item.downloaded = Boolean.parseBoolean(fields[1]);
                item.size = Integer.parseInt(fields[2]);
                item.fileName = fields[3];
                synchronized (this) {
                    items.put(fields[4], item);
                }
            }
        } catch (IllegalArgumentException e) {
            // valueOf and parseInt throw IllegalArgumentException subclasses on bad fields, so
            // callers see only IOException; FileNotFoundException from openFileInput passes
            // through to the caller.
            throw new IOException(e);
        }
    }

    synchronized void save(Context context, String fileName) throws IOException {
        try (Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(item.status + "\t" + item.downloaded + "\t" + item.size + "\t" + item.fileName + "\t" + entry.getKey() + "\n");
            }
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        // Adding here is what triggers removeEldestEntry: with maxSize 2 holding a then b,
        // setSize("c", 0) adds c and evicts a.
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
