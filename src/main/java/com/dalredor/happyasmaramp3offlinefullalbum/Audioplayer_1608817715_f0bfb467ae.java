package com.dalredor.happyasmaramp3offlinefullalbum;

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
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * The player screen, the app's launcher. It loads the album's playlist through the playlist
 * manager, which expands it from the bundled arrays and saves it when no saved file loads, and
 * lists its tracks. A tap plays a track; a long press shows dialog 3 while the track's tags are
 * read and then its info in dialog 2.
 */
public class Audioplayer_1608817715_f0bfb467ae extends Activity implements ServiceConnection {

    /**
     * The album's playlist file, in the app's private files.
     */
    private static final String PLAYLIST_FILE = "album.playlist";

    /**
     * The column count the grid is given; ColumnGridLayoutManager may use more on a tablet.
     */
    static final int COLUMN_COUNT = 2;

    private static final String PLAYLIST_ID = "album";

    /**
     * The message of a track whose media did not resolve (kept by PlayTrackListener).
     */
    String lastErrorMessage;

    /*
     * The info that updateTrackInfo puts into dialog 2.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;

    /**
     * The thread of the track info request under way, null when there is none. Only one runs at
     * a time; finishTrackInfoRequest ends it.
     */
    Thread trackInfoRequest;

    /**
     * Set while the activity is connected to AudioService.
     */
    AudioService audioService;

    private boolean serviceBound;

    /**
     * Dialog 2's content, once the dialog is created.
     */
    private View trackInfoView;

