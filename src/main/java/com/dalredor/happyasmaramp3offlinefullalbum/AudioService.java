package com.dalredor.happyasmaramp3offlinefullalbum;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist's tracks. The playlist managers hand it each playlist they load or expand.
 */
public class AudioService extends Service {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(Playlist p) {
        playlist = p;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
