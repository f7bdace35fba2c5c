/*
 * onCreate builds a two-column grid, registers for playlist broadcasts, starts and binds
 * AudioCacheService, and starts loading the playlist file. The broadcasts redraw the grid, or
 * build and expand the bundled playlist when no file is found. A tap runs an AudioDownload whose
 * TrackDownloadListener stores error messages in downloadError and shows the result as a toast. A
 * long press shows progress dialog 3 and reads the track's metadata on a thread. The answer,
 * posted to the main thread, fills the edit fields and opens dialog 2, whose OK button renames the
 * track and saves the playlist.
 */
package com.callavio.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The player's launcher activity: it shows the playlist's tracks in a grid. A tap downloads a
 * track into the audio cache; a long press shows the track's info, whose dialog renames it.
 */
public class Audioplayer extends Activity {

    /**
     * The load, expand and save intents all name this file, so they work on one playlist file.
     */
    static final String PLAYLIST_FILE = "playlist.json";
    static final String PLAYLIST_ID = "bundled";
    /**
     * The cache file the service switches to once bound.
     */
    static final String CACHE_FILE = "audio_cache.json";
    /**
     * how long to wait for a track's info, in milliseconds
     */
    static final long TRACK_INFO_TIMEOUT = 10000;

    /**
     * Set by TrackDownloadListener for codes -3 and -1, cleared when a download starts, and read
     * by showDownloadResult.
     */
    String downloadError;
    /**
     * The edit fields are set on the main thread by the two dialog openers before dialog 2 shows;
     * fillTrackInfoForm copies them into the form.
     */
    String editItemName;
    String editTitle;
    String editArtist;
    String editAlbum;
    String editComment;
    /**
     * URL of the track in dialog 2; renameTrack matches tracks by it.
     */
    String editItemSource;
    boolean trackInfoLoaded;

    private AudioCacheService audioCacheService;
    /**
     * Bound to the main looper, so the background read posts its answer here and the dialogs and
     * fields are only touched on the main thread; the timeout runs here too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoTimeout;
    /**
     * the running read of a track's info; an answer of any other read is dropped
     */
    private Object trackInfoRead;
    /**
     * the form of dialog 2, once that dialog is made
     */
    private View trackInfoForm;
    private final TrackAdapter adapter = new TrackAdapter();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, audioCacheService is null: downloads then fail with code -3, and
            // showTrackInfo reads metadata from the URL.
            audioCacheService = ((LocalBinder<AudioCacheService>) binder).getService();
            audioCacheService.switchToFile(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All three actions share the prefix, so the suffix alone tells them apart.
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // No playlist file yet: the bundled tracks make the playlist, which is saved.
                if (PlaylistManager.getStatus(Audioplayer.this) == PlaylistStatus.NOT_FOUND) {
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(PLAYLIST_ID, PLAYLIST_ID);
                    expander.source = getString(R.string.playlist_source);
                    // Set before the expand service starts; the grid redraws only when the
                    // EXPANDED broadcast arrives.
                    PlaylistManager.setPlaylist(expander.build());
                    startService(PlaylistManager.createExpandIntent(Audioplayer.this,
                            R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
                            R.array.playlist_track_types, PLAYLIST_FILE));
                }
            } else {
                // LOADED and EXPANDED both redraw; the adapter reads the playlist through
                // PlaylistManager.getPlaylist().
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);
        setContentView(list);

