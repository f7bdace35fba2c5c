/*
 * Downloads one URL per queued request on the IntentService worker thread, writing to a .part file
 * beside the target and renaming it onto the target only after a full, uncancelled read. Each
 * stage is sent as a local broadcast carrying the request's extras. A CANCEL intent is handled on
 * the main thread in onStartCommand, which sets the shared downloadTask signal that the worker's
 * read loop polls.
 */
package com.callavio.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * An {@link IntentService} subclass that downloads one URL per request into a local file, on a
 * separate handler thread, through a temporary file in the same folder.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST = "example.audiocache.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "example.audiocache.FileDownloader.action.CANCEL";
    /**
     * At most one PROGRESS broadcast in this many milliseconds.
     */
    private static final long PROGRESS_INTERVAL = 250;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced by the worker for each request and cancelled from the main thread; volatile makes
     * each new signal visible there.
     */
    private volatile CancelSignal downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // send broadcasts locally
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signals a download still running on the worker thread, so it can stop before the
        // service goes away.
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, not queued behind the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            if (downloadTask != null) {
                downloadTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Skips a null intent and the queued copy of a CANCEL intent.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A fresh signal per request, so a cancel aimed at an earlier download cannot stop this
        // one.
        CancelSignal task = new BasicCancelSignal();
        downloadTask = task;
        // Sent before any check, so even a request that fails at once shows DOWNLOADING first.
        broadcast("DOWNLOADING", intent, null);
        File target = new File(intent.getStringExtra("example.audiocache.extra.TO_PATH"));
        File temp = null;
        HttpURLConnection connection = null;
        try {
            // Without an OVERWRITE extra of true, an existing target is an error.
            if (target.exists() && !intent.getBooleanExtra("example.audiocache.extra.OVERWRITE", false)) {
                throw new IOException(target.getName() + " exists");
            }
            connection = (HttpURLConnection) new URL(intent.getStringExtra("example.audiocache.extra.FROM_URI")).openConnection();
            String accept = intent.getStringExtra("example.audiocache.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; only 2xx passes, so a 404 gives an ERROR starting
            // "HTTP 404".
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // "text/html; charset=utf-8" is refused by "text/html"
            String type = connection.getContentType();
            // List entries must be lowercase without parameters, since only the trimmed,
            // lowercased part before the first semicolon is compared.
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("example.audiocache.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when no length is sent; bytesSoFar then never equals total, so only the
            // time test fires.
            long total = connection.getContentLengthLong();
            long bytesSoFar = 0;
            long lastProgress = 0;
            // Same folder as the target so renameTo stays in one directory; a target name under
            // three characters makes createTempFile throw, giving ERROR.
            temp = File.createTempFile(target.getName(), ".part", target.getParentFile());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                // Cancellation is polled only between reads, so a read blocked on the network
                // delays it.
                for (int n; !task.isCancelled() && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytesSoFar += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always broadcasts; after a
                    // broadcast at time t, chunks at t+100 and t+260 ms give one more, at t+260.
                    if (now - lastProgress >= PROGRESS_INTERVAL || bytesSoFar == total) {
                        lastProgress = now;
                        Intent progress = new Intent();
                        progress.putExtra("example.audiocache.extra.PROGRESS_BYTES", bytesSoFar);
                        progress.putExtra("example.audiocache.extra.TOTAL_BYTES", total);
                        broadcast("PROGRESS", intent, progress);
                    }
                }
            }
            // Drops the partial .part file and leaves any existing target untouched.
            if (task.isCancelled()) {
                temp.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            // Removed first, since renameTo onto an existing file is platform dependent.
            if (target.exists()) {
                target.delete();
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to write " + target.getName());
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException | RuntimeException e) {
            if (temp != null) {
                temp.delete();
            }
            Intent error = new Intent();
            error.putExtra("example.audiocache.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcast("ERROR", intent, error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the named broadcast with the request's extras, and those of more, if given.
     */
    private void broadcast(String name, Intent request, Intent more) {
        Intent i = new Intent();
        i.setAction(BROADCAST + name);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras let a receiver tell which URL and target this broadcast is about.
        i.putExtras(request.getExtras());
        if (more != null) {
            i.putExtras(more.getExtras());
        }
        localBroadcastManager.sendBroadcast(i);
    }
}
