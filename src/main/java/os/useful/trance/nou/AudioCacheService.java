/*
 * Keeps an in-memory audio cache map for the current cache file and runs downloads, loads and
 * saves through separate services started by intent. Results return as local broadcasts that
 * update item status here and are re-broadcast to the app under AudioCache action names. A static
 * registry maps cache filenames to maps; startSaver registers the map under its name before
 * passing only that name to the saver. loadingFilename and savingFilename record the load and save
 * in flight, so a repeat request for the same file is skipped and stale results are ignored. A
 * foreground counter pairs each startForegroundNotification with a stopForegroundNotification, and
 * reaching zero saves the cache if activity is newer than the last save.
 */
package os.useful.trance.nou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both bound callers (through the AudioCacheApi methods near the end) and started intents
 * (onStartCommand); the public accessors delegate to the cache field and return empty defaults
 * once it is null.
 */
public class AudioCacheService extends Service  implements AudioCacheApi
{
    /**
     * A null receiver field means it is not registered; onCreate registers only null ones and
     * onDestroy unregisters and nulls them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * lastSavedTime is set only on a SAVED broadcast for the file being saved; hasUnsavedChanges
     * compares it with lastActivityTime.
     */
    private long lastSavedTime;
    /**
     * Refreshed by every status change and by each accepted LOADED broadcast; for example,
     * activity at 5000 ms and last save at 4000 ms means the cache counts as unsaved.
     */
    private long lastActivityTime;

    /**
     * Set in onCreate before any receiver is registered; every broadcast this service sends or
     * receives goes through it, so they stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Names the file the cache field currently belongs to; it is empty until switchCache runs,
     * stands in for a missing FILENAME extra in SAVE_CACHE and LOAD_CACHE, and is stamped on each
     * download started here.
     */
    String currentFilename = "";
    /**
     * loadingFilename and savingFilename hold the file of the load or save in flight and are empty
     * when none is; queuedFilename is loaded once a save ends, and is cleared when loadCache
     * starts that file.
     */
    private String loadingFilename,savingFilename,queuedFilename = "";

    /**
     * First constructor argument for every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

        /**
         * Static, so it outlives any service instance; it is created on first registration, and
         * since ConcurrentHashMap rejects null keys and values, registerCache filters empty names
         * and turns a null map into a removal.
         */
        private static Map<String,AudioCacheMap> caches;

