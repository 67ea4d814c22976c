/*
 * Keeps the per-URI download state of the audio cache in an access-ordered LinkedHashMap. Once the
 * capacity is passed, the least recently used item is evicted and its file is deleted on a
 * background task. Setters create missing items through obtainItem and call the status listener
 * only after leaving the lock, while readers get CacheItem.empty() for unknown keys. merge and
 * writeTo work on copies from copyItems, so no lock is held across two maps or during I/O. writeTo
 * and readFrom turn the items into a JSON array and back, keeping their order.
 */
package com.elvovex.lagu_via_vallen_terbaru;

import android.net.Uri;

import com.elvovex.lagu_via_vallen_terbaru.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cached items by URI, least recently used first, holding at most the capacity given to the
 * constructor. The map is shared between AudioCacheService and the cache file services, which run
 * on other threads, so every access holds its lock.
 */
public class AudioCacheMap {

    /**
     * Hears how the delete of an evicted item's file ended.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Stands for "no map"; AudioCacheService replaces it with a new map in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder downloads go to, handed on by AudioCacheService.onCreate.
     */
    private static String directory = "";

    /**
     * Both listeners are volatile because they are set and read without the lock on different
     * threads. notifyStatus and deleteFile copy them into a local before the null check, so a
     * change to null in between can't throw.
     */
    volatile AudioCacheApi.StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // access order: every get moves the item to the end, so the first entry is the least
        // recently used one
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // This runs after every put. With capacity 2, putting a third key gives size 3 > 2
                // and drops the least recently touched key. With capacity 0, as in EMPTY, every
                // item is evicted as soon as it is put.
                boolean remove = size() > AudioCacheMap.this.capacity;
                if (remove) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                }
                return remove;
            }
        };
    }

    static void setDirectory(File folder) {
        directory = folder != null ? folder.getAbsolutePath() : "";
    }

    private void deleteFile(String key, String path) {
        // A delete task starts only for an item with a non-empty path whose file still exists. The
        // listener hears the result later, from the task's callback.
        if (path.length() > 0 && new File(path).exists()) {
            new FileDeleteTask(result -> {
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, result);
                }
            }).execute(path);
        }
    }

    private void notifyStatus(String key, Status status) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * The caller holds the lock.
     */
    private CacheItem obtainItem(String key) {
        // items.get also moves an existing item to the most recently used end. Putting a new item
        // can evict the eldest entry.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            obtainItem(key).progress = progress;
        }
    }

    public void setProgressAndStatus(String key, int progress, Status status) {
        synchronized (this) {
            CacheItem item = obtainItem(key);
            item.progress = progress;
            item.status = status;
        }
        // The listener is called outside the synchronized block, so its code never runs while
        // holding this map's lock.
        notifyStatus(key, status);
    }

    public void setStatus(String key, Status status) {
        synchronized (this) {
            obtainItem(key).status = status;
        }
        notifyStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtainItem(key).downloaded = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        obtainItem(key).path = path;
    }

    /**
     * Takes the other map's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied before this lock is taken, so the two maps' locks are never held
        // together. Two maps merging into each other at once therefore can't deadlock.
        List<CacheItem> otherItems = other.copyItems();
        synchronized (this) {
            for (CacheItem item : otherItems) {
                // Items already here win. Taken items go in at the most recent end, in the other
                // map's order, and can evict older ones past the capacity.
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    /**
     * Returns detached copies, least recently used first. Iterating values() doesn't change the
     * access order.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> result = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            CacheItem copy = new CacheItem(item.key);
            copy.path = item.path;
            copy.status = item.status;
            copy.progress = item.progress;
            copy.downloaded = item.downloaded;
            result.add(copy);
        }
        return result;
    }

    /**
     * @return the item, or CacheItem.empty() for a URI the map doesn't hold
     */
    public synchronized CacheItem getItem(String key) {
        // This lookup counts as an access, so it moves the item to the most recently used end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        // containsKey is not an access, so unlike getItem it leaves the order unchanged.
        return items.containsKey(key);
    }

    /**
     * @return true for a downloaded item with a path
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.path.length() > 0;
    }

    public String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * @return the last segment of the item's path, "" for a URI the map doesn't hold
     */
    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    public Status getStatus(String key) {
        return getItem(key).status;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in getDirectory() named after the URI's last segment that no file holds yet: a
     * taken name gets a number before its extension, "song.mp3" then "song-1.mp3".
     */
    public String createPath(String uri) {
        // getLastPathSegment returns null for a URI with no path, which falls back to the name
        // "audio".
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // With dot > 0, a leading dot stays part of the base: ".mp3" is numbered ".mp3-1", while
        // "a.b.mp3" splits into "a.b" and ".mp3".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(directory, name);
        // Counts up from 1 until a name is free. For example, with song.mp3 and song-1.mp3
        // present, the result is song-2.mp3.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Writes the cache file: a JSON array of the items, least recently used first.
     */
    public void writeTo(OutputStream out) throws IOException {
        // The items are copied first, so the JSON is built and written without holding the lock.
        JSONArray array = new JSONArray();
        try {
            for (CacheItem item : copyItems()) {
                array.put(new JSONObject()
                    .put("key", item.key)
                    .put("path", item.path)
                    .put("status", item.status.name())
                    .put("progress", item.progress)
                    .put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            // JSON errors are wrapped so callers handle a single IOException type for any write
            // failure.
            throw new IOException(e);
        }
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads a cache file written by writeTo into this map, without telling the listeners.
     */
    public void readFrom(InputStream in) throws IOException {
        // The whole stream is buffered first, because JSONArray parses one complete string.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            // Entries are put in file order, so the last one ends up most recently used, as
            // writeTo saved it. A key already present is replaced, and items past the capacity are
            // evicted with their files deleted. If an entry fails to parse, the items put before
            // it stay in the map.
            synchronized (this) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    CacheItem item = new CacheItem(object.getString("key"));
                    item.path = object.getString("path");
                    item.status = Status.valueOf(object.getString("status"));
                    item.progress = object.getInt("progress");
                    item.downloaded = object.getBoolean("downloaded");
                    items.put(item.key, item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
