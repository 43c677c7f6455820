/*
 * Holds a playlist and two helpers that produce one. PlaylistStore writes a playlist as one JSON
 * object (timestamp, id, title, four settings strings and a tracks array of file, title,
 * description and type) to a private app file, and reads it back into a new Playlist.
 * PlaylistExpander builds a Playlist from four parallel arrays of track fields. Both keep volatile
 * flags that another thread can set to cancel; the work polls them and then gives up its result.
 */
package com.dalredor.happyasmaramp3offlinefullalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its title, its artwork and track media settings carried as plain strings,
 * and its tracks.
 */
public class Playlist {

    final String id;
    final String title;
    String artworkUrlPrefix;
    String expandedArtworkSize;
    String expandedArtworkUrlFormat;
    String trackMediaFormat;
    /**
     * Tracks keep the order in which they were added; save and load keep that order.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes a playlist file in the app's private files, as JSON with the time it was
     * saved. The state may be set to CANCELLED from another thread.
     */
    static class PlaylistStore {

        /**
         * The shown code sets LOADING, LOADED, SAVING, SAVED and ERROR; CANCELLED is only ever
         * written from outside through the state field.
         */
        enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by load while it runs.
         */
        volatile LoadState state = LoadState.IDLE;

        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * Null until a playlist is passed in or a load succeeds; save needs it to be set.
         */
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isSaving() {
            return state == LoadState.SAVING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasError() {
            return state == LoadState.ERROR;
        }

        /**
         * A missing file throws FileNotFoundException; a file that is not a playlist throws
         * IOException. A store cancelled before or during the read keeps no playlist.
         */
        void load(Context context, String filename) throws IOException {
            // A store cancelled before loading reads nothing and stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = LoadState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The whole file is read into memory before parsing.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist(text(json, "id"), text(json, "title"));
                loaded.artworkUrlPrefix = text(json, "artworkUrlPrefix");
                loaded.expandedArtworkSize = text(json, "expandedArtworkSize");
                loaded.expandedArtworkUrlFormat = text(json, "expandedArtworkUrlFormat");
                loaded.trackMediaFormat = text(json, "trackMediaFormat");
                // A missing tracks array throws JSONException, which is reported below as "Not a
                // playlist file".
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(text(t, "file"), text(t, "title"),
                            text(t, "description"), text(t, "type")));
                }
                // The timestamp is required as well; a file without one fails like one that is not
                // JSON.
                long saved = json.getLong("timestamp");
                // Checked after parsing, so a cancel during the read throws away the result and
                // leaves the state CANCELLED.
                if (!isCancelled()) {
                    timestamp = saved;
                    playlist = loaded;
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                // State is set to ERROR before the exception leaves, so a caller can check
                // hasError.
                state = LoadState.ERROR;
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                // Also covers the FileNotFoundException thrown by openFileInput for a missing
                // file.
                state = LoadState.ERROR;
                throw e;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                // The save time that load later puts into timestamp.
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                // org.json drops a key whose value is null, so an unset setting is left out of the
                // file and text() reads it back as null.
                json.put("artworkUrlPrefix", playlist.artworkUrlPrefix);
                json.put("expandedArtworkSize", playlist.expandedArtworkSize);
                json.put("expandedArtworkUrlFormat", playlist.expandedArtworkUrlFormat);
                json.put("trackMediaFormat", playlist.trackMediaFormat);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.file).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                // SAVED is set only once all bytes have been written.
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.ERROR;
                throw e;
            }
        }

        private static String text(JSONObject json, String key) {
            // isNull is true for a missing key and for JSON null, so both give null; a number in
            // the file comes back as its text.
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a new playlist with one AudioItem per track file, carrying the settings copied into
     * it. It may be cancelled from another thread.
     */
    static class PlaylistExpander {

        private final String id;
        private final String title;
        String artworkUrlPrefix;
        String expandedArtworkSize;
        String expandedArtworkUrlFormat;
        String trackMediaFormat;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        /**
         * True until build is first called, whatever build then returns.
         */
        private volatile boolean queued = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Keeps the given arrays themselves, not copies; returns this so it can be chained.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * Returns null when cancelled or when the four arrays do not line up.
         */
        Playlist build() {
            queued = false;
            // All four arrays must be set and the same length; three files with two titles gives
            // null.
            if (cancelled || files == null || titles == null || descriptions == null || types == null
                    || titles.length != files.length || descriptions.length != files.length
                    || types.length != files.length) {
                return null;
            }
            // Running is true only while tracks are being added; the finally block clears it on
            // every return, including a cancel.
            running = true;
            try {
                Playlist playlist = new Playlist(id, title);
                playlist.artworkUrlPrefix = artworkUrlPrefix;
                playlist.expandedArtworkSize = expandedArtworkSize;
                playlist.expandedArtworkUrlFormat = expandedArtworkUrlFormat;
                playlist.trackMediaFormat = trackMediaFormat;
                for (int i = 0; i < files.length; i++) {
                    // A cancel is checked before each track and drops the partly built playlist.
                    if (cancelled) {
                        return null;
                    }
                    playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                }
                return playlist;
            } finally {
                running = false;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isQueued() {
            return queued;
        }

        boolean isRunning() {
            return running;
        }
    }
}
