package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this build: it loads no ad, so the screens'
 * ad container stays empty and hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(android.view.View.GONE);
        }
    }

    public static void resetAdState() {
    }
}
