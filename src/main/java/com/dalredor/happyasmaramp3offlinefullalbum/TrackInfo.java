package com.dalredor.happyasmaramp3offlinefullalbum;

/**
 * The tags read from a track's media: its artist, album and year. A tag the media lacks is null.
 */
public class TrackInfo {

    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
