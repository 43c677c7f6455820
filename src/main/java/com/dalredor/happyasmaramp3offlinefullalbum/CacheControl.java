package com.dalredor.happyasmaramp3offlinefullalbum;

/**
 * What a cache offers to the components that use it: starting a download and being told of each
 * status change.
 */
public interface CacheControl {

    /**
     * Told of each status change of a cache item, with the item's key (its URI).
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean startDownload(String fromUri);
}
