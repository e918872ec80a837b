/*
 * Drives the Audio482108 screen under Robolectric and checks which row plays, what the track info
 * dialog shows, and how the live row's status-page lookup behaves against a local HTTP server. The
 * screen is opened either through shared helpers of Audio482099Test or from the home list. The
 * private helpers read the title view and the playlist adapter found in the decor view.
 * checkBlinkStopsWithTheScreen is static, so other section tests call it with their own screen
 * class. Tests that start the player themselves first give ShadowMediaPlayer a 60-second media
 * info.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/** Section Audio482108 from the home screen: auto-play, playback and the track info lookups through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio482108Test {

    /**
     * Reads the current text of the screen's track_title view; if no view has that id, the cast
     * value is null and getText throws NullPointerException.
     */
    private static String trackTitle(Activity screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    /**
     * Finds a RecyclerView anywhere under the decor view through AppDriver.find and returns its
     * adapter, which can still be null; the pump in checkBlinkStopsWithTheScreen tests for that
     * null before asking for the count.
     */
    private static RecyclerView.Adapter<?> rows(Activity screen) {
        return AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class).getAdapter();
    }

    private static int rowCount(Activity screen) {
        return rows(screen).getItemCount();
    }

    /**
     * Casts to PlaylistAdapter, so this only works for screens whose list uses that adapter; tests
     * set the url of the returned item before asking the screen for its info.
     */
    private static AudioItem rowItem(Activity screen, int row) {
        return (AudioItem) ((PlaylistAdapter) rows(screen)).getItem(row);
    }

    /** Whether the view hides at least once in a second (the blink turns every half second). */
    private static boolean blinks(View view) {
        // Starts false and ORs in each sample, so one hidden sample out of four is enough; four
        // 250 ms steps span one second, two turns of a half-second blink.
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            // Moves the paused main looper's clock forward 250 ms and runs whatever falls due, so
            // the blink's scheduled toggles run without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            hidden |= view.getVisibility() != View.VISIBLE;
        }
        return hidden;
    }

    /** The time blinks while paused, stops when the screen stops and blinks again when it starts again. */
    static void checkBlinkStopsWithTheScreen(Class<? extends Activity> section) throws Exception {
        // MediaInfo(60000, 0) makes every source last 60000 ms with no preparation delay, so the
        // track is still playing when the pause is sent.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppDriver driver = new AppDriver().bindAll();
        // setup() runs create, start, postCreate, resume and visible, so the screen is live and
        // can later take the stop and restart below.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(section).setup();
        Activity screen = controller.get();
        // The null check comes first because rowCount would throw on a screen whose list has no
        // adapter yet; row 0 must exist before it is tapped.
        assertTrue(driver.pump(20000, () -> rows(screen) != null && rowCount(screen) > 0));
        driver.tapRow(screen, 0);
        // The AudioService started by the tap is fetched so its isPlaying and isPaused states can
        // be polled.
        AudioService player = driver.service(new ComponentName(driver.app, AudioService.class));
        assertTrue(driver.pump(20000, player::isPlaying));
        screen.findViewById(R.id.pause).performClick();
        assertTrue(driver.pump(20000, player::isPaused));
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current-time view must go hidden at least once within one second.
        assertTrue(blinks(time));

        // With the activity paused and stopped, assertFalse means the view stayed VISIBLE in all
        // four quarter-second samples, so the blink must not run.
        controller.pause().stop();
        assertFalse(blinks(time));
        // restart() runs onRestart and onStart before resume(); the returning blink is pumped for
        // rather than sampled once, so it may take some time to come back.
        controller.restart().resume();
        assertTrue(driver.pump(20000, () -> blinks(time)));
        // Stopped, the screen takes no broadcast that comes after the test.
        controller.pause().stop();
    }

    @Test
    public void opensFromHomePlaysARowAndShowsItsTrackInfo() throws Exception {
        AppDriver driver = new AppDriver();
        // Plays row 1, whose title must show as "Silence 2", then asks for row 0's info, which
        // must say "Silence 1": the dialog follows the chosen row, not the playing one.
        Activity screen = Audio482099Test.openAndPlay(driver, Audio482108.class, 1);
        assertEquals("Silence 2", trackTitle(screen));
        Audio482099Test.selectTrackInfo(screen, 0);
        assertEquals("Silence 1", Audio482099Test.shownTrackInfo(driver, R.id.title_text));
    }

    @Test
    public void aFreshLaunchPlaysTheFirstRowUntouched() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppDriver driver = new AppDriver().bindAll();
        Activity home = driver.launch();
        // Taps the home row at the position of this section's class name in
        // R.array.activity_000_targets; indexOf gives -1 when the name is missing, so the array
        // must list the class.
        driver.tapRow(home, Arrays.asList(home.getResources().getStringArray(R.array.activity_000_targets))
                .indexOf(Audio482108.class.getName()));
        Activity screen = driver.openStarted();
        View pause = screen.findViewById(R.id.pause);
        // No row is tapped on this screen, so a visible pause button and the first row's title
        // show that playback started on its own.
        assertTrue(driver.pump(20000, () -> pause.getVisibility() == View.VISIBLE));
        assertEquals("Silence 1", trackTitle(screen));
    }

    /** The live row's info comes from its status page; a page that fails is remembered and not asked for again. */
    @Test
    public void liveStreamInfoComesFromItsStatusPage() throws Exception {
        AppDriver driver = new AppDriver();
        Activity screen = Audio482099Test.openAndPlay(driver, Audio482108.class, 0);
        AtomicInteger requests = new AtomicInteger();
        // A one-element array lets the handler lambda, which may only capture effectively final
        // locals, see the later switch to 404.
        int[] status = {200};
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the live row's url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, and HttpServer answers 404 on any other path, so the test passes
        // only if the lookup asks for /7.html on the stream url's host and port.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = "<body>5,1,9,100,4,128,Song A</body>".getBytes(StandardCharsets.UTF_8);
            // Sends the current status with the full body length, even for 404, and counts each
            // request so the test can tell how many lookups reached the server.
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The live row is the last one: with four rows, index 3.
            int row = rowCount(screen) - 1;
            AudioItem live = rowItem(screen, row);
            assertEquals("Live stream", live.title);
            live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Audio482099Test.selectTrackInfo(screen, row);
            // With status 200, the dialog title is the row title, a blank line, then the page's
            // last field.
            assertEquals("Live stream\n\nSong A", Audio482099Test.shownTrackInfo(driver, R.id.title_text));
            assertTrue(Audio482099Test.shownTrackInfo(driver, R.id.shoutcast_text).contains("128"));

            // From here on the page fails. Each of the two asks below must show only the row
            // title, and the counter must end at 2: the success plus one failed fetch. The second
            // failed ask never reaches the server.
            status[0] = 404;
            for (int i = 0; i < 2; i++) {
                // Robolectric prepares a managed dialog only when it creates it: drop the shown one.
                ShadowDialog.getLatestDialog().cancel();
                screen.removeDialog(2);
                Audio482099Test.selectTrackInfo(screen, row);
                assertEquals("Live stream", Audio482099Test.shownTrackInfo(driver, R.id.title_text));
            }
            assertEquals(2, requests.get());
        } finally {
            // stop(0) closes the server at once, even when an assertion above has failed.
            server.stop(0);
        }
    }

    /** An asset that cannot be opened shows the row's own texts; a progress dialog with nothing pending goes with a message. */
    @Test
    public void trackInfoFallsBackToTheRowWhenNothingCanBeRead() throws Exception {
        AppDriver driver = new AppDriver();
        Activity screen = Audio482099Test.openAndPlay(driver, Audio482108.class, 0);
        // A url naming no asset makes the read fail, so the dialog shows the row's own title and
        // description and no artist value.
        rowItem(screen, 0).url = "missing.ogg";
        Audio482099Test.selectTrackInfo(screen, 0);
        assertEquals("Silence 1", Audio482099Test.shownTrackInfo(driver, R.id.title_text));
        assertEquals("Placeholder clip", Audio482099Test.shownTrackInfo(driver, R.id.description_text));
        assertNull(Audio482099Test.shownTrackInfo(driver, R.id.artist_text));
        ShadowDialog.getLatestDialog().cancel();

        // Showing dialog 3 with no item pending must end in the unable_to_get_track_info toast and
        // leave no dialog with id 3 on the activity.
        screen.showDialog(3);
        assertTrue(driver.pump(20000, () -> screen.getString(R.string.unable_to_get_track_info)
                .equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void blinkStopsWithTheScreen() throws Exception {
        checkBlinkStopsWithTheScreen(Audio482108.class);
    }

    @Test
    public void aFreshOpenLeavesPlaybackAlone() throws Exception {
        Audio482104Test.checkAFreshOpenLeavesPlaybackAlone(Audio482108.class);
    }

    @Test
    public void recreatedWhileReadingAssetInfo() throws Exception {
        Audio482104Test.checkRecreatedWhileReadingAssetInfo(Audio482108.class);
    }
}
