/*
 * Persists one registered audio cache: onStartCommand first puts the service in the foreground,
 * then onHandleIntent looks up the map by file name in AudioCacheService, serialises it with
 * writeCache and broadcasts the outcome locally. AudioCacheUpdater reuses both writeCache and
 * startForeground.
 */
package os.useful.trance.nou;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file of the app's files
 * folder and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "os.useful.trance.nou.extra.";
    /**
     * Id of the foreground notification, shared with AudioCacheUpdater through startForeground.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the intent is queued, so the notification is up while the
        // work waits and while it runs.
        startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "SAVED";
        try {
            // A file name with no registered map ends in ERROR, the same way as a failed write.
            if (map == null) {
                throw new IOException("No cache registered as " + filename);
            }
            writeCache(this, filename, map);
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("os.useful.trance.nou.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * A service started with startForegroundService shows the audio cache notification.
     */
    static void startForeground(Service service) {
        // Every caller uses the same id, so a second start updates the one notification, and
        // setOnlyAlertOnce keeps it from alerting again.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build());
    }

    /**
     * Writes the map as JSON, through a temporary file so that a failed write leaves the old file.
     */
    static void writeCache(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // items() returns copies taken under the map's lock, so the JSON is built from a snapshot
        // while the map may keep changing.
        for (CacheItem item : map.items()) {
            items.put(new JSONObject()
                    .put("key", item.key)
                    .put("path", item.path)
                    .put("cached", item.cached)
                    .put("status", item.status.name())
                    .put("position", item.position));
        }
        File file = context.getFileStreamPath(filename);
        // The temporary file sits beside the target and is written again on every save.
        File temporary = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(new JSONObject().put("items", items).toString().getBytes("UTF-8"));
        }
        // When the rename fails the temporary file is removed and the failure becomes an
        // IOException, which onHandleIntent turns into ERROR.
        if (!temporary.renameTo(file)) {
            temporary.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
