package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The program's start (left out of the test run): launches the home screen under Robolectric and
 * prints what it shows. -Dsection=N opens the home screen's entry N (0-based), -Drow=N then taps
 * row N of that section's playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver driver = new AppDriver();
        // The host's player (Robolectric's MediaPlayer) plays every source as a minute of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Activity screen = driver.launch();
        driver.settle(200);
        System.out.println(AppDriver.describe(screen));
        // Without a section, the run ends after printing the home screen.
        String section = System.getProperty("section", "");
        if (section.isEmpty()) {
            return;
        }
        driver.bindAll();
        // A section value that is not an integer makes parseInt throw NumberFormatException.
        driver.tapRow(screen, Integer.parseInt(section));
        // From here on, screen is whatever openStarted returns, so the row tap and the prints act
        // on it, not on the home screen.
        screen = driver.openStarted();
        driver.settle(2000);
        System.out.println(AppDriver.describe(screen));
        String row = System.getProperty("row", "");
        if (!row.isEmpty()) {
            driver.tapRow(screen, Integer.parseInt(row));
            driver.settle(2000);
            System.out.println(AppDriver.describe(screen));
        }
    }
}
