package com.dalredor.happyasmaramp3offlinefullalbum;

import android.content.Context;
import android.net.Uri;

/**
 * Resolves an item's file, the name of a raw resource of the app, to the Uri of that resource.
 */
final class MediaResolver {

    /**
     * Told of the result, on the thread that called resolve.
     */
    interface Listener {

        void onResolved(ResolvedMedia media);

        /**
         * @param code -3 when the item names no file, -1 when no raw resource has that name.
         */
        void onError(String message, int code);
    }

    static void resolve(Context context, AudioItem item, Listener listener) {
        if (item.file == null || item.file.trim().isEmpty()) {
            listener.onError(context.getString(R.string.no_media_file), -3);
        } else if (context.getResources().getIdentifier(item.file, "raw", context.getPackageName()) == 0) {
            listener.onError(context.getString(R.string.media_not_found), -1);
        } else {
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + item.file);
            listener.onResolved(new ResolvedMedia(uri, item.type));
        }
    }
}
