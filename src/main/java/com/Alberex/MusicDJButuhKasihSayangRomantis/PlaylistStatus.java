package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * What a playlist manager is doing or last did; the managers store its name in their preferences
 * and send it with their error broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Each constant's name() is what gets stored and broadcast, so renaming one changes the stored
     * and sent values.
     */
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    EXPANDED,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
