/*
 * Saves a cached audio map to a named file on a background worker, then reports the outcome
 * through local broadcasts. onStartCommand runs on the main thread: on Android 8.0 and later it
 * moves the service to the foreground with a low-importance notification, and a cancel action
 * trips the running save's signal and stops the service instead of queueing work. Other intents
 * are queued for onHandleIntent, which fetches the map from AudioCacheService, saves it under a
 * fresh CancelSignal and sends a SAVED, CANCELLED or ERROR broadcast. The volatile fields are
 * shared between the main thread and the worker, and onDestroy cancels any save still running.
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

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Same channel id string as AudioCacheUpdater uses, so both services post under one channel.
     */
    private static String CHANNEL_ID = "audio_cache";
    private static int NOTIFICATION_ID = R.id.audio_cache_save_notification;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Signal of the save in progress; the worker sets it while onDestroy and the cancel action
     * read it on the main thread, hence volatile.
     */
    private volatile CancelSignal cacheTask;
    /**
     * Lets onDestroy and the worker skip stopForeground when the service is not in the foreground.
     */
    private volatile boolean foregroundStarted;


    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        // Cancelling here lets a save still running on the worker thread stop once the service is
        // torn down.
        if (cacheTask != null) {
            cacheTask.cancel();
            cacheTask = null;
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
                // Cancel is handled here on the main thread rather than queued, so it reaches a
                // save that is blocking the worker; returning without calling super keeps this
                // intent out of the queue and away from onHandleIntent.
                if (action.equals("example.audiocache.AudioCacheSaver.action.CANCEL")) {
                    if (cacheTask != null) {
                        cacheTask.cancel();
                    }
                    stopForeground(true);
                    foregroundStarted = false;
                    stopSelf();
                    return START_NOT_STICKY;
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean error = false;
        String filename = intent.getStringExtra("example.audiocache.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // A missing map or a null or empty filename skips the save and yields an ERROR broadcast.
        if (map != null && filename != null && filename.length() > 0) {
            // onDestroy may clear the field while save runs, so the signal is kept here too.
            final CancelSignal task = cacheTask = new BasicCancelSignal();
            try {
                map.save(AudioCacheSaver.this, filename, task);
                // The save returns normally whether or not it was cancelled, so the signal decides
                // between CANCELLED and SAVED.
                if (task.isCancelled()) {
                    Intent i = new Intent();
                    i.setAction("example.audiocache.AudioCacheSaver.broadcast.CANCELLED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Copying the request's extras, such as the filename, lets receivers tell
                    // which save the broadcast answers.
                    i.putExtras(intent);
                    localBroadcastManager.sendBroadcast(i);
                } else {
                    Intent i = new Intent();
                    i.setAction("example.audiocache.AudioCacheSaver.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtras(intent);
                    localBroadcastManager.sendBroadcast(i);
                }
            } catch (IOException e) {
                e.printStackTrace();
                error = true;
            }
        } else {
            error = true;
        }

        if (error) {
            Intent i = new Intent();
            i.setAction("example.audiocache.AudioCacheSaver.broadcast.ERROR");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtras(intent);
            localBroadcastManager.sendBroadcast(i);
        }

        // The notification is removed once no other intent waits in the queue.
        if (foregroundStarted && Looper.myQueue().isIdle()) {
            stopForeground(true);
            foregroundStarted = false;
        }
    }
}
