/*
 * Drives the audio cache's background workers end to end against a local HTTP server whose path
 * prefix picks the reply. /cut breaks off mid-body, /page answers as HTML, /missing answers 404,
 * and any other path serves AUDIO as audio/mpeg. All tests share one broadcast list that covers
 * the service's broadcasts and the downloader's errors; of and statuses filter it by action.
 * Helpers write cache files, switch the service to one, and build start intents. The last test
 * uses a named pipe so that a saver and an updater can be cancelled while they write.
 */
package com.callavio.com;

import static com.callavio.com.AudioCacheService.ServiceBroadcasts.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheWorkersTest {
    /**
     * Prefix of every extra key the workers read.
     */
    private static final String X = "example.audiocache.extra.";
    private static final String DOWNLOADER_ERROR = "example.audiocache.FileDownloader.broadcast.ERROR";
    /**
     * The body every successful request receives; tests only compare it byte for byte against the
     * cached file.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();
    private List<Intent> got;
    private AndroidSystem system;
    private Application app;
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        system = new AndroidSystem();
        app = system.app;
        // Registered after AndroidSystem is built, since its constructor clears the broadcast
        // manager these receivers attach to.
        got = system.broadcasts(DOWNLOADER_ERROR, AUDIO_CACHE_STATUS_CHANGE, AUDIO_CACHE_DOWNLOADING, AUDIO_CACHE_DOWNLOADED,
                AUDIO_CACHE_ALREADY_IN_CACHE, AUDIO_CACHE_LOADED, AUDIO_CACHE_SAVED, AUDIO_CACHE_ERROR);
        service = system.service(AudioCacheService.class);
        // Port 0 picks a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String p = exchange.getRequestURI().getPath();
            // A length of 0 starts a chunked body. The handler flushes the audio bytes and throws
            // before close, so the terminating chunk is never sent and the client's read ends
            // early; the test expects "Premature EOF".
            if (p.startsWith("/cut")) {
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(AUDIO);
                exchange.getResponseBody().flush();
                throw new IOException("cut");
            }
            exchange.getResponseHeaders().set("Content-Type", p.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A 404 still carries a body, so the failure must come from the status code and not
            // from an empty reply.
            exchange.sendResponseHeaders(p.startsWith("/missing") ? 404 : 200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Broadcasts of one action, in arrival order.
     */
    private List<Intent> of(String action) {
        return got.stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * A URL's status changes in order; the URL travels in EXTRA_FILENAME, giving for example
     * QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String url) {
        return of(AUDIO_CACHE_STATUS_CHANGE).stream().filter(i -> url.equals(i.getStringExtra(EXTRA_FILENAME)))
                .map(i -> i.getStringExtra(EXTRA_ITEM_STATUS)).collect(Collectors.toList());
    }

    /**
     * Writes a cache file holding one DOWNLOADED item whose path is /music/ plus the URL's last
     * segment, so base + "a.mp3" maps to /music/a.mp3. No such file is created; tests only read
     * the path back.
     */
    private void save(String name, String url) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        map.setStatus(url, CacheItem.Status.DOWNLOADED);
        map.setLocalFile(url, "/music/" + Uri.parse(url).getLastPathSegment());
        map.save(app, name, new BasicCancelSignal());
    }

    /**
     * Counts the LOADED broadcasts first, so it waits for a new one instead of accepting an
     * earlier one, then checks that the new one names this file.
     */
    private void switchTo(String name) {
        int loaded = of(AUDIO_CACHE_LOADED).size();
        service.switchToFile(name, true);
        system.runUntil(() -> of(AUDIO_CACHE_LOADED).size() > loaded);
        assertEquals(name, extra(AUDIO_CACHE_LOADED, loaded, EXTRA_AUDIO_FILENAME));
    }

    private String extra(String action, int n, String key) {
        return of(action).get(n).getStringExtra(key);
    }

    /**
     * Prefixes the short action name, so "DOWNLOAD" becomes the service's full download action.
     */
    private Intent start(String action) {
        return new Intent(app, AudioCacheService.class).setAction("example.audiocache.AudioCache.action." + action);
    }

    private Intent download(String url) {
        return start("DOWNLOAD").putExtra(X + "FROM_URI", url);
    }

    @Test
    public void downloadLandsInCacheAndIsSaved() throws IOException {
        // The old entry already in the current file must still be there after the save that
        // follows the download.
        String old = base + "old.mp3";
        String url = base + "track.mp3";
        save("current", old);
        switchTo("current");
        // The autoplay intent is expected to be sent once the download completes, which shows up
        // among the shadow's broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(download(url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        // Waits for SAVED, the last step after download, autoplay and save.
        system.runUntil(() -> !of(AUDIO_CACHE_SAVED).isEmpty());

        String path = service.getFilePath(url);
        // The file is named after the URL's last segment inside the service's cache directory.
        assertEquals(new File(service.getCacheDirectory(), "track.mp3").getPath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertTrue(service.getCacheItem(url).keep);
        for (String action : asList(AUDIO_CACHE_DOWNLOADING, AUDIO_CACHE_DOWNLOADED)) {
            assertEquals(1, of(action).size());
            assertEquals(url, extra(action, 0, EXTRA_SOURCE_URL));
            assertEquals(path, extra(action, 0, EXTRA_LOCAL_FILENAME));
        }
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("current", extra(AUDIO_CACHE_SAVED, 0, EXTRA_AUDIO_FILENAME));
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "current", new BasicCancelSignal());
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getItem(url).status);
        assertEquals(path, saved.getFilePath(url));
        assertTrue(saved.getItem(url).keep);
        assertEquals("/music/old.mp3", saved.getFilePath(old));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a cached URL must answer ALREADY_IN_CACHE with the same path; one run
        // is enough because no download starts.
        app.startService(download(url));
        system.run();
        assertEquals(1, of(AUDIO_CACHE_ALREADY_IN_CACHE).size());
        assertEquals(url, extra(AUDIO_CACHE_ALREADY_IN_CACHE, 0, EXTRA_SOURCE_URL));
        assertEquals(path, extra(AUDIO_CACHE_ALREADY_IN_CACHE, 0, EXTRA_LOCAL_FILENAME));
        assertTrue("nothing downloads, yet still in the foreground", shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInErrorAndLeaveNoFile() throws IOException {
        // One URL for each failing branch of the server; the error text is carried in the
        // AUDIO_CACHE_FILEPATH extra.
        List<String> urls = asList(base + "missing.mp3", base + "page.mp3", base + "cut.mp3");
        urls.forEach(url -> app.startService(download(url)));
        system.runUntil(() -> of(AUDIO_CACHE_ERROR).size() == 3);

        assertEquals(asList("HTTP 404 Not Found", "Unacceptable content type text/html; charset=utf-8", "Premature EOF"),
                of(AUDIO_CACHE_ERROR).stream().map(i -> i.getStringExtra(AUDIO_CACHE_FILEPATH)).collect(Collectors.toList()));
        for (String url : urls) {
            assertEquals(asList("QUEUED", "DOWNLOADING", "ERROR"), statuses(url));
        }
        // After the three failures the cache directory must be empty, with no partial file left
        // behind.
        File dir = new File(service.getCacheDirectory());
        assertEquals(0, dir.list().length);

        // no overwrite unless asked
        File kept = new File(dir, "kept.mp3");
        Files.write(kept.toPath(), "mine".getBytes());
        // Calls the downloader directly, with no overwrite extra, on a path that already exists.
        // Its error is the fourth, after the three from the failed downloads, and the file must
        // keep its old content.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(X + "FROM_URI", base + "kept.mp3").putExtra(X + "TO_PATH", kept.getPath()));
        system.runUntil(() -> of(DOWNLOADER_ERROR).size() == 4);
        assertEquals("kept.mp3 exists", extra(DOWNLOADER_ERROR, 3, EXTRA_ERROR_MESSAGE));
        assertEquals("mine", new String(Files.readAllBytes(kept.toPath())));
        assertEquals(asList("kept.mp3"), asList(dir.list()));
    }

    @Test
    public void tracksOfTheSameNameGetTheirOwnFiles() {
        // Both URLs end in song.mp3. Counting errors as well lets the wait end even if one
        // download fails, and the assertions then report the failure.
        String x = base + "x/song.mp3";
        String y = base + "y/song.mp3";
        app.startService(download(x));
        app.startService(download(y));
        system.runUntil(() -> of(AUDIO_CACHE_DOWNLOADED).size() + of(AUDIO_CACHE_ERROR).size() == 2);
        assertNotEquals(service.getFilePath(x), service.getFilePath(y));
        assertEquals(2, of(AUDIO_CACHE_DOWNLOADED).size());
    }

    @Test
    public void loadReloadAndMergeCacheFiles() throws IOException {
        String a = base + "a.mp3";
        String b = base + "b.mp3";
        String c = base + "c.mp3";
        // cache holds a and other holds c; the service works on cache.
        save("cache", a);
        save("other", c);
        switchTo("cache");
        assertTrue(service.isReady(a));
        assertEquals("/music/a.mp3", service.getFilePath(a));

        // Rewrites cache so that only b is on disk. After LOAD_CACHE, b is read in and a is still
        // expected in the cache.
        save("cache", b);
        app.startService(start("LOAD_CACHE"));
        system.runUntil(() -> of(AUDIO_CACHE_LOADED).size() == 2);
        assertEquals("cache", extra(AUDIO_CACHE_LOADED, 1, EXTRA_AUDIO_FILENAME));
        assertTrue(service.isReady(b));
        assertEquals("/music/b.mp3", service.getFilePath(b));
        assertTrue(service.isInCache(a));

        File other = app.getFileStreamPath("other");
        // With MERGE_AND_DELETE, the loader merges other into the current cache and deletes the
        // file. The wait covers both the third LOADED and the file's removal, and no map stays
        // registered under "other".
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "other").putExtra(X + "MERGE_AND_DELETE", true));
        system.runUntil(() -> of(AUDIO_CACHE_LOADED).size() == 3 && !other.exists());
        assertEquals("other", extra(AUDIO_CACHE_LOADED, 2, EXTRA_AUDIO_FILENAME));
        assertEquals("/music/c.mp3", service.getFilePath(c));
        assertEquals("/music/b.mp3", service.getFilePath(b));
        assertTrue(AudioCacheService.getCacheMap("cache").isInCache(c));
        assertNull(AudioCacheService.getCacheMap("other"));
    }

    @Test
    public void missingOrBrokenCacheFileEndsInError() throws IOException {
        // Neither a missing file nor one that is not JSON may produce LOADED; each must end in one
        // error.
        service.switchToFile("missing", true);
        system.runUntil(() -> of(AUDIO_CACHE_ERROR).size() == 1);
        Files.write(app.getFileStreamPath("broken").toPath(), "not json".getBytes());
        service.switchToFile("broken", true);
        system.runUntil(() -> of(AUDIO_CACHE_ERROR).size() == 2);
        assertTrue(of(AUDIO_CACHE_LOADED).isEmpty());
    }

    /**
     * Cancels the worker while it writes to the pipe, which holds more than the pipe's buffer,
     * and returns what the worker wrote.
     */
    private byte[] cancelWhileWriting(File pipe, Class<? extends Service> worker, String cancel) throws IOException {
        // Opening a FIFO for reading blocks until a writer opens it, so this waits for the worker.
        // Because nothing reads yet, the worker then fills the pipe and blocks, and the cancel
        // arrives mid-write. readAllBytes drains whatever was written until the worker closes its
        // end.
        try (InputStream in = new BufferedInputStream(new FileInputStream(pipe))) {
            app.startService(new Intent(app, worker).setAction(cancel));
            system.run();
            system.service(worker).onDestroy();
            return in.readAllBytes();
        }
    }

    @Test
    public void cancelDuringASaveEndsInCancelled() throws Exception {
        String saver = "example.audiocache.AudioCacheSaver.";
        String updater = "example.audiocache.AudioCacheUpdater.";
        List<Intent> ended = system.broadcasts(saver + "broadcast.CANCELLED", updater + "broadcast.CANCELLED");
        File pipe = new File(app.getFilesDir(), "pipe");
        // mkfifo must succeed (exit code 0), so the test needs a host that provides that command.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        AudioCacheMap map = new AudioCacheMap();
        // 40 entries with 65536-character paths come to over 2.6 million characters, far more than
        // a pipe buffer holds, so the saver is still writing when the cancel arrives.
        String longPath = "a".repeat(65536);
        for (int i = 0; i < 40; i++) {
            map.setLocalFile(base + i, longPath);
        }
        // Registers the map under "pipe", so the saver writes it to the file of that name, which
        // is the FIFO.
        AudioCacheService.registerCacheMap("pipe", map);
        // The saver's write blocks until cancelWhileWriting opens the pipe's read end.
        app.startService(new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "pipe"));
        system.run();
        byte[] saved = cancelWhileWriting(pipe, AudioCacheSaver.class, saver + "action.CANCEL");
        // Exactly one CANCELLED must arrive, from the saver.
        system.runUntil(() -> ended.size() == 1);

        app.startService(new Intent(app, AudioCacheUpdater.class).setAction(updater + "action.SET_DOWNLOADED")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "pipe").putExtra(X + "KEY", base + "k").putExtra(X + "PATH", "/music/k.mp3"));
        system.run();
        // Feeds the saver's partial output back into the pipe for the started updater.
        // cancelWhileWriting then reads what the updater writes while cancelling it.
        try (OutputStream out = new FileOutputStream(pipe)) {
            out.write(saved);
        }
        cancelWhileWriting(pipe, AudioCacheUpdater.class, updater + "action.CANCEL");
        system.runUntil(() -> ended.size() == 2);
        // The second CANCELLED must come from the updater, not a repeat from the saver.
        assertEquals(updater + "broadcast.CANCELLED", ended.get(1).getAction());
    }
}
