/*
 * Holds a playlist's fields and tracks and moves them to and from JSON. PlaylistLoader.load reads
 * an app-private file into a JSONObject and its saved timestamp, and the Playlist(loader, ...)
 * constructor then copies fields and tracks out of that object, so load must succeed first.
 * PlaylistLoader.save goes the other way, from the playlist it was built with. PlaylistExpander
 * builds a playlist directly from parallel arrays; both helpers keep a volatile state that another
 * thread may set to CANCELLED.
 */
package com.elratec.djdangdutviral2021;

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
 * A playlist and its tracks. {@link PlaylistLoader} reads and writes one as JSON in an app-private
 * file, with the time it was saved; {@link PlaylistExpander} builds one from track arrays.
 */
public class Playlist {
    private static final String TIMESTAMP = "timestamp";
    private static final String TRACKS = "tracks";

    String id;
    String name;
    String author;
    String description;
    String url;
    String version;
    /**
     * The list itself is final but its contents are not; the loading constructor or
     * PlaylistExpander.build fills it in array order.
     */
    final List<Track> tracks = new ArrayList<>();

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Used only by PlaylistExpander, which sets every field itself.
     */
    private Playlist() {
    }

    /**
     * Makes the playlist that a loader has read.
     */
    Playlist(PlaylistLoader loader, Context context, byte flags) {
        // Needs a loader whose load has returned normally, since json is only set there.
        JSONObject json = loader.json;
        // optString gives "" for a missing key, so absent fields come out empty rather than null.
        id = json.optString("id");
        name = json.optString("name");
        author = json.optString("author");
        description = json.optString("description");
        url = json.optString("url");
        version = json.optString("version");
        JSONArray array = json.optJSONArray(TRACKS);
        // A missing tracks array leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, DONE, CANCELLED, FAILED
        }

        volatile LoadState state = LoadState.PENDING;
        long timestamp;
        private JSONObject json;
        private Playlist playlist;

        PlaylistLoader() {
        }

        /**
         * save reads its fields and tracks from this playlist; the no-argument form leaves it
         * null.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads a playlist file; a file that is not a saved playlist fails with an IOException.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is buffered before decoding, so a multibyte UTF-8 character split
                // across two 4096-byte reads still decodes correctly.
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws when the key is missing, so a file without a timestamp fails like
                // malformed JSON: state FAILED and an IOException.
                timestamp = json.getLong(TIMESTAMP);
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            // A CANCELLED state set from another thread during the read is kept rather than
            // replaced by DONE.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /**
         * Writes the playlist to a file, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // org.json drops a key whose value is null, so a null author is written as absent
                // and reads back through optString as "".
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("url", playlist.url).put("version", playlist.version)
                        .put(TRACKS, array).put(TIMESTAMP, System.currentTimeMillis());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
            state = LoadState.DONE;
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        volatile ExpandState state = ExpandState.PENDING;
        final String id;
        final String name;
        String author;
        String description;
        String url;
        String version;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel: track i takes entry i of each, so every array needs at
         * least files.length entries. Call this before build.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * @return the playlist with the tracks set, or null once cancelled
         */
        Playlist build() {
            state = ExpandState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.description = description;
            playlist.url = url;
            playlist.version = version;
            // Cancellation is checked before each track, so a cancel stops the copy early.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            // Checked again after the loop, so a cancel that lands after the last track still
            // yields null; DONE is set only when no cancel was seen.
            if (isCancelled()) {
                return null;
            }
            state = ExpandState.DONE;
            return playlist;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
