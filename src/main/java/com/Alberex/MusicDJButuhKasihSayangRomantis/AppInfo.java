package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.content.Context;

/**
 * The application's name for shared texts: resolveId gives the string resource of the app's
 * label, getName reads it.
 */
public final class AppInfo {

    /**
     * Static helpers only, never instantiated.
     */
    private AppInfo() {
    }

    /** The string resource id of the application label, or 0 when the label is not a resource. */
    public static int resolveId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The text of the given string resource; without one, the application label. */
    public static String getName(Context context, int id) {
        // Both 0 (the label is not a resource) and -1 (the id is not resolved yet) fall back to
        // the loaded application label.
        if (id != 0 && id != -1) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
