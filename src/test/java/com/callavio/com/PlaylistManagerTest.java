/*
 * Drives PlaylistManager as a started service. Each test builds load, expand, save or cancel
 * intents, starts them through the app, and runs the looper until the expected number of reply
 * broadcasts arrives. A list registered when the test object is made collects five broadcast
 * actions in arrival order. The stored status and the static current playlist are checked after
 * each step. Playlists are built with PlaylistExpander and written with PlaylistLoader, so loads
 * run against real files in the app's files dir.
 */
package com.callavio.com;

import static com.callavio.com.PlaylistManager.*;
import static com.callavio.com.PlaylistStatus.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Reply actions are this prefix plus a suffix such as PLAYLIST_LOADED.
     */
    private static final String B = getActionPrefix() + "broadcast.";
    /**
     * Extras are read with this prefix plus a name such as FILENAME or STATUS.
     */
    private static final String X = "com.callavio.com.PlaylistManager.extra.";
    private static final String SRC = "http://localhost:8080/audio/";

    private final AndroidSystem system = new AndroidSystem();
    /**
     * Registered when the test object is built, so the replies to the first intent are not missed.
     */
    private final List<Intent> received = system.broadcasts(B + "PLAYLIST_LOADED", B + "PLAYLIST_NOT_LOADED",
            B + "PLAYLIST_EXPANDED", B + "PLAYLIST_SAVED", B + "ERROR");

    /** Starts the intents, returns their broadcasts once there are count. */
    private List<Intent> start(int count, Intent... intents) {
        // Taking the size first lets start return only this call's replies. For example, with 3
        // earlier replies and count 2, it waits until there are 5.
        int from = received.size();
        for (Intent intent : intents) {
            system.app.startService(intent);
        }
        system.runUntil(() -> received.size() >= from + count);
        // The result can hold more than count if further broadcasts arrived during the wait.
        return received.subList(from, received.size());
    }

    private void assertBroadcast(Intent intent, String action, String extra, String value) {
        assertEquals(B + action, intent.getAction());
        assertEquals(value, intent.getStringExtra(X + extra));
    }

    private PlaylistStatus status() {
        return getStatus(system.app);
    }

    private static Playlist playlist(String id, String... files) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, id);
        expander.source = SRC;
        // The file names also serve as titles, descriptions and types. Each track's name is
        // therefore its file name, and its source is SRC plus that name.
        return expander.expand(files, files, files, files).build();
    }

    private static void assertTracks(Playlist playlist, String... nameSource) {
        // Arguments come in name and source pairs: four strings mean two tracks, and pair i/2 is
        // checked against track i/2.
        assertEquals(nameSource.length / 2, playlist.tracks.size());
        for (int i = 0; i < nameSource.length; i += 2) {
            assertEquals(nameSource[i], playlist.tracks.get(i / 2).name);
            assertEquals(nameSource[i + 1], playlist.tracks.get(i / 2).source);
        }
    }

    private Intent load(String file) {
        return createLoadIntent(system.app, file);
    }

    private Intent expand(String file) {
        // Uses the bundled resource arrays, the same ones that give the Morning and Evening
        // tracks.
        return createExpandIntent(system.app, R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, file);
    }

    @Test
    public void loadsSavedPlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist("p1", "a.mp3", "b.mp3")).save(system.app, "p.json");
        Intent reply = start(1, load("p.json")).get(0);
        // FRESH below means the file was read and accepted.
        assertBroadcast(reply, "PLAYLIST_LOADED", "FILENAME", "p.json");
        assertEquals("p1", reply.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(FRESH, status());
        assertTracks(getPlaylist(), "a.mp3", SRC + "a.mp3", "b.mp3", SRC + "b.mp3");
    }

    @Test
    public void loadFailsForMissingStaleAndMalformedFiles() throws Exception {
        // A file that does not exist gives NOT_FOUND.
        assertBroadcast(start(1, load("none.json")).get(0), "PLAYLIST_NOT_LOADED", "STATUS", "NOT_FOUND");
        assertEquals(NOT_FOUND, status());

        new Playlist.PlaylistLoader(playlist("old", "a.mp3")).save(system.app, "old.json");
        File file = new File(system.app.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // The saved timestamp is moved back one hour (3600000 ms). Against the 60000 ms max age
        // below, that makes the file stale.
        json.put("timestamp", System.currentTimeMillis() - 3600000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        Intent stale = load("old.json").putExtra(X + "MAX_AGE_MILLISECS", 60000L);
        assertBroadcast(start(1, stale).get(0), "PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        assertEquals(STALE, status());
        // A stale file leaves no current playlist.
        assertNull(getPlaylist());
        // the load intent's max age 0 accepts any age
        assertEquals(B + "PLAYLIST_LOADED", start(1, load("old.json")).get(0).getAction());
        assertEquals(FRESH, status());

        // The JSON is cut short: the file exists but cannot be parsed, so the status is
        // ERROR_LOADING rather than NOT_FOUND.
        Files.write(new File(system.app.getFilesDir(), "bad.json").toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        assertBroadcast(start(1, load("bad.json")).get(0), "PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING");
        assertEquals(ERROR_LOADING, status());
    }

    @Test
    public void expandsBundledTracksAndSavesThem() throws Exception {
        Playlist.PlaylistExpander direct = new Playlist.PlaylistExpander("d", "d");
        direct.source = SRC;
        String[] url = {"http://localhost:8080/other/x.mp3"};
        // An entry that is already a full URL is kept as the source instead of being prefixed with
        // SRC.
        assertEquals(url[0], direct.expand(url, url, url, url).build().tracks.get(0).source);

        Intent expand = expand("e.json");
        // Before setPlaylist runs below, this expand fails with ERROR_EXPANDING.
        assertBroadcast(start(1, expand).get(0), "ERROR", "STATUS", "ERROR_EXPANDING");
        assertEquals(ERROR_EXPANDING, status());

        Playlist.PlaylistExpander bundled = new Playlist.PlaylistExpander("bundled", "folder");
        bundled.source = SRC;
        // An empty playlist with id bundled and folder folder becomes current, and the same expand
        // intent then fills it from the resource arrays.
        setPlaylist(bundled.build());
        // A successful expand sends two replies in order: PLAYLIST_EXPANDED, then PLAYLIST_SAVED
        // for the given file.
        List<Intent> replies = start(2, expand);
        assertBroadcast(replies.get(0), "PLAYLIST_EXPANDED", "PLAYLIST_ID", "bundled");
        assertBroadcast(replies.get(1), "PLAYLIST_SAVED", "FILENAME", "e.json");
        assertEquals(SAVED, status());
        Playlist expanded = getPlaylist();
        // The manager hands the same object to AudioService, not a copy.
        assertSame(expanded, AudioService.playlist);
        assertEquals("folder", expanded.folder);
        String[] tracks = {"Morning", SRC + "morning.mp3", "Evening", SRC + "evening.mp3"};
        assertTracks(expanded, tracks);
        assertEquals("A track for the evening", expanded.tracks.get(1).description);
        assertEquals("music", expanded.tracks.get(1).trackType);
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(system.app, "e.json");
        // Reloading e.json gives the same names and sources, so the save wrote the expanded
        // tracks.
        assertTracks(new Playlist(saved, system.app), tracks);
    }

    @Test
    public void savesCurrentPlaylistOrReportsError() {
        Intent save = createSaveIntent(system.app, "s.json");
        // Before setPlaylist runs below, the save fails with ERROR_SAVING, and the reply names the
        // file.
        assertBroadcast(start(1, save).get(0), "ERROR", "FILENAME", "s.json");
        assertEquals(ERROR_SAVING, status());

        setPlaylist(playlist("s", "a.mp3", "b.mp3"));
        // An empty file name fails too, and no s.json is written.
        assertBroadcast(start(1, createSaveIntent(system.app, "")).get(0), "ERROR", "STATUS", "ERROR_SAVING");
        assertFalse(new File(system.app.getFilesDir(), "s.json").exists());

        assertBroadcast(start(1, save).get(0), "PLAYLIST_SAVED", "FILENAME", "s.json");
        assertEquals(SAVED, status());
        // Clearing the current playlist proves that the following load reads the file, not memory.
        setPlaylist(null);
        assertEquals(B + "PLAYLIST_LOADED", start(1, load("s.json")).get(0).getAction());
        assertTracks(getPlaylist(), "a.mp3", SRC + "a.mp3", "b.mp3", SRC + "b.mp3");
    }

    @Test
    public void statusHelpersReadStoredStatus() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(UNKNOWN, status());
        for (PlaylistStatus s : values()) {
            // Writes each status straight into the manager's preferences under the key STATUS,
            // then checks the helpers. isExpanding holds only for EXPANDING, isLoadingOrExpanding
            // for LOADING or EXPANDING, and isSavingOrExpanding for SAVING or EXPANDING.
            system.app.getSharedPreferences("com.callavio.com.Audioplayer_1605076850_eb4e24aff2.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", s.name()).commit();
            assertEquals(s, status());
            assertEquals(s.name(), s == EXPANDING, isExpanding(system.app));
            assertEquals(s.name(), s == LOADING || s == EXPANDING, isLoadingOrExpanding(system.app));
            assertEquals(s.name(), s == SAVING || s == EXPANDING, isSavingOrExpanding(system.app));
        }
    }

    @Test
    public void cancelledLoadReportsCancelled() throws Exception {
        new Playlist.PlaylistLoader(playlist("c", "a.mp3")).save(system.app, "c.json");
        Intent cancel = new Intent(getActionPrefix() + "action.CANCEL", null, system.app,
                PlaylistManager.class);
        // The cancel is started before the load, so the load is the job that sees it and replies
        // CANCELLED_LOADING with its file name.
        Intent reply = start(1, cancel, load("c.json")).get(0);
        assertBroadcast(reply, "ERROR", "STATUS", "CANCELLED_LOADING");
        assertEquals("c.json", reply.getStringExtra(X + "FILENAME"));
        assertEquals(CANCELLED_LOADING, status());
        assertNull(getPlaylist());

        // still cancelled: an expand reports that once, then the next job runs
        Playlist current = playlist("c", "a.mp3");
        setPlaylist(current);
        // Two replies come back: the expand's cancellation, carrying the current playlist's id,
        // then the empty-name save's ordinary ERROR_SAVING.
        List<Intent> r = start(2, expand("x.json"), createSaveIntent(system.app, ""));
        assertBroadcast(r.get(0), "ERROR", "STATUS", "CANCELLED_EXPANDING");
        assertEquals("c", r.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertBroadcast(r.get(1), "ERROR", "STATUS", "ERROR_SAVING");
        // Neither job replaced the current playlist.
        assertSame(current, getPlaylist());
    }
}
