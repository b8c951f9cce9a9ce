package os.useful.trance.nou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * handled in onStartCommand so it can reach the operation already running. Every status change is
 * also written to shared preferences, so other components can read it through readStatus.
 */
public class PlaylistManager extends IntentService {

    /**
     * Both the actions and the broadcast names start with this prefix, and getActionPrefix exposes
     * it. Changing it changes every string that senders and receivers match on.
     */
    private final static String ACTIONS_PREFIX
            = "os.useful.trance.nou.Audioplayer_1577361563_02c41f3095_5b4c692034.PlaylistManager.";

    // Name of the shared preferences that hold the current status.
    //
    private final static String PREFERENCES_NAME
            = "os.useful.trance.nou.Audioplayer_1577361563_02c41f3095_5b4c692034.PlaylistManager";

    private final static String EXTRAS_PREFIX = "os.useful.trance.nou.PlaylistManager.extra.";

    /**
     * An action that load a playlist and make it the current one.
     */
    public static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";

    /**
     * An action that expand the current playlist.
     */
    public static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";

    /**
     * An action that save the current playlist.
     */
    public static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";

    /**
     * An action that cancels current operation running inside the IntentService.
     */
    public static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";

    /**
     * An action broadcast sent when a playlist is loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * An action broadcast sent when a playlist is successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED
            = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * An action broadcast sent when a playlist is not found or not loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * An action broadcast sent when a playlist is expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * An action broadcast sent when an operation fails or is cancelled.
     */
    public static final String BROADCAST_ERROR
            = ACTIONS_PREFIX + "broadcast.ERROR";

    /**
     * A string extra containing the playlist filename.
     */
    public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";

    /**
     * A string extra containing the ID of a playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";

    /**
     * A string extra containing one of the PlaylistStatus value.
     */
    public static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";

