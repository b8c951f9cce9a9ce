package os.useful.trance.nou;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one audio cache by uri, least recently used first. Past its capacity the map drops
 * its least recently used item and deletes that item's file.
 */
public class AudioCacheMap {

    /**
     * Told of the file of a dropped item: isDone is false when it could not be deleted.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean isDone);
    }

    /**
     * A map that holds nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public String getFileName(String key) {
        return AudioCacheService.getFileName(getPath(key));
    }

    /**
     * A copy of the item, or an empty item when the map has none under the key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    /**
     * The folder that downloaded files are kept in.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the uri's last segment; a name that another item
     * already uses gets the uri's hash in front.
     */
    public synchronized String createPath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty()) {
            name = "audio";
        }
        String path = new File(getDirectory(), name).getAbsolutePath();
        for (CacheItem item : items.values()) {
            if (!item.key.equals(key) && path.equals(item.path)) {
                return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name)
                        .getAbsolutePath();
            }
        }
        return path;
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            item(key).path = path;
        }
        trim();
    }

    public void setCached(String key, boolean cached) {
        synchronized (this) {
            item(key).cached = cached;
        }
        trim();
    }

    public void setPosition(String key, int position) {
        synchronized (this) {
            item(key).position = position;
        }
        trim();
    }

    public void setStatus(String key, CacheItem.Status status) {
        update(key, getItem(key).position, status);
    }

    public void update(String key, int position, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.position = position;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
        trim();
    }

    /**
     * Takes in every item of the other map, replacing its own under the same uri.
     */
    public void merge(AudioCacheMap other) {
        for (CacheItem item : other.items()) {
            put(item);
        }
    }

    synchronized List<CacheItem> items() {
        List<CacheItem> result = new ArrayList<>();
        for (CacheItem item : items.values()) {
            result.add(item.copy());
        }
        return result;
    }

    void put(CacheItem item) {
        synchronized (this) {
            items.put(item.key, item.copy());
        }
        trim();
    }

    // The item under the key, added when the map has none.
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key, "", false, CacheItem.Status.READY, 0);
            items.put(key, item);
        }
        return item;
    }

    // Drops the least recently used items past the capacity and deletes their files.
    private void trim() {
        List<CacheItem> dropped = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
            while ((items.size() > capacity) && iterator.hasNext()) {
                dropped.add(iterator.next().getValue());
                iterator.remove();
            }
        }
        for (CacheItem item : dropped) {
            if ((item.path != null) && !item.path.isEmpty() && new File(item.path).exists()) {
                boolean isDone = new File(item.path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(item.key, item.path, isDone);
                }
            }
        }
    }
}
