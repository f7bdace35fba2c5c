/*
 * Exercises the audio cache service and its map under Robolectric, with AndroidSystem standing in
 * for the platform. Each service test builds a fresh AndroidSystem, records local broadcasts of
 * chosen actions, starts intents, and waits with await until the expected number of broadcasts has
 * arrived. It then checks the saved JSON files by loading them into a new map. The service hands
 * saves to a separate saver service, and it answers a downloader's broadcast with its own. The
 * last test drives AudioCacheMap directly through eviction, merging, saving, loading and a
 * cancelled save.
 */
package com.callavio.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X prefixes every extra key, and SERVICE prefixes the service's broadcast actions, so SERVICE
     * + "SAVED" is its save-success action.
     */
    private static final String X = "example.audiocache.extra.";
    private static final String SERVICE = "example.audiocache.AudioCache.broadcast.";
    private static final String UPDATER_ERROR = "example.audiocache.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Used only as a map key and as a broadcast extra; nothing ever requests this address.
     */
    private static final String URL = "http://127.0.0.1/a.mp3";
    /**
     * Broadcasts of the actions passed to start, in arrival order; await reads it and its size
     * counts every broadcast so far.
     */
    private List<Intent> got;
    private AndroidSystem system;

    /**
     * The AndroidSystem must be built before broadcasts registers, because its constructor clears
     * the LocalBroadcastManager singleton. A receiver registered earlier would sit on the
     * discarded instance and never fire.
     */
    private AudioCacheService start(String... actions) {
        system = new AndroidSystem();
        got = system.broadcasts(actions);
        return system.service(AudioCacheService.class);
    }

    /**
     * Checks for an exact count once the wait ends, so a surplus broadcast fails the test. It
     * returns only the newest, so await(2) after one earlier broadcast returns the second.
     */
    private Intent await(int count) {
        system.runUntil(() -> got.size() >= count);
        assertEquals(count, got.size());
        return got.get(count - 1);
    }

    private Intent command(String action) {
        return new Intent(system.app, AudioCacheService.class).setAction(action);
    }

    /**
     * The filename goes under the X-prefixed key, while the only-if-changed flag uses the
     * service's own constant.
     */
    private Intent save(String filename, boolean onlyIfChanged) {
        return command(AudioCacheService.ServiceIntents.INTENT_SAVE_CACHE).putExtra(X + "FILENAME", filename)
                .putExtra(AudioCacheService.ServiceExtras.EXTRA_ONLY_IF_CHANGED, onlyIfChanged);
    }

    /**
     * Reads the named file from the app's files into a new map; a file that was never written
     * makes it throw FileNotFoundException, as the last test expects.
     */
    private AudioCacheMap load(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(system.app, filename, new BasicCancelSignal());
        return map;
    }

    /**
     * Busy-waits until the clock moves past its value on entry, so the steps that follow run in a
     * later millisecond than the save that just finished.
     */
    private static void nextMillisecond() {
        long now = System.currentTimeMillis();
        while (System.currentTimeMillis() == now) {
            Thread.onSpinWait();
        }
    }

    @Test
    public void saveWritesTheMapSkipsUnchangedSavesAndReportsErrors() throws Exception {
        // Success and error share one list, so the error case further down is awaited as the third
        // broadcast overall.
        AudioCacheService service = start(SERVICE + "SAVED", SERVICE + "ERROR");
        service.setStatus(URL, CacheItem.Status.DOWNLOADED);
        // startService only queues the intent; the run inside await hands it to the service, which
        // starts the saver, and the saver's work ends in SAVED.
        system.app.startService(save("cache.json", false));
        Intent saved = await(1);
        assertEquals(SERVICE + "SAVED", saved.getAction());
        assertEquals("cache.json", saved.getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.Status.DOWNLOADED, load("cache.json").getItem(URL).status);

        // nothing changed since that save: no saver starts
        nextMillisecond();
        // Calls onStartCommand directly instead of startService, so any intent the shadow then
        // holds was started by the service itself; a null peek means no saver was started.
        service.onStartCommand(save("cache.json", true), 0, 1);
        assertNull(shadowOf(system.app).peekNextStartedService());
        // A status change counts as a change, so the next only-if-changed save must start the
        // saver.
        service.setStatus(URL, CacheItem.Status.QUEUED);
        service.onStartCommand(save("cache.json", true), 0, 2);
        // peek leaves the intent queued, so the run inside await(2) still delivers it to the
        // saver.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(system.app).peekNextStartedService().getComponent().getClassName());
        assertEquals(SERVICE + "SAVED", await(2).getAction());
        assertEquals(CacheItem.Status.QUEUED, load("cache.json").getItem(URL).status);

        // a file the app cannot write: the saver fails, the service reports it
        assertTrue(new File(system.app.getFilesDir(), "dir.json").mkdirs());
        // dir.json is now a directory, so the saver cannot write a file at that path.
        system.app.startService(save("dir.json", false));
        assertEquals(SERVICE + "ERROR", await(3).getAction());
        // a request without extras ends in the saver's error too
        List<Intent> errors = system.broadcasts("example.audiocache.AudioCacheSaver.broadcast.ERROR");
        // Carries no filename. Its error is watched through a separate receiver because got does
        // not listen for the saver's actions.
        system.app.startService(new Intent(system.app, AudioCacheSaver.class));
        system.runUntil(() -> errors.size() == 1);
    }

    @Test
    public void deleteRemovesADownloadedFile() throws Exception {
        // Port 0 makes the system pick a free port; every path answers with three bytes as
        // audio/mpeg.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            AudioCacheService service = start(SERVICE + "DOWNLOADED", SERVICE + "DELETED");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
            // await(1) waits for the service's DOWNLOADED broadcast; the file must exist and the
            // item must be marked keep.
            system.app.startService(command(AudioCacheService.ServiceIntents.INTENT_DOWNLOAD_AUDIO).putExtra(X + "FROM_URI", url));
            await(1);
            File file = new File(service.getFilePath(url));
            assertTrue(file.exists());
            assertTrue(service.getCacheItem(url).keep);

            // The expected deletion removes the file, reports both the URL and the deleted path,
            // returns the item to READY and clears keep.
            system.app.startService(command(AudioCacheService.ServiceIntents.INTENT_DELETE_CACHED_AUDIO).putExtra(X + "FROM_URI", url));
            Intent deleted = await(2);
            assertEquals(SERVICE + "DELETED", deleted.getAction());
            assertEquals(url, deleted.getStringExtra(X + "FROM_URI"));
            assertEquals(file.getAbsolutePath(), deleted.getStringExtra(X + "TO_PATH"));
            assertFalse(file.exists());
            assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
            assertFalse(service.getCacheItem(url).keep);
        } finally {
            // Stops the server in finally so that a failed assertion does not leave the port
            // bound.
            server.stop(0);
        }
    }

    @Test
    public void downloadForAnotherCacheFileIsWrittenToThatFile() throws Exception {
        AudioCacheService service = start(SERVICE + "DOWNLOADED", UPDATER_ERROR);
        // Makes current.json the service's map, so other.json is a file the service does not hold.
        service.switchToFile("current.json", true);
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus("http://127.0.0.1/b.mp3", CacheItem.Status.ERROR);
        // The ERROR item for b must survive the update, which shows the service changed the file
        // rather than replaced it.
        other.save(system.app, "other.json", new BasicCancelSignal());

        // Imitates the downloader's broadcast for a download made for other.json; the service
        // relays it as its own DOWNLOADED and writes the item into that file.
        Intent downloaded = new Intent("example.audiocache.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", URL)
                .putExtra(X + "TO_PATH", "/sdcard/a.mp3").putExtra(X + "AUDIO_CACHE_FILENAME", "other.json");
        LocalBroadcastManager.getInstance(system.app).sendBroadcast(downloaded);
        Intent reply = await(1);
        assertEquals(SERVICE + "DOWNLOADED", reply.getAction());
        assertEquals(URL, reply.getStringExtra(X + "FROM_URI"));
        assertEquals("/sdcard/a.mp3", reply.getStringExtra(X + "TO_PATH"));
        AudioCacheMap map = load("other.json");
        CacheItem item = map.getItem(URL);
        assertEquals("/sdcard/a.mp3", item.path);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(CacheItem.Status.ERROR, map.getItem("http://127.0.0.1/b.mp3").status);
        // The current map must not gain the item.
        assertFalse(service.isInCache(URL));

        // Carries no KEY extra; the updater is expected to answer with its error broadcast.
        system.app.startService(new Intent(system.app, AudioCacheUpdater.class)
                .setAction("example.audiocache.AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "other.json").putExtra(X + "PATH", "/sdcard/c.mp3"));
        assertEquals(UPDATER_ERROR, await(2).getAction());
    }

    @Test
    public void mapEvictsMergesSavesAndLoads() throws Exception {
        // No service is used here; AndroidSystem only supplies the app and its files directory.
        system = new AndroidSystem();
        List<String> deletions = new ArrayList<>();
        // Holds at most 3 entries; the listener records key, path and the deleted flag of each
        // eviction.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, deleted) -> deletions.add(key + " " + path + " " + deleted));
        File a = new File(system.app.getFilesDir(), "a.mp3");
        File b = new File(system.app.getFilesDir(), "b.mp3");
        Files.write(a.toPath(), new byte[] {1});
        Files.write(b.toPath(), new byte[] {2});
        map.setKeepFlag("kept", true);
        map.setLocalFile("a", a.getPath());
        map.setLocalFile("b", b.getPath());
        map.setStatus("a", CacheItem.Status.DOWNLOADING);
        // The fourth key, c, takes the map past 3 entries. The expected victim is b, because kept
        // carries the keep flag and a is DOWNLOADING. b's file is deleted and reported with true.
        map.setStatus("c", CacheItem.Status.QUEUED);
        assertEquals(List.of("b " + b.getPath() + " true"), deletions);
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertTrue(map.isInCache("kept") && map.isInCache("a") && map.isInCache("c"));
        assertFalse(map.isInCache("b"));

        AudioCacheMap other = new AudioCacheMap();
        other.setStatus("a", CacheItem.Status.CANCELLED);
        other.setProgress("a", 42);
        other.setDownloaded("a", true);
        // Changing other after the merge leaves map's item CANCELLED, so the merge copied the
        // item. The merged item takes other's empty path, yet no further deletion is reported and
        // a.mp3 stays.
        map.mergeFrom(other);
        other.setStatus("a", CacheItem.Status.ERROR);
        assertEquals(CacheItem.Status.CANCELLED, map.getItem("a").status);
        assertEquals("", map.getItem("a").path);
        assertEquals(1, deletions.size());

        // Restores the path before saving, so the reload also checks that the path round-trips.
        map.setLocalFile("a", a.getPath());
        map.save(system.app, "map.json", new BasicCancelSignal());
        AudioCacheMap loaded = load("map.json");
        CacheItem item = loaded.getItem("a");
        assertTrue(loaded.getItem("kept").keep);
        assertEquals("a", item.key);
        assertEquals(a.getPath(), item.path);
        assertEquals(42, item.progress);
        assertTrue(item.downloaded);
        assertFalse(item.keep);
        assertEquals(CacheItem.Status.CANCELLED, item.status);

        // A signal cancelled before the save starts: no file may appear, and loading the name must
        // fail.
        BasicCancelSignal cancelled = new BasicCancelSignal();
        cancelled.cancel();
        map.save(system.app, "cancelled.json", cancelled);
        assertFalse(new File(system.app.getFilesDir(), "cancelled.json").exists());
        assertThrows(FileNotFoundException.class, () -> load("cancelled.json"));
    }
}