    /**
     * A long extra containing the maximum age of a loaded playlist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";

    // Private extra used when expanding an existing playlist.
    //
    static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

    //
    // Private extras used when expanding an existing playlist.
    //
    static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID= EXTRAS_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";

    // Default maximum age of a loaded playlist.
    //
    private final static long maxAgeMillisecsDefault = 24 * 60 * 60 * 1000;

    // The current playlist.
    //
    private static Playlist currentPlaylist;

    // PlaylistLoader executing a LOAD or SAVE action.
    //
    private volatile Playlist.PlaylistLoader loader;

    //PlaylistBuilder executing an EXPAND action.
    //
    private volatile Playlist.PlaylistBuilder builder;

    // True if current operation is explicitly cancelled by an ACTION_CANCEL intent.
    //
    private volatile boolean cancelled;

    //A local broadcast manager for sharing information with activities and fragments.
    //
    private LocalBroadcastManager broadcastManager;

    //The status of the current operation.
    //
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The name passed to super is used for the worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Builds an Intent that can be used by startService() that starts an operation for
     * loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filenameOrUri) {
        // Explicit component intent. A max age of 0 turns off the stale check, so a playlist of
        // any age is accepted. Without this extra, onHandleIntent falls back to one day.
        Intent result = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filenameOrUri);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    public static String getActionPrefix() {
        return ACTIONS_PREFIX;
    }

    /**
     * Load a playlist from a file.
     *
     * @param filename Full pathname of the playlist file.
     * @param maxAgeMillisecs If greater than 0, a playlist older than this is reported as
     *                        STALE and not returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the load is cancelled, FAILED or stale. Cancelled returns without
        // touching the status, so it keeps whatever the caller set before the call.
        Playlist result = null;
        try {
            this.loader = new Playlist.PlaylistLoader();
            // The time is taken before loading, so the age is measured from when the load began
            // and does not include the load time.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled()) {
                return null;
            }
            if (this.loader.state == Playlist.PlaylistLoader.State.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Treat the playlist as stale if it's too old.
            long age = now - this.loader.timestamp;
            // Only checked when maxAgeMillisecs > 0. A negative age means the timestamp is in the
            // future, and that also counts as stale. Example: max 86,400,000 ms with a timestamp
            // 90,000,000 ms old gives STALE.
            if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // FRESH is stored and AudioService is notified before onHandleIntent sends the LOADED
            // broadcast.
            result = new Playlist(this.loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Read the current status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing has been stored yet. valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // The file name is fixed, so any context reads the same file the service writes.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The extra carries this.status, so setStatus must run before this call. The filename and the
     * ID are added only when they are non-null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save the current status.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // commit() writes before it returns, so readStatus sees the value as soon as setStatus
        // returns. This method is called from the worker thread.
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, value.name());
        editor.commit();
    }

    /**
     * Set the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to its definition file.
     *
     * @param playlist The playlist to be saved.
     * @param filename Full filename of the definition file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or no playlist, is reported as ERROR_SAVING through
        // BROADCAST_ERROR.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone instead of cancelling it.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    /**
     * Set the current status.
     */
    private void setStatus(PlaylistStatus status) {
        // The volatile field is also read by onDestroy and onStartCommand on the main thread; the
        // preference is what other components read.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Static, so the playlist is shared by every service instance and lives on after this service
     * is destroyed, for as long as the process runs.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the stored status rather than the live one, so the answer reflects the last recorded
     * step even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return (loadStatus == PlaylistStatus.LOADING)
                || (loadStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loadStatus = readStatus(contextWrapper);
        return (loadStatus == PlaylistStatus.SAVING)
                || (loadStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled, but a save is left to finish. A pending or
        // running expansion is always cancelled.
        if ((this.status != PlaylistStatus.SAVING)
                && (this.loader != null)
                && ((this.loader.state == Playlist.PlaylistLoader.State.PENDING)
                    || (this.loader.state == Playlist.PlaylistLoader.State.RUNNING))) {
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ((this.builder != null)
                && ((this.builder.state == Playlist.PlaylistBuilder.State.PENDING)
                || (this.builder.state == Playlist.PlaylistBuilder.State.RUNNING))) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND and SAVE actions on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent may be null when the system restarts the service.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is set first so that isLoadingOrExpanding reports true for the whole load,
            // including the argument checks.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent the default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one
            // day.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        maxAgeMillisecsDefault);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the null result because a cancelled load also returns
            // null. This way it is reported as CANCELLED_LOADING and not as NOT_LOADED.
            if (cancelled
                    || ((this.loader != null) && this.loader.isCancelled())
                    || ((this.builder != null) && this.builder.isCancelled())) {
                // Operation explicitly cancelled.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
                return;
            }
            // The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist == null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only when a load succeeds.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // A local copy of the static field, so the playlist being expanded cannot change
            // partway through.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            Playlist playlist = null;

            // Resource IDs of the arrays describing the tracks
            //
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // All four array IDs must be supplied. A missing extra gives 0, and getStringArray
            // rejects 0 with Resources.NotFoundException.
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves only when the flag is set and the filename is not empty. A null filename
            // passes this test and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancel that arrived before the work began skips reading the resources and
            // building.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, sourcePlaylist.id);
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The new playlist keeps the source's ID and title. The other metadata is
                    // copied below and the tracks come from the resource arrays.
                    this.builder = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                            sourcePlaylist.title);
                    String[] files = resources.getStringArray(filesId);
                    String[] titles = resources.getStringArray(titlesId);
                    String[] descriptions = resources.getStringArray(
                            descriptionsId);
                    String[] trackTypes = resources.getStringArray(trackTypesId);
                    this.builder.description = sourcePlaylist.description;
                    this.builder.author = sourcePlaylist.author;
                    this.builder.imageUrl = sourcePlaylist.imageUrl;
                    this.builder.link = sourcePlaylist.link;
                    playlist = this.builder.addTracks(files,
                            titles,
                            descriptions,
                            trackTypes).build();
                }
            }

            // Check whether the current operation has been explicitly cancelled
            //
            if ((this.builder != null) && this.builder.isCancelled()) {
                // Cancellation of the builder takes priority over any playlist it produced.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);

            // Check whether expanded playlist is not valid
            //
            } else if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);

            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, and this happens before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
                // The save runs after the EXPANDED broadcast, so the status then moves on to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    // This will send a BROADCAST_PLAYLIST_SAVED or a BROADCAST_ERROR broadcast intent.
                    savePlaylist(playlist, filename);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist as it stands when this intent is handled; a null playlist
            // gives ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // This will send either a BROADCAST_PLAYLIST_SAVED broadcast intent, or a
            // BROADCAST_ERROR broadcast intent with an ERROR_SAVING status code.
            //
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches the running
        // operation instead of waiting behind it. stopSelf() without a startId stops the service
        // even if other requests are still queued. The CANCEL intent is still passed to super and
        // then ignored in onHandleIntent.
        String action = (intent != null ? intent.getAction() : null);
        if ((intent != null) && ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
