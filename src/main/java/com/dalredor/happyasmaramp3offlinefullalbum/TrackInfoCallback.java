package com.dalredor.happyasmaramp3offlinefullalbum;

/**
 * Receives the tags read for one track, on the main thread.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
