package com.dalredor.happyasmaramp3offlinefullalbum;

import android.net.Uri;

/**
 * The media an item resolved to: its Uri and the item's type.
 */
public class ResolvedMedia {

    final Uri uri;
    final String type;

    ResolvedMedia(Uri uri, String type) {
        this.uri = uri;
        this.type = type;
    }
}
