/*
 * Robolectric tests of AudioCacheMap: dropping the least recently used item and its file with a
 * report to the delete callback, unique cache file names, and merging plus a save and load round
 * trip that keeps item order and fields.
 */
package com.dalredor.happyasmaramp3offlinefullalbum;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    static final CacheItem.CacheStatus Q = CacheItem.CacheStatus.QUEUED;

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Holds two items; the callback records each dropped key with whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (k, p, ok) -> deleted.add(k + " " + ok));
        File dir = new File(map.getDirectory());
        for (String k : new String[] {"a", "b"}) {
            map.setFileName(k, k);
            map.setCached(k, true);
            assertTrue(new File(dir, k).mkdirs());
        }
        // Reading a's status makes it more recently used than b, so adding c drops b and deletes
        // b's directory.
        map.getStatus("a");
        map.setStatus("c", Q);
        assertFalse(map.contains("b") || new File(dir, "b").exists());
        // Makes a's directory non-empty, so deleting it fails and is reported as false.
        assertTrue(new File(dir, "a/x").mkdir());
        // Adding d drops a, then adding e drops c; c has no file, so only b and a appear in the
        // list.
        map.setStatus("d", Q);
        map.setStatus("e", Q);
        assertFalse(map.contains("a") || map.contains("c"));
        assertEquals("[b true, a false]", deleted.toString());
    }

    @Test
    public void fileNamesAreUniqueInTheMap() {
        AudioCacheMap map = new AudioCacheMap(9, null);
        map.setFileName("http://h/a/song.mp3", "song.mp3");
        map.setFileName("http://h/b/song.mp3", "song-1.mp3");
        map.setFileName("http://h/track", "track");
        assertEquals("song.mp3", map.createFileName("http://h/a/song.mp3"));
        // song.mp3 and song-1.mp3 are taken, so the number goes before the extension: song-2.mp3;
        // a name without an extension gets it at the end.
        assertEquals("song-2.mp3", map.createFileName("http://h/c/song.mp3"));
        assertEquals("track-1", map.createFileName("http://h/d/track"));
    }

    @Test
    public void mergeKeepsOwnItemsAndFileKeepsOrderAndFields() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheMap map = new AudioCacheMap(9, null);
        AudioCacheMap other = new AudioCacheMap(9, null);
        map.setStatus("k", CacheItem.CacheStatus.ERROR);
        other.setStatus("k", Q);
        other.setSizeAndStatus("n", 7, CacheItem.CacheStatus.DOWNLOADED);
        other.setFileName("n", "n.mp3");
        other.setCached("n", true);
        // Both maps hold k; the result keeps map's own ERROR, not other's QUEUED.
        map.merge(other);
        // Touching k makes n the least recently used, so n is written first in the saved file.
        map.getStatus("k");
        map.save(app, "form1");
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("form1").toPath())).startsWith("[{\"key\":\"n\""));
        AudioCacheMap read = AudioCacheMap.load(app, "form1");
        assertEquals(CacheItem.CacheStatus.ERROR, read.getStatus("k"));
        CacheItem n = read.getItem("n");
        assertTrue(n.cached && n.size == 7 && n.status == CacheItem.CacheStatus.DOWNLOADED && n.fileName.equals("n.mp3"));
    }
}
