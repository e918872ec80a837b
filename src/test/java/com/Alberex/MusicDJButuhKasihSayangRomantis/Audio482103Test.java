/*
 * Tests section Audio482103: playing a row, saving the shuffle mode, showing asset tags, a live
 * stream's status page and the fallbacks when nothing can be read. Private helpers read the latest
 * dialog, reopen the info dialog after removing the cached one, and find a row by its title
 * through the playlist adapter. The status-page test answers 200 only to the first request and 404
 * after that. It counts requests to show that a failed URL is kept in lastBadUrl and is not
 * fetched again.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Section Audio482103 from the home screen: playback, its saved shuffle mode and its track info helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio482103Test {

    private static String shown(int id) {
        // Reads whichever dialog Robolectric saw last, so it must be called while the info dialog
        // is the newest one.
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Null means the field is hidden or gone.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Closes the info dialog, then opens the row's info again and returns its title. The dialog is
     * removed too: Robolectric prepares a managed dialog only when it creates it.
     */
    private static String reopenInfo(AppDriver driver, Activity screen, int row) throws Exception {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
        return Audio482099Test.trackInfoTitle(driver, screen, row);
    }

    private static PlaylistAdapter adapter(Activity screen) {
        // The adapter is looked up on each call rather than kept, so it always follows the list in
        // the current window.
        return (PlaylistAdapter) AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class).getAdapter();
    }

    private static int row(Activity screen, String title) {
        // A linear scan by title, where the first match wins if titles repeat; a missing title
        // throws an AssertionError that names it.
        for (int i = 0; i < adapter(screen).getItemCount(); i++) {
            if (title.equals(((AudioItem) adapter(screen).getItem(i)).title)) {
                return i;
            }
        }
        throw new AssertionError(title);
    }

    @Test
    public void playsARowSavesShuffleAndShowsTheAssetTags() throws Exception {
        // Every file descriptor that is read maps to the key "asset", so the artist registered
        // next is returned for any asset row.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        AppDriver driver = new AppDriver();
        Activity screen = Audio482099Test.openAndPlay(driver, Audio482103.class, 1);
        TextView title = screen.findViewById(R.id.track_title);
        // Row 1 was played, so pump waits up to its limit for the title view to show the second
        // clip.
        assertTrue(driver.pump(20000, () -> "Silence 2".equals(title.getText().toString())));

        // Clicking the shuffle indicator must store the mode at once, under PLAYLIST_MODE in the
        // preferences file named after AudioActivity.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        // The asset's tags come through Audio482103TrackInfoResultListener, which shows them.
        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        // The artist comes from the metadata registered for "asset".
        assertEquals("Some Artist", shown(R.id.artist_text));
    }

    @Test
    public void liveStreamInfoAndAFailedStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is the same on every request; only the status differs.
            byte[] page = "<body>7,1,9,100,5,128,Some Song</body>".getBytes("UTF-8");
            // incrementAndGet returns 1 only on the first request, so the first gets 200 and every
            // later one 404.
            exchange.sendResponseHeaders(requests.incrementAndGet() == 1 ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            AppDriver driver = new AppDriver();
            Activity screen = Audio482099Test.openAndPlay(driver, Audio482103.class, 0);
            // The live row is found by its title, not by position.
            int row = row(screen, "Live stream");
            AudioItem live = (AudioItem) adapter(screen).getItem(row);
            live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

            String title = Audio482099Test.trackInfoTitle(driver, screen, row);
            // startsWith and endsWith leave the separator between title and song unchecked; the
            // message shows the actual title on failure.
            assertTrue(title, title.startsWith("Live stream") && title.endsWith("Some Song"));
            assertTrue(shown(R.id.shoutcast_text).contains("128"));

            // A 404 (-1) is remembered, and the next request shows the title without asking again.
            assertEquals("Live stream", reopenInfo(driver, screen, row));
            assertEquals(live.url, ((Audio482103) screen).lastBadUrl);
            assertEquals("Live stream", reopenInfo(driver, screen, row));
            // Two requests, the success and the 404; the third lookup asked nothing.
            assertEquals(2, requests.get());
            // With no stream info, the shoutcast field is hidden.
            assertEquals(null, shown(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void missingAssetShowsItsOwnInfoAndNoPendingItemTellsTheUser() throws Exception {
        AppDriver driver = new AppDriver();
        // Row 1 plays while row 0 is the one asked about.
        Audio482103 screen = (Audio482103) Audio482099Test.openAndPlay(driver, Audio482103.class, 1);
        ((AudioItem) adapter(screen).getItem(0)).url = "missing.ogg";
        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        assertEquals("Placeholder clip", shown(R.id.description_text));

        ShadowDialog.getLatestDialog().dismiss();
        screen.showDialog(3);
        // settle lets posted work run; afterwards the activity holds no dialog 3, and the toast
        // shows the string resource.
        driver.settle(100);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * These checks are shared by every section and take only the class.
     */
    @Test
    public void aFreshOpenLeavesPlaybackAlone() throws Exception {
        Audio482104Test.checkAFreshOpenLeavesPlaybackAlone(Audio482103.class);
    }

    @Test
    public void recreatedWhileReadingAssetInfo() throws Exception {
        Audio482104Test.checkRecreatedWhileReadingAssetInfo(Audio482103.class);
    }

    @Test
    public void blinkStopsWithTheScreen() throws Exception {
        Audio482108Test.checkBlinkStopsWithTheScreen(Audio482103.class);
    }
}
