package com.dalredor.happyasmaramp3offlinefullalbum;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by URI, least recently used first. When an item is added past maxSize, the
 * least recently used one is dropped and its cached file deleted. The methods are synchronized
 * because the saver, loader and updater threads use a map the service also uses.
 */
public class AudioCacheMap {

    /**
     * Told whether the file of an item dropped from a full map was deleted.
     */
    interface MapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of the app under the public Music directory.
     */
    private static final String DIRECTORY = "AudioCache";

    volatile CacheControl.StatusListener statusListener;
    volatile MapListener deleteListener;

    private final Map<String, CacheItem> items;

    AudioCacheMap(final int maxSize, MapListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                if (eldest.getValue().cached) {
                    final String path = getPath(eldest.getValue());
                    final File file = new File(path);
                    final boolean success = !file.exists() || file.delete();
                    MapListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(eldest.getKey(), path, success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The item of the key, added when missing.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    private void statusChanged(String key, CacheItem.CacheStatus status) {
        CacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The item of the key, or an empty one that is not in the map.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    String getFileName(String key) {
        return getItem(key).fileName;
    }

    /**
     * The full path of the item's file, or "" when it has no file name.
     */
    String getPath(String key) {
        return getPath(getItem(key));
    }

    private String getPath(CacheItem item) {
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                DIRECTORY).getPath();
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        statusChanged(key, status);
    }

    synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.size = size;
            item.status = status;
        }
        statusChanged(key, status);
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * A name from the URI's last segment that no other item of the map has: "song.mp3", else
     * "song-1.mp3", "song-2.mp3" and so on.
     */
    synchronized String createFileName(String uri) {
        final String name = AudioCacheService.fileNameOf(uri);
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; isTaken(candidate, uri); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isTaken(String fileName, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(uri) && entry.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the items of the other map whose keys this map lacks.
     */
    void merge(AudioCacheMap other) {
        final Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the items, least recently used first, as JSON to a file in the app's private files.
     */
    synchronized void save(Context context, String fileName) throws IOException {
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("status", item.status.name())
                        .put("cached", item.cached).put("size", item.size).put("fileName", item.fileName));
            }
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by save. A missing file throws FileNotFoundException; a file that is not
     * a cache file throws IOException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = map.item(json.getString("key"));
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.cached = json.getBoolean("cached");
                item.size = json.getInt("size");
                item.fileName = json.getString("fileName");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Not a cache file: " + fileName, e);
        }
    }
}
