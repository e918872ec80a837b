package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * One entry of an AudioCacheMap: whether the audio is cached, the name of its file in the cache
 * directory, its state and an int value (the saved play position).
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public boolean cached;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public int value;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * fileName is shared with the original, but String is immutable, so later changes to either
     * item never reach the other.
     */
    final CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.cached = this.cached;
        item.fileName = this.fileName;
        item.state = this.state;
        item.value = this.value;
        return item;
    }
}
