/*
 * Exercises the two playlist manager services and the Playlist helpers they use. Before each test
 * a local broadcast receiver records every status broadcast under both managers' action prefixes.
 * A test builds an intent by hand, runs it synchronously in a freshly created manager through
 * onHandleIntent, and idles the main looper so queued broadcasts arrive. It then compares the
 * recorded broadcast names and STATUS extras. The current playlist is static state, set before a
 * run and cleared afterwards so that a later load must really come from the saved file. Tests also
 * check that AudioService.playlist and the stored status follow what the manager did.
 */
package com.dalredor.happyasmaramp3offlinefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are built as PREFIX + "action." + name, and broadcasts as PREFIX + "broadcast." +
     * name.
     */
    private static final String PREFIX = Audioplayer_1608817715_f0bfb467ae_PlaylistManager.getActionPrefix();
    /**
     * Extra keys use this one fixed prefix for both managers, unlike the action prefixes.
     */
    private static final String EXTRA = "com.dalredor.happyasmaramp3offlinefullalbum.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this list on the main thread as broadcasts arrive. run clears it first,
     * so each call sees only its own broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // The filter listens under both prefixes, so the test of the other manager can read the
        // same list.
        for (String prefix : new String[] {PREFIX, Audioplayer_1608817712_3e633ab9ae_PlaylistManager.getActionPrefix()}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * A one-track playlist with artworkUrlPrefix set, so tests can tell whether a loaded or
     * expanded copy kept that field.
     */
    private static Playlist album() {
        Playlist p = new Playlist("album", "Album");
        p.artworkUrlPrefix = "m";
        p.tracks.add(new AudioItem("track_one", "One", "First", "audio/wav"));
        return p;
    }

    private Audioplayer_1608817715_f0bfb467ae_PlaylistManager manager() {
        return Robolectric.buildService(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.class).create().get();
    }

    /** Runs the intent in a new manager and returns the broadcasts it sent, by name. */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        // A new manager is built for every call, so only files and static state carry over between
        // runs.
        manager().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // Each entry is the last dot-separated part of the action plus the STATUS extra when
            // present. For example, PREFIX + "broadcast.ERROR" with STATUS ERROR_SAVING becomes
            // "ERROR ERROR_SAVING".
            names.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
        }
        return names;
    }

    private static Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge) {
        // MAX_AGE_MILLISECS sets the age limit for this load. The expanded file below still loads
        // with 0, while 10 after a 20 ms wait gives STALE.
        return Audioplayer_1608817715_f0bfb467ae_PlaylistManager.createLoadIntent(app, filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void saveThenLoadGivesTheSavedPlaylist() {
        Audioplayer_1608817715_f0bfb467ae_PlaylistManager.setCurrentPlaylist(album());
        // SAVE writes the current playlist to album.json. The playlist is cleared afterwards, so
        // the next load must read the file.
        assertEquals("[PLAYLIST_SAVED]", run(action("SAVE", "album.json")).toString());
        Audioplayer_1608817715_f0bfb467ae_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("[PLAYLIST_LOADED]", run(load("album.json", 60000L)).toString());
        assertEquals("album", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audioplayer_1608817715_f0bfb467ae_PlaylistManager.getCurrentPlaylist();
        assertEquals("m", loaded.artworkUrlPrefix);
        assertEquals("One", loaded.tracks.get(0).title);
        // The load also hands the same playlist to AudioService.
        assertEquals(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1608817715_f0bfb467ae_PlaylistManager.getStatus(app));
    }

    @Test
    public void failedLoadsTellWhy() throws Exception {
        // A missing file gives NOT_FOUND. An empty name gives an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED. Unparsable content gives ERROR_LOADING.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", run(load("missing.json", 0L)).toString());
        assertEquals("[ERROR ERROR_LOADING]", run(load("", 0L)).toString());
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", run(load("broken.json", 0L)).toString());

        Audioplayer_1608817715_f0bfb467ae_PlaylistManager.setCurrentPlaylist(album());
        run(action("SAVE", "old.json"));
        // Sleeping 20 ms makes the saved file older than the 10 ms limit, so the load reports
        // STALE.
        Thread.sleep(20);
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", run(load("old.json", 10L)).toString());
        // After the stale result the manager no longer reports itself as loading.
        assertFalse(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.isLoading(app));
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() {
        Audioplayer_1608817715_f0bfb467ae_PlaylistManager.setCurrentPlaylist(new Playlist("album", "Album"));
        // The platform phoneTypes array serves as all four arrays, so they share one length and
        // the expanded playlist gets one track per entry.
        Intent expand = action("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // SAVE_AFTER_EXPANDING makes a save broadcast follow the expand broadcast, in that order.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(expand).toString());
        int count = app.getResources().getStringArray(android.R.array.phoneTypes).length;
        assertEquals(count, Audioplayer_1608817715_f0bfb467ae_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(count, AudioService.playlist.tracks.size());

        // Cleared so the reload below proves that the expanded tracks reached expanded.json.
        Audioplayer_1608817715_f0bfb467ae_PlaylistManager.setCurrentPlaylist(null);
        run(load("expanded.json", 0L));
        assertEquals(count, Audioplayer_1608817715_f0bfb467ae_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void expandOrSaveWithNothingToWorkOnIsAnError() {
        Audioplayer_1608817715_f0bfb467ae_PlaylistManager.setCurrentPlaylist(album());
        // A null filename makes SAVE fail even with a playlist set. With no playlist, SAVE and
        // EXPAND both fail with an ERROR broadcast.
        assertEquals("[ERROR ERROR_SAVING]", run(action("SAVE", null)).toString());
        Audioplayer_1608817715_f0bfb467ae_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[ERROR ERROR_SAVING]", run(action("SAVE", "none.json")).toString());
        assertEquals("[ERROR ERROR_EXPANDING]", run(action("EXPAND", "none.json")).toString());
    }

    @Test
    public void cancelEndsTheFollowingLoad() {
        Audioplayer_1608817715_f0bfb467ae_PlaylistManager manager = manager();
        Intent cancel = new Intent(PREFIX + "action.CANCEL");
        // The CANCEL intent goes through onStartCommand and then onHandleIntent on the same
        // manager. The load that follows on it reports CANCELLED_LOADING rather than NOT_FOUND,
        // even though the file is missing.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(cancel);
        broadcasts.clear();
        manager.onHandleIntent(load("missing.json", 0L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1608817715_f0bfb467ae_PlaylistManager.getStatus(app));
    }

    @Test
    public void otherManagerDoesTheSameJobsUnderItsPrefix() {
        String prefix = Audioplayer_1608817712_3e633ab9ae_PlaylistManager.getActionPrefix();
        // This manager keeps its playlist through setSharedPlaylist and getSharedPlaylist and its
        // status through readStatus. It takes the same extras and sends the same broadcasts under
        // its own prefix.
        Audioplayer_1608817712_3e633ab9ae_PlaylistManager.setSharedPlaylist(album());
        Audioplayer_1608817712_3e633ab9ae_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1608817712_3e633ab9ae_PlaylistManager.class).create().get();
        other.onHandleIntent(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "other.json"));
        Audioplayer_1608817712_3e633ab9ae_PlaylistManager.setSharedPlaylist(null);
        other.onHandleIntent(Audioplayer_1608817712_3e633ab9ae_PlaylistManager.createLoadIntent(app, "other.json"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", broadcasts.get(1).getAction());
        assertEquals("One", Audioplayer_1608817712_3e633ab9ae_PlaylistManager.getSharedPlaylist().tracks.get(0).title);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1608817712_3e633ab9ae_PlaylistManager.readStatus(app));

        int types = android.R.array.phoneTypes;
        // This expand has no filename and no SAVE_AFTER_EXPANDING. It keeps the loaded album's
        // artworkUrlPrefix "m" and leaves one track per phoneTypes entry.
        other.onHandleIntent(new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILES_RES_ID", types)
                .putExtra(EXTRA + "TITLES_RES_ID", types).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", types)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", types));
        Playlist expanded = Audioplayer_1608817712_3e633ab9ae_PlaylistManager.getSharedPlaylist();
        assertEquals("m", expanded.artworkUrlPrefix);
        assertEquals(app.getResources().getStringArray(types).length, expanded.tracks.size());
        assertEquals(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1608817712_3e633ab9ae_PlaylistManager.readStatus(app));
    }

    @Test
    public void storeAndExpanderRules() throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        expander.trackMediaFormat = "x";
        String[] two = {"a", "b"};
        // The third array has one entry against two, so build returns null.
        assertNull(expander.setTracks(two, two, new String[] {"a"}, two).build());
        Playlist built = expander.setTracks(two, two, two, two).build();
        assertEquals("x", built.trackMediaFormat);
        // Tracks follow array order, so index 1 takes "b" as its file. The format set on the
        // expander is copied into the built playlist.
        assertEquals("b", built.tracks.get(1).file);
        // After cancel, build returns null even though valid tracks are set.
        expander.cancel();
        assertNull(expander.build());

        Playlist.PlaylistStore store = new Playlist.PlaylistStore(album());
        store.save(app, "store.json");
        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore();
        // A store already in the CANCELLED state gives no playlist after load, even though
        // store.json was just saved.
        cancelled.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        cancelled.load(app, "store.json");
        assertNull(cancelled.getPlaylist(app));
    }
}
