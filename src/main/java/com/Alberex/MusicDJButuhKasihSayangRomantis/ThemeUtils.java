package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen and theme lookups shared by the screens.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** True on a large or extra-large screen. */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
