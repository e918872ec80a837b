package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.PendingIntent;

/**
 * What bound clients can ask of the audio cache (AudioCacheService).
 */
public interface AudioCacheApi {
    /** Told of every status change of a cache item, by URI key. */
    interface StatusListener {
        /**
         * AudioCacheMap calls this on the thread that made the change, after releasing its lock,
         * and only when a status was passed.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemFlag(String key, boolean cached);

    void setItemInt(String key, int value);

    void setItemIntAndStatus(String key, int value, CacheItem.CacheState status);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCache(String key);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    /**
     * Accepts either an item's URI key or a cache item's bare file name.
     */
    String getFilePath(String keyOrFileName);

    String getDownloadPath(String key);

    void switchTo(String cacheFilename);

    void loadAndMerge(String cacheFilename);
}
