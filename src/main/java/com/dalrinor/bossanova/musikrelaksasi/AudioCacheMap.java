/*
 * Keeps one CacheItem per key in a HashMap and guards it with the map's own lock. Each setter
 * fetches or creates the key's item through item(), changes one field and then reports it through
 * changed(). read() builds a new, listener-less map from the JSON index in app-private storage,
 * and write() serializes the current items back to it. getFilePath() and newFilePath() resolve
 * file names against the audio_cache directory.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache items by key (the item's URL). Every change is told to the callback. The services use it
 * from several threads, hence the locks.
 * <br>
 * Index file (app files dir): one JSON object, key to
 * {"state": CacheState name, "keep": boolean, "file": path, "progress": int}.
 */
public class AudioCacheMap
{
    public interface CacheMapListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(null);

    CacheMapListener listener;
    CacheStatusListener.CacheStatusCallback callback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheMapListener listener) {
        this.listener = listener;
    }

    /** Takes in the other map's items; on the same key the other map's item wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // putAll copies references, so afterwards both maps hold the same CacheItem objects,
            // and a setter called on either map changes the item seen by both.
            items.putAll(other.items);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
        changed(key);
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).keep = flag;
        changed(key);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        item(key).state = state;
        changed(key);
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = path;
        changed(key);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized boolean isInCache(String key) {
        // A missing key is read through CacheItem.empty() rather than added to the map.
        return getItem(key).fileName.length() > 0;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The path of a key's file; any other name is taken as a file name in getDirectory(). */
    public synchronized String getFilePath(String keyOrName) {
        // A stored key resolves to its item's fileName. For example, a key whose fileName is "f1"
        // gives tmpdir/audio_cache/f1, an absolute stored path is returned unchanged, and an
        // unknown "b" gives tmpdir/audio_cache/b.
        String name = items.containsKey(keyOrName) ? items.get(keyOrName).fileName : keyOrName;
        if (name == null || name.length() == 0)
            return "";
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /** Android points java.io.tmpdir at the app's cache dir. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public String newFilePath(String url) {
        // Integer.toHexString prints the hash as unsigned. A hashCode of 255 at millis 4096 gives
        // "ff_1000", while a negative hash gives eight hex digits.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_"
                + Long.toHexString(System.currentTimeMillis())).getPath();
    }

    /**
     * Unlike getItem(), this inserts a new item, so setters can work on a key that is not yet in
     * the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        // This runs inside the calling setter's synchronized block, so the callback is called
        // while this map is locked.
        if (callback != null)
            callback.onStatusChanged(key, items.get(key).state);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            // read() returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
        }
        // The whole file is decoded as UTF-8 before parsing. A missing file has already raised
        // FileNotFoundException from openFileInput, which AudioCacheLoader reports as
        // FILE_NOT_FOUND.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            // A missing or mistyped field raises JSONException, and a state name with no matching
            // CacheState makes valueOf throw.
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.keep = entry.getBoolean("keep");
            item.fileName = entry.getString("file");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    synchronized void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("state", item.state.name()).put("keep", item.keep)
                    .put("file", item.fileName).put("progress", item.progress));
        }
        // MODE_PRIVATE replaces any earlier contents of the index file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
    }
}
