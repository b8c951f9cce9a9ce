package os.useful.trance.nou;

/**
 * One entry of an audio cache: the uri it is kept under, the file it is downloaded to, whether
 * that file is complete, its download status and the playback position.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path;
    public boolean cached;
    public Status status;
    public int position;

    public CacheItem(String key, String path, boolean cached, Status status, int position) {
        this.key = key;
        this.path = path;
        this.cached = cached;
        this.status = status;
        this.position = position;
    }

    CacheItem copy() {
        return new CacheItem(key, path, cached, status, position);
    }

    /**
     * An item that stands for none: no key, no path, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem("", "", false, Status.READY, 0);
    }
}
