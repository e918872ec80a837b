/*
 * Tests section Audio482106 through the shared openAndPlay and trackInfoTitle helpers and its own
 * dialog id constants. It covers asset tags, a failing live status page and the fallbacks when an
 * asset cannot be read. The screen's recyclerView, lastBadUrl and gettingTrackItem fields are read
 * directly to check the state the screen keeps. The status server always answers 404 with no body
 * and counts requests, so a second lookup that adds none shows the failure was recorded.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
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

/** Section Audio482106 from the home screen: playback and the track info its helper files show. */
@RunWith(RobolectricTestRunner.class)
public class Audio482106Test {

    private static AudioItem item(Activity screen, int row) {
        // The row's item is read straight from the adapter, without laying the list out first.
        RecyclerView list = AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** The asset's tags reach the dialog through AssetInfoTask and Audio482106TrackInfoResultListener. */
    @Test
    public void opensFromHomePlaysARowAndShowsItsTrackInfo() throws Exception {
        // Every descriptor maps to "asset", so the artist registered next is returned for
        // whichever asset is read.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        AppDriver driver = new AppDriver();
        Activity screen = Audio482099Test.openAndPlay(driver, Audio482106.class, 1);
        // Row 1 was played, so the now-playing title names the second clip while the info asked
        // for is row 0's.
        assertEquals("Silence 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        assertEquals("Some Artist", Audio482099Test.shownTrackInfo(driver, R.id.artist_text));
        // Only the artist was registered, so the album field stays hidden.
        assertNull(Audio482099Test.shownTrackInfo(driver, R.id.album_text));
        assertEquals("Placeholder clip", Audio482099Test.shownTrackInfo(driver, R.id.description_text));
    }

    /** A status page that fails (-1) is recorded by Audio482106StreamInfoListener and not asked for again. */
    @Test
    public void aFailingStreamIsRecordedAndNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            AppDriver driver = new AppDriver();
            Audio482106 screen = (Audio482106) Audio482099Test.openAndPlay(driver, Audio482106.class, 0);
            // The live stream is taken to be the last row.
            int row = screen.recyclerView.getAdapter().getItemCount() - 1;
            AudioItem live = item(screen, row);
            live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

            assertEquals("Live stream", Audio482099Test.trackInfoTitle(driver, screen, row));
            assertEquals(live.url, screen.lastBadUrl);
            // After a failed page the shoutcast field is hidden.
            assertNull(Audio482099Test.shownTrackInfo(driver, R.id.shoutcast_text));
            // Robolectric prepares a managed dialog only when it creates it: drop the shown one.
            ShadowDialog.getLatestDialog().cancel();
            // Without this, the next showing would reuse the dialog prepared before and miss the
            // new fields.
            screen.removeDialog(Audio482106.DIALOG_TRACK_INFO);
            assertEquals("Live stream", Audio482099Test.trackInfoTitle(driver, screen, row));
            // Still one request: the second lookup used the recorded failure.
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    /** An asset that cannot be opened shows the row's own texts (Audio482106ShowTrackInfoRunnable); no pending item ends in a message (Audio482106TrackInfoErrorRunnable). */
    @Test
    public void aMissingAssetShowsItsOwnInfoAndNoPendingItemTellsTheUser() throws Exception {
        AppDriver driver = new AppDriver();
        Audio482106 screen = (Audio482106) Audio482099Test.openAndPlay(driver, Audio482106.class, 1);
        item(screen, 0).url = "missing.ogg";
        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        assertEquals("Placeholder clip", Audio482099Test.shownTrackInfo(driver, R.id.description_text));
        assertNull(Audio482099Test.shownTrackInfo(driver, R.id.artist_text));
        // No item is left pending after the lookup, so showing the progress dialog next has
        // nothing to fetch.
        assertNull(screen.gettingTrackItem);

        ShadowDialog.getLatestDialog().dismiss();
        // Clearing earlier toasts ensures the assertion sees only the toast from this showing.
        ShadowToast.reset();
        screen.showDialog(Audio482106.DIALOG_GETTING_TRACK_INFO);
        // settle lets the posted error work run before the toast is read.
        driver.settle(100);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The remaining checks are shared by every section and need only its class.
     */
    @Test
    public void aFreshOpenLeavesPlaybackAlone() throws Exception {
        Audio482104Test.checkAFreshOpenLeavesPlaybackAlone(Audio482106.class);
    }

    @Test
    public void recreatedWhileReadingAssetInfo() throws Exception {
        Audio482104Test.checkRecreatedWhileReadingAssetInfo(Audio482106.class);
    }

    @Test
    public void blinkStopsWithTheScreen() throws Exception {
        Audio482108Test.checkBlinkStopsWithTheScreen(Audio482106.class);
    }
}
