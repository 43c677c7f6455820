/*
 * Loads, expands and saves a playlist on an IntentService worker thread, and reports each step
 * through local broadcasts and a status string kept in private SharedPreferences that readStatus
 * and its helpers can poll. onHandleIntent handles LOAD, EXPAND and SAVE. LOAD reads a
 * PlaylistStore and, when the stored copy is fresh, publishes it as the static shared playlist.
 * EXPAND builds a fuller playlist from that shared one plus four string-array resources and can
 * chain a save, while SAVE writes the shared playlist. EXPAND and SAVE therefore need a shared
 * playlist set earlier by LOAD or setSharedPlaylist. CANCEL is acted on in onStartCommand on the
 * main thread by flagging and cancelling the current store or expander, which the worker notices
 * once its current step returns.
 */
package com.dalredor.happyasmaramp3offlinefullalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dalredor.happyasmaramp3offlinefullalbum.Playlist.PlaylistExpander;
import com.dalredor.happyasmaramp3offlinefullalbum.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1608817712_3e633ab9ae_PlaylistManager extends IntentService {
/**
 * Action strings are built from this prefix, while the extras use a separate base string without
 * the class segment, so changing one does not change the other.
 */
public static final String BROADCAST_PREFIX = "com.dalredor.happyasmaramp3offlinefullalbum" + ".Audioplayer_1608817712_3e633ab9ae.PlaylistManager" + ".";
public static final String ACTION_LOAD = (BROADCAST_PREFIX + "action.LOAD");


public static final String ACTION_SAVE = (BROADCAST_PREFIX + "action.SAVE");
public static final String ACTION_CANCEL = (BROADCAST_PREFIX + "action.CANCEL");


public static final String EXTRA_FILENAME = "com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.FILENAME";
public static final String EXTRA_MAX_AGE_MILLISECS = "com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";

public static final String BROADCAST_EXTRA_PLAYLIST_ID = "com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.PLAYLIST_ID";

private LocalBroadcastManager broadcastManager;

/**
 * Holds the last value passed to setStatus; it is volatile because the worker writes it while
 * onDestroy reads it on the main thread.
 */
private volatile PlaylistStatus status;
/**
 * Set true by onStartCommand and not reset anywhere here, so after a CANCEL, later LOAD and EXPAND
 * intents on this instance end as cancelled.
 */
private volatile boolean cancelled;




/**
 * Static so it outlives a single service instance; it hands the playlist from LOAD to EXPAND and
 * SAVE, and to outside callers of getSharedPlaylist.
 */
private static Playlist sharedPlaylist;

/**
 * Replaced by each load or save, and read from the main thread so a cancel can reach the store
 * that is currently working.
 */
private volatile PlaylistStore playlistFile;


public static final String ACTION_EXPAND = (BROADCAST_PREFIX + "action.EXPAND");

public Audioplayer_1608817712_3e633ab9ae_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super(Audioplayer_1608817712_3e633ab9ae_PlaylistManager.class.getSimpleName());

    // Only the in-memory field starts as UNKNOWN; the preference is not written until the first
    // setStatus.
    status = PlaylistStatus.UNKNOWN;
}

/**
 * A max age of 0 turns off the freshness check in loadPlaylist, unlike the one-day default
 * onHandleIntent uses when this extra is missing.
 */
static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1608817712_3e633ab9ae_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
    return intent;
}




/**
 * Returns a playlist only on the FRESH path and notifies AudioService before the caller
 * broadcasts. Otherwise it returns null, with status ERROR_LOADING, STALE or NOT_FOUND, or still
 * LOADING when the store was cancelled without an error.
 */
