package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * What a SHOUTcast-style server reports about a live stream on its status page: listener counts,
 * whether the source is online, the bitrate and the song playing now. empty() stands for "no
 * information" and is compared by identity.
 */
public class StreamInfo {

    /**
     * The one instance behind empty(); a StreamInfo made with new is never == to it, even with
     * equal fields.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    /** 1 while the stream's source is connected, 0 otherwise. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Package-private so parse can set it; getTitle turns null into "".
     */
    String title = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The song title the server reports, "" when none. */
    public String getTitle() {
        return title != null ? title : "";
    }
}
