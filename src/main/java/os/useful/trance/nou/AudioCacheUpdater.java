/*
 * Marks one downloaded item in a stored cache: it takes the map AudioCacheService has registered
 * under the file name, else reads the file, else starts an empty map, then sets the path, the
 * cached flag and DOWNLOADED status and writes the file back.
 */
package os.useful.trance.nou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the service's current one, saves that file and answers SAVED (or ERROR) with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "os.useful.trance.nou.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Shares the saver's foreground notification for as long as work is queued.
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Any action other than SET_DOWNLOADED skips the update and answers CANCELLED.
        String result = "CANCELLED";
        if ("os.useful.trance.nou.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String path = intent.getStringExtra(EXTRA + "PATH");
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.readCache(this, filename);
                    } catch (FileNotFoundException e) {
                        // With no file yet, an empty map is used, so the first finished download
                        // creates the file.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // setPath adds the item when absent; each setter trims the map, and setStatus
                // tells a registered map's status listener.
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheSaver.writeCache(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException | RuntimeException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("os.useful.trance.nou.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so receivers get KEY, PATH and the file name.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