private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    playlistFile = new PlaylistStore();

    if (null != playlistFile) {

        try {

            // The clock is read before the load, so the time the load takes does not count toward
            // the playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            playlistFile.load(this, filename);

            if (playlistFile.isCancelled() || playlistFile.hasError()) {
                // A cancel is reported by the caller; a failure is an error.
                if (playlistFile.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } else {

                // A stored playlist older than the allowed age is not used.
                long playlistAgeMillis = currentTimeMillis - playlistFile.timestamp;
                // Example: with maxAge 86400000 and a timestamp 90000000 ms before the start, the
                // age exceeds the limit and the result is STALE. A negative age means the
                // timestamp is in the future and is also STALE. A maxAge of zero or less skips the
                // check.
                if (maxAgeMillis > 0L && ( playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis ) ) {

                    
                    setStatus(PlaylistStatus.STALE);

                } else {


                    playlist = playlistFile.getPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }

            }
        } catch (FileNotFoundException e) {

            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);                
        }
    }
    
    return playlist;
}




/**
 * Reads the status persisted by saveStatus; both must use the same preferences name. Returns
 * UNKNOWN if no status was ever written. valueOf throws if the stored text is not a PlaylistStatus name.
 */
static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = context.getSharedPreferences("com.dalredor.happyasmaramp3offlinefullalbum.Audioplayer_1608817712_3e633ab9ae.PlaylistManager", MODE_PRIVATE);
    if (null != prefs) {
        if (prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        } 
    }

    return playlistStatus;
}

public static String getActionPrefix() {
	return BROADCAST_PREFIX;
}

static void setSharedPlaylist(Playlist playlist) {
	sharedPlaylist = playlist;
}


/**
 * Success returns early, so the error status and error broadcast at the end run only for a null
 * playlist, a null or empty filename, or an IOException.
 */
private void savePlaylist(Playlist playlist, String filename) {
    if ((null != playlist) && (null != filename) && (!"".equals(filename))) {

        // SAVING is set before the store is created, so onDestroy leaves the write alone.
        setStatus(PlaylistStatus.SAVING);

        playlistFile = new PlaylistStore(playlist);

        if (null != playlistFile) {

            try {

                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
}



/**
 * Updates both the field, read by onDestroy and broadcastError, and the preference read by
 * readStatus, so both views agree.
 */
private void setStatus(PlaylistStatus status) {

    this.status = status;

    saveStatus("STATUS", status);
}

static Playlist getSharedPlaylist() {
    return sharedPlaylist;
}

/**
 * These helpers read the persisted status, so they report the last value any instance wrote, not
 * whether a service is running now.
 */
static boolean isExpanding(ContextWrapper contextWrapper) {
	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
}

static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	PlaylistStatus playlistStatus = readStatus(contextWrapper);
	return ( (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING) );
}





static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = readStatus(contextWrapper);
    return ( (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING) );
}


/**
 * LocalBroadcastManager delivers only to receivers registered inside this app's process.
 */
private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
}

private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences("com.dalredor.happyasmaramp3offlinefullalbum.Audioplayer_1608817712_3e633ab9ae.PlaylistManager", MODE_PRIVATE);
    if (null != prefs) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (null != prefsEditor) {
            prefsEditor.putString(key, status.name());
            // commit writes synchronously on the worker thread, so the new status is stored before
            // the following broadcast goes out.
            prefsEditor.commit();
        } 
    } 
}


/**
 * Sends the current status name so receivers can tell which failure happened; callers set the
 * status first.
 */
private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.STATUS", status.name());
	
    if (null != filename) {
        intent.putExtra(EXTRA_FILENAME, filename);
    }
	
    if (null != playlistId) {
        intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
    }
	
    broadcastManager.sendBroadcast(intent);	
}

/**
 * Kept as a field so onStartCommand and onDestroy can cancel an expansion from the main thread.
 */
private volatile PlaylistExpander playlistBuilder;





@Override
public void onCreate() {
    super.onCreate();

    // Must be set before any onHandleIntent call, because every broadcast helper uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
}

@Override
public void onDestroy() {	
    // Abort an unfinished load, but never an ongoing save.
    if ( (PlaylistStatus.SAVING != status) && (null != playlistFile) ) {
        if (playlistFile.isLoading() || playlistFile.isSaving()) {
            playlistFile.state = PlaylistStore.LoadState.CANCELLED;
        } 
    } 

    // The expander is cancelled only while it is queued or running.
    if ((null != playlistBuilder) && ( playlistBuilder.isQueued() || playlistBuilder.isRunning() ) ) {
        playlistBuilder.cancel();
    }
	
    super.onDestroy();
}


