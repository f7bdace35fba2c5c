package com.callavio.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles long-running Playlist IO tasks (loading, expanding and saving playlists) using a
 * worker thread. Activities can send work requests to it using specially crafted intents. The service
 * will broadcast an intent when a task is completed or errored out.
 */
public class PlaylistManager extends IntentService {

    /**
     * Passed to IntentService as the name of its worker thread.
     */
    private static final String CLASS_NAME = "PlaylistManager";
    /**
     * Names the shared preferences file holding the status and is the prefix of every broadcast
     * action. Changing it loses stored status and breaks receivers built on getActionPrefix().
     */
    private static final String QUALIFIED_NAME = "com.callavio.com.Audioplayer_1605076850_eb4e24aff2.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_SAVE = "com.callavio.com.Audioplayer_1605076850_eb4e24aff2.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.callavio.com.Audioplayer_1605076850_eb4e24aff2.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.callavio.com.Audioplayer_1605076850_eb4e24aff2.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.callavio.com.Audioplayer_1605076850_eb4e24aff2.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.callavio.com.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.callavio.com.PlaylistManager.extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID = "com.callavio.com.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = "com.callavio.com.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.callavio.com.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.callavio.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.callavio.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * maximum age (in milliseconds) accepted for a playlist file
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.callavio.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.callavio.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PREFIX = QUALIFIED_NAME + ".";
    private static final String ACTION_BROADCAST = ACTION_PREFIX + "broadcast";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST + ".PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST + ".PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST + ".ERROR";

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * static (non-parcelable) reference to the current playlist, so it is not passed
     * to the activity via broadcast intents.
     */
    private static Playlist playlist = null;

    /**
     * flag if the work was cancelled
     */
    private volatile boolean cancelled = false;

    /**
     * PlaylistLoader used to load or save a playlist
     */
    private volatile Playlist.PlaylistLoader loader = null;

    /**
     * PlaylistExpander used to expand a converted old playlist
     */
    private volatile Playlist.PlaylistExpander expander = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Constructor
     */
    public PlaylistManager() {
        super(CLASS_NAME);
    }

    /**
     * Setter for the static playlist reference
     *
     * @param playlist new playlist reference
     */
    static void setPlaylist(Playlist playlist) {
        PlaylistManager.playlist = playlist;
    }

