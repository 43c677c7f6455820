/*
 * Drives the player activity end to end under Robolectric. launch binds the activity to a real
 * AudioService binder and builds the activity. It then hands each service intent the activity
 * started to a fresh playlist manager and idles the main looper, so the album list is filled
 * before any check. Media files are registered with the media player and metadata retriever
 * shadows before launch, so the fakes can answer for them. The tests then tap, long-press or call
 * the activity directly and check the resulting service intent, dialog, toast or error message.
 */
package com.dalredor.happyasmaramp3offlinefullalbum;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    /** Launches the player as Android does and runs the playlist manager's intents. */
    static Audioplayer_1608817715_f0bfb467ae launch() {
        // Binding connects to AudioService's own binder, as on a device.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(null));
        // setup() takes the activity through its normal lifecycle up to resumed before any queued
        // intent is drained.
        Audioplayer_1608817715_f0bfb467ae a =
                Robolectric.buildActivity(Audioplayer_1608817715_f0bfb467ae.class).setup().get();
        // The queue is read again after each intent, so intents queued while one is handled are
        // drained too. Each manager runs synchronously through onHandleIntent rather than on a
        // worker thread.
        for (Intent i; (i = shadowOf(a.getApplication()).getNextStartedService()) != null; ) {
            Robolectric.buildService(Audioplayer_1608817715_f0bfb467ae_PlaylistManager.class, i)
                    .create().get().onHandleIntent(i);
            // Idling delivers what the manager posted to the main thread, such as local
            // broadcasts, before the next intent runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    static RecyclerView list(Audioplayer_1608817715_f0bfb467ae a) {
        return (RecyclerView) a.findViewById(R.id.tracks);
    }

    static DataSource media(String track) {
        // Builds the android.resource URI of a raw resource. Shadow data registered under it then
        // matches the source the app hands to the player or retriever, as the data source
        // comparison in tapPlaysTheTrack shows.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/raw/" + track));
    }

    /**
     * The expected status tells a first launch (SAVED) from a later one (FRESH). The list must
     * show exactly three rows whose text matches the first three track_titles entries in order.
     */
    static void assertListsAlbum(Audioplayer_1608817715_f0bfb467ae a, PlaylistStatus status) {
        assertEquals(status, Audioplayer_1608817715_f0bfb467ae_PlaylistManager.getStatus(a));
        String[] titles = a.getResources().getStringArray(R.array.track_titles);
        assertEquals(3, list(a).getChildCount());
        for (int n = 0; n < 3; n++) {
            assertEquals(titles[n], ((TextView) list(a).getChildAt(n)).getText().toString());
        }
    }

    /** Waits for the info request and checks dialog 2's title, artist, album, year and description. */
    static void assertInfo(Audioplayer_1608817715_f0bfb467ae a, String... info) throws Exception {
        // The info lookup runs on the trackInfoRequest thread. Joining it and then idling the
        // looper lets its result reach the UI before the latest dialog is read.
        a.trackInfoRequest.join();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // info must hold five values in this order; fewer values end in an
        // ArrayIndexOutOfBoundsException.
        int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_year, R.id.info_description};
        for (int n = 0; n < ids.length; n++) {
            assertEquals(info[n], ((TextView) d.findViewById(ids[n])).getText().toString());
        }
    }

    @Test
    public void launchExpandsSavesAndListsTheAlbum() {
        // The first launch in a test finds no saved playlist, so it expands the album and saves
        // it.
        assertListsAlbum(launch(), PlaylistStatus.SAVED);
        // Second launch: the saved file loads, nothing is expanded.
        assertListsAlbum(launch(), PlaylistStatus.FRESH);
    }

    @Test
    public void tapPlaysTheTrack() {
        // MediaInfo(500, 0) gives track_two a 500 ms duration and no preparation delay, so the
        // shadow player can prepare it at once.
        ShadowMediaPlayer.addMediaInfo(media("track_two"), new ShadowMediaPlayer.MediaInfo(500, 0));
        Audioplayer_1608817715_f0bfb467ae a = launch();
        // Row index 1 is the second track, so this click must select track_two.
        list(a).getChildAt(1).performClick();
        Intent i = shadowOf(a.getApplication()).getNextStartedService();
        // Robolectric only records startService calls, so the service is built and started by hand
        // with the captured intent.
        AudioService s = Robolectric.buildService(AudioService.class, i).create().get();
        s.onStartCommand(i, 0, 1);
        assertEquals(media("track_two"), shadowOf(s.mediaPlayer).getDataSource());
        assertTrue(s.mediaPlayer.isPlaying());
    }

    @Test
    public void longPressShowsTheTrackTags() throws Exception {
        // Only artist, album and year are registered with the retriever. The title and description
        // expected below come from the app's own track data.
        ShadowMediaMetadataRetriever.addMetadata(media("track_one"), METADATA_KEY_ARTIST, "An artist");
        ShadowMediaMetadataRetriever.addMetadata(media("track_one"), METADATA_KEY_ALBUM, "An album");
        ShadowMediaMetadataRetriever.addMetadata(media("track_one"), METADATA_KEY_YEAR, "1999");
        Audioplayer_1608817715_f0bfb467ae a = launch();
        list(a).getChildAt(0).performLongClick();
        // Right after the long press, while the request thread may still run, the latest dialog is
        // a progress dialog. assertInfo then waits for the info dialog that follows it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertInfo(a, "Track one", "An artist", "An album", "1999", "The first track of the album");
    }

    @Test
    public void gridGetsMoreColumnsOnlyOnADenseTablet() {
        // At xhdpi with the default screen size the grid keeps COLUMN_COUNT spans; only the
        // 600dp-wide, 800 by 1280 dp screen gets more.
        RuntimeEnvironment.setQualifiers("xhdpi");
        assertEquals(Audioplayer_1608817715_f0bfb467ae.COLUMN_COUNT, ((GridLayoutManager) list(launch()).getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("sw600dp-w800dp-h1280dp-xhdpi");
        assertTrue(((GridLayoutManager) list(launch()).getLayoutManager()).getSpanCount() > Audioplayer_1608817715_f0bfb467ae.COLUMN_COUNT);
    }

    @Test
    public void unresolvedTracksKeepTheirMessages() {
        Audioplayer_1608817715_f0bfb467ae a = launch();
        // A file name that resolves to no resource yields media_not_found, while a blank name
        // yields no_media_file.
        a.playTrack(new AudioItem("no_such_track", "T", "D", "audio/wav"));
        assertEquals(a.getString(R.string.media_not_found), a.lastErrorMessage);
        a.playTrack(new AudioItem(" ", "T", "D", "audio/wav"));
        assertEquals(a.getString(R.string.no_media_file), a.lastErrorMessage);
        // Neither failed play started a service.
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }

    @Test
    public void trackInfoWithoutMediaOrWithAFailingRead() throws Exception {
        Audioplayer_1608817715_f0bfb467ae a = launch();
        // With no media file, the dialog shows the item's own title and description, with empty
        // tag fields.
        a.showTrackInfo(new AudioItem("", "A title", "A description", "audio/wav"));
        assertInfo(a, "A title", "", "", "", "A description");
        // The metadata read for track_one now throws, so this long press ends in the
        // unable_to_get_track_info toast instead of an info dialog.
        ShadowMediaMetadataRetriever.addException(media("track_one"), new IllegalArgumentException());
        list(a).getChildAt(0).performLongClick();
        Thread request = a.trackInfoRequest;
        // One request at a time: a long press while one runs starts none.
        list(a).getChildAt(1).performLongClick();
        assertSame(request, a.trackInfoRequest);
        request.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failed request ended, so the next long press runs; the service stays bound once.
        list(a).getChildAt(1).performLongClick();
        assertInfo(a, "Track two", "", "", "", "The second track of the album");
        // Exactly one bound connection shows that the failed request neither unbound nor rebound
        // the service.
        assertEquals(1, shadowOf(a.getApplication()).getBoundServiceConnections().size());
        assertNotNull(a.audioService);
    }
}
