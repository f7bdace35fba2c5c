package com.callavio.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads a cache file into a new AudioCacheMap on a
 * separate handler thread and registers it with AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager localBroadcastManager;
    private volatile CancelSignal cacheTask;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // send broadcasts locally
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signals a load still running on the worker thread, so it can stop before the service
        // goes away.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, not queued behind the running load.
        if (intent != null && "example.audiocache.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (cacheTask != null) {
                cacheTask.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "example.audiocache.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("example.audiocache.extra.FILENAME");
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap map = new AudioCacheMap();
            final CancelSignal task = cacheTask = new BasicCancelSignal();
            try {
                map.load(AudioCacheLoader.this, filename, task);
                // A load that returns after a cancel is dropped.
                if (task.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The request extras are copied so receivers can tell which file it was.
        Intent i = new Intent();
        i.setAction("example.audiocache.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent);
        localBroadcastManager.sendBroadcast(i);
    }
}
