/*
 * Runs the audio player activity under Robolectric against a loopback HTTP server and checks the
 * playlist lifecycle, track downloads, the track info dialog and the grid's column count. Each
 * test gets a fresh AndroidSystem and server from setUp. Most tests first save a playlist whose
 * sources point at that server, so launchUntil sees it loaded (FRESH) instead of the bundled one
 * being expanded and saved (SAVED). Helpers find a track's row by its shown text and run the main
 * looper until toasts and dialogs appear. Dialog id 3 is the progress dialog shown right after a
 * long press, and id 2 is the info dialog.
 */
package com.callavio.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Replaced mid-test when a second start is needed; the helpers always read the current one.
     */
    private AndroidSystem system;
    private HttpServer server;
    /**
     * Prefix that savePlaylist gives every track source; its port is the one the server picked.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        system = new AndroidSystem();
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only morning.mp3 exists, so any other path gets a 404; this is how the Evening
            // download fails.
            boolean found = exchange.getRequestURI().getPath().equals("/audio/morning.mp3");
            byte[] body = "ID3 morning".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of -1 sends no body, so the 404 reply carries headers only.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges, which frees the port
        // before the next test.
        server.stop(0);
    }

    private PlaylistStatus status() {
        return PlaylistManager.getStatus(system.app);
    }

    private ActivityController<? extends Activity> launchUntil(PlaylistStatus status) throws Exception {
        ActivityController<? extends Activity> activity = system.launch();
        // Both conditions must hold: the stored status must match and the list must show Evening,
        // the second of the two tracks.
        system.runUntil(() -> status() == status && AndroidSystem.screen(activity.get()).contains("Evening"));
        return activity;
    }

    /**
     * Saves the bundled playlist served from the test's server, as a former start would.
     */
    private void savePlaylist() throws Exception {
        // The playlist id is used as both id and folder. The second array gives the shown names,
        // descriptions are empty and both tracks are music.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audioplayer.PLAYLIST_ID, Audioplayer.PLAYLIST_ID);
        expander.source = base;
        expander.expand(new String[]{"morning.mp3", "evening.mp3"}, new String[]{"Morning", "Evening"},
                new String[]{"", ""}, new String[]{"music", "music"});
        // Writing the file before launch makes the start load it, so the status becomes FRESH
        // rather than SAVED.
        new Playlist.PlaylistLoader(expander.build()).save(system.app, Audioplayer.PLAYLIST_FILE);
    }

    private static View track(Activity activity, String name) {
        // The RecyclerView is taken as the first child of the content frame, and only rows
        // currently laid out are searched.
        RecyclerView list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private void waitForToast(String text) {
        system.runUntil(() -> ShadowToast.getLatestToast() != null && text.equals(ShadowToast.getTextOfLatestToast()));
        // A duration of 1 is Toast.LENGTH_LONG.
        assertEquals(1, ShadowToast.getLatestToast().getDuration());
    }

    private static String field(Dialog dialog, int id) {
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private List<String> trackInfo(Activity activity, String name) {
        // The progress dialog is shown at once, but the info dialog appears later, so the looper
        // runs until it is showing.
        track(activity, name).performLongClick();
        assertTrue(shadowOf(activity).getDialogById(3) instanceof ProgressDialog);
        system.runUntil(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing());
        // Robolectric's removeDialog forgets the dialog without dismissing it
        assertEquals(null, shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        // Field order is name, title, artist, album, comment.
        List<String> fields = Arrays.asList(field(dialog, R.id.name), field(dialog, R.id.title),
                field(dialog, R.id.artist), field(dialog, R.id.album), field(dialog, R.id.comment));
        // The same dialog is shown again on the next long press, so it is dismissed here to make
        // the next isShowing wait meaningful.
        dialog.dismiss();
        return fields;
    }

    @Test
    public void firstStartExpandsSavesAndShowsTheBundledPlaylistAndTheNextStartLoadsIt() throws Exception {
        // With no saved file, the start expands the bundled arrays and saves them, ending in
        // SAVED. Those sources use the bundled localhost:8080 prefix, not this test's server.
        ActivityController<? extends Activity> activity = launchUntil(PlaylistStatus.SAVED);
        assertTrue(AndroidSystem.screen(activity.get()).containsAll(Arrays.asList("Morning", "Evening")));
        assertEquals("http://localhost:8080/audio/morning.mp3",
                PlaylistManager.getPlaylist().tracks.get(0).source);
        assertTrue(system.app.getFileStreamPath(Audioplayer.PLAYLIST_FILE).exists());
        system.stop(activity);

        // A new system acts as a restart: the file written above is loaded, so the status is
        // FRESH.
        system = new AndroidSystem();
        activity = launchUntil(PlaylistStatus.FRESH);
        assertTrue(AndroidSystem.screen(activity.get()).containsAll(Arrays.asList("Morning", "Evening")));
    }

    @Test
    public void tapDownloadsATrackOrShowsTheDownloadError() throws Exception {
        savePlaylist();
        ActivityController<? extends Activity> activity = launchUntil(PlaylistStatus.FRESH);

        // Morning is served with 200, so its bytes land in the cache file that getFilePath names
        // for its URL.
        track(activity.get(), "Morning").performClick();
        waitForToast("Downloaded Morning");
        AudioCacheService cache = system.service(AudioCacheService.class);
        assertEquals("ID3 morning", new String(java.nio.file.Files.readAllBytes(new File(cache.getFilePath(base + "morning.mp3")).toPath()), "UTF-8"));

        // Evening gets a 404. The error text reaches the toast, and no cache file is left behind.
        track(activity.get(), "Evening").performClick();
        waitForToast("HTTP 404 Not Found");
        assertTrue(!new File(cache.getFilePath(base + "evening.mp3")).exists());
    }

    @Test
    public void longPressShowsTheTrackInfoAndItsDialogRenamesTheTrack() throws Exception {
        savePlaylist();
        ActivityController<? extends Activity> activity = launchUntil(PlaylistStatus.FRESH);
        track(activity.get(), "Morning").performClick();
        waitForToast("Downloaded Morning");
        String path = system.service(AudioCacheService.class).getFilePath(base + "morning.mp3");

        // no metadata: empty fields
        assertEquals(Arrays.asList("Evening", "", "", "", ""), trackInfo(activity.get(), "Evening"));
        // the downloaded file's metadata, written into the dialog made before
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        // Metadata is keyed by file path, so only the downloaded Morning gets it. No comment was
        // added, so that field stays empty.
        assertEquals(Arrays.asList("Morning", "Sunrise", "The Larks", "Dawn", ""), trackInfo(activity.get(), "Morning"));
        // a failing read: empty fields
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
        // With the read throwing, the dialog shows only the track name.
        assertEquals(Arrays.asList("Morning", "", "", "", ""), trackInfo(activity.get(), "Morning"));

        // saving the dialog renames the track, on screen and in the saved playlist
        track(activity.get(), "Morning").performLongClick();
        // The dialog from the earlier calls is shown again, so waiting for isShowing is enough.
        system.runUntil(() -> shadowOf(activity.get()).getDialogById(2).isShowing());
        AlertDialog dialog = (AlertDialog) shadowOf(activity.get()).getDialogById(2);
        ((EditText) dialog.findViewById(R.id.name)).setText("Sunrise");
        // The positive button renames and saves, and the status reaches SAVED once the playlist
        // file is rewritten.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        system.runUntil(() -> status() == PlaylistStatus.SAVED);
        assertTrue(AndroidSystem.screen(activity.get()).contains("Sunrise"));
        // Reading the file back with a fresh loader proves the new name was written, not only
        // shown.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(system.app, Audioplayer.PLAYLIST_FILE);
        assertEquals("Sunrise", new Playlist(loader, system.app).tracks.get(0).name);
    }

    @Test
    public void trackInfoWithNoAnswerInTimeShowsTheTimeoutToast() throws Exception {
        ActivityController<? extends Activity> activity = launchUntil(PlaylistStatus.SAVED);
        // The read's answer waits for the main queue, which the test holds while the timeout passes.
        synchronized (Looper.getMainLooper().getQueue()) {
            track(activity.get(), "Morning").performLongClick();
            // Moves the looper clock one millisecond past TRACK_INFO_TIMEOUT, so the timeout runs
            // first. It shows the timeout toast and removes progress dialog 3.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer.TRACK_INFO_TIMEOUT + 1));
            assertEquals(system.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertEquals(null, shadowOf(activity.get()).getDialogById(3));
        }
    }

    /**
     * Lays out a bare RecyclerView of the given pixel width in a plain Activity and returns the
     * span count the manager settled on. idle() lets layout run before the count is read.
     */
    private static int spanCount(int width, int spanCount) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, spanCount);
        list.setLayoutManager(manager);
        activity.setContentView(list, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void gridOnATabletTakesTheColumnCountNearestTheWidthAskedFor() {
        // 1280 / 3 asks for 426 wide columns: 2560 wide, 6 give 426
        assertEquals(6, spanCount(2560, 3));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void gridOnAPhoneKeepsItsColumnCount() {
        // The width of 2560 is the same as in the tablet test, but on this small screen the asked
        // count of 3 stays unchanged.
        assertEquals(3, spanCount(2560, 3));
    }
}
