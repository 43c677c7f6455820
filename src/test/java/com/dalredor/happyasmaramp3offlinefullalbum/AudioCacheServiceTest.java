/*
 * Robolectric tests of AudioCacheService against a local HTTP server. Started services are not run
 * by Robolectric, so runStarted pulls each started intent and calls onHandleIntent on a fresh
 * instance, idling the main looper between calls so broadcasts and further starts are handled. A
 * receiver records every AudioCache broadcast as "ACTION uri file" in got. Tests cover download,
 * cache hits, errors, cancel, delete, and saving, loading, merging and switching cache files.
 */
package com.dalredor.happyasmaramp3offlinefullalbum;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String P = "com.dalredor.happyasmaramp3offlinefullalbum.";
    static final String URI = P + "extra.FROM_URI";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the broadcast's action suffix, then its FROM_URI and FILE extras, "null" when
     * absent.
     */
    final List<String> got = new ArrayList<>();
    final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    HttpServer server;
    AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            // A path with "slow" is streamed as 50 chunks of 1000 bytes 100 ms apart, about 5
            // seconds, so a test can cancel it midway.
            boolean slow = p.contains("slow");
            x.getResponseHeaders().add("Content-Type", p.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 means a chunked reply with no known length; other paths send exactly
            // 1000 bytes, with status 404 for paths containing "404".
            x.sendResponseHeaders(p.contains("404") ? 404 : 200, slow ? 0 : 1000);
            try (OutputStream o = x.getResponseBody()) {
                for (int i = 0; i < (slow ? 50 : 1); i++) {
                    o.write(new byte[1000]);
                    o.flush();
                    Thread.sleep(slow ? 100 : 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter f = new IntentFilter();
        for (String a : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED STATUS_CHANGE".split(" ")) {
            f.addAction(P + "AudioCache.broadcast." + a);
        }
        // The service's broadcasts carry CATEGORY_DEFAULT, so the filter must list it to match.
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i.getAction().replace(P + "AudioCache.broadcast.", "") + " "
                        + i.getStringExtra(URI) + " " + i.getStringExtra(P + "extra.FILE"));
            }
        }, f);
        // AsyncTask work runs at once on the calling thread; its results still wait for the main
        // looper to be idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        svc = newService();
    }

    @After
    public void tearDown() {
        for (ServiceController<AudioCacheService> c : controllers) {
            c.destroy();
        }
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    AudioCacheService newService() {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class, start).create();
        controllers.add(c);
        // Binding gives the service instance itself through its ServiceBinder, so tests can call
        // its methods directly.
        AudioCacheService s = ((ServiceBinder<AudioCacheService>) c.get().onBind(start)).getService();
        s.onStartCommand(start, 0, 1);
        return s;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service started so far, and those they start, from its intent. */
    void runStarted() throws Exception {
        idle();
        // Each started intent is handled in turn, and the looper is idled after each so services
        // it starts are picked up too.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> k = Class.forName(i.getComponent().getClassName());
            Method m = k.getDeclaredMethod("onHandleIntent", Intent.class);
            m.setAccessible(true);
            m.invoke(Robolectric.buildService(k.asSubclass(android.app.Service.class), i).create().get(), i);
        }
    }

    void command(String action, String extra, String value) {
        // Delivers an action straight to the service's onStartCommand with one string extra,
        // without going through startService.
        svc.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 2);
    }

    @Test
    public void downloadsTwoUrisThenFindsOneInCache() throws Exception {
        assertTrue(svc.download(url("a/song.mp3"), false, true,
                PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));
        command("DOWNLOAD", "FROM_URI", url("b/song.mp3"));
        runStarted();
        assertTrue(svc.isFileCached(url("a/song.mp3")) && svc.isFileCached(url("b/song.mp3")));
        assertEquals(1000, new File(svc.getCachedPath(url("b/song.mp3"))).length());
        // b's last path segment matches a's, so b gets song-1.mp3.
        assertEquals("song-1.mp3", svc.getCacheFileName(url("b/song.mp3")));
        assertTrue(got.contains("DOWNLOADED " + url("a/song.mp3") + " null"));
        assertTrue(got.contains("DOWNLOADED " + url("b/song.mp3") + " null"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        command("DOWNLOAD", "FROM_URI", url("a/song.mp3"));
        // A URI already in the cache starts no download; the answer comes as ALREADY_IN_CACHE once
        // the looper runs.
        assertNull(shadowOf(app).getNextStartedService());
        idle();
        assertTrue(got.contains("ALREADY_IN_CACHE " + url("a/song.mp3") + " null"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        assertFalse(svc.download("", false, false, null));
        assertTrue(shadowOf(svc).isForegroundStopped());
        // A 404, an HTML reply whose "text/html" type is expected to be refused, and a port where
        // no server is expected to listen.
        for (String u : new String[] {url("404.mp3"), url("page.html"), "http://127.0.0.1:1/none.mp3"}) {
            got.clear();
            assertTrue(svc.download(u, false, false, null));
            runStarted();
            assertEquals(CacheItem.CacheStatus.ERROR, svc.getCacheItem(u).status);
            // The last broadcast must be an ERROR without a FROM_URI extra.
            assertTrue(got.toString(), got.get(got.size() - 1).matches("ERROR null .+"));
            assertFalse(new File(svc.getCachedPath(u)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String u = url("slow.mp3");
        svc.download(u, false, false, null);
        final Intent i = shadowOf(app).getNextStartedService();
        final FileDownloader d = Robolectric.buildService(FileDownloader.class, i).create().get();
        // The download runs on its own thread so this thread can cancel it while data is still
        // arriving.
        Thread t = new Thread(() -> d.onHandleIntent(i));
        t.start();
        File file = new File(svc.getCachedPath(u));
        // Waits up to about 5 seconds for the first bytes to reach the file.
        for (int n = 0; n < 500 && file.length() == 0; n++) {
            Thread.sleep(10);
        }
        svc.cancelDownload(u);
        // Hands the CANCEL intent to the running downloader's onStartCommand, which records the
        // cancel time that its read loop checks.
        d.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Without the cancel the slow reply would outlast this 2 second wait.
        t.join(2000);
        assertFalse(t.isAlive());
        idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, svc.getCacheItem(u).status);
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        svc.download(url("d.mp3"), false, false, null);
        runStarted();
        File file = new File(svc.getCachedPath(url("d.mp3")));
        assertTrue(file.exists());
        command("DELETE", "FROM_URI", url("d.mp3"));
        idle();
        assertFalse(file.exists() || svc.isFileCached(url("d.mp3")));
        assertTrue(got.contains("DELETED " + url("d.mp3") + " null"));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        svc.setItemCached("k", true);
        svc.setItemSizeStatus("k", 5, CacheItem.CacheStatus.DOWNLOADED);
        idle();
        assertTrue(got.contains("STATUS_CHANGE null k"));
        command("SAVE_CACHE", "FILENAME", "save1");
        runStarted();
        assertTrue(app.getFileStreamPath("save1").exists());
        assertTrue(got.contains("SAVED null null"));
        // Called before creating a second service that then reads save1 through switchToFile.
        AudioCacheService.putCacheMap("save1", null);
        AudioCacheService other = newService();
        other.switchToFile("save1");
        runStarted();
        assertTrue(other.isFileCached("k"));
        assertEquals(5, other.getCacheItem("k").size);
    }

    @Test
    public void mergeFoldsAnotherFileInAndDeletesIt() throws Exception {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setCached("m", true);
        map.save(app, "merge1");
        svc.startMergeAndDelete("merge1");
        svc.startMergeAndDelete("missing1");
        runStarted();
        assertTrue(svc.isFileCached("m"));
        assertFalse(app.getFileStreamPath("merge1").exists());
        // Asking again for either file name starts no service.
        svc.startMergeAndDelete("merge1");
        svc.startMergeAndDelete("missing1");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        svc.switchToFile("up1");
        runStarted();
        String u = url("up.mp3");
        svc.download(u, false, false, null);
        // Switching files before the download runs; the result must still land in up1's file and
        // not in up2.
        svc.switchToFile("up2");
        runStarted();
        assertFalse(svc.isFileCached(u));
        assertTrue(AudioCacheMap.load(app, "up1").isCached(u));
        assertTrue(got.contains("DOWNLOADED " + u + " null"));
        svc.download(url("404.mp3"), false, false, null);
        svc.switchToFile("up3");
        runStarted();
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void unreadableFilesAnswerError() throws Exception {
        try (FileOutputStream out = app.openFileOutput("bad1", 0)) {
            out.write("not json".getBytes());
        }
        command("LOAD_CACHE", "FILENAME", "bad1");
        runStarted();
        assertTrue(got.contains("ERROR null "));
        List<String> updater = new ArrayList<>();
        IntentFilter f = new IntentFilter(P + "AudioCacheUpdater.broadcast.ERROR");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                updater.add(i.getStringExtra(P + "extra.KEY"));
            }
        }, f);
        // The file nofile1 does not exist, so the updater answers ERROR with the key k.
        svc.startSetDownloaded("nofile1", "k", "/p/k.mp3", new Intent().putExtra(URI, "k"));
        runStarted();
        assertEquals("[k]", updater.toString());
    }
}
