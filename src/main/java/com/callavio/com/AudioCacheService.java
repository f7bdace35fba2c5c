/*
 * Runs an Android service that keeps a map from audio URLs to locally downloaded files, starts
 * downloads, deletes cached files and reports progress and results through local broadcasts.
 * Commands arrive as intents in onStartCommand or as direct calls through the binder. Work is
 * handed to separate downloader, saver, loader and updater services, whose results come back
 * through four receivers registered in onCreate and removed in onDestroy. These paths share the
 * current AudioCacheMap, its filename, the in-flight save and load filenames, the pending download
 * URLs and the active-download count. That count keeps a foreground notification up while
 * downloads run; when it falls to zero, the map is saved if it changed since the last confirmed
 * save.
 */
package com.callavio.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as the started service that handles command intents and as the AudioCacheController
 * handed out through onBind, so callers can drive the same state either way.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Sends every outgoing status broadcast and carries all four incoming result receivers; it is
     * set in onCreate, so no broadcast helper may run before that.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of the save now in flight, or empty; startSaver skips a request for this same name,
     * and the saver receiver accepts only results whose filename matches it.
     */
    private String pendingSaveFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Filename of the load now in flight, or empty; startLoader skips a request for this same
     * name, and the cancel and error results of a normal load are accepted only when they match
     * it.
     */
    private String pendingLoadFilename;

    /**
     * Filename the active cacheMap belongs to; used as the fallback for save and load commands,
     * stamped on every download so its results can be matched back, and changed by switchToFile.
     */
    String currentFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification; raised in
     * showForegroundNotification and lowered in decrementActiveDownloads, which clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Time in milliseconds of the last item status change or load; hasPendingChanges compares it
     * with lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Time in milliseconds of the last save the saver confirmed with a matching SAVED result.
     */
    private long lastSavedTime;
    /**
     * URLs whose downloads are still awaiting a result; created on the first add and set back to
     * null once emptied, so null means none.
     */
    private Set<String> pendingDownloads;
    private AudioCacheController.StatusListener statusListener;
    /**
     * Filename of a load waiting for the current save to finish; the saver receiver starts it on
     * any save outcome, and startLoader clears it when it loads that name directly.
     */
    private String queuedFilename = "";

    /**
     * Called by the map with the outcome of removing an item's file; success becomes a DELETED
     * broadcast, failure an ERROR broadcast whose message names the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filename, boolean deleted) {
            if (deleted)
            {
                broadcastDeleted(key, filename);
            }
            else
            {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };
    /**
     * Built at construction with 1024, the value getDefaultCacheSize returns; onCreate replaces it
     * if it is null or EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(1024, deleteListener);
    /**
     * Attached to whichever map is current; each item status change stamps lastChangeTime, which
     * makes hasPendingChanges true, then is broadcast and forwarded to statusListener when one is
     * set.
     */
    private AudioCacheController.StatusListener itemStatusListener = new AudioCacheController.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status newStatus)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, newStatus);
            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Creates the notification channel, makes sure a usable map is current with the status
     * listener attached, and registers one receiver per helper service; each registration is
     * guarded by a null check, matching the unregister-and-null steps in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // register for receiving local broadcasts so we can report any status changes back
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; the id matches the one
        // getNotificationBuilder uses, and low importance with lights, vibration, badge and
        // lock-screen display off keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel audio_channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            audio_channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audio_channel.setShowBadge(false);
            audio_channel.enableLights(false);
            audio_channel.enableVibration(false);
            notificationManager.createNotificationChannel(audio_channel);
        }

        // The map may have been nulled by an earlier onDestroy or be the shared EMPTY instance,
        // and neither can hold items for this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(1024, deleteListener);
        }
        // set item-status change listener
        cacheMap.statusListener = itemStatusListener;

        // register for receiving FileDownload progress notifications
        if (downloaderReceiver == null) {
            // Downloader results: all five actions go to FileDownloaderReceiver, which sorts them
            // by action.
            IntentFilter statusIntentFilter =
                    new IntentFilter("example.audiocache.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("example.audiocache.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("example.audiocache.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("example.audiocache.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("example.audiocache.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new receiver
            downloaderReceiver = new FileDownloaderReceiver();
            // Registers the receiver and its intent filters
            localBroadcastManager.registerReceiver(
                    downloaderReceiver,
                    statusIntentFilter);
        }
        // register for receiving AudioCacheSaver status
        if (saverReceiver == null) {
            IntentFilter statusIntentFilter =
                    new IntentFilter("example.audiocache.AudioCacheSaver.broadcast.SAVED");
            statusIntentFilter.addAction("example.audiocache.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("example.audiocache.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new receiver
            saverReceiver = new AudioCacheSaverReceiver();
            // Registers the receiver and its intent filters
            localBroadcastManager.registerReceiver(
                    saverReceiver,
                    statusIntentFilter);
            // No save is in flight right after registration, so the next startSaver call for any
            // filename proceeds.
            pendingSaveFilename = "";
        }

        // register for receiving AudioCacheLoader status
        if (loaderReceiver == null) {
            IntentFilter statusIntentFilter =
                    new IntentFilter("example.audiocache.AudioCacheLoader.broadcast.LOADED");
            statusIntentFilter.addAction("example.audiocache.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("example.audiocache.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addAction("example.audiocache.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new receiver
            loaderReceiver = new AudioCacheLoaderReceiver();
            // Registers the receiver and its intent filters
            localBroadcastManager.registerReceiver(
                    loaderReceiver,
                    statusIntentFilter);
            // No load is in flight right after registration, so the next startLoader call for any
            // filename proceeds.
            pendingLoadFilename = "";
        }

        // register for receiving AudioCacheUpdater status
        if (updaterReceiver == null) {
            // Updater results, which arrive for downloads that finished for a cache file other
            // than the current one.
            IntentFilter statusIntentFilter =
                    new IntentFilter("example.audiocache.AudioCacheUpdater.broadcast.SAVED");
            statusIntentFilter.addAction("example.audiocache.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("example.audiocache.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Instantiates a new receiver
            updaterReceiver = new AudioCacheUpdaterReceiver();
            // Registers the receiver and its intent filters
            localBroadcastManager.registerReceiver(
                    updaterReceiver,
                    statusIntentFilter);
        }
    }

    /**
     * Dispatches on the intent action; START, SET_ITEM and unknown actions do no work.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(AudioCacheService.ServiceIntents.INTENT_START_AUDIO_CACHE)) {
            // nothing to do on start
        }
        else if (action.equals(AudioCacheService.ServiceIntents.INTENT_SAVE_CACHE))
        {
            String filename = intent.getStringExtra("example.audiocache.extra.FILENAME");
            // A missing or empty filename falls back to currentFilename; if both are empty, the
            // empty value reaches startSaver, which ignores it.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // Without the extra, onlyIfChanged is false and the save always starts; with it, the
            // save starts only when a status change came after the last confirmed save.
            boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.ServiceExtras.EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasPendingChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals(AudioCacheService.ServiceIntents.INTENT_LOAD_CACHE))
        {
            // read the filename from the intent,
            // falling back to the current filename if none was given
            String filename = intent.getStringExtra("example.audiocache.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // startLoader ignores an empty filename and a filename that is already being loaded.
            startLoader(filename);
        }
        else if (action.equals(AudioCacheService.ServiceIntents.INTENT_SET_AUDIO_ITEM))
        {
            // nothing to do
        }
        else if (action.equals(AudioCacheService.ServiceIntents.INTENT_DOWNLOAD_AUDIO)) {
            // get audioUrl
            String audioUrl = intent.getStringExtra("example.audiocache.extra.FROM_URI");
            // overwrite only decides whether an already cached file is reported without
            // downloading; autoPlay and the optional PendingIntent travel with the download and
            // return in its result broadcast.
            boolean overwrite = intent.getBooleanExtra("example.audiocache.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("example.audiocache.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("example.audiocache.extra.AUTOPLAY_INTENT");

            enqueueDownload(audioUrl, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals(AudioCacheService.ServiceIntents.INTENT_DELETE_CACHED_AUDIO))
        {
            // get audioUrl
            String audioUrl = intent.getStringExtra("example.audiocache.extra.FROM_URI");

            // The boolean result is not used here; outcomes reach listeners as DELETED, ERROR or
            // status-change broadcasts.
            deleteCachedFile(audioUrl);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Each call raises the active-download count by one and reposts the single download
     * notification under the same id, so the service stays in the foreground until
     * decrementActiveDownloads brings the count back to zero.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Turns downloader broadcasts into map status changes, outgoing broadcasts and updates to
     * pendingDownloads and activeDownloads. A result applies only when its download was stamped
     * with the current cache file, or when the map reports the URL as ready; a missing cache
     * filename counts as not current.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("example.audiocache.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("example.audiocache.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String audioUrl = intent.getStringExtra("example.audiocache.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0)
                {
                    if (isCurrent || cacheMap.isReady(audioUrl)) // only for the current file, or for an item the cache map reports as ready
                    {
                        String filepath = intent.getStringExtra("example.audiocache.extra.TO_PATH");
                        // Marking the URL pending here means a later DOWNLOADED, CANCELLED or
                        // ERROR for it is handled as this service's download.
                        cacheMap.setStatus(audioUrl, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(audioUrl);
                        AudioCacheService.this.broadcastDownloading(audioUrl, filepath);
                    }
                }
            }
            // This starts a new if chain instead of continuing the DOWNLOADING test; an intent
            // carries one action, so at most one branch runs.
            if ("example.audiocache.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String audioUrl = intent.getStringExtra("example.audiocache.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0)
                {
                    if (isCurrent || cacheMap.isReady(audioUrl)) // only for the current file, or for an item the cache map reports as ready
                    {
                        String filepath = intent.getStringExtra("example.audiocache.extra.TO_PATH");

                        // The keep flag is set before the status changes, so anything reacting to
                        // the DOWNLOADED status change finds the flag already set.
                        cacheMap.setKeepFlag(audioUrl, true);
                        cacheMap.setStatus(audioUrl, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("example.audiocache.extra.AUTOPLAY", false);
                        if (autoPlay)
                        {

                            // A cancelled PendingIntent is ignored, and the download still counts
                            // as finished.
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("example.audiocache.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }

                        }

                        // Read before removePendingDownload, which would make isPendingDownload
                        // false and skip the decrement below.
                        boolean serviceActiveDownload = isCurrent || AudioCacheService.this.isPendingDownload(audioUrl);

                        AudioCacheService.this.removePendingDownload(audioUrl);

                        AudioCacheService.this.broadcastDownloaded(audioUrl, filepath);

                        if (serviceActiveDownload)
                        {
                            AudioCacheService.this.decrementActiveDownloads();
                        }
                    }

                    // if this is NOT the current-file:
                    // hand the file-status to the updater to be saved

                    if (!isCurrent)
                    {
                        String toPath = intent.getStringExtra("example.audiocache.extra.TO_PATH");
                        enqueueUpdater(audioCacheFilename, audioUrl, toPath, intent);
                    }
                }
            }
            else if ("example.audiocache.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String audioUrl = intent.getStringExtra("example.audiocache.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0)
                {
                    if (isCurrent || cacheMap.isReady(audioUrl)) // only for the current file, or for an item the cache map reports as ready
                    {
                        // Both values default to 0 when the extras are absent.
                        long bytesSoFar = intent.getLongExtra("example.audiocache.extra.PROGRESS_BYTES", 0L);
                        long total      = intent.getLongExtra("example.audiocache.extra.TOTAL_BYTES", 0L);

                        // Update UI with progress
                        String toPath = intent.getStringExtra("example.audiocache.extra.TO_PATH");
                        // The notification text shows only the last path segment; for example, a
                        // path ending in /podcasts/ep1.mp3 shows ep1.mp3.
                        String filename = "";
                        if (toPath != null)
                        {
                            filename = AudioCacheService.fileNameOf(toPath);
                        }
                        // Reuses the shared builder, so the title and flags set in
                        // getNotificationBuilder carry over and only the text and progress change;
                        // the same id replaces the foreground notification instead of adding a
                        // second one.
                        Notification notification =
                                getNotificationBuilder()
                                        .setContentText(filename)
                                        .setProgress((int) total, (int) bytesSoFar, false)
                                        .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("example.audiocache.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String audioUrl = intent.getStringExtra("example.audiocache.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0)
                {
                    if (isCurrent || cacheMap.isReady(audioUrl)) // only for the current file, or for an item the cache map reports as ready
                    {
                        // Cancel and error lower the active count only for downloads this service
                        // counted: the current file, or a URL still pending. The URL is removed
                        // first, so a repeated result for a non-current URL does not lower the
                        // count again.
                        cacheMap.setStatus(audioUrl, CacheItem.Status.CANCELLED);

                        if (isCurrent || AudioCacheService.this.isPendingDownload(audioUrl))
                        {
                            AudioCacheService.this.removePendingDownload(audioUrl);
                            AudioCacheService.this.decrementActiveDownloads();
                        }
                    }
                }
            }
            else if ("example.audiocache.FileDownloader.broadcast.ERROR".equals(action))
            {
                String audioUrl = intent.getStringExtra("example.audiocache.extra.FROM_URI");
                if (audioUrl != null && audioUrl.length() > 0)
                {
                    if (isCurrent || cacheMap.isReady(audioUrl)) // only for the current file, or for an item the cache map reports as ready
                    {
                        cacheMap.setStatus(audioUrl, CacheItem.Status.ERROR);

                        // A non-empty downloader message is sent under AUDIO_CACHE_FILEPATH, which
                        // shares its key with EXTRA_FILENAME; otherwise broadcastError sends an
                        // ERROR with an empty value under that key.
                        String errorMessage = intent.getStringExtra("example.audiocache.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_FILEPATH, errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                        {
                            broadcastError();
                        }

                        if (isCurrent || AudioCacheService.this.isPendingDownload(audioUrl)) {
                            AudioCacheService.this.removePendingDownload(audioUrl);
                            AudioCacheService.this.decrementActiveDownloads();
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves to currentFilename only when hasPendingChanges is true; called when the last active
     * download ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Saves without checking for changes; the only guards are in startSaver, which drops empty
     * names and a save already pending for the same name.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Puts the map in the static registry under filename, where getCacheMap finds it by name, then
     * starts the saver as a foreground service with that filename. A request for a name whose save
     * is still pending is dropped, not queued: two SAVE_CACHE intents for the same name before
     * SAVED arrives start a single save.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0)
        {
            if (map != null && !filename.equals(pendingSaveFilename))
            {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.registerCacheMap(filename, map);
                saverIntent.putExtra("example.audiocache.extra.FILENAME", filename);
                this.pendingSaveFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Starts the loader service for filename unless the name is empty or is already the pending
     * load; the loader receiver clears pendingLoadFilename again on a matching result. Starting a
     * load for the queued filename also clears the queue, so that name is not started a second
     * time from the saver receiver.
     */
    void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(pendingLoadFilename))
            {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("example.audiocache.extra.FILENAME", filename);
                this.pendingLoadFilename = filename;
                startService(loaderIntent);
                if (filename.equals(this.queuedFilename))
                {
                    this.queuedFilename = "";
                }
            }
        }
    }

    /**
     * Static registry of maps by cache filename, shared by every instance of this service in the
     * process; it is created on the first registration, so null means nothing has been registered
     * yet.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;


    /**
     * Null or empty filenames are ignored; a null map removes the entry, and any other map
     * replaces the earlier one for that filename.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (audioCacheMaps == null)
            {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null)
            {
                audioCacheMaps.put(filename, cacheMap);
            }
            else
            {
                audioCacheMaps.remove(filename);
            }
        }
    }
    /**
     * Returns null for an empty name, an empty registry or an unknown filename.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        return (filename != null && filename.length() > 0 && audioCacheMaps != null) ? audioCacheMaps.get(filename) : null;
    }

    /**
     * Makes the map for filename current. With no registered map, an empty one is registered and a
     * load starts, so items appear only after the loader answers; its LOADED result then calls
     * back here and finds that map. With a registered map, this service's listeners are
     * reattached, since onDestroy clears them, and the current items are merged in when asked.
     */
    void switchToFile(String filename, boolean mergeWithCurrentItems)
    {
        AudioCacheMap existingMap = getCacheMap(filename);
        if (existingMap == null)
        {
            cacheMap = new AudioCacheMap(1024, deleteListener);
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        }
        else
        {
            // restore the delete-listener and status-change listener
            existingMap.deleteListener = deleteListener;
            existingMap.statusListener = itemStatusListener;

            // merge the cachemap with any existing items in current cachemap
            if (mergeWithCurrentItems && cacheMap != null && existingMap != cacheMap)
            {
                existingMap.mergeFrom(cacheMap);
            }
            cacheMap = existingMap;
        }
        // Set in both branches, so later downloads are stamped with the new filename.
        currentFilename = filename;
    }

    /**
     * For example, a status change at 2000 after a confirmed save at 1500 gives true, and a new
     * SAVED at 2500 gives false until the next change; both start at 0, so nothing is pending
     * before the first change.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSavedTime;
    }

    private void addPendingDownload(String audioUrl)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        // ArraySet ignores duplicates, so adding a URL twice leaves one entry and a single removal
        // clears it.
        pendingDownloads.add(audioUrl);
    }

    final boolean isPendingDownload(String audioUrl) {
        return pendingDownloads != null && audioUrl != null && pendingDownloads.contains(audioUrl);
    }

    /**
     * A plain download with no overwrite and no auto-play.
     */
    public final boolean downloadFile(String audioUrl) {
        return enqueueDownload(audioUrl, false, false, null);
    }

    /**
     * Built once and reused for every download notification; callers change only the text and
     * progress, so the values set here persist across downloads.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the URL is already pending, is already cached on disk, or its download was
     * started; returns false for an empty URL, a missing map or unwritable storage. The count is
     * raised before any check, and each path that starts no download lowers it again. For example,
     * with one download running (count 1), a new URL raises the count to 2, while a request for a
     * cached file goes from 2 to 3 and back to 2.
     */
    public final boolean enqueueDownload(String audioUrl, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
    {

        // A URL already in flight is not started twice and changes neither the notification nor
        // the count.
        if (isPendingDownload(audioUrl))
        {
            return true;
        }

        NotificationCompat.Builder builder = getNotificationBuilder();
        Notification notification =
                builder.setContentText("")
                        .build();
        AudioCacheService.this.showForegroundNotification(notification);

        // confirm an audio url has been passed
        if (cacheMap != null && audioUrl != null && audioUrl.length() > 0) {
            // unless overwrite is true, a file that is already cached
            // is reported as ready right away
            if (!overwrite)
            {
                // A map entry alone is not enough: the file must still exist on disk, otherwise
                // the URL is downloaded again.
                if (cacheMap.isInCache(audioUrl))
                {
                    String filepath = cacheMap.getFilePath(audioUrl);
                    File file = new File(filepath);
                    if (file.exists())
                    {
                        cacheMap.setStatus(audioUrl, CacheItem.Status.READY);
                        AudioCacheService.this.broadcastAlreadyInCache(audioUrl, filepath);
                        // no download starts: release the slot counted above
                        AudioCacheService.this.decrementActiveDownloads();

                        return true;
                    }
                }
            }
            // If storage is not writable, the code falls through to the final decrement and
            // returns false.
            if (StorageUtil.isWritable()) {

                // we'll leave this Notification visible until end of download

                // mark item as QUEUED
                cacheMap.setStatus(audioUrl, CacheItem.Status.QUEUED);
                // make sure cache directory exists
                File dir = new File(cacheMap.getCacheDirectory());
                dir.mkdirs();

                // generate local file name and path
                String local_path = cacheMap.generateLocalFile(audioUrl);
                // save those to the current cacheMap controller
                cacheMap.setLocalFile(audioUrl, local_path);

                // create FileDownloader Intent with the correct params and launch it
                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("example.audiocache.extra.FROM_URI", audioUrl);
                downloaderIntent.putExtra("example.audiocache.extra.TO_PATH", cacheMap.getFilePath(audioUrl));
                downloaderIntent.putExtra("example.audiocache.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("example.audiocache.extra.AUTOPLAY", autoPlay);
                // The current cache filename travels with the download and returns in its
                // broadcasts, where the receiver compares it with currentFilename to decide
                // whether the result belongs to the current map.
                downloaderIntent.putExtra("example.audiocache.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloaderIntent.putExtra("example.audiocache.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null)
                {
                    downloaderIntent.putExtra("example.audiocache.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // don't overwrite existing files
                downloaderIntent.putExtra("example.audiocache.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html"); // reject HTML responses
                downloaderIntent.putStringArrayListExtra("example.audiocache.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);

                // Marked pending only after the start request; the count raised at the top stays
                // until a result for this URL lowers it.
                AudioCacheService.this.addPendingDownload(audioUrl);

                return true;
            }
        }
        AudioCacheService.this.decrementActiveDownloads();
        return false;
    }

    /**
     * Returns true whenever the URL is in the map and storage is writable, whether or not a file
     * existed or the delete later succeeds. An existing file is removed in the background by
     * DeleteFileTask, and the keep flag and READY status change only after success; a file that is
     * already gone is reset at once without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(final String audioUrl)
    {
        if (cacheMap != null && audioUrl != null && audioUrl.length() > 0 && StorageUtil.isWritable())
        {
            if (cacheMap.isInCache(audioUrl))
            {
                final String filePath = cacheMap.getFilePath(audioUrl);

                // An item with no recorded path is left untouched but still reported as handled.
                if (filePath == null || filePath.length() == 0)
                {
                    // do nothing
                }
                else
                {
                    File file = new File(filePath);
                    if (file.exists())
                    {
                        DeleteFileTask task = new DeleteFileTask(
                                new DeleteFileTask.Listener()
                                {
                                    @Override
                                    public final void onComplete(boolean result) {
                                        if (result) {
                                            cacheMap.setKeepFlag(audioUrl, false);
                                            cacheMap.setStatus(audioUrl, CacheItem.Status.READY);
                                            AudioCacheService.this.broadcastDeleted(audioUrl, filePath);
                                        } else {
                                            AudioCacheService.this.broadcastErrorFor(audioUrl, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                }
                        );
                        task.execute(filePath);
                    }
                    else
                    {
                        // mark item as READY
                        cacheMap.setKeepFlag(audioUrl, false);
                        cacheMap.setStatus(audioUrl, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Each accessor below falls back to a neutral value (an empty string, false or
     * CacheItem.empty()), or does nothing, once onDestroy has nulled the map.
     */
    public final String getCacheDirectory()
    {
        return ((cacheMap != null) ? cacheMap.getCacheDirectory() : "" );
    }

    public final CacheItem getCacheItem(String audioUrl)
    {
        return ((cacheMap != null) ? cacheMap.getItem(audioUrl) : CacheItem.empty() );
    }

    public final boolean isReady(String audioUrl)
    {
        return ((cacheMap != null) ? cacheMap.isReady(audioUrl) : false );
    }

    public final boolean isInCache(String audioUrl)
    {
        return ((cacheMap != null) ? cacheMap.isInCache(audioUrl) : false );
    }

    public final void setKeepFlag(String audioUrl, boolean keep)
    {
        if (cacheMap != null) { cacheMap.setKeepFlag(audioUrl, keep); }
    }

    public final void setProgress(String audioUrl, int progress) {
        if (cacheMap != null) { cacheMap.setProgress(audioUrl,progress); }
    }

    public final void setStatus(String audioUrl, CacheItem.Status status) {
        if (cacheMap != null) { cacheMap.setStatus(audioUrl, status); }
    }

    public final void setProgressAndStatus(String audioUrl, int progress, CacheItem.Status status) {
        if (cacheMap != null) { cacheMap.setProgressAndStatus(audioUrl, progress, status); }
    }

    public final String getFilePath(String audioUrl) {
        return ((cacheMap != null) ? cacheMap.getFilePath(audioUrl) : "" );
    }

    public final String getFileName(String audioUrl) {
        return ((cacheMap != null) ? cacheMap.getFileName(audioUrl) : "" );
    }

    /**
     * Returning true asks the system to call onRebind, instead of onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters receivers first, so results arriving after that point, including the result of
     * the save started below, are not handled by this instance. The map may stay in the static
     * registry after the service is gone, so its listeners are detached to stop it from calling
     * into the destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Needs cacheMap and currentFilename, so it must run before cacheMap is nulled below.
        saveIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Every bind gets a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * The actions onStartCommand dispatches on; START and SET_ITEM are accepted but start no work.
     */
    public interface ServiceIntents
    {
        public static final String INTENT_START_AUDIO_CACHE = "example.audiocache.AudioCache.action.START";
        public static final String INTENT_DOWNLOAD_AUDIO = "example.audiocache.AudioCache.action.DOWNLOAD";
        public static final String INTENT_DELETE_CACHED_AUDIO = "example.audiocache.AudioCache.action.DELETE";
        public static final String INTENT_SAVE_CACHE = "example.audiocache.AudioCache.action.SAVE_CACHE";
        public static final String INTENT_LOAD_CACHE = "example.audiocache.AudioCache.action.LOAD_CACHE";
        public static final String INTENT_SET_AUDIO_ITEM = "example.audiocache.AudioCache.action.SET_ITEM";
    }

    public interface ServiceExtras
    {
        // sent along with the INTENT_SAVE_CACHE Intent. If the current cache-map has changed,
        // the cache-map is flushed to disk
        // This is optional. If it is not sent, the cache-map will always be flushed to disk
        public static final String EXTRA_ONLY_IF_CHANGED = "example.audiocache.extra.ONLY_IF_CHANGED";
    }

    /**
     * The actions and extra keys of the broadcasts this service sends. AUDIO_CACHE_FILEPATH and
     * EXTRA_FILENAME use the same key string, so an ERROR's value and a STATUS_CHANGE's URL are
     * read under the same key.
     */
    interface ServiceBroadcasts
    {
        // broadcasts to be sent when a download is started/finished/etc successfully
        public static final String AUDIO_CACHE_DOWNLOADING = "example.audiocache.AudioCache.broadcast.DOWNLOADING";
        public static final String AUDIO_CACHE_DOWNLOADED  = "example.audiocache.AudioCache.broadcast.DOWNLOADED";
        public static final String AUDIO_CACHE_ALREADY_IN_CACHE = "example.audiocache.AudioCache.broadcast.ALREADY_IN_CACHE";
        public static final String AUDIO_CACHE_LOADED      = "example.audiocache.AudioCache.broadcast.LOADED";
        public static final String AUDIO_CACHE_SAVED       = "example.audiocache.AudioCache.broadcast.SAVED";
        public static final String AUDIO_CACHE_CANCELLED   = "example.audiocache.AudioCache.broadcast.CANCELLED";
        public static final String AUDIO_CACHE_DELETED     = "example.audiocache.AudioCache.broadcast.DELETED";
        public static final String AUDIO_CACHE_ERROR       = "example.audiocache.AudioCache.broadcast.ERROR";

        // arguments to include with each broadcast Intent:
        public static final String AUDIO_CACHE_FILEPATH = "example.audiocache.extra.FILE";
        public static final String EXTRA_AUDIO_FILENAME = "example.audiocache.extra.FILENAME";
        public static final String EXTRA_SOURCE_URL     = "example.audiocache.extra.FROM_URI";
        public static final String EXTRA_LOCAL_FILENAME = "example.audiocache.extra.TO_PATH";
        public static final String EXTRA_ERROR_MESSAGE  = "example.audiocache.extra.ERROR_MESSAGE";

        // service status-change broadcast action
        public static final String AUDIO_CACHE_STATUS_CHANGE = "example.audiocache.AudioCache.broadcast.STATUS_CHANGE";
        /**
         * Carries the status as its enum name() string.
         */
        public static final String EXTRA_ITEM_STATUS = "example.audiocache.extra.STATUS";
        public static final String EXTRA_FILENAME = "example.audiocache.extra.FILE"; // the file being updated or in error
    }

    /**
     * Returns the text after the last forward slash, or after the last backslash when there is no
     * forward slash, or the whole path when neither appears; null gives an empty string. For
     * example, a/b/c.mp3 gives c.mp3, and a path ending in a separator gives an empty string.
     */
    private static String fileNameOf(String filePath)
    {
        if (filePath == null)
        {
            return "";
        }
        else
        {
            // return the part after the last path separator,
            // or the whole value if there is none
            int slashIdx = filePath.lastIndexOf('/');
            if (slashIdx < 0)
            {
                slashIdx = filePath.lastIndexOf('\\');
            }
            if (slashIdx >=0)
            {
                return filePath.substring(slashIdx + 1);
            }
            return filePath;
        }
    }

    /**
     * Each broadcast helper sends a local broadcast in the DEFAULT category; the download-related
     * ones carry the source URL and the local path.
     */
    private void broadcastDownloading(String audioUrl, String filepath)
    {

        // use a broadcast manager to notify the UI
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_SOURCE_URL, audioUrl);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_LOCAL_FILENAME, filepath);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String audioUrl, String filepath)
    {

        // use a broadcast manager to notify the UI
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_SOURCE_URL, audioUrl);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_LOCAL_FILENAME, filepath);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String audioUrl, String filepath)
    {

        // use a broadcast manager to notify the UI
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_SOURCE_URL, audioUrl);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_LOCAL_FILENAME, filepath);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Loaded, cancelled and saved broadcasts carry the cache filename rather than an audio URL.
     */
    void broadcastLoaded(String filename) {
        // use a broadcast manager to notify the UI
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_AUDIO_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastCancelled(String filename) {
        // use a broadcast manager to notify the UI
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_AUDIO_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    void broadcastDeleted(String audioUrl, String filepath)
    {

        // use a broadcast manager to notify the UI
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_SOURCE_URL, audioUrl);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_LOCAL_FILENAME, filepath);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * A generic error with an empty value under AUDIO_CACHE_FILEPATH and no message; sent when a
     * save or load fails, or when a download error carries no message.
     */
    private void broadcastError()
    {
        // use a broadcast manager to notify the UI
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_FILEPATH, "");
        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }
    /**
     * An error tied to one item: the URL goes under AUDIO_CACHE_FILEPATH and a readable message
     * under EXTRA_ERROR_MESSAGE.
     */
    private void broadcastErrorFor(String audioUrl, String errorMessage)
    {
        // use a broadcast manager to notify the UI
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastIntent.putExtra(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_FILEPATH, audioUrl);
        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent for each item status change through itemStatusListener, with the URL under
     * EXTRA_FILENAME.
     */
    void broadcastStatusChange(String audioUrl, CacheItem.Status newStatus)
    {
        // use a broadcast manager to notify the UI
        Intent statusIntent = new Intent();
        statusIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_STATUS_CHANGE);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_ITEM_STATUS, newStatus.name());
        statusIntent.putExtra(AudioCacheService.ServiceBroadcasts.EXTRA_FILENAME, audioUrl);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Handles the results of saves started by startSaver. Only a result whose filename matches
     * pendingSaveFilename counts, and any other is ignored. Each accepted outcome clears the
     * pending save and then starts the load waiting in queuedFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("example.audiocache.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String savedFilename = intent.getStringExtra("example.audiocache.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(pendingSaveFilename))
                {
                    // Only a confirmed save moves lastSavedTime forward; a cancelled or failed
                    // save leaves the changes pending, so the next saveIfChanged tries again.
                    lastSavedTime = System.currentTimeMillis();
                    // broadcast an AUDIO_CACHE_* status message
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("example.audiocache.extra.FILENAME", savedFilename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    pendingSaveFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("example.audiocache.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String savedFilename = intent.getStringExtra("example.audiocache.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(pendingSaveFilename))
                {
                    broadcastCancelled(savedFilename);
                    pendingSaveFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("example.audiocache.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String savedFilename = intent.getStringExtra("example.audiocache.extra.FILENAME");
                if (savedFilename != null && savedFilename.equals(pendingSaveFilename))
                {
                    broadcastError();
                    pendingSaveFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE result concerns another file whose items are
     * folded into the current map, and it is handled without checking pendingLoadFilename; other
     * results apply only when they match the current or pending filename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("example.audiocache.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("example.audiocache.extra.FILENAME");
                // if filename is not blank
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("example.audiocache.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete)
                    {
                        if (mergeAndDelete(filename))
                        {
                            // A merge replaces the current map, so it counts as a change for the
                            // next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // check that the filename matches the currentFilename
                        if (filename.equals(currentFilename)) {

                            // switchToFile picks up the map registered for filename and merges the
                            // current items into it, unless it is already the current map.
                            switchToFile(filename, true);
                            if (filename.equals(queuedFilename))
                            {
                                queuedFilename = "";
                            }
                            // A load counts as a change, so the next saveIfChanged writes the
                            // merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            pendingLoadFilename = "";
                        }
                    }
                }
            }
            else if ("example.audiocache.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("example.audiocache.extra.FILENAME");
                // if filename matches pendingLoadFilename
                if (filename != null && filename.equals(pendingLoadFilename))
                {
                    // cancelled
                    broadcastCancelled(filename);
                    // Clearing the pending load lets a new request for the same file start.
                    pendingLoadFilename = "";

                }
            }
            else if ("example.audiocache.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("example.audiocache.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("example.audiocache.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // A missing merge source is only recorded in preferences; nothing is
                    // broadcast.
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // if filename matches pendingLoadFilename
                    if (filename != null && filename.equals(pendingLoadFilename))
                    {
                        // failed to load
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("example.audiocache.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("example.audiocache.extra.FILENAME");
                // if filename matches pendingLoadFilename
                boolean mergeAndDelete = intent.getBooleanExtra("example.audiocache.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    // do nothing
                }
                else
                {
                    if (filename != null && filename.equals(pendingLoadFilename))
                    {
                        broadcastError();
                        pendingLoadFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Stores true under notfound_ followed by the filename in this service's private preferences;
     * apply writes in the background and reports no failure. Null or empty filenames are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null)
            {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null)
                {
                    // remember that this file was not found
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Folds another cache file's registered map into the current state: the current items are
     * merged into it, it becomes the current map under currentFilename, and the other file is
     * deleted, marked not found and dropped from the registry. Returns false, changing nothing,
     * when filename is empty, is the current file or has no registered map. For example, with
     * current file A holding map MA and loaded file B holding MB, afterwards MB holds MA's items
     * and A maps to MB.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(currentFilename))
            {
                // This local shadows the field, which is reached here as this.cacheMap.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap != null)
                {
                    // restore the delete-listener and status-change listener
                    cacheMap.deleteListener = deleteListener;
                    cacheMap.statusListener = itemStatusListener;
                    // merge the cachemap with any existing items in current cachemap
                    if (cacheMap != this.cacheMap && this.cacheMap != null)
                    {
                        cacheMap.mergeFrom(this.cacheMap);
                    }
                    this.cacheMap = cacheMap;
                    AudioCacheService.registerCacheMap(this.currentFilename, this.cacheMap);
                    // delete the file
                    File fileToDelete = getFileStreamPath(filename);
                    String filepath = fileToDelete.getAbsolutePath();
                    if (fileToDelete.exists())
                    {
                        DeleteFileTask task = new DeleteFileTask(
                                new DeleteFileTask.Listener()
                                {
                                    @Override
                                    public final void onComplete(boolean result) {
                                        // do nothing when complete
                                    }
                                }
                        );
                        // The delete outcome is ignored; the not-found mark below is written
                        // either way.
                        task.execute(filepath);
                    }
                    // and mark it as not found in the preferences
                    markNotFound(AudioCacheService.this, filename);
                    if (audioCacheMaps != null)
                    {
                        // Only the registry entry for the old name goes away; the map itself stays
                        // registered under currentFilename.
                        audioCacheMaps.remove(filename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dropping the set once it is empty keeps null as the only empty state isPendingDownload
     * checks.
     */
    private void removePendingDownload(String audioUrl) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(audioUrl);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Lowers the active count; at zero (clamped if it went below), the map is saved if it changed
     * and the foreground notification is removed. For example, with two downloads running (count
     * 2), the first result gives 1 and keeps the notification, and the second gives 0, saves and
     * removes it.
     */
    private void decrementActiveDownloads() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            // cancel downloading notification
            AudioCacheService.this.stopForeground(true);
        }
    }

    /**
     * Passes a finished download for a non-current cache file to the updater service, started as a
     * foreground service. All three values must be non-empty, or nothing happens. The downloader's
     * extras, including the auto-play data, are copied first; the cache filename, key and path are
     * set afterwards, so they override any copies with the same names.
     */
    private void enqueueUpdater(String audioCacheFilename, String audioUrl, String toPath, Intent extras)
    {
        if (audioCacheFilename == null || audioCacheFilename.isEmpty())
        {
            // do nothing
        }
        else if (audioUrl == null || audioUrl.isEmpty())
        {
            // do nothing
        }
        else if (toPath == null || toPath.isEmpty())
        {
            // do nothing
        }
        else
        {
            Intent updaterIntent = new Intent(
                    "example.audiocache.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class
            );
            if (extras != null)
            {
                updaterIntent.putExtras(extras.getExtras());
            }
            updaterIntent.putExtra("example.audiocache.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updaterIntent.putExtra("example.audiocache.extra.KEY", audioUrl);
            updaterIntent.putExtra("example.audiocache.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * The same value this class passes when it builds a new AudioCacheMap.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles updater results for downloads of non-current cache files. A saved result fires the
     * auto-play intent and always broadcasts DOWNLOADED. In every outcome the active count is
     * lowered only if the URL is still pending, so a download whose pending mark was already
     * removed is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("example.audiocache.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String audioUrl = intent.getStringExtra("example.audiocache.extra.KEY");
                // if filename is not blank
                if (audioUrl != null && audioUrl.length() > 0)
                {
                    String filepath = intent.getStringExtra("example.audiocache.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("example.audiocache.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("example.audiocache.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (AudioCacheService.this.isPendingDownload(audioUrl))
                    {
                        AudioCacheService.this.removePendingDownload(audioUrl);
                        AudioCacheService.this.broadcastDownloaded(audioUrl, filepath);
                        AudioCacheService.this.decrementActiveDownloads();
                    }
                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(audioUrl, filepath);
                    }
                }
            }
            else if ("example.audiocache.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String audioUrl = intent.getStringExtra("example.audiocache.extra.KEY");
                // if filename is not blank
                if (audioUrl != null && audioUrl.length() > 0)
                {
                    if (AudioCacheService.this.isPendingDownload(audioUrl))
                    {
                        AudioCacheService.this.removePendingDownload(audioUrl);
                        AudioCacheService.this.decrementActiveDownloads();
                    }

                }
            }
            else if ("example.audiocache.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String audioUrl = intent.getStringExtra("example.audiocache.extra.KEY");
                // if filename is not blank
                if (audioUrl != null && audioUrl.length() > 0)
                {
                    if (AudioCacheService.this.isPendingDownload(audioUrl))
                    {
                        AudioCacheService.this.removePendingDownload(audioUrl);
                        AudioCacheService.this.decrementActiveDownloads();
                    }
                }
            }
        }
    }
}
