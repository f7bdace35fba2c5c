/*
 * Holds a playlist's properties and tracks plus two helpers that produce one. PlaylistLoader moves
 * a playlist between an app-private JSON file and its own fields, which the package-private
 * constructor copies out. PlaylistExpander builds tracks from parallel string arrays and build
 * wraps them through the private constructor. Each helper has a volatile state that another thread
 * may set to CANCELLED; their loops poll it and stop early.
 */
package com.callavio.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its properties and its tracks. PlaylistLoader reads and writes it as a file,
 * PlaylistExpander makes one from the app's bundled track lists.
 */
public class Playlist {
    public String id;
    public String folder;
    public String source;
    public String description;
    public String coverUrl;
    public String mode;
    public List<AudioItem> tracks;

    /**
     * Takes what the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // The loader's tracks list is shared by reference, not copied, so later changes to either
        // are seen by both.
        this(loader.id, loader.folder, loader.source, loader.description, loader.coverUrl, loader.mode, loader.tracks);
    }

    private Playlist(String id, String folder, String source, String description, String coverUrl, String mode, List<AudioItem> tracks) {
        this.id = id;
        this.folder = folder;
        this.source = source;
        this.description = description;
        this.coverUrl = coverUrl;
        this.mode = mode;
        this.tracks = tracks;
    }

    /**
     * Loads a playlist from the app's private file, or saves one to it.
     */
    public static class PlaylistLoader {
        /**
         * load moves IDLE, LOADING, PARSING, LOADED and save moves SAVING, SAVED; only an outside
         * write sets CANCELLED.
         */
        public enum LoaderState { IDLE, LOADING, PARSING, LOADED, SAVING, SAVED, CANCELLED }

        /**
         * Set to CANCELLED from another thread; load looks at it between steps.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /**
         * when the file was saved, in milliseconds
         */
        public long timestamp;

        private String id;
        private String folder;
        private String source;
        private String description;
        private String coverUrl;
        private String mode;
        private List<AudioItem> tracks = new ArrayList<>();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            folder = playlist.folder;
            source = playlist.source;
            description = playlist.description;
            coverUrl = playlist.coverUrl;
            mode = playlist.mode;
            // Shares the playlist's list; load replaces rather than fills it, so loading never
            // alters that playlist.
            tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Reads and parses the file; ends in LOADED unless cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(Context context, String filename) throws IOException {
            // The whole file is read into memory in 8 KB reads, with cancellation checked before
            // each.
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled read returns with every field as it was before the call.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.PARSING;
            try {
                // Decoded as UTF-8, matching save. timestamp and tracks are required and throw
                // when missing; the other properties read as null when absent.
                JSONObject object = new JSONObject(bytes.toString("UTF-8"));
                timestamp = object.getLong("timestamp");
                // save omits a null property because org.json's put removes the key for a null
                // value, so it comes back as null here.
                id = object.optString("id", null);
                folder = object.optString("folder", null);
                source = object.optString("source", null);
                description = object.optString("description", null);
                coverUrl = object.optString("coverUrl", null);
                mode = object.optString("mode", null);
                JSONArray array = object.getJSONArray("tracks");
                // A new list, so a cancel part-way through leaves a partial list with properties
                // and timestamp already overwritten, and state CANCELLED rather than LOADED.
                tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = array.getJSONObject(i);
                    // name and source are required per track; description and trackType may be
                    // missing.
                    tracks.add(new AudioItem(track.getString("name"), track.getString("source"),
                            track.optString("description", null), track.optString("trackType", null)));
                }
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type; state is left at PARSING.
                throw new IOException(e);
            }
            state = LoaderState.LOADED;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            // Set before writing, so a failed save still changes timestamp and leaves state at
            // SAVING.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem track : tracks) {
                    array.put(new JSONObject()
                            .put("name", track.name)
                            .put("source", track.source)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", id)
                        .put("folder", folder)
                        .put("source", source)
                        .put("description", description)
                        .put("coverUrl", coverUrl)
                        .put("mode", mode)
                        .put("tracks", array)
                        .toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE creates the file or replaces its contents; the JSON is encoded as
            // UTF-8.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            state = LoaderState.SAVED;
        }
    }

    /**
     * Makes a playlist's tracks from four parallel lists: files, titles, descriptions and track
     * types. A file that is not a full URL is taken relative to source.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { IDLE, EXPANDING, CONVERTING, EXPANDED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.IDLE;
        /**
         * Set these before expand; source is the base for relative file names, and the rest pass
         * to build.
         */
        public String source;
        public String description;
        public String coverUrl;
        public String mode;

        private final String id;
        private final String folder;
        /**
         * Accumulates across expand calls: calling expand twice appends both sets of tracks.
         */
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /**
         * titles, descriptions and trackTypes must be at least as long as files, or indexing
         * throws ArrayIndexOutOfBoundsException; extra entries are ignored. Returns this so build
         * can be chained.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.EXPANDING;
            for (int i = 0; i < files.length; i++) {
                // Checked before each file; a cancel returns with the tracks added so far and
                // state CANCELLED.
                if (isCancelled()) {
                    return this;
                }
                String file = files[i];
                // A file containing "://" is kept as is; otherwise, for source "base" or "base/",
                // file "a.mp3" becomes "base/a.mp3". With a null source the name stays relative.
                if (!file.contains("://") && source != null) {
                    file = source + (source.endsWith("/") ? "" : "/") + file;
                }
                tracks.add(new AudioItem(titles[i], file, descriptions[i], trackTypes[i]));
            }
            state = ExpanderState.EXPANDED;
            return this;
        }

        /**
         * The new playlist, with the tracks expanded so far.
         */
        public Playlist build() {
            // Copies the list, so later expand calls do not change a built playlist; build works
            // in any state.
            return new Playlist(id, folder, source, description, coverUrl, mode, new ArrayList<>(tracks));
        }
    }
}
