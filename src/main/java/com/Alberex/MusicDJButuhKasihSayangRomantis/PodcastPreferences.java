package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback preferences.
 */
public class PodcastPreferences {
    private static final String PREF_PLAYER_TYPE = "player_type";

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant, so renaming a constant breaks values already stored.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
