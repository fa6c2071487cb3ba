/*
 * Three nested types share the Playlist model: PlaylistFileStore turns a Playlist into JSON text
 * in a private file and back, PlaylistExpander builds one from parallel arrays, and the public
 * constructor copies what a store has loaded. Both workers expose a volatile state that another
 * thread can set to CANCELLED and that they check between steps, so a caller must read state after
 * each call to learn whether it finished, failed or was cancelled.
 */
package com.wellebex.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, source, metadata and tracks. PlaylistFileStore keeps it in one of the app's
 * private files, and PlaylistExpander builds it from the arrays of a set of tracks.
 */
public class Playlist {

    /**
     * One track of a playlist.
     */
    public static class Track {

        /**
         * Each field may be null when the source lacked it; a Track is immutable, so playlists can
         * share Track objects.
         */
        public final String file, title, description, type;

        Track(final String file, final String title, final String description, final String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id, source, title, description, author, artwork;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(final String id, final String source) {
        this.id = id;
        this.source = source;
    }

    /**
     * Builds the playlist that the store has loaded.
     */
    public Playlist(final PlaylistFileStore store, final Context context) {
        // The store must already hold a playlist, from a load that ended DONE or from the saving
        // constructor. The track list is copied but the Track objects are shared.
        this(store.playlist.id, store.playlist.source);
        title = store.playlist.title;
        description = store.playlist.description;
        author = store.playlist.author;
        artwork = store.playlist.artwork;
        tracks.addAll(store.playlist.tracks);
    }

    /**
     * Loads a playlist from, or saves one to, the app's private file of a given name, as JSON with
     * the time it was saved.
     */
    public static class PlaylistFileStore {

        public enum StoreState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Set to CANCELLED from another thread to stop a load.
         */
        public volatile StoreState state = StoreState.PENDING;

        /**
         * The time the file was saved.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistFileStore() {
        }

        public PlaylistFileStore(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read. Content that is not a playlist ends FAILED.
         */
        public void load(final Context context, final String filename) throws IOException {
            // A store cancelled before the call keeps state CANCELLED and reads nothing.
            if (isCancelled())
                return;
            state = StoreState.RUNNING;

            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // Cancellation is checked between reads of up to 8 KiB, so a cancel stops reading
                // after the current chunk.
                for (int n = in.read(buffer); n >= 0 && !isCancelled(); n = in.read(buffer))
                    bytes.write(buffer, 0, n);
            }
            if (isCancelled())
                return;

            try {
                // Missing optional keys come back as null through optString's fallback; save()
                // leaves null fields out, since JSONObject.put with a null value removes the key,
                // so a round trip keeps them null.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                final Playlist p = new Playlist(json.optString("id", null), json.optString("source", null));
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                // tracks and timestamp are required: a missing one throws JSONException, which
                // ends in FAILED with the previously held playlist and timestamp kept.
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject t = tracks.getJSONObject(i);
                    p.tracks.add(new Track(t.optString("file", null), t.optString("title", null),
                            t.optString("description", null), t.optString("type", null)));
                }
                timestamp = json.getLong("timestamp");
                playlist = p;
                state = StoreState.DONE;
            } catch (JSONException e) {
                // Bad content is reported through state FAILED rather than an exception, so
                // callers must check state after load returns.
                state = StoreState.FAILED;
            }
        }

        public void save(final Context context, final String filename) throws IOException {
            // Save never checks for cancellation, and setting RUNNING overwrites a CANCELLED state
            // set earlier. The store must hold a playlist.
            state = StoreState.RUNNING;
            final String text;
            try {
                final JSONArray tracks = new JSONArray();
                for (final Track t : playlist.tracks)
                    tracks.put(new JSONObject().put("file", t.file).put("title", t.title)
                            .put("description", t.description).put("type", t.type));
                // The timestamp is the save time, which a loader compares against its own clock to
                // judge the file's age.
                timestamp = System.currentTimeMillis();
                text = new JSONObject().put("id", playlist.id).put("source", playlist.source)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("tracks", tracks).put("timestamp", timestamp).toString();
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any older contents of the file; an IOException from opening or
            // writing it propagates to the caller.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes("UTF-8"));
            }
            state = StoreState.DONE;
        }
    }

    /**
     * Builds the expanded playlist of id and source from the arrays of a set of tracks, one entry
     * of each array per track.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;

        public String title, description, author, artwork;

        private final String id, source;
        private Playlist result;

        public PlaylistExpander(final String id, final String source) {
            this.id = id;
            this.source = source;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * All four arrays must be non-null. Example: three files, three titles, two descriptions
         * and three types build nothing, yet the state still ends DONE with a null result.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles,
                                       final String[] descriptions, final String[] types) {
            if (isCancelled())
                return this;
            state = ExpanderState.RUNNING;

            if (titles.length == files.length && descriptions.length == files.length
                    && types.length == files.length) {
                final Playlist p = new Playlist(id, source);
                p.title = title;
                p.description = description;
                p.author = author;
                p.artwork = artwork;
                for (int i = 0; i < files.length; i++)
                    p.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
                result = p;
            }

            // A cancel that arrives during the build keeps state CANCELLED. Returning this lets
            // the caller chain getResult.
            if (!isCancelled())
                state = ExpanderState.DONE;
            return this;
        }

        /**
         * @return the expanded playlist; null when the expansion was cancelled or the arrays don't
         * have one entry each per track.
         */
        public Playlist getResult() {
            return isCancelled() ? null : result;
        }
    }
}