@Override
protected void onHandleIntent(Intent intent) {
	if (null != intent) {
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
		// LOADING is stored before the filename is checked, so pollers see the load at once.
		setStatus(PlaylistStatus.LOADING);

		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// When the extra is absent, the default is one day in milliseconds.
		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

		if ((null != filename) && (!"".equals(filename))) {

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// The load counts as cancelled if the service flag, the store, or an expander left
			// from an earlier EXPAND reports a cancel. CANCELLED_LOADING then overrides whatever
			// status loadPlaylist set.
			if ( (true != cancelled) && ( (null == playlistFile) || (!playlistFile.isCancelled()) ) && ( (null == playlistBuilder) || (!playlistBuilder.isCancelled()) ) ) {


				if (null != playlist) {
					if (null != playlist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared playlist is set before the broadcast, so receivers that call
						// getSharedPlaylist see the new one.
						setSharedPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
					broadcastIntent.putExtra("com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);							
			}

		} else {

			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);		
		}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = getSharedPlaylist();
			if (null != playlist) {

				final String playlistId = playlist.id;
				// All four ids must be supplied; their default of 0 is not a resource id that
				// getStringArray can resolve.
				final int filesResId = intent.getIntExtra("com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename passes the empty check, so with the flag set, savePlaylist
				// receives null and reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					(!"".equals(filename)) &&
					intent.getBooleanExtra("com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;

				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);

				} else if (null != playlist) {
					Resources resources = getResources();
					if (null != resources) {
						playlistBuilder = new PlaylistExpander(playlist.id, playlist.title);

						if (null != playlistBuilder) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] mediaFormat = resources.getStringArray(trackTypesResId);


							// Artwork and media settings are copied from the source playlist
							// before build so the expanded tracks use them.
							playlistBuilder.artworkUrlPrefix = playlist.artworkUrlPrefix;
							playlistBuilder.expandedArtworkSize = playlist.expandedArtworkSize;
							playlistBuilder.expandedArtworkUrlFormat = playlist.expandedArtworkUrlFormat;
							playlistBuilder.trackMediaFormat = playlist.trackMediaFormat;
							
							// The four arrays are passed to setTracks as parallel lists.
							expandedPlaylist = playlistBuilder.setTracks(files, titles,  descriptions, mediaFormat).build();
						}
					}
				}

				// Cancellation is checked after build, so a cancel during the build reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if ( (null != playlistBuilder) && ( playlistBuilder.isCancelled() ) ) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
					broadcastError(null, playlistId);

				} else if (null != expandedPlaylist) {			
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(expandedPlaylist);

					if (null != expandedPlaylist) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one, so a later SAVE writes
						// the expanded version.
						setSharedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// The save runs on the same worker thread, taking the status from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}

				} else { 				
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else {
				// Reached when no shared playlist exists yet, for example when no LOAD has
				// succeeded.
				setStatus(PlaylistStatus.ERROR_EXPANDING);	
				broadcastError(null, null);
			}

			} else if (ACTION_SAVE.equals(action)) {

			// If no shared playlist exists, savePlaylist turns this into ERROR_SAVING with an
			// error broadcast.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final Playlist playlist = getSharedPlaylist();

			savePlaylist(playlist, filename);


			} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}

	} 
}


@Override
public int onStartCommand(Intent intent, int flags, int startId) {

    if (null != intent) {
        final String action = intent.getAction();

        if (ACTION_CANCEL.equals(action)) {
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // takes effect now instead of waiting behind queued work.
            cancelled = true;


            if (null != playlistFile) {
                playlistFile.state = PlaylistStore.LoadState.CANCELLED;
            }

            if (null != playlistBuilder) {
                playlistBuilder.cancel();	
            }

            // stopSelf without a start id asks the service to stop even while intents are still
            // queued, and onDestroy then cancels work as well.
            stopSelf();	

        }
    } 

    // The CANCEL intent is still queued to onHandleIntent, which ignores it.
    return super.onStartCommand(intent, flags, startId);
}


}
