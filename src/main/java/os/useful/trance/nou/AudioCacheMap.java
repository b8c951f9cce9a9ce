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
        List<CacheItem> dropped;
        synchronized (this) {
            dropped = item(key);
            CacheItem item = items.get(key);
            if (item != null) {
                item.path = path;
            }
        }
        deleteFiles(dropped);
    }

    public void setCached(String key, boolean cached) {
        List<CacheItem> dropped;
        synchronized (this) {
            dropped = item(key);
            CacheItem item = items.get(key);
            if (item != null) {
                item.cached = cached;
            }
        }
        deleteFiles(dropped);
    }

    public void setPosition(String key, int position) {
        List<CacheItem> dropped;
        synchronized (this) {
            dropped = item(key);
            CacheItem item = items.get(key);
            if (item != null) {
                item.position = position;
            }
        }
        deleteFiles(dropped);
    }

    public void setStatus(String key, CacheItem.Status status) {
        update(key, getItem(key).position, status);
    }

    public void update(String key, int position, CacheItem.Status status) {
        List<CacheItem> dropped;
        synchronized (this) {
            dropped = item(key);
            CacheItem item = items.get(key);
            if (item != null) {
                item.position = position;
                item.status = status;
            }
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
        deleteFiles(dropped);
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
        List<CacheItem> dropped;
        synchronized (this) {
            items.put(item.key, item.copy());
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    // Adds an empty item under a new key; returns the items dropped to keep the capacity.
    private List<CacheItem> item(String key) {
        if (items.containsKey(key)) {
            return null;
        }
        items.put(key, new CacheItem(key, "", false, CacheItem.Status.READY, 0));
        return trim();
    }

    private List<CacheItem> trim() {
        List<CacheItem> dropped = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while ((items.size() > capacity) && iterator.hasNext()) {
            dropped.add(iterator.next().getValue());
            iterator.remove();
        }
        return dropped;
    }

    private void deleteFiles(List<CacheItem> dropped) {
        if (dropped == null) {
            return;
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
