package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Receives the result of AssetInfoTask or MetadataFetcher on the main thread; a null info means
 * nothing could be read.
 */
public interface TrackInfoListener {
    /**
     * Implementations must accept null, and any field of a non-null info may also be null.
     */
    void onTrackInfo(TrackInfo info);
}
