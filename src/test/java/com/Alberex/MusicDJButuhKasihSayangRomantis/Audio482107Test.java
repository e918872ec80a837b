/*
 * Runs section Audio482107 through the same checks as Audio482101: its checkStreamInfo and
 * checkTrackInfoFallbacks, run on a screen opened with row 0 playing, and the three checks shared
 * by every section. It also expects the screen's title to read Playlist 9.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Section Audio482107 from the home screen: playback and the track info lookups through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio482107Test {

    @Test
    public void opensFromHomePlaysARowAndShowsItsTrackInfo() throws Exception {
        AppDriver driver = new AppDriver();
        Activity screen = Audio482099Test.openAndPlay(driver, Audio482107.class, 0);
        // Besides what Audio482101's test checks, the activity title is checked here.
        assertEquals("Playlist 9", screen.getTitle().toString());
        assertEquals("Silence 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
    }

    @Test
    public void liveStreamInfoComesFromItsStatusPage() throws Exception {
        AppDriver driver = new AppDriver();
        // Audio482101Test's check runs unchanged, so this section must also have the live stream
        // as its last row, with the same placeholder texts.
        Audio482101Test.checkStreamInfo(driver, Audio482099Test.openAndPlay(driver, Audio482107.class, 0));
    }

    @Test
    public void trackInfoFallsBackToTheRowWhenNothingCanBeRead() throws Exception {
        AppDriver driver = new AppDriver();
        // The same fallbacks apply: the row's own title and description, then the toast when no
        // item is pending.
        Audio482101Test.checkTrackInfoFallbacks(driver, Audio482099Test.openAndPlay(driver, Audio482107.class, 0));
    }

    /**
     * Checks shared by every section, given only this class.
     */
    @Test
    public void aFreshOpenLeavesPlaybackAlone() throws Exception {
        Audio482104Test.checkAFreshOpenLeavesPlaybackAlone(Audio482107.class);
    }

    @Test
    public void recreatedWhileReadingAssetInfo() throws Exception {
        Audio482104Test.checkRecreatedWhileReadingAssetInfo(Audio482107.class);
    }

    @Test
    public void blinkStopsWithTheScreen() throws Exception {
        Audio482108Test.checkBlinkStopsWithTheScreen(Audio482107.class);
    }
}
