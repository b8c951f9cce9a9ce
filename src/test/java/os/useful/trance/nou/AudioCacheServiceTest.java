/*
 * Drives AudioCacheService under Robolectric against a local HTTP server. The server answers paths
 * ending in .mp3 with a 100000-byte audio/mpeg body, paths starting with /missing with status 404,
 * and everything else with a small text/html page. Each test sends commands through the service
 * controller, runs the services the app then reports as started, and checks the broadcasts
 * collected by listen, the cache directory, notifications and saved cache files. setUp resets
 * broadcasts, starts the server and registers the listener before the service is created, so base
 * carries the chosen port and no broadcast is missed.
 */
package os.useful.trance.nou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static os.useful.trance.nou.TestServices.app;
import static os.useful.trance.nou.TestServices.await;
import static os.useful.trance.nou.TestServices.count;
import static os.useful.trance.nou.TestServices.idle;
import static os.useful.trance.nou.TestServices.listen;
import static os.useful.trance.nou.TestServices.runStartedServices;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes for extras, actions and broadcasts; the tests append names such as "FILENAME",
     * "DOWNLOAD" or "SAVED" to them.
     */
    private static final String X = "os.useful.trance.nou.extra.";
    private static final String A = "os.useful.trance.nou.AudioCache.action.";
    private static final String B = "os.useful.trance.nou.AudioCache.broadcast.";
    /**
     * The body is all zero bytes because only its length matters: file sizes and the
     * notification's progress maximum are compared against 100000.
     */
    private static final byte[] AUDIO = new byte[100000];

    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;
    /**
     * Pre-incremented before each startCommand, so every command gets a fresh id starting at 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestServices.resetBroadcasts();
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.endsWith(".mp3");
            byte[] body = audio ? AUDIO : "<html></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // A /missing path ending in .mp3 still gets the audio body and content type, so the
            // 404 case is told apart only by its status code.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Registered before the service is built so that broadcasts sent during creation are also
        // collected.
        broadcasts = listen(B + "DOWNLOADING", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "ERROR",
                B + "DELETED", B + "SAVED", B + "LOADED", B + "STATUS_CHANGE");
        startService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void startService() {
        // Only onCreate runs here; commands reach onStartCommand through command or explicit
        // startCommand calls.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void command(String action, String extra, String value) throws Exception {
        Intent intent = new Intent(A + action).putExtra(X + extra, value);
        // runStartedServices afterwards runs whatever the app started in response, such as
        // download work, so the command's results exist when this returns.
        controller.withIntent(intent).startCommand(0, ++startId);
        runStartedServices();
    }

    // Saves the (empty) cache as the named file and loads it back, so that it is the active one.
    private void useCacheFile(String filename) throws Exception {
        command("SAVE_CACHE", "FILENAME", filename);
        command("LOAD_CACHE", "FILENAME", filename);
        // Waiting for LOADED makes sure the load has finished; clearing afterwards keeps later
        // counts limited to the test's own broadcasts.
        assertEquals(filename, await(broadcasts, B + "LOADED").getStringExtra(X + "FILENAME"));
        broadcasts.clear();
    }

    private String fileText(String filename) throws Exception {
        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // cache files are saved by name.
        return new String(java.nio.file.Files.readAllBytes(app().getFileStreamPath(filename).toPath()), "UTF-8");
    }

    @Test
    public void downloadsFetchIntoCacheNotifyAutoplayAndSaveWhenTheLastEnds() throws Exception {
        useCacheFile("music.cache");
        PendingIntent autoplay = PendingIntent.getBroadcast(app(), 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", base + "one.mp3")
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay))
                .startCommand(0, ++startId);
        controller.withIntent(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", base + "two.mp3"))
                .startCommand(0, ++startId);
        // Runs just the first started service, the one.mp3 download, leaving two.mp3 queued.
        TestServices.run(shadowOf(app()).getNextStartedService());
        // One download still runs: the progress notification of the finished one is shown.
        Notification progress = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The progress maximum equals the body length the server sent, 100000.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals("one.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
        // Runs the remaining download so the queue empties.
        runStartedServices();

        assertEquals(2, count(broadcasts, B + "DOWNLOADING"));
        assertEquals(2, count(broadcasts, B + "DOWNLOADED"));
        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            File file = new File(service.getCacheDirectory(), name);
            assertEquals(AUDIO.length, file.length());
            assertTrue(service.isItemCached(base + name));
            assertFalse(service.isPending(base + name));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
        // The test expects the autoplay PendingIntent's broadcast to be the first one the shadow
        // application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertEquals("music.cache", await(broadcasts, B + "SAVED").getStringExtra(X + "FILENAME"));
        // two.mp3 finished last, so the saved file must already contain it.
        assertTrue(fileText("music.cache").contains("two.mp3"));

        broadcasts.clear();
        // one.mp3 is already cached, so the command answers ALREADY_IN_CACHE and starts no
        // download.
        command("DOWNLOAD", "FROM_URI", base + "one.mp3");
        assertEquals(1, count(broadcasts, B + "ALREADY_IN_CACHE"));
        assertEquals(0, count(broadcasts, B + "DOWNLOADING"));
        assertNoDownloadNotification();
        // The early return took its count back off: the next download ends with a save.
        broadcasts.clear();
        command("DOWNLOAD", "FROM_URI", base + "three.mp3");
        assertEquals("music.cache", await(broadcasts, B + "SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(fileText("music.cache").contains("one.mp3"));
        assertTrue(fileText("music.cache").contains("three.mp3"));
        assertNoDownloadNotification();
        // A null active network makes the device appear offline for the next command.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        command("DOWNLOAD", "FROM_URI", base + "four.mp3");
        // A download asked for while offline must not leave the service in the foreground or show
        // a notification.
        assertNoDownloadNotification();
    }

    private void assertNoDownloadNotification() {
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(null, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
    }

    @Test
    public void refusedFailedAndOfflineDownloadsEndInError() throws Exception {
        // page.html is served as text/html, so the error broadcast names that content type.
        command("DOWNLOAD", "FROM_URI", base + "page.html");
        assertTrue(await(broadcasts, B + "ERROR").getStringExtra(X + "FILE").contains("text/html"));
        broadcasts.clear();
        command("DOWNLOAD", "FROM_URI", base + "missing.mp3");
        assertTrue(await(broadcasts, B + "ERROR").getStringExtra(X + "FILE").contains("404"));
        broadcasts.clear();

        // The network goes down between the request and the download.
        controller.withIntent(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", base + "late.mp3"))
                .startCommand(0, ++startId);
        // The network is removed after the command is accepted but before its started work runs,
        // so the failure is detected at download time.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        runStartedServices();
        assertNotNull(await(broadcasts, B + "ERROR"));
        // Each of the three failures ends with the item in ERROR, not pending, and with no file
        // left in the cache directory.
        for (String name : new String[] {"page.html", "missing.mp3", "late.mp3"}) {
            assertFalse(service.isPending(base + name));
            assertEquals(CacheItem.Status.ERROR, service.getItem(base + name).status);
            assertFalse(new File(service.getCacheDirectory(), name).exists());
        }
        assertEquals(0, count(broadcasts, B + "DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        command("DOWNLOAD", "FROM_URI", base + "gone.mp3");
        // getItemPath gives the downloaded file's location, which must vanish after DELETE.
        File file = new File(service.getItemPath(base + "gone.mp3"));
        assertTrue(file.exists());
        command("DELETE", "FROM_URI", base + "gone.mp3");
        assertEquals(base + "gone.mp3", await(broadcasts, B + "DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(service.isItemCached(base + "gone.mp3"));
    }

    @Test
    public void savedCacheLoadsBackInAFreshServiceAndMergeLoadTakesInAnotherFile() throws Exception {
        useCacheFile("saved.cache");
        // Written straight into the current map; the SAVE_CACHE that follows persists it to
        // saved.cache.
        service.updateItem("uri:kept", 42, CacheItem.Status.DOWNLOADED);
        command("SAVE_CACHE", "FILENAME", "saved.cache");
        await(broadcasts, B + "SAVED");
        // Another cache file, with one item of its own.
        service.switchCache("other.cache", false);
        service.setItemPosition("uri:other", 7);
        command("SAVE_CACHE", "FILENAME", "other.cache");
        // The first service is destroyed and a new one built, so the values checked below are read
        // back through LOAD_CACHE in a fresh instance.
        controller.destroy();
        AudioCacheService.registerCache("saved.cache", null);
        AudioCacheService.registerCache("other.cache", null);

        startService();
        broadcasts.clear();
        command("LOAD_CACHE", "FILENAME", "saved.cache");
        await(broadcasts, B + "LOADED");
        assertEquals(42, service.getItem("uri:kept").position);
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("uri:kept").status);

        // The loader is run directly with MERGE_AND_DELETE to merge other.cache into the current
        // map.
        TestServices.run(new Intent(app(), AudioCacheLoader.class).putExtra(X + "FILENAME", "other.cache")
                .putExtra(X + "MERGE_AND_DELETE", true));
        // Polls up to 500 times at 10 ms, about 5 seconds, until the merged file is deleted,
        // idling the main looper each round so posted results are applied.
        for (int i = 0; (i < 500) && app().getFileStreamPath("other.cache").exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        // After the merge the map holds both items, the source file is gone, and the current file
        // name stays saved.cache.
        assertEquals(7, service.getItem("uri:other").position);
        assertEquals(42, service.getItem("uri:kept").position);
        assertFalse(app().getFileStreamPath("other.cache").exists());
        assertEquals("saved.cache", service.currentFilename);
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThereByTheUpdater() throws Exception {
        useCacheFile("first.cache");
        command("SAVE_CACHE", "FILENAME", "second.cache");
        // The download is asked for while first.cache is current, and ends after a switch.
        controller.withIntent(new Intent(A + "DOWNLOAD").putExtra(X + "FROM_URI", base + "tagged.mp3"))
                .startCommand(0, ++startId);
        Intent download = shadowOf(app()).getNextStartedService();
        command("LOAD_CACHE", "FILENAME", "second.cache");
        assertEquals("second.cache", service.currentFilename);
        broadcasts.clear();
        AudioCacheService.registerCache("first.cache", null);

        TestServices.run(download);
        runStartedServices();
        // At least one DOWNLOADED is required, so extra broadcasts from the follow-up run do not
        // fail the test.
        assertTrue(count(broadcasts, B + "DOWNLOADED") >= 1);
        // Reading first.cache from disk shows the item was recorded in the cache that was current
        // when the download was requested, not the current one.
        AudioCacheMap first = AudioCacheLoader.readCache(app(), "first.cache");
        assertTrue(first.isCached(base + "tagged.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(base + "tagged.mp3").status);
    }

    @Test
    public void boundClientReadsAndSetsItemsAndFullMapDropsTheOldestFile() throws Exception {
        Intent bind = new Intent(app(), AudioCacheService.class);
        // Robolectric binds only when told which binder to hand out; here it is the service's own
        // onBind result.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app(), AudioCacheService.class), service.onBind(bind));
        final AudioCacheApi[] bound = new AudioCacheApi[1];
        app().bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder to reach the AudioCacheApi the service
                // exposes.
                bound[0] = ((ServiceBinder<AudioCacheApi>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, which fills bound[0].
        idle();
        // Clearing earlier started services means the later runStartedServices only runs work
        // caused by the api calls.
        shadowOf(app()).clearStartedServices();
        AudioCacheApi api = bound[0];

        api.setItemStatus("uri:a", CacheItem.Status.QUEUED);
        Intent change = await(broadcasts, B + "STATUS_CHANGE");
        assertEquals("uri:a", change.getStringExtra(X + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(X + "STATUS"));
        api.updateItem("uri:a", 12, CacheItem.Status.READY);
        api.setItemFlag("uri:a", true);
        assertEquals(12, api.getItem("uri:a").position);
        assertTrue(api.isItemCached("uri:a"));
        assertFalse(api.isItemDownloading("uri:a"));
        // An item that was never downloaded has no file, so its path is the empty string.
        assertEquals("", api.getItemPath("uri:a"));

        assertTrue(api.download(base + "oldest.mp3"));
        runStartedServices();
        String path = api.getItemPath(base + "oldest.mp3");
        assertEquals("oldest.mp3", api.getItemFileName(base + "oldest.mp3"));
        assertTrue(path.startsWith(api.getCacheDirectory()));
        broadcasts.clear();
        // Adding getDefaultCacheSize new items overflows the map, so the test expects the oldest
        // downloaded entry to be dropped, its file deleted and its path sent as TO_PATH.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            api.setItemFlag("uri:filler" + i, false);
        }
        idle();
        assertEquals(path, await(broadcasts, B + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api.isItemDownloading(base + "oldest.mp3"));
    }
}
