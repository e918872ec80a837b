package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Tags read from a track: artist, album and year (each null when the track has none).
 */
public class TrackInfo {
    public String artist;
    public String album;
    /**
     * Kept as text, so a year tag is neither checked nor parsed here.
     */
    public String year;
}
