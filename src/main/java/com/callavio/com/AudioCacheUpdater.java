/*
 * Marks one entry of an audio cache file as downloaded: on a background worker it loads the file
 * into a new AudioCacheMap, sets the entry's path, downloaded flag and DOWNLOADED status, writes
 * the map back, and reports SAVED, CANCELLED or ERROR by local broadcast. onStartCommand runs on
 * the main thread, moving the service to the foreground on Android 8.0 and later and, for the
 * cancel action, tripping the running task's signal and stopping the service while still passing
 * the intent on to the queue. The volatile fields are shared between that thread and the worker,
 * and onDestroy cancels whatever task remains.
 */
package com.callavio.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {
    private static String CHANNEL_ID = "audio_cache";
    /**
     * Same notification id as AudioCacheSaver uses.
     */
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Signal of the load and save in progress; the worker sets it while onDestroy and the cancel
     * action read it on the main thread, hence volatile.
     */
    private volatile CancelSignal updateTask;
    private volatile boolean foregroundStarted;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // send broadcasts locally
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // setup notification channel
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // creates a channel if not exists else do nothing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // for api 26 or later, set notification channel
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            // hide from being placed on launcher/home screen as an icon badge overlay
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            nm.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Reading the field once into a local makes the null check and the cancel act on the same
        // object even if the worker replaces it meanwhile.
        CancelSignal task = updateTask;
        if (task != null) {
            task.cancel();
            updateTask = null;
        }
        if (foregroundStarted) {
            stopForeground(true);
            foregroundStarted = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Every non-null start, cancel requests included, moves the service to the foreground
            // on Android 8.0 and later; a cancel then drops it right away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(this.getApplicationContext(), CHANNEL_ID)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foregroundStarted = true;
                startForeground(NOTIFICATION_ID, notification);
            }
            String action = intent.getAction();
            if (action != null) {
                // Unlike in AudioCacheSaver, the cancel intent still goes to super below, so it is
                // queued and later reaches onHandleIntent, which does nothing with it.
                if (action.equals("example.audiocache.AudioCacheUpdater.action.CANCEL")) {
                    CancelSignal task = updateTask;
                    if (task != null) {
                        task.cancel();
                    }
                    stopForeground(true);
                    foregroundStarted = false;
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The label lets each early exit jump past the rest of the handling straight to the
        // foreground check at the end.
        handle:
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SET_DOWNLOADED.equals(action)) {
                AudioCacheMap map;
                String cacheFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                // Each of the three extras must be present and non-empty; the first one missing
                // sends ERROR and ends the request without touching the file.
                if (cacheFile == null || cacheFile.length() == 0 ) {
                    broadcastError(intent);
                    break handle;
                }
                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0 ) {
                    broadcastError(intent);
                    break handle;
                }
                String path = intent.getStringExtra(EXTRA_PATH);
                if (path == null || path.length() == 0 ) {
                    broadcastError(intent);
                    break handle;
                }
                // The cache file is read into a fresh map, changed, and written back, so the saved
                // file reflects its contents at load time. One signal, kept here too since
                // onDestroy may clear the field, covers the load and the save.
                map = new AudioCacheMap();
                final CancelSignal task = updateTask = new BasicCancelSignal();
                try {
                    // A FileNotFoundException, caught before the broader IOException it extends,
                    // is not treated as an error: the update then proceeds on the freshly
                    // constructed map.
                    map.load(AudioCacheUpdater.this, cacheFile, task);
                    // A cancelled load ends the request here, before anything is changed or saved.
                    if (task.isCancelled()) {
                        broadcastCancelled(intent);
                        updateTask = null;
                        break handle;
                    }
                } catch (FileNotFoundException e) {
                    // this is ok
                } catch (IOException e) {
                    e.printStackTrace();
                    // error
                    broadcastError(intent);
                    updateTask = null;
                    break handle;
                }
                // Path, downloaded flag and DOWNLOADED status are all set on the same key before a
                // single save, so the written file carries all three together.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // save the updated cache
                try {
                    map.save(AudioCacheUpdater.this, cacheFile, task);
                    // As with load, a cancelled save returns normally, so the signal decides the
                    // outcome.
                    if (task.isCancelled()) {
                        broadcastCancelled(intent);
                        break handle;
                    } else {
                        updateTask = null;
                        Intent i = new Intent();
                        i.setAction("example.audiocache.AudioCacheUpdater.broadcast.SAVED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtras(intent);
                        localBroadcastManager.sendBroadcast(i);
                        break handle;
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Reached only when save threw, since both branches above break out of the block.
                broadcastError(intent);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do
            }
        }
        // The notification is removed once no other intent waits in the queue.
        if (foregroundStarted && Looper.myQueue().isIdle()) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }

    /**
     * Sends CANCELLED carrying the request's extras so receivers can match it to their request; a
     * null request still broadcasts, just without extras.
     */
    private void broadcastCancelled(Intent intent) {
        Intent i = new Intent();
        i.setAction("example.audiocache.AudioCacheUpdater.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            i.putExtras(intent);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Works like broadcastCancelled but with the ERROR action; used for bad extras, a failed load
     * and a failed save.
     */
    private void broadcastError(Intent intent) {
        Intent i = new Intent();
        i.setAction("example.audiocache.AudioCacheUpdater.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null)
            i.putExtras(intent);
        localBroadcastManager.sendBroadcast(i);
    }

    private static final String ACTION_SET_DOWNLOADED = "example.audiocache.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * Equals the literal checked in onStartCommand, so one cancel intent is acted on there and
     * then reaches this no-op branch in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "example.audiocache.AudioCacheUpdater.action.CANCEL";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "example.audiocache.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_PATH = "example.audiocache.extra.PATH";
    private static final String EXTRA_KEY = "example.audiocache.extra.KEY";
}
