/*
 * Tests the Audio482100 section using the Audio482099Test helpers to open it from home, play a row
 * and read the track info dialog. One test registers metadata for assets and checks that the year
 * tag and the item's description reach the dialog. The other covers the failure paths: a stream
 * whose server answers 404, an asset that cannot be opened, and the loading dialog shown with no
 * item waiting. These tests read the screen's own fields and show its dialogs by raw ids, 3 for
 * loading and 2 for track info.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;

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

/** Section Audio482100 from the home screen: playback and the track info its Audio482100*Listener and *Runnable helpers show. */
@RunWith(RobolectricTestRunner.class)
public class Audio482100Test {

    /**
     * A hidden field of the latest dialog reads as null.
     */
    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static AudioItem item(Activity screen, int row) {
        RecyclerView list = AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    @Test
    public void playsARowAndShowsTheAssetTags() throws Exception {
        // Every file-descriptor data source gets the key "asset", so metadata added under that key
        // is returned for any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The asset's year tag becomes 1999, which the year field then shows.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        AppDriver driver = new AppDriver();
        Activity screen = Audio482099Test.openAndPlay(driver, Audio482100.class, 1);
        assertEquals(item(screen, 1).title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        assertEquals("1999", shown(R.id.year_text));
        assertEquals("Placeholder clip", shown(R.id.description_text));
    }

    @Test
    public void aFailingStreamIsRecordedAMissingAssetShowsItsOwnInfoAndNoPendingItemTellsTheUser() throws Exception {
        // The server answers every path with 404 and no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            AppDriver driver = new AppDriver();
            Audio482100 screen = (Audio482100) Audio482099Test.openAndPlay(driver, Audio482100.class, 1);
            // The live stream is the last row of the playlist.
            AudioItem live = item(screen, screen.recyclerView.getAdapter().getItemCount() - 1);
            live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            // The live row's info, asked for directly: the 404 (-1) is recorded by Audio482100StreamInfoListener.
            screen.pendingTrackInfoItem = live;
            // Dialog 3 loads info for the pending item, bypassing the context menu.
            screen.showDialog(3);
            // The wait's result is not asserted; the assertions that follow check the outcome.
            driver.pump(20000, () -> screen.lastBadUrl != null && screen.trackInfoShown);
            assertEquals(live.url, screen.lastBadUrl);
            assertEquals("Live stream", shown(R.id.title_text));
            // Robolectric prepares a managed dialog only when it creates it.
            ShadowDialog.getLatestDialog().dismiss();
            // Removing dialog 2, the track info dialog, makes the next request build it afresh.
            screen.removeDialog(2);

            // This name matches no asset, so reading its tags fails and the item's own title and
            // description are shown.
            item(screen, 0).url = "missing.ogg";
            assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
            assertEquals("Placeholder clip", shown(R.id.description_text));
            // No tags were read, so the artist field stays hidden.
            assertEquals(null, shown(R.id.artist_text));

            ShadowDialog.getLatestDialog().dismiss();
            // Resetting toasts ensures the next check sees only a toast from this step.
            ShadowToast.reset();
            // With no item pending, dialog 3 is expected to close and show the
            // unable-to-get-track-info toast.
            screen.showDialog(3);
            driver.settle(100);
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aFreshOpenLeavesPlaybackAlone() throws Exception {
        Audio482104Test.checkAFreshOpenLeavesPlaybackAlone(Audio482100.class);
    }

    @Test
    public void recreatedWhileReadingAssetInfo() throws Exception {
        Audio482104Test.checkRecreatedWhileReadingAssetInfo(Audio482100.class);
    }

    @Test
    public void blinkStopsWithTheScreen() throws Exception {
        Audio482108Test.checkBlinkStopsWithTheScreen(Audio482100.class);
    }
}