    /**
     * Returns null for a null or empty name, before anything has been registered, or for a name
     * with no map.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (caches != null))
            return caches.get(filename);
        return null;
    }

    /**
     * Registers or replaces the map for a non-empty name; passing a null map unregisters that name
     * instead, and an empty name is ignored.
     */
    public static void registerCache(String filename,AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (cache != null)
                caches.put(filename, cache);
            else
                caches.remove(filename);
        }
    }

    /**
     * Writes the flag "notfound_" plus the filename into the private "AudioCacheService"
     * preferences; apply() stores it asynchronously, and no code here reads it back.
     */
    private static void markNotFound(Context context,String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading; loading a
     * different file replaces loadingFilename, so the earlier load's CANCELLED or error results
     * are then ignored.
     */
    void loadCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (! filename.equals(loadingFilename)))
        {
            Intent intent = new Intent(this,AudioCacheLoader.class);
            intent.putExtra("os.useful.trance.nou.extra.FILENAME",filename);
            loadingFilename = filename;
            startService(intent);
            // A queued load is dropped once it has been started directly, so the saver receiver
            // does not start it a second time.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Skips the save when the same file is already being saved; another file overwrites
     * savingFilename, so the earlier save's result broadcasts no longer match and are ignored.
     */
    private void startSaver(String filename,AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && (! filename.equals(savingFilename)))
        {
            Intent intent = new Intent(this,AudioCacheSaver.class);
            // The map goes into the static registry first because the intent carries only the
            // filename.
            AudioCacheService.registerCache(filename,cache);
            intent.putExtra("os.useful.trance.nou.extra.FILENAME",filename);
            savingFilename = filename;
            // ContextCompat uses startForegroundService on Android O and later, so the saver must
            // call startForeground after it starts.
            ContextCompat.startForegroundService(this,intent);
        }
    }

    /**
     * Saves the current map under the given name, whatever file that map was loaded from; an empty
     * or null name makes startSaver do nothing.
     */
    void saveCache(String filename)
    {
        startSaver(filename,cache);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; this low-importance channel is hidden
        // on the lock screen and shows no badge, lights or vibration, and getNotificationBuilder
        // posts to it by its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer has already built a map, so a new one is made only when it is null
        // or the shared EMPTY instance.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
        // Attaching the listener makes each status change refresh lastActivityTime and go out as a
        // STATUS_CHANGE broadcast.
        cache.statusListener = internalStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("os.useful.trance.nou.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("os.useful.trance.nou.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("os.useful.trance.nou.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("os.useful.trance.nou.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("os.useful.trance.nou.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("os.useful.trance.nou.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("os.useful.trance.nou.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("os.useful.trance.nou.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // Registering the saver receiver resets the in-flight save name, because results from
            // before registration could not have been seen.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("os.useful.trance.nou.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("os.useful.trance.nou.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("os.useful.trance.nou.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("os.useful.trance.nou.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            // Clears the in-flight load name for the same reason as the saver's.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("os.useful.trance.nou.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("os.useful.trance.nou.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("os.useful.trance.nou.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Every branch, known action or not, returns START_NOT_STICKY, so the system does not recreate
     * the service for these commands after killing it; START and SET_ITEM only make sure the
     * service is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("os.useful.trance.nou.AudioCache.action.START"))
            return Service.START_NOT_STICKY;
        if (action.equals("os.useful.trance.nou.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("os.useful.trance.nou.extra.FILENAME");
            // With no FILENAME extra, the current cache file is saved; if that is empty too,
            // startSaver ignores the call.
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            // With ONLY_IF_CHANGED, the save runs only when activity is newer than the last save;
            // otherwise it runs unconditionally.
            if (intent.getBooleanExtra("os.useful.trance.nou.extra.ONLY_IF_CHANGED",false))
            {
                if (hasUnsavedChanges())
                    saveCache(filename);
            }
            else
                saveCache(filename);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("os.useful.trance.nou.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("os.useful.trance.nou.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                filename = currentFilename;
            loadCache(filename);
            return Service.START_NOT_STICKY;
        }
        if (action.equals("os.useful.trance.nou.AudioCache.action.SET_ITEM"))
            return Service.START_NOT_STICKY;
        if (action.equals("os.useful.trance.nou.AudioCache.action.DOWNLOAD"))
        {
            String uri = intent.getStringExtra("os.useful.trance.nou.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("os.useful.trance.nou.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("os.useful.trance.nou.extra.AUTOPLAY",false);
            // AUTOPLAY_INTENT is a PendingIntent passed through to the downloader and sent when
            // the download finishes.
            startDownload(uri,overwrite,autoplay,intent.getParcelableExtra("os.useful.trance.nou.extra.AUTOPLAY_INTENT"));
            return Service.START_NOT_STICKY;
        }
        if (action.equals("os.useful.trance.nou.AudioCache.action.DELETE"))
        {
            String uri = intent.getStringExtra("os.useful.trance.nou.extra.FROM_URI");
            // The boolean result of delete is dropped, because a started command has no caller to
            // return it to.
            delete(uri);
            return Service.START_NOT_STICKY;
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when the uri is already pending (no new count), when a file for it is already
     * on disk (count taken back at once), or when a download was handed to FileDownloader (count
     * kept until a finish broadcast). Returns false with the count taken back when there is no
     * map, the uri is empty or there is no connection. For example, a cached uri with its file
     * present gets READY and ALREADY_IN_CACHE, and the count goes 1 to 0, which saves the cache if
     * it has unsaved changes.
     */
    public boolean startDownload(String uri,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent)
    {
        if (isPending(uri))
            return true;
        // Foreground starts before any check below, as a started foreground service must call
        // startForeground. Each early return below takes its count back off, as a result does.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if ((cache != null) && (uri != null) && (uri.length() > 0)) {
            // The cached flag is not enough on its own: if the recorded file is gone, the uri is
            // downloaded again.
            if (! overwrite) {
                if (cache.isCached(uri)) {
                    String path = cache.getPath(uri);
                    if (new File(path).exists()) {
                        cache.setStatus(uri,CacheItem.Status.READY);
                        notifyAlreadyInCache(uri, path);
                        stopForegroundNotification();
                        return true;
                    }
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // QUEUED is set before the downloader starts, so listeners see the item before the
                // DOWNLOADING broadcast.
                cache.setStatus(uri,CacheItem.Status.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // A fresh target path is created and stored in the map, then read back from the
                // map for the TO_PATH extra.
                String toPath = cache.createPath(uri);
                cache.setPath(uri,toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("os.useful.trance.nou.extra.FROM_URI", uri);
                intent.putExtra("os.useful.trance.nou.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("os.useful.trance.nou.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("os.useful.trance.nou.extra.AUTOPLAY", autoplay);
                // The cache filename travels with the download so the receiver can tell whether a
                // result belongs to the current map, even after switchCache has changed it.
                intent.putExtra("os.useful.trance.nou.extra.AUDIO_CACHE_FILENAME",currentFilename);
                intent.putExtra("os.useful.trance.nou.extra.TIMESTAMP",System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("os.useful.trance.nou.extra.AUTOPLAY_INTENT",autoplayIntent);
                intent.putExtra("os.useful.trance.nou.extra.OVERWRITE",false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("os.useful.trance.nou.extra.UNACCEPTABLE_MIME_TYPES",unacceptable);
                startService(intent);
                // Marking the uri pending after the start makes a repeat request return true at
                // the top without taking another foreground count.
                addPendingDownload(uri);
                return true;
            }
        }
        stopForegroundNotification();
        return false;
    }

    /**
     * If no map is registered for the file, an empty one is made current and registered, and the
     * loader is started; its LOADED broadcast calls back here and finds that registered map.
     * Otherwise the registered map takes over this service's listeners and becomes current, and
     * with merge set it first gets map.merge with the previous map. currentFilename is updated in
     * both cases.
     */
    void switchCache(String filename,boolean merge)
    {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
            cache.statusListener = internalStatusListener;
            AudioCacheService.registerCache(filename,cache);
            loadCache(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            // The identity check keeps a map from being merged with itself when the file is
            // already current.
            if (merge && (cache != null) && (map != cache))
                map.merge(cache);
            cache = map;
        }
        currentFilename = filename;
    }

    /**
     * isCurrent is true when the download was started for the current cache file; otherwise an
     * event applies to the current map only if that map already has the uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("os.useful.trance.nou.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = ((audioCacheFilename != null) && audioCacheFilename.equals(currentFilename));
            if ("os.useful.trance.nou.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("os.useful.trance.nou.extra.FROM_URI");
                // The uri is (re)added as pending, which also covers downloads this instance did
                // not start; the set ignores duplicates.
                if ((uri != null) && (uri.length() > 0) && (isCurrent || cache.hasItem(uri)))
                {
                    String toPath = intent.getStringExtra("os.useful.trance.nou.extra.TO_PATH");
                    cache.setStatus(uri,CacheItem.Status.DOWNLOADING);
                    addPendingDownload(uri);
                    broadcastDownloading(uri,toPath);
                }
            }
            // Marks the item cached and DOWNLOADED, sends any autoplay intent, clears it from
            // pending and ends its foreground count; a download for another cache file also goes
            // to AudioCacheUpdater below.
            if ("os.useful.trance.nou.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("os.useful.trance.nou.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0))
                {
                    if (isCurrent || cache.hasItem(uri)) {
                        String toPath = intent.getStringExtra("os.useful.trance.nou.extra.TO_PATH");
                        cache.setCached(uri, true);
                        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("os.useful.trance.nou.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("os.useful.trance.nou.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        // Pending must be read before the removal below, which would otherwise
                        // make isPending false.
                        boolean pending = (isCurrent || isPending(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, toPath);
                        // Only a current or pending download ends a foreground count, so each
                        // count taken in startDownload is matched by one stop here.
                        if (pending) {
                            stopForegroundNotification();
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (! isCurrent)
                    {
                        String toPath = intent.getStringExtra("os.useful.trance.nou.extra.TO_PATH");
                        // All four values are needed for the updater to record the item in its own
                        // cache file.
                        if ((audioCacheFilename != null) && (! audioCacheFilename.isEmpty()) && (uri != null) && (! uri.isEmpty()) && (toPath != null) && (! toPath.isEmpty()))
                        {
                            Intent setDownloadedIntent = new Intent("os.useful.trance.nou.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
                            // Every extra from the downloader (autoplay flags included) is copied,
                            // then filename, KEY and PATH are set for the updater, whose result
                            // comes back to AudioCacheUpdaterReceiver.
                            setDownloadedIntent.putExtras(intent.getExtras());
                            setDownloadedIntent.putExtra("os.useful.trance.nou.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            setDownloadedIntent.putExtra("os.useful.trance.nou.extra.KEY", uri);
                            setDownloadedIntent.putExtra("os.useful.trance.nou.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
                return;
            }
            // Updates the foreground notification in place, since notify uses the same id as
            // startForeground.
            if ("os.useful.trance.nou.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("os.useful.trance.nou.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrent || cache.hasItem(uri)))
                {
                    long progress = intent.getLongExtra("os.useful.trance.nou.extra.PROGRESS_BYTES",0);
                    long total = intent.getLongExtra("os.useful.trance.nou.extra.TOTAL_BYTES",0);
                    String path = intent.getStringExtra("os.useful.trance.nou.extra.TO_PATH");
                    // The notification shows only the last path segment; for example, TO_PATH
                    // "/data/x/song.mp3" shows "song.mp3", and a missing path shows empty text.
                    if (path == null)
                        path = "";
                    else
                        path = getFileName(path);
                    Notification notification = getNotificationBuilder().setContentText(path).setProgress((int)total,(int)progress,false).build();
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
                return;
            }
            // A cancelled download gets CANCELLED status; a current or pending one leaves the
            // pending set and ends its foreground count.
            if ("os.useful.trance.nou.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("os.useful.trance.nou.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrent || cache.hasItem(uri)))
                {
                    cache.setStatus(uri,CacheItem.Status.CANCELLED);
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        stopForegroundNotification();
                    }
                }
                return;
            }
            // Sets ERROR status, then re-broadcasts the downloader's message in the FILE extra, or
            // an empty FILE when there is none.
            if ("os.useful.trance.nou.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("os.useful.trance.nou.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (isCurrent || cache.hasItem(uri)))
                {
                    cache.setStatus(uri,CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("os.useful.trance.nou.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("os.useful.trance.nou.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("os.useful.trance.nou.extra.FILE",errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                        broadcastError();
                    // Same pending cleanup as CANCELLED, so a failed download still ends its
                    // foreground count.
                    if (isCurrent || isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        stopForegroundNotification();
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for regular loads and merge-and-delete loads; only regular ones clear
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            String file;
            if ("os.useful.trance.nou.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                file = intent.getStringExtra("os.useful.trance.nou.extra.FILENAME");
                if ((file != null) && (file.length() > 0))
                {
                    boolean loaded = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("os.useful.trance.nou.extra.MERGE_AND_DELETE",false);
                    // Needs the loaded file's map in the registry and a file other than the
                    // current one; otherwise nothing is loaded or broadcast.
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one, then delete its file
                        if (! file.equals(currentFilename)) {
                            AudioCacheMap map = AudioCacheService.getCache(file);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = internalStatusListener;
                                if ((map != cache) && (cache != null))
                                    map.merge(cache);
                                cache = map;
                                AudioCacheService.registerCache(currentFilename,cache);
                                // The source file is looked up in the app's private files
                                // directory and deleted in the background; the callback ignores
                                // the result.
                                File copiedFile = getFileStreamPath(file);
                                String path = copiedFile.getAbsolutePath();
                                if (copiedFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) { }
                                    });
                                    task.execute(path);
                                }
                                // The file is flagged as not found and its registry entry removed,
                                // so it no longer shows as a known cache.
                                markNotFound(AudioCacheService.this, file);
                                if (AudioCacheService.caches != null)
                                    AudioCacheService.caches.remove(file);
                                loaded = true;
                            }
                        }
                    }
                    else if (file.equals(currentFilename) || file.equals(loadingFilename)) {
                        switchCache(file,true);
                        if (file.equals(queuedFilename))
                            queuedFilename = "";
                        loaded = true;
                    }
                    if (loaded) {
                        // Counting a load as activity makes the merged result unsaved, so the next
                        // save writes it.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        // A merge-and-delete load leaves loadingFilename alone, so a regular load
                        // in flight is still tracked.
                        if (! mergeAndDelete)
                            loadingFilename = "";
                    }
                }
                return;
            }
            if ("os.useful.trance.nou.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                file = intent.getStringExtra("os.useful.trance.nou.extra.FILENAME");
                // A cancel is reported only for the in-flight load.
                if ((file != null) && file.equals(loadingFilename))
                {
                    broadcastCancelled(file);
                    loadingFilename = "";
                }
                return;
            }
            if ("os.useful.trance.nou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                file = intent.getStringExtra("os.useful.trance.nou.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("os.useful.trance.nou.extra.MERGE_AND_DELETE",false);
                // In merge-and-delete mode a missing file is only flagged; in a regular load it is
                // reported as an error if it is the in-flight file.
                if (mergeAndDelete)
                    markNotFound(AudioCacheService.this,file);
                else
                {
                    if ((file != null) && file.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("os.useful.trance.nou.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                file = intent.getStringExtra("os.useful.trance.nou.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("os.useful.trance.nou.extra.MERGE_AND_DELETE",false);
                // Errors from merge-and-delete loads are dropped without a broadcast.
                if (! mergeAndDelete) {
                    if ((file != null) && file.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each saver outcome for the in-flight file clears savingFilename and starts any queued load,
     * so a queued load begins only once no save is running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            String file;
            if ("os.useful.trance.nou.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                file = intent.getStringExtra("os.useful.trance.nou.extra.FILENAME");
                if ((file != null) && (file.equals(savingFilename)))
                {
                    // Only a successful save updates lastSavedTime; after a cancel or error
                    // hasUnsavedChanges stays true, so the next save attempt retries it.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(file);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("os.useful.trance.nou.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                file = intent.getStringExtra("os.useful.trance.nou.extra.FILENAME");
                if ((file != null) && (file.equals(savingFilename)))
                {
                    broadcastCancelled(file);
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
            if ("os.useful.trance.nou.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                file = intent.getStringExtra("os.useful.trance.nou.extra.FILENAME");
                if ((file != null) && (file.equals(savingFilename)))
                {
                    broadcastError();
                    savingFilename = "";
                    if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of recording downloads into other cache files: pending state is cleared and
     * the foreground count ends, while the current map is left unchanged.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action = intent.getAction();
            String uri;
            if ("os.useful.trance.nou.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                uri = intent.getStringExtra("os.useful.trance.nou.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("os.useful.trance.nou.extra.PATH");
                    // The autoplay intent arrives here in the extras copied from the downloader's
                    // DOWNLOADED broadcast.
                    if (intent.getBooleanExtra("os.useful.trance.nou.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("os.useful.trance.nou.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {
                                // do nothing
                            }
                        }
                    }
                    // Read before removal, as in the downloader receiver, so the foreground count
                    // is ended only for a pending uri.
                    boolean pending = isPending(uri);
                    if (pending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(uri,path);
                    if (pending) {
                        stopForegroundNotification();
                    }
                }
                return;
            }
            if ("os.useful.trance.nou.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                uri = intent.getStringExtra("os.useful.trance.nou.extra.KEY");
                // Cancels and errors from the updater are not broadcast to the app; they only
                // clear a pending uri and end its count.
                if ((uri != null) && (uri.length() > 0) && isPending(uri))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    stopForegroundNotification();
                }
                return;
            }
            if ("os.useful.trance.nou.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                uri = intent.getStringExtra("os.useful.trance.nou.extra.KEY");
                if ((uri != null) && (uri.length() > 0) && isPending(uri))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    stopForegroundNotification();
                }
            }
        }
    }

    /**
     * Each broadcast helper sends a local intent with the default category under an AudioCache
     * action.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.trance.nou.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.trance.nou.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.trance.nou.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.trance.nou.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.trance.nou.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.trance.nou.extra.FILENAME",filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.trance.nou.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.trance.nou.extra.FILE","");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the item key in FILE and the text in ERROR_MESSAGE, whereas the downloader error path
     * puts its message in FILE.
     */
    final void broadcastErrorMessage(String file,String message)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.trance.nou.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.trance.nou.extra.ERROR_MESSAGE",message);
        intent.putExtra("os.useful.trance.nou.extra.FILE",file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri,String path)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.trance.nou.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.trance.nou.extra.FROM_URI",uri);
        intent.putExtra("os.useful.trance.nou.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri,String path)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.trance.nou.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.trance.nou.extra.FROM_URI",uri);
        intent.putExtra("os.useful.trance.nou.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri,String path)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.trance.nou.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.trance.nou.extra.FROM_URI",uri);
        intent.putExtra("os.useful.trance.nou.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers are unregistered first so no result reaches a destroyed service; the pending save
     * may start the saver with the registered map.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (cache != null) {
            // The map may live on in the static registry, so its listeners are detached to stop it
            // calling into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, every accessor returns its empty default.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    /**
     * A plain download request: no overwrite, no autoplay.
     */
    public final boolean download(String key)
    {
        return startDownload(key,false,false,null);
    }

    public final String getCacheDirectory()
    {
        if (cache != null)
            return cache.getDirectory();
        return "";
    }

    /**
     * Goes ahead only with a map, a non-empty key, a connection and the item marked cached, and
     * then returns true even when the path is empty and nothing is done. An existing file is
     * deleted in the background, and the callback clears the flag and broadcasts DELETED or an
     * error. A missing file just has its flag cleared and status set to READY, with no broadcast.
     */
    public final boolean delete(String key)
    {
        if ((cache != null) && (key != null) && (key.length() > 0) && ConnectivityChecker.isAvailable() && cache.isCached(key)) {
            String path = cache.getPath(key);
            if ((path != null) && (path.length() > 0)) {
                if ((new File(path)).exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cache.setCached(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, path);
                            }
                            else
                                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
                        }
                    });
                    task.execute(path);
                }
                else {
                    cache.setCached(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Without a map, returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key)
    {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    /**
     * True only when the map knows the key and it is in the pending set, which runs from
     * startDownload (QUEUED) until a finish broadcast.
     */
    public final boolean isItemDownloading(String key)
    {
        if (cache != null)
            return cache.hasItem(key) && isPending(key);
        return false;
    }

    public final boolean isItemCached(String key)
    {
        if (cache != null)
            return cache.isCached(key);
        return false;
    }

    public final String getItemPath(String key)
    {
        if (cache != null)
            return cache.getPath(key);
        return "";
    }

    public final String getItemFileName(String key)
    {
        if (cache != null)
            return cache.getFileName(key);
        return "";
    }

    public final void setItemFlag(String key,boolean flag)
    {
        if (cache != null)
            cache.setCached(key,flag);
    }

    public final void updateItem(String key,int position,CacheItem.Status status)
    {
        if (cache != null)
            cache.update(key,position,status);
    }

    public final void setItemPosition(String key,int position)
    {
        if (cache != null)
            cache.setPosition(key,position);
    }

    public final void setItemStatus(String key,CacheItem.Status status)
    {
        if (cache != null)
            cache.setStatus(key,status);
    }

    /**
     * Outside listener that InternalStatusListener forwards each status change to when set.
     */
    private AudioCacheApi.StatusListener statusListener;

    private NotificationManager notificationManager;

    /**
     * Uris handed to the downloader and not finished; each removal sets it to null when it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * One count per startForegroundNotification; it is never left below zero.
     */
    private int foregroundCount;

    /**
     * Each call reposts the foreground notification under the same id, replacing the current one,
     * and adds one count.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification,notification);
    }

    // Takes one count off; at zero the cache is saved and the notification dropped.
    private void stopForegroundNotification()
    {
        // Clamped at zero so extra stops cannot push it negative; for example, two downloads give
        // 2, the first finish gives 1 and nothing happens, and the second gives 0, which saves and
        // removes the notification.
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveCurrentCache();
            stopForeground(true);
        }
    }

    /**
     * False for a null uri or when nothing is pending.
     */
    final boolean isPending(String uri)
    {
        if ((pendingDownloads != null) && (uri != null))
            return pendingDownloads.contains(uri);
        return false;
    }

    /**
     * Creates the set lazily to match the null-when-empty rule.
     */
    private void addPendingDownload(String uri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void notifyAlreadyInCache(String uri,String path)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.trance.nou.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.trance.nou.extra.FROM_URI",uri);
        intent.putExtra("os.useful.trance.nou.extra.TO_PATH",path);
        broadcastManager.sendBroadcast(intent);
    }

    // last segment of a path separated by '/' or '\'
    static String getFileName(String path)
    {
        // A forward slash takes priority: "a/b\c" gives "b\c", and a backslash is used only when
        // there is no slash, so "C:\x\y.mp3" gives "y.mp3"; a path with neither is returned whole.
        if (path == null)
            return "";
        String filename = path;
        int position = filename.lastIndexOf('/');
        if (position < 0)
            position = filename.lastIndexOf('\\');
        if (position >= 0)
            filename = filename.substring(position + 1);
        return filename;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so content text and progress set by one caller stay on the
        // builder until another caller overwrites them.
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Status changes from the current map count as activity, go out as a STATUS_CHANGE broadcast,
     * and are then passed to statusListener.
     */
    private class InternalStatusListener implements AudioCacheApi.StatusListener
    {
        @Override
        public void onStatusChanged(String key,CacheItem.Status status)
        {
            lastActivityTime = System.currentTimeMillis();
            broadcastStatusChange(key,status);
            if (statusListener != null)
                statusListener.onStatusChanged(key,status);
        }
    }

    /**
     * Shared by every map this service makes current, so any of them reports through here.
     */
    private InternalStatusListener internalStatusListener = new AudioCacheService.InternalStatusListener();

    /**
     * Sends the status as its enum name with the key in the FILE extra; a null status would throw
     * here.
     */
    private void broadcastStatusChange(String key,CacheItem.Status status)
    {
        Intent intent = new Intent();
        intent.setAction("os.useful.trance.nou.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("os.useful.trance.nou.extra.STATUS",status.name());
        intent.putExtra("os.useful.trance.nou.extra.FILE",key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Compares the two timestamps; for example, saved at 4000 and last active at 4000 means
     * nothing is unsaved.
     */
    private boolean hasUnsavedChanges()
    {
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Saves under currentFilename; while that is empty, startSaver skips the call.
     */
    private void saveCurrentCache()
    {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * A successful deletion reported by the map is broadcast as DELETED; a failure becomes an
     * error message that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key,String path,boolean isDone)
        {
            if (isDone)
                broadcastDeleted(key,path);
            else
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
        }
    };

    /**
     * Declared after deleteListener, so field initialization order hands this map an already-built
     * listener; onCreate still replaces it if it is null or EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
}
