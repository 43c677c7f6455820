package com.dalredor.happyasmaramp3offlinefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs on IntentService's single worker thread, one intent at a time. Status is saved to shared
 * preferences so other components can read it through the static methods without binding to the
 * service.
 */
public class Audioplayer_1608817715_f0bfb467ae_PlaylistManager extends IntentService {


    // ==================
    // PRIVATE VARIABLES
    // ==================

    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is using them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread in onStartCommand, ahead of the intent queue. Nothing here resets it,
     * so after a CANCEL every later LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /*
     * The current playlist is static so other components can access it.
     */
    private static Playlist currentPlaylist;

    /**
     * The status of the playlist manager (initially unknown).
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    // ==================
    // CONSTANTS
    // ==================

    /**
     * The prefix used for Intent actions and broadcasts.
     */
    private static final String ACTION_PREFIX = "com.dalredor.happyasmaramp3offlinefullalbum.Audioplayer_1608817715_f0bfb467ae.PlaylistManager.";

    /**
     * The prefix used for Intent extras.
     */
    private static final String EXTRA_PREFIX = "com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.";

    /*
     * The preferences file where status data is saved.
     */
    private static final String PREFS =
            "com.dalredor.happyasmaramp3offlinefullalbum.Audioplayer_1608817715_f0bfb467ae.PlaylistManager";

    /*
     * The status preference key
     */
    private static final String PREF_STATUS = "STATUS";