    /**
     * Getter for the static playlist reference
     *
     * @return the current playlist
     */
    static Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Only a loader that is LOADING or PARSING is cancelled, and never while status is SAVING,
     * because savePlaylist reuses the same loader field for writing.
     */
    @Override
    public void onDestroy() {
        // cancel tasks
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoaderState.LOADING || loader.state == Playlist.PlaylistLoader.LoaderState.PARSING)) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING || expander.state == Playlist.PlaylistExpander.ExpanderState.CONVERTING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel is handled here on the calling thread, not in onHandleIntent, because IntentService
     * queues intents and a cancel would otherwise wait until the running task had finished. The
     * cancelled flag is never reset within this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // load
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is a day. createLoadIntent always sends 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename is left out of the broadcast by broadcastError.
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // signal success
                        Intent reply = new Intent();
                        reply.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // set playlist reference
                        PlaylistManager.playlist = playlist;
                        // notify activity about the filename from which
                        // the playlist was loaded
                        reply.putExtra(EXTRA_FILENAME, filename);
                        reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(reply);
                    } else {
                        // signal error
                        Intent reply = new Intent();
                        reply.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status is whatever loadPlaylist last set, for example STALE, NOT_FOUND
                        // or ERROR_LOADING, so the receiver can tell why nothing was loaded.
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(reply);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = PlaylistManager.playlist;
                if (playlist != null) {
                    // expand the current playlist into a new Playlist object
                    final String folder = playlist.id;
                    // All four resource ids are required. A missing extra gives 0, which
                    // getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean save;
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        save = true;
                    } else {
                        save = false;
                    }

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // expand the playlist
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // assign additional playlist properties
                        expander.source = playlist.source;
                        expander.description = playlist.description;
                        expander.coverUrl = playlist.coverUrl;
                        expander.mode = playlist.mode;
                        // expand the tracks into a new playlist
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }

                    // The expander may be cancelled from onStartCommand or onDestroy while expand
                    // runs. In that case the result is dropped and the static playlist is left
                    // unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, folder);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // notify first, save later
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.notifyExpanded(expandedPlaylist);

                        Intent reply = new Intent();
                        reply.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // set playlist reference
                        PlaylistManager.playlist = expandedPlaylist;
                        reply.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(reply);

                        // When saving, the final status becomes SAVED or ERROR_SAVING instead of
                        // staying EXPANDED.
                        if (save) {
                            // save expanded playlist
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, folder);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds. A null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(PlaylistManager.playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancel
            }
        }
    }

    /**
     * Loads the playlist file with the given name.
     *
     * @param filename     name of the file
     * @param maxAgeMillis maximum age of the playlist file, or 0 for any age
     * @return instance of a Playlist, or null if it could not be loaded / parsed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist localPlaylist = null;
        // Kept in a field so onStartCommand and onDestroy can cancel it while load runs.
        loader = new Playlist.PlaylistLoader();
        try {
            long now = System.currentTimeMillis();
            // load
            loader.load(this, filename);
            if (!loader.isCancelled() && loader.state == Playlist.PlaylistLoader.LoaderState.LOADED) {
                long age = now - loader.timestamp;
                // A maxAgeMillis of 0 or less accepts any age. A timestamp in the future gives
                // a negative age and counts as stale. For example, with 86400000 ms and a file
                // written 25 hours ago, the age is 90000000 ms, so the status is STALE and no
                // playlist is returned.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    localPlaylist = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.notifyLoaded(localPlaylist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return localPlaylist;
    }

    /**
     * Saves the given playlist to a file.
     *
     * @param playlistToSave playlist to save
     * @param filename       name of the file under which to save it
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Setter for the status member
     *
     * @param status new status value
     */
    private void setStatus(PlaylistStatus status) {
        // Written to shared preferences as well, so the static getStatus helpers can read it
        // without a service instance.
        this.status = status;
        // also store status in shared preferences
        storeStatus(STATUS_KEY, status);
    }

    /**
     * Stores the current status in shared preferences with a status key.
     */
    private void storeStatus(String status_key, PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(QUALIFIED_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(status_key, status.name());
                // commit() writes synchronously. That is acceptable here because onHandleIntent
                // runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Retrieves the current status from shared preferences
     *
     * @param context context to use
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(QUALIFIED_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null
                && sharedPreferences.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant, so
            // renaming a PlaylistStatus constant breaks reading a value stored under the old name.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Playlist is still being expanded
     * @param context parent context
     * @return true if the playlist is still being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Playlist is still being loaded or expanded.
     *
     * @param context parent context
     * @return true if the playlist is still being loaded or expanded
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Playlist is still being saved or expanded, according to the stored status.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns an Intent for loading the given Playlist.
     *
     * @param context  parent context
     * @param filename name of the playlist file
     * @return Intent object
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 accepts a playlist file of any age, replacing the 24 hour default.
        return new Intent(ACTION_LOAD, null, context, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    }

    /**
     * Returns an Intent for expanding the current Playlist with the tracks of four string-array
     * resources, and saving the result under the given file name.
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filename) {
        return new Intent(ACTION_EXPAND, null, context, PlaylistManager.class)
                .putExtra(EXTRA_FILES_RES_ID, filesResId)
                .putExtra(EXTRA_TITLES_RES_ID, titlesResId)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId)
                .putExtra(EXTRA_FILENAME, filename)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Returns an Intent for saving the current Playlist.
     */
    static Intent createSaveIntent(Context context, String filename) {
        return new Intent(ACTION_SAVE, null, context, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Broadcast playlist saved type event to notify the activity.
     *
     * @param filename name of saved playlist file.
     */
    private void broadcastSaved(String filename) {
        Intent reply = new Intent();
        reply.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(reply);
    }

    /**
     * Broadcast error to notify the Activity.
     *
     * @param filename filename involved, if any
     * @param folder   folder involved, if any
     */
    private void broadcastError(String filename, String folder) {
        // signal error
        Intent reply = new Intent();
        reply.setAction(ACTION_BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at broadcast time so receivers can tell which operation failed or was
        // cancelled.
        reply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }
        if (folder != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, folder);
        }
        localBroadcastManager.sendBroadcast(reply);
    }

    /**
     * Returns the prefix used for the receivers IntentFilter's actions
     *
     * @return receiver's action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