        String prefix = PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts at the end of onCreate, so its broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Started as well as bound, so the service does not depend only on this binding to keep
        // running.
        startService(new Intent(this, AudioCacheService.class).setAction(AudioCacheService.ServiceIntents.INTENT_START_AUDIO_CACHE));
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Removes the pending timeout and any read answer already posted.
        handler.removeCallbacksAndMessages(null);
        unbindService(connection);
        super.onDestroy();
    }

    private static AudioItem trackAt(int position) {
        // Assumes a playlist is set; onBindViewHolder only runs for positions below getItemCount,
        // which is 0 without one.
        return PlaylistManager.getPlaylist().tracks.get(position);
    }

    /**
     * The current playlist's tracks, each shown by name.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = trackAt(position);
            ((TextView) holder.itemView).setText(item.name);
            // The item is captured at bind time; both listeners are replaced on each rebind.
            holder.itemView.setOnClickListener(view -> downloadTrack(item));
            holder.itemView.setOnLongClickListener(view -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            Playlist playlist = PlaylistManager.getPlaylist();
            return playlist != null ? playlist.tracks.size() : 0;
        }
    }

    void downloadTrack(AudioItem item) {
        // Cleared so an error message from an earlier download can't show for this one.
        downloadError = null;
        // A null service is passed on as is; AudioDownload then reports code -3.
        new AudioDownload(this, audioCacheService, item.source, new TrackDownloadListener(this, item)).start();
    }

    /**
     * Shows how the download of item ended.
     */
    static void showDownloadResult(Audioplayer activity, AudioItem item, DownloadResult downloadResult) {
        String text;
        // Success text first, then the stored error message, then the generic message with the
        // URL.
        if (downloadResult.success) {
            text = activity.getString(R.string.track_downloaded, item.name);
        } else if (activity.downloadError != null) {
            text = activity.downloadError;
        } else {
            text = activity.getString(R.string.unable_to_download, item.source);
        }
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Reads the track's title, artist and album in the background, from its cached file if there
     * is one, else from its URL, while dialog 3 shows.
     */
    void showTrackInfo(final AudioItem item) {
        trackInfoLoaded = false;
        showDialog(3);
        trackInfoTimeout = new TrackInfoTimeout(this);
        // The timeout is posted before the thread starts.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT);
        // An empty path, as when unbound, makes readTrackInfo read from the URL.
        final String path = audioCacheService != null ? audioCacheService.getFilePath(item.source) : "";
        // A new token for each call; an answer applies only while trackInfoRead is still its
        // token, so a later long press makes an earlier read's answer be dropped.
        final Object read = new Object();
        trackInfoRead = read;
        new Thread(() -> {
            try {
                final TrackInfo trackInfo = readTrackInfo(path, item.source);
                handler.post(() -> {
                    if (trackInfoRead == read) {
                        new TrackInfoDialogOpener(this, item).onTrackInfo(trackInfo);
                    }
                });
            } catch (IOException | RuntimeException e) {
                handler.post(() -> {
                    if (trackInfoRead == read) {
                        new EmptyTrackInfoDialogOpener(this, item).run();
                    }
                });
            }
        }).start();
    }

    /**
     * @return the track's info, or null when it has no title, artist or album
     */
    private static TrackInfo readTrackInfo(String path, String source) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The cached file is used only when the path is non-empty and the file exists;
            // otherwise the URL is read with no extra headers.
            if (path.length() > 0 && new File(path).exists()) {
                retriever.setDataSource(path);
            } else {
                retriever.setDataSource(source, new HashMap<String, String>());
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            // Null only when all three are missing; otherwise the missing ones stay null in the
            // TrackInfo.
            return title == null && artist == null && album == null ? null : new TrackInfo(title, artist, album);
        } finally {
            // Released even when setDataSource throws.
            retriever.release();
        }
    }

    /**
     * Writes the edit fields into dialog 2's form, when that dialog exists.
     */
    static void fillTrackInfoForm(Audioplayer activity) {
        View form = activity.trackInfoForm;
        // Null until dialog 2 is first made; onCreateDialog fills the form itself at that point.
        if (form != null) {
            ((EditText) form.findViewById(R.id.name)).setText(activity.editItemName);
            ((EditText) form.findViewById(R.id.title)).setText(activity.editTitle);
            ((EditText) form.findViewById(R.id.artist)).setText(activity.editArtist);
            ((EditText) form.findViewById(R.id.album)).setText(activity.editAlbum);
            ((EditText) form.findViewById(R.id.comment)).setText(activity.editComment);
        }
    }

    /**
     * Cancels the track info timeout.
     */
    static void cancelTrackInfoTimeout(Audioplayer activity) {
        // Removes the timeout posted by the latest showTrackInfo.
        activity.handler.removeCallbacks(activity.trackInfoTimeout);
    }

    /**
     * Forgets the running read of a track's info, so that a late answer is dropped.
     */
    static void forgetTrackInfoRead(Audioplayer activity) {
        activity.trackInfoRead = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        } else if (id == 2) {
            // Dialog 2 is made only once, since it is never removed, and later openings reuse it;
            // that is why the openers refresh the form through fillTrackInfoForm before showing
            // it.
            trackInfoForm = getLayoutInflater().inflate(R.layout.track_info, null);
            fillTrackInfoForm(this);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoForm)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> renameTrack(
                            ((EditText) trackInfoForm.findViewById(R.id.name)).getText().toString()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
        // Other ids fall back to the Activity default.
        return super.onCreateDialog(id);
    }

    /**
     * Gives the track of dialog 2 the new name, and saves the playlist.
     */
    private void renameTrack(String name) {
        Playlist playlist = PlaylistManager.getPlaylist();
        if (playlist != null) {
            for (AudioItem track : playlist.tracks) {
                // Every track with that URL gets the new name.
                if (track.source.equals(editItemSource)) {
                    track.name = name;
                }
            }
            adapter.notifyDataSetChanged();
            // The playlist is saved to PLAYLIST_FILE after the grid redraws.
            startService(PlaylistManager.createSaveIntent(this, PLAYLIST_FILE));
        }
    }

    /**
     * Download listener tied to one item; passes the finished result with that item to
     * showDownloadResult.
     */
    static final class TrackDownloadListener implements AudioDownload.DownloadListener
    {
        final Audioplayer activity;
        final AudioItem item;

        TrackDownloadListener(final Audioplayer activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onFinished(final DownloadResult downloadResult) {
            Audioplayer.showDownloadResult(this.activity, this.item, downloadResult);
        }

        @Override
        public final void onStatus(final String message, final int code) {
            // Only status codes -3 and -1 store the message in downloadError; all other codes are
            // ignored.
            if (code == -3 || code == -1) {
                this.activity.downloadError = message;
            }
        }
    }

    static final class TrackInfoDialogOpener implements TrackInfoListener
    {
        final Audioplayer activity;
        final AudioItem item;

        TrackInfoDialogOpener(final Audioplayer activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // removeDialog discards dialog 3 as well as closing it, so the next long press makes a
            // fresh one.
            this.activity.removeDialog(3);
            Audioplayer.cancelTrackInfoTimeout(this.activity);
            this.activity.editItemName = this.item.name;
            // With no track info, the title, artist and album become empty strings, so dialog 2
            // never gets null fields.
            if (trackInfo != null) {
                this.activity.editTitle = trackInfo.title;
                this.activity.editArtist = trackInfo.artist;
                this.activity.editAlbum = trackInfo.album;
            }
            else {
                this.activity.editTitle = "";
                this.activity.editArtist = "";
                this.activity.editAlbum = "";
            }
            this.activity.editComment = "";
            this.activity.editItemSource = this.item.source;
            // The form is refreshed before showDialog(2), because a reused dialog 2 does not pass
            // through onCreateDialog again.
            Audioplayer.fillTrackInfoForm(this.activity);
            // trackInfoLoaded is set before dialog 2 opens.
            this.activity.trackInfoLoaded = true;
            Audioplayer.forgetTrackInfoRead(this.activity);
            this.activity.showDialog(2);
        }
    }

    static final class EmptyTrackInfoDialogOpener implements Runnable
    {
        final Audioplayer activity;
        final AudioItem item;

        EmptyTrackInfoDialogOpener(final Audioplayer activity, final AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same as the null-track-info path in TrackInfoDialogOpener, except forgetTrackInfoRead
            // runs before the fields are set, not after.
            this.activity.removeDialog(3);
            Audioplayer.cancelTrackInfoTimeout(this.activity);
            Audioplayer.forgetTrackInfoRead(this.activity);
            this.activity.editItemName = this.item.name;
            this.activity.editTitle = "";
            this.activity.editArtist = "";
            this.activity.editAlbum = "";
            this.activity.editComment = "";
            this.activity.editItemSource = this.item.source;
            Audioplayer.fillTrackInfoForm(this.activity);
            this.activity.trackInfoLoaded = true;
            this.activity.showDialog(2);
        }
    }

    static final class TrackInfoTimeout implements Runnable
    {
        final Audioplayer activity;

        TrackInfoTimeout(final Audioplayer activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog goes; the read keeps running and its answer can still open
            // dialog 2.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
