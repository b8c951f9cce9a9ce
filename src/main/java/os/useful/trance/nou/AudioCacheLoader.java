/*
 * Loads a saved audio cache off the main thread: onHandleIntent takes the file name from the
 * intent, readCache parses that JSON file into a fresh AudioCacheMap, and the map goes to
 * AudioCacheService.registerCache before a local broadcast names the outcome.
 */
package os.useful.trance.nou;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files folder into a map, registers it with AudioCacheService
 * under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR, handing back FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Prefix of every extra this service reads and writes; senders and receivers must build names
     * with the same prefix.
     */
    private static final String EXTRA = "os.useful.trance.nou.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can hand over a null intent; nothing is loaded and nothing is broadcast
        // then.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Stays LOADED unless reading, parsing or registering throws.
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, readCache(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("os.useful.trance.nou.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        // The flag is not used here; it is passed back, false when absent, for the receiver of the
        // broadcast.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE",
                intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Reads the named cache file, written by AudioCacheSaver.writeCache, into a new map.
     */
    static AudioCacheMap readCache(Context context, String filename)
            throws IOException, JSONException {
        // A bare name resolves to a file in the app's files folder.
        File file = context.getFileStreamPath(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) >= 0) {
                bytes.write(buffer, 0, count);
            }
        }
        // The text must be an object with an items array whose elements each have key, path,
        // cached, status and position; a missing field throws JSONException.
        JSONArray items = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // Each put trims to this capacity, so a file holding more items than the default size
        // loses its earliest items and their files are deleted from disk.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // Items are put in file order, so the first ones in the file become the least recently
            // used.
            map.put(new CacheItem(item.getString("key"), item.getString("path"),
                    item.getBoolean("cached"), CacheItem.Status.valueOf(item.getString("status")),
                    item.getInt("position")));
        }
        return map;
    }
}
