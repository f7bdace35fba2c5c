/*
 * Follows one URL's download through AudioCacheService broadcasts. start registers this receiver
 * for four actions and then asks the service to download, failing at once with code -3 if it
 * can't. In onReceive, an ERROR status for the URL sets failed, and the next error broadcast then
 * reports its message with code -1 and ends the download. A CANCELLED status ends it without
 * success, and a DOWNLOADED or ALREADY_IN_CACHE broadcast for the URL ends it with the local file
 * name. finish unregisters the receiver before telling the listener.
 */
package com.callavio.com;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * One download of one track through the bound AudioCacheService: it follows the service's
 * broadcasts for the track's URL until the download ends, and tells its listener.
 */
public class AudioDownload extends BroadcastReceiver {

    public interface DownloadListener {
        void onFinished(DownloadResult downloadResult);

        /**
         * -3: the download could not be started; -1: it failed.
         */
        void onStatus(String message, int code);
    }

    private final Context context;
    private final AudioCacheService service;
    private final String source;
    private final DownloadListener listener;
    /**
     * The item went to ERROR; the service's error broadcast with the reason follows.
     */
    private boolean failed;

    AudioDownload(Context context, AudioCacheService service, String source, DownloadListener listener) {
        this.context = context;
        this.service = service;
        this.source = source;
        this.listener = listener;
    }

    void start() {
        IntentFilter filter = new IntentFilter(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_DOWNLOADED);
        filter.addAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_STATUS_CHANGE);
        filter.addAction(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // The receiver is registered before the request, so a broadcast the service sends straight
        // away is not missed.
        if (service == null || !service.downloadFile(source)) {
            listener.onStatus(context.getString(R.string.unable_to_download, source), -3);
            finish(false, null);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Error broadcasts aren't matched to the URL here; one is acted on only after this
        // download's own item reported ERROR, and is ignored before that.
        if (AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_ERROR.equals(action)) {
            // The service sends the downloader's message under FILE, or under ERROR_MESSAGE.
            if (failed) {
                String message = intent.getStringExtra(AudioCacheService.ServiceBroadcasts.EXTRA_ERROR_MESSAGE);
                if (message == null || message.length() == 0) {
                    message = intent.getStringExtra(AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_FILEPATH);
                }
                // When neither extra has text, the generic message with the URL is used.
                listener.onStatus(message != null && message.length() > 0 ? message : context.getString(R.string.unable_to_download, source), -1);
                finish(false, null);
            }
        } else if (AudioCacheService.ServiceBroadcasts.AUDIO_CACHE_STATUS_CHANGE.equals(action)) {
            // Status changes of other URLs are ignored.
            if (source.equals(intent.getStringExtra(AudioCacheService.ServiceBroadcasts.EXTRA_FILENAME))) {
                String status = intent.getStringExtra(AudioCacheService.ServiceBroadcasts.EXTRA_ITEM_STATUS);
                if (CacheItem.Status.ERROR.name().equals(status)) {
                    failed = true;
                } else if (CacheItem.Status.CANCELLED.name().equals(status)) {
                    // A cancel ends the download with no onStatus call, so no error message is
                    // passed on.
                    finish(false, null);
                }
            }
        } else if (source.equals(intent.getStringExtra(AudioCacheService.ServiceBroadcasts.EXTRA_SOURCE_URL))) {
            // DOWNLOADED or ALREADY_IN_CACHE
            finish(true, intent.getStringExtra(AudioCacheService.ServiceBroadcasts.EXTRA_LOCAL_FILENAME));
        }
    }

    private void finish(boolean success, String path) {
        // Unregistering first means no later broadcast reaches a download that has already
        // finished.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener.onFinished(new DownloadResult(success, path));
    }
}
