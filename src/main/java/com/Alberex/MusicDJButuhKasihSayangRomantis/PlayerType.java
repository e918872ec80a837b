package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * How the sections play their tracks.
 */
public enum PlayerType {
    /**
     * The only value, so every section plays its tracks as STREAM.
     */
    STREAM
}
