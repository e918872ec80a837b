package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Screen and theme lookups shared by the screens.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** True on a large or extra-large screen. */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits; the size values rise from small to xlarge, so >=
        // LARGE accepts large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getScreenWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The colour a theme attribute gives in the context's theme, 0 when it has none. */
    public static int getColorAttr(Context context, int attr) {
        // The TypedArray comes from a pool and is recycled in finally; it must not be used after
        // recycle.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The resource (for example a style) a theme attribute points to, 0 when it has none. */
    public static int getResourceAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A resolved reference leaves its id in resourceId; an unresolved reference keeps it in
        // data; anything else gives 0.
        return value.resourceId != 0 ? value.resourceId
                : value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The primary text colour of the context's theme: the colour of a title on its background. */
    public static int getTitleTextColor(Context context) {
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Black when the theme sets no primary text colour.
            return values.getColor(0, Color.BLACK);
        } finally {
            values.recycle();
        }
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The primary colour dimmed to the material secondary-text opacity, for inactive controls. */
    public static int getSecondaryColor(Context context, int primaryColor) {
        // Keeps the RGB and replaces any alpha with 0x8A, which is 138 of 255 or 54%: 0xFF2196F3
        // becomes 0x8A2196F3.
        return (primaryColor & 0x00FFFFFF) | 0x8A000000;
    }
}
