/*
 * Declares the calls a bound client can make on the audio cache, each naming one item by its key
 * string, and a listener that is told the item key and new status whenever an item's status
 * changes.
 */
package os.useful.trance.nou;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cache item.
     */
    interface StatusListener {
        /**
         * The key is the uri string the item is kept under, as in AudioCacheMap.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String key);

    boolean delete(String key);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean isItemDownloading(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    void setItemFlag(String key, boolean flag);

    void updateItem(String key, int position, CacheItem.Status status);

    void setItemPosition(String key, int position);

    void setItemStatus(String key, CacheItem.Status status);
}