    private RecyclerView trackList;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audioplayer_1608817715_f0bfb467ae_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandAlbum();
            } else {
                trackList.setAdapter(new TrackAdapter(
                        Audioplayer_1608817715_f0bfb467ae_PlaylistManager.getCurrentPlaylist().tracks));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        trackList = findViewById(R.id.tracks);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, COLUMN_COUNT));

        // The manager's broadcasts carry CATEGORY_DEFAULT, so the filter must have it to match.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        startService(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (serviceBound) {
            unbindService(this);
        }
        super.onDestroy();
    }

    /**
     * EXPAND works on the current playlist, so the album's empty playlist is made current first.
     */
    private void expandAlbum() {
        Audioplayer_1608817715_f0bfb467ae_PlaylistManager.setCurrentPlaylist(
                new Playlist(PLAYLIST_ID, getString(R.string.album_title)));
        Intent i = new Intent(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1608817715_f0bfb467ae_PlaylistManager.class);
        i.putExtra(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        i.putExtra(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        i.putExtra(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        i.putExtra(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        i.putExtra(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        i.putExtra(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(i);
    }

    /**
     * Resolves the item's media; PlayTrackListener has it played.
     */
    void playTrack(AudioItem item) {
        MediaResolver.resolve(this, item, new PlayTrackListener(this, item));
    }

    /**
     * Starts reading the item's info, unless a request is under way.
     */
    boolean showTrackInfo(AudioItem item) {
        if (trackInfoRequest == null) {
            showDialog(3);
            final TrackInfoReader reader = new TrackInfoReader(item);
            trackInfoRequest = new Thread(() -> MediaResolver.resolve(this, item, reader));
            trackInfoRequest.start();
        }
        return true;
    }

    static void handleResolvedMedia(Audioplayer_1608817715_f0bfb467ae player, AudioItem item, ResolvedMedia media) {
        player.startService(new Intent(player, AudioService.class).setDataAndType(media.uri, media.type));
    }

    static void finishTrackInfoRequest(Audioplayer_1608817715_f0bfb467ae player) {
        player.trackInfoRequest = null;
    }

    /**
     * Puts the info fields into dialog 2, once it exists (onCreateDialog calls this too).
     */
    static void updateTrackInfo(Audioplayer_1608817715_f0bfb467ae player) {
        View view = player.trackInfoView;
        if (view != null) {
            ((TextView) view.findViewById(R.id.info_title)).setText(player.infoTitle);
            ((TextView) view.findViewById(R.id.info_artist)).setText(player.infoArtist);
            ((TextView) view.findViewById(R.id.info_album)).setText(player.infoAlbum);
            ((TextView) view.findViewById(R.id.info_year)).setText(player.infoYear);
            ((TextView) view.findViewById(R.id.info_comment)).setText(player.infoComment);
            ((TextView) view.findViewById(R.id.info_description)).setText(player.infoDescription);
        }
    }

    /**
     * Binds to AudioService when the activity is not bound to it; once bound, the connection
     * keeps audioService current.
     */
    static void trackServiceConnectionState(Audioplayer_1608817715_f0bfb467ae player) {
        if (!player.serviceBound) {
            player.serviceBound = player.bindService(new Intent(player, AudioService.class), player, BIND_AUTO_CREATE);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        audioService = ((ServiceBinder<AudioService>) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        audioService = null;
    }

    /**
     * Dialog 2 shows a track's info, dialog 3 shows that it is being read.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            updateTrackInfo(this);
            return new AlertDialog.Builder(this).setView(trackInfoView).create();
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads the tags of one item's media on the request's thread and hands the result to the main
     * thread: to ShowTrackInfoCallback, to ShowItemInfoFallback when the media does not resolve,
     * to TrackInfoErrorToast when reading throws.
     */
    private final class TrackInfoReader implements MediaResolver.Listener {

        private final AudioItem item;

        TrackInfoReader(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onResolved(ResolvedMedia media) {
            final Audioplayer_1608817715_f0bfb467ae player = Audioplayer_1608817715_f0bfb467ae.this;
            final TrackInfo info;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try {
                    retriever.setDataSource(player, media.uri);
                    info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                } finally {
                    retriever.release();
                }
            } catch (Exception e) {
                // TrackInfoErrorToast does not end the request, so it is ended here.
                runOnUiThread(() -> {
                    finishTrackInfoRequest(player);
                    new TrackInfoErrorToast(player).run();
                });
                return;
            }
            runOnUiThread(() -> new ShowTrackInfoCallback(player, item).onTrackInfo(info));
        }

        @Override
        public void onError(String message, int code) {
            runOnUiThread(new ShowItemInfoFallback(Audioplayer_1608817715_f0bfb467ae.this, item));
        }
    }

    /**
     * Lists the tracks' titles: a tap plays a track, a long press shows its info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            holder.itemView.setOnClickListener(v -> playTrack(item));
            holder.itemView.setOnLongClickListener(v -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {

        TrackHolder(View view) {
            super(view);
        }
    }

    /**
     * Listener for one item's media resolution. A resolved result is passed on with the item this
     * listener was created for.
     */
    static final class PlayTrackListener
        implements MediaResolver.Listener
    {

        PlayTrackListener(Audioplayer_1608817715_f0bfb467ae player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedMedia media)
        {
            Audioplayer_1608817715_f0bfb467ae.handleResolvedMedia(player, item, media);
        }

        /**
         * Other error codes are ignored and leave lastErrorMessage as it was.
         */
        @Override
        public final void onError(String message, int code)
        {
            // Only these error codes keep their message.
            if(code == -3 || code == -1)
            {
                player.lastErrorMessage = message;
            }
        }

        final AudioItem item;
        final Audioplayer_1608817715_f0bfb467ae player;
    }

    /**
     * Callback for one item's track info. It replaces dialog 3 with dialog 2 after filling in the info
     * fields.
     */
    static final class ShowTrackInfoCallback
        implements TrackInfoCallback
    {

        ShowTrackInfoCallback(Audioplayer_1608817715_f0bfb467ae player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Every field is set before updateTrackInfo and showDialog(2), so the dialog never shows
            // values from an earlier track.
            player.removeDialog(3);
            Audioplayer_1608817715_f0bfb467ae.finishTrackInfoRequest(player);
            player.infoTitle = item.title;
            // Without track info the dialog shows empty values.
            if(info != null)
            {
                player.infoArtist = info.artist;
                player.infoAlbum = info.album;
                player.infoYear = info.year;
            } else
            {
                player.infoArtist = "";
                player.infoAlbum = "";
                player.infoYear = "";
            }
            // The comment is always cleared, even when info is present.
            player.infoComment = "";
            player.infoDescription = item.description;
            Audioplayer_1608817715_f0bfb467ae.updateTrackInfo(player);
            player.trackInfoShown = true;
            Audioplayer_1608817715_f0bfb467ae.trackServiceConnectionState(player);
            player.showDialog(2);
        }

        final AudioItem item;
        final Audioplayer_1608817715_f0bfb467ae player;
    }

    /**
     * Fallback that shows the info dialog with only the item's title and description. Artist, album,
     * year and comment stay empty.
     */
    static final class ShowItemInfoFallback
        implements Runnable
    {

        ShowItemInfoFallback(Audioplayer_1608817715_f0bfb467ae player, AudioItem item)
        {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run()
        {
            player.removeDialog(3);
            Audioplayer_1608817715_f0bfb467ae.finishTrackInfoRequest(player);
            Audioplayer_1608817715_f0bfb467ae.trackServiceConnectionState(player);
            player.infoTitle = item.title;
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
            player.infoComment = "";
            player.infoDescription = item.description;
            Audioplayer_1608817715_f0bfb467ae.updateTrackInfo(player);
            player.trackInfoShown = true;
            player.showDialog(2);
        }

        final AudioItem item;
        final Audioplayer_1608817715_f0bfb467ae player;
    }

    /**
     * Closes dialog 3 and shows a toast instead.
     */
    static final class TrackInfoErrorToast
        implements Runnable
    {

        TrackInfoErrorToast(Audioplayer_1608817715_f0bfb467ae player)
        {
            this.player = player;
        }

        @Override
        public final void run()
        {
            player.removeDialog(3);
            Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1608817715_f0bfb467ae player;
    }
}
