package com.dalredor.happyasmaramp3offlinefullalbum;

import android.content.Context;

/**
 * The screen's size class and width, from the current configuration.
 */
final class ScreenUtils {

    /**
     * @return true when the smallest screen width is at least 600dp.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return the screen's width in dp.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
