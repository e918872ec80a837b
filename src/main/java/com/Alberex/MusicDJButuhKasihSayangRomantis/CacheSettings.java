package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * The app's fixed download cache settings.
 */
public final class CacheSettings {
    /**
     * Never instantiated; only the static methods are used, and each returns a fixed value.
     */
    private CacheSettings() {
    }

    /** Downloads into the cache are allowed. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Downloaded files are kept between runs. */
    public static boolean isKeepDownloads() {
        return true;
    }

    /** Items left queued are downloaded again when their playlist is shown. */
    public static boolean isAutoDownload() {
        return true;
    }
}