    /*
     * The action to load a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";


    // =====================
    // PUBLIC METHODS
    // =====================

    public Audioplayer_1608817715_f0bfb467ae_PlaylistManager() {
        super("Audioplayer_1608817715_f0bfb467ae_PlaylistManager");
    }

    /*
     * Static method to create an Intent to load a playlist.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1608817715_f0bfb467ae_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
        // accepted.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /*
     * Static method to determine if the playlist manager is busy expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /*
     * Static method to determine if the playlist manager is busy loading a playlist.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        // EXPANDING counts as busy for both isLoading and isSaving, because an expand may end with
        // a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Static method to determine if the playlist manager is busy saving a playlist.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static method to retrieve the current status of the playlist manager.
     * @param cw The Context wrapper to use to load shared preferences.
     * @return the current status of the playlist manager.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Returns UNKNOWN when nothing has been saved yet. valueOf throws
            // IllegalArgumentException if the stored string is not a PlaylistStatus name.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Get the current playlist.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Setter for currentPlaylist.
     */
    static void setCurrentPlaylist(Playlist p) {
        // This is a plain static with no synchronization. The worker thread also writes it in
        // onHandleIntent.
        currentPlaylist = p;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is marked cancelled only when the status is not SAVING, so a save already under
        // way keeps going while the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        if (playlistExpander !=null) {
            if (playlistExpander.isQueued() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        // Cancellation flags are set before super.onDestroy stops the worker thread.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // LOADING is saved before the filename is checked, so an empty filename still goes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is one day (1000 * 60 * 60 * 24 = 86,400,000 ms). A
                // value of 0 or less accepts any age.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {

                    // Load playlist.
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);

                    // This check comes after the load, so a cancel that arrives during loading
                    // throws away the result and currentPlaylist stays as it was. An expander
                    // cancelled by an earlier EXPAND also makes this load report as cancelled.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // The status extra tells which failure occurred: NOT_FOUND, STALE or
                    // ERROR_LOADING. If the store itself failed, the status is still LOADING.
                    if (loadedPlaylist == null) {
                        // Loading failed.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    } else {
                        if (loadedPlaylist != null) {
                            // Playlist loaded successfully.
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success. The status stays FRESH,
                            // as loadPlaylist set it.
                            currentPlaylist = loadedPlaylist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever playlist is current when it is handled, so a load must
                // have succeeded before it.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {

                    String playlistId = playlist.id;

                    // All four resource IDs are needed. A missing extra gives 0, and
                    // getStringArray throws Resources.NotFoundException for an ID that does not
                    // exist.
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename with the flag set goes
                    // on to savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    } else if (playlist != null) {

                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] trackFiles = res.getStringArray(filesRes);
                                String[] trackTitles = res.getStringArray(titlesRes);
                                String[] trackDescriptions = res.getStringArray(descriptionsRes);
                                String[] trackTypes = res.getStringArray(trackTypesRes);

                                // Copy the playlist's settings to the expander before building
                                // the expanded playlist.
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.artworkUrlPrefix = playlist.artworkUrlPrefix;
                                expander.expandedArtworkSize = playlist.expandedArtworkSize;
                                expander.expandedArtworkUrlFormat = playlist.expandedArtworkUrlFormat;
                                expander.trackMediaFormat = playlist.trackMediaFormat;

                                expandedPlaylist = expander
                                        .setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            }
                        }

                    }

                    // Checked after build, so a cancel during the build throws away even a
                    // successful result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist. currentPlaylist is switched to
                        // it only below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(i);
                        }
                        // Runs after the EXPANDED broadcast, on the same thread. savePlaylist then
                        // changes the status to SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this point. A null playlist or filename
                // gives ERROR_SAVING.
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                /// Nothing to do.
                /// (Cancel action is handled in onStartCommand() so it can change the cancelled
                /// field immediately.)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent would only reach it after every intent
        // queued before it. stopSelf() with no start ID ends the service even with intents still
        // queued.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore !=null) {
                playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistExpander !=null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    // ======================
    // PRIVATE HELPER METHODS
    // ======================

    /**
     * Helper method to load the specified playlist file.
     *
     * @param filename The filename of the playlist file to load.
     * @param maxAgeMS The maximum age of the playlist file, in milliseconds.
     * @return the Playlist built from the playlist file, unless it failed to load, did not load, or it was too old.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistStore();
        if (playlistStore != null) {
            try {
                // Check creation time of the file.
                final long timeNowMS = System.currentTimeMillis();
                playlistStore.load(this, filename);
                // If the store was cancelled, the status stays LOADING for the caller to report;
                // if it failed, it is ERROR_LOADING. Either way null is returned.
                if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
                    final long fileAgeMS = timeNowMS - playlistStore.timestamp;
                    if (maxAgeMS <= 0 || (fileAgeMS >= 0 && fileAgeMS <= maxAgeMS)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Helper method to save the specified playlist file.
     * @param p The playlist to be saved.
     * @param filename The filename to use in saving it.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The store is replaced so that onStartCommand and onDestroy act on the store doing
            // this save.
            playlistStore = new Playlist.PlaylistStore(p);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastError(String filename, String playlistID) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so the extra carries the failure that just
        // happened.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(i);
    }

    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    /**
     * Helper method to save the current status of the playlist manager.
     * @param status The status to save.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first, so broadcasts that read status right after this call see the new
        // value.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Helper method to save the status of the playlist manager.
     * @param key The key of the status preference to save.
     * @param value The value to save.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so getStatus in other
                // components sees the new status before the broadcast that follows.
                editor.commit();
            }
        }
    }


    // =====================
    // PUBLIC CONSTANTS
    // =====================

    /**
     * The action prefix used for Intent actions and broadcasts.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The action for an Intent telling the PlaylistManager to expand a playlist.
     * Currently EXPAND assumes that the PlaylistManager currently has the appropriate playlist loaded in.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * The action for an Intent telling the PlaylistManager to save a playlist.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * The action for an Intent telling the PlaylistManager to cancel the loading or saving of a playlist.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The base Intent broadcast action signaling the PlaylistManager successfully loaded the specified playlist.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * The base Intent broadcast action signaling the PlaylistManager failed to load the specified playlist.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * The Intent broadcast action signaling the PlaylistManager expanded the current playlist.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The Intent broadcast action used to indicate that the PlaylistManager saved the playlist file.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * The Intent broadcast action used to indicate that the PlaylistManager encountered an error.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /*
     * The name of the extra used to pass a playlist file's filename.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /*
     * The name of the extra used to maximum age of a playlist file.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /*
     * The name of the extra containing the status of the playlist manager.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /*
     * The name of the extra containing the playlist ID.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /*
     * The name of the extra containing the filesRes ID when expanding a playlist.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /*
     * The name of the extra containing the titlesRes ID when expanding a playlist.
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /*
     * The name of the extra containing the descriptionsRes ID when expanding a playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /*
     * The name of the extra containing the trackTypesRes ID when expanding a playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /*
     * The name of the extra telling the PlaylistManager whther to save the expanded playlist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The default maximum age, in milliseconds, of a playlist file.
     * Files older than this are treated as stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;


}
