/*
 * Runs PlaylistManager as a started service and checks its save, load, expand and cancel actions
 * through the broadcasts it sends and the status it stores. setUp resets broadcasts, listens for
 * the five result broadcasts, creates the service and sets a one-track current playlist, which
 * saves write out and loads replace. send clears earlier broadcasts, starts one command with a
 * fresh start id and waits for the named broadcast. status reads the stored PlaylistStatus through
 * a separate ContextWrapper.
 */
package os.useful.trance.nou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static os.useful.trance.nou.TestServices.app;
import static os.useful.trance.nou.TestServices.await;
import static os.useful.trance.nou.TestServices.listen;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are built from the service's own prefix.
     */
    private static final String PREFIX =
            PlaylistManager.getActionPrefix();
    private static final String LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = PREFIX + "broadcast.ERROR";
    private static final String STATUS = PlaylistManager.EXTRA_STATUS;
    private static final String FILENAME = PlaylistManager.EXTRA_FILENAME;

    private List<Intent> broadcasts;
    private ServiceController<PlaylistManager> controller;
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestServices.resetBroadcasts();
        broadcasts = listen(LOADED, SAVED, NOT_LOADED, EXPANDED, ERROR);
        controller = Robolectric.buildService(PlaylistManager.class).create();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("mix-1", "Trance mixes");
        builder.description = "Weekly";
        builder.author = "DJ";
        builder.imageUrl = "cover.png";
        builder.link = "site";
        // addTracks takes parallel arrays of files, titles, descriptions and types, here one entry
        // each.
        PlaylistManager.setCurrentPlaylist(builder.addTracks(
                new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"}).build());
    }

    // Starts the service with the intent and waits for the broadcast of the action that follows.
    private Intent send(Intent intent, String action) {
        broadcasts.clear();
        controller.withIntent(intent).startCommand(0, ++startId);
        return await(broadcasts, action);
    }

    private Intent action(String name) {
        // An explicit intent aimed at PlaylistManager, carrying an action under the shared prefix.
        return new Intent(PREFIX + "action." + name, null, app(),
                PlaylistManager.class);
    }

    /**
     * Only the files array varies between tests; titles, descriptions and types always come from
     * the shipped arrays.
     */
    private Intent expand(int filesId) {
        return action("EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, filesId)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID,
                        R.array.audioplayer_1577361563_02c41f3095_5b4c692034_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.audioplayer_1577361563_02c41f3095_5b4c692034_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.audioplayer_1577361563_02c41f3095_5b4c692034_track_types);
    }

    private static PlaylistStatus status() {
        // Reading through a fresh ContextWrapper shows that the status is stored outside the
        // service instance.
        return PlaylistManager.readStatus(new ContextWrapper(app()));
    }

    @Test
    public void savedPlaylistLoadsBackAsTheFreshCurrentOne() {
        assertEquals("pl.json", send(action("SAVE").putExtra(FILENAME, "pl.json"), SAVED).getStringExtra(FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());
        // Clearing the current playlist means the loaded one can only come from pl.json.
        PlaylistManager.setCurrentPlaylist(null);

        Intent loaded = send(PlaylistManager.createLoadIntent(app(), "pl.json"), LOADED);
        assertEquals("mix-1", loaded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        // All five playlist fields must round-trip through the saved file, joined here with "|".
        assertEquals("Trance mixes|Weekly|DJ|cover.png|site", playlist.title + "|" + playlist.description + "|"
                + playlist.author + "|" + playlist.imageUrl + "|" + playlist.link);
        Playlist.Track track = playlist.tracks.get(0);
        assertEquals("a.mp3|A|first|audio", track.file + "|" + track.title + "|" + track.description + "|" + track.type);
    }

    @Test
    public void missingStaleUnreadableAndUnnamedLoadsAreReported() throws Exception {
        Intent missing = send(PlaylistManager.createLoadIntent(app(), "none.json"), NOT_LOADED);
        assertEquals("NOT_FOUND", missing.getStringExtra(STATUS));

        send(action("SAVE").putExtra(FILENAME, "old.json"), SAVED);
        // Sleeping 20 ms makes the file older than the 10 ms maximum age given to the next load,
        // so it is reported STALE.
        Thread.sleep(20);
        Intent stale = send(action("LOAD").putExtra(FILENAME, "old.json")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L), NOT_LOADED);
        assertEquals("STALE", stale.getStringExtra(STATUS));

        // A file that holds plain text instead of a playlist must be reported NOT_LOADED with its
        // file name.
        try (FileOutputStream out = app().openFileOutput("text.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("text.json", send(PlaylistManager
                .createLoadIntent(app(), "text.json"), NOT_LOADED).getStringExtra(FILENAME));

        // An empty file name ends in ERROR with ERROR_LOADING; the next line checks that the
        // failed loads left the current playlist in place.
        assertEquals("ERROR_LOADING", send(action("LOAD").putExtra(FILENAME, ""), ERROR).getStringExtra(STATUS));
        assertEquals("mix-1", PlaylistManager.getCurrentPlaylist().id);
    }

    @Test
    public void expandTakesTheShippedTracksAndSavesWhenAsked() {
        // With the save flag and a file name, an expansion broadcasts EXPANDED and then SAVED.
        Intent expanded = send(expand(R.array.audioplayer_1577361563_02c41f3095_5b4c692034_files)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(FILENAME, "expanded.json"), EXPANDED);
        assertEquals("mix-1", expanded.getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Trance mixes", playlist.title);
        assertSame(playlist, AudioService.playlist);
        String[] titles = app().getResources().getStringArray(R.array.audioplayer_1577361563_02c41f3095_5b4c692034_titles);
        // Expansion replaces the single setup track with one track per shipped title; index 1
        // requires at least two of them.
        assertEquals(titles.length, playlist.tracks.size());
        assertEquals(titles[1], playlist.tracks.get(1).title);
        await(broadcasts, SAVED);
        assertTrue(app().getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void expandWithUnequalArraysOrNoPlaylistFails() {
        // activity_names has fewer entries than the other arrays.
        assertEquals("ERROR_EXPANDING", send(expand(R.array.activity_names), ERROR).getStringExtra(STATUS));
        // With no current playlist, both expansion and saving fail.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING", send(expand(R.array.audioplayer_1577361563_02c41f3095_5b4c692034_files), ERROR)
                .getStringExtra(STATUS));
        assertEquals("ERROR_SAVING", send(action("SAVE").putExtra(FILENAME, "x.json"), ERROR).getStringExtra(STATUS));
    }

    @Test
    public void cancelStopsLoadsAndExpansions() {
        send(action("SAVE").putExtra(FILENAME, "pl.json"), SAVED);
        // CANCEL is sent without waiting; the load and expansion that follow both report as
        // cancelled.
        controller.withIntent(action("CANCEL")).startCommand(0, ++startId);
        assertEquals("CANCELLED_LOADING", send(PlaylistManager
                .createLoadIntent(app(), "pl.json"), ERROR).getStringExtra(STATUS));
        assertEquals("CANCELLED_EXPANDING", send(expand(R.array.audioplayer_1577361563_02c41f3095_5b4c692034_files), ERROR)
                .getStringExtra(STATUS));
        // The stored status stays at the last cancellation.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        ContextWrapper other = new ContextWrapper(app());
        // Before any action has run, the stored status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        send(expand(R.array.audioplayer_1577361563_02c41f3095_5b4c692034_files), EXPANDED);
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(other));
        // Writing "EXPANDING" under the STATUS key in the preferences file mimics an expansion in
        // progress, which all three queries then report.
        app().getSharedPreferences("os.useful.trance.nou.Audioplayer_1577361563_02c41f3095_5b4c692034.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(other));
        assertTrue(PlaylistManager.isLoadingOrExpanding(other));
        assertTrue(PlaylistManager.isSavingOrExpanding(other));
    }
}
