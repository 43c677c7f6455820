package com.dalredor.happyasmaramp3offlinefullalbum;

/**
 * One entry of an AudioCacheMap: its status, whether its file is cached, its size and the name of
 * its file in the cache directory (empty until one is reserved).
 */
public class CacheItem {

    enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    CacheStatus status = CacheStatus.READY;
    boolean cached;
    int size;
    String fileName = "";

    /**
     * A new item that is not cached, READY, of size 0 and with no file name.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
