package com.elvovex.lagu_via_vallen_terbaru;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts ColumnGridLayoutManager picks its column count from.
 */
class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * True for a large or extra large screen.
     */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen's width in pixels, in its current orientation.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
