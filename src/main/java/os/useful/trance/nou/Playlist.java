package os.useful.trance.nou;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An audio playlist: its details and its tracks. PlaylistLoader reads and writes it as a JSON
 * file; PlaylistBuilder makes one from arrays of track details.
 */
public class Playlist {

    /**
     * One track: the file or uri it plays, its title, description and type.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String author;
    public final String imageUrl;
    public final String link;
    public final List<Track> tracks;

    private Playlist(String id, String title, String description, String author, String imageUrl,
                     String link, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.imageUrl = imageUrl;
        this.link = link;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist that the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.id, loader.playlist.title, loader.playlist.description,
                loader.playlist.author, loader.playlist.imageUrl, loader.playlist.link,
                loader.playlist.tracks);
    }

    /**
     * The state of a load, save or build: PENDING, then RUNNING, then FAILED or COMPLETED, unless
     * it is CANCELLED first, which it then stays.
     */
    abstract static class Operation {

        public enum State {
            PENDING, RUNNING, CANCELLED, FAILED, COMPLETED
        }

        public volatile State state = State.PENDING;

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        // Moves a pending operation to RUNNING; false when it was cancelled before it began.
        synchronized boolean begin() {
            if (state == State.CANCELLED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        synchronized void end(State endState) {
            if (state != State.CANCELLED) {
                state = endState;
            }
        }
    }

    /**
     * Loads a playlist from a file, or from a uri with a scheme, and saves one to a file. A name
     * without a folder is a file of the app's files folder. The file keeps the time it was saved.
     */
    public static class PlaylistLoader extends Operation {

        /**
         * When the loaded playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist. A file that is not a playlist leaves the state FAILED; a
         * cancellation stops the load and leaves it CANCELLED.
         *
         * @throws java.io.FileNotFoundException when the file is missing.
         */
        public void load(Context context, String filenameOrUri) throws IOException {
            if (!begin()) {
                return;
            }
            String text;
            try (InputStream in = filenameOrUri.contains("://")
                    ? new URL(filenameOrUri).openStream()
                    : new FileInputStream(file(context, filenameOrUri))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (!isCancelled() && ((count = in.read(buffer)) >= 0)) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                List<Track> tracks = new ArrayList<>();
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; (i < array.length()) && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.optString("title"),
                            track.optString("description"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.optString("title"),
                        json.optString("description"), json.optString("author"),
                        json.optString("imageUrl"), json.optString("link"), tracks);
                end(State.COMPLETED);
            } catch (JSONException e) {
                end(State.FAILED);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl)
                        .put("link", playlist.link)
                        .put("tracks", tracks);
                try (OutputStream out = new FileOutputStream(file(context, filename))) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                end(State.COMPLETED);
            } catch (JSONException e) {
                end(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                end(State.FAILED);
                throw e;
            }
        }

        private static File file(Context context, String filename) {
            File file = new File(filename);
            return file.isAbsolute() ? file : context.getFileStreamPath(filename);
        }
    }

    /**
     * Builds a playlist from arrays that hold one entry per track.
     */
    public static class PlaylistBuilder extends Operation {

        public String description;
        public String author;
        public String imageUrl;
        public String link;

        private final String id;
        private final String title;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * The playlist, or null when it was cancelled or the arrays are missing, empty or of
         * unequal length.
         */
        public Playlist build() {
            if (!begin()) {
                return null;
            }
            if ((files == null) || (titles == null) || (descriptions == null)
                    || (trackTypes == null) || (files.length == 0)
                    || (titles.length != files.length) || (descriptions.length != files.length)
                    || (trackTypes.length != files.length)) {
                end(State.FAILED);
                return null;
            }
            List<Track> tracks = new ArrayList<>();
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            end(State.COMPLETED);
            if (isCancelled()) {
                return null;
            }
            return new Playlist(id, title, description, author, imageUrl, link, tracks);
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }
    }
}
