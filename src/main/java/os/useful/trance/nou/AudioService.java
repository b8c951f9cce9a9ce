package os.useful.trance.nou;

/**
 * Hooks through which the PlaylistManager hands the audio player its playlists. The playback
 * service itself is not part of these sources; the hooks keep the playlist it is to play.
 */
public final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * A playlist was loaded from its file.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /**
     * The given playlist was expanded with the tracks of the app's resources.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
