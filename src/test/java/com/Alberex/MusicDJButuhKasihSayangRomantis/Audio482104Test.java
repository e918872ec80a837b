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
import java.util.concurrent.atomic.AtomicInteger;

/** Section Audio482104 from the home screen: playback and the track info its helper files show. */
@RunWith(RobolectricTestRunner.class)
public class Audio482104Test {

    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static AudioItem item(Activity screen, int row) {
        RecyclerView list = AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Lays the list out with the given row on screen, so its context menu can be opened. */
    private static void showRow(Activity screen, int row) {
        RecyclerView list = AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class);
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void playsARowAndShowsTheAssetTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        AppDriver driver = new AppDriver();
        Activity screen = Audio482099Test.openAndPlay(driver, Audio482104.class, 1);
        assertEquals(item(screen, 1).title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        assertEquals("Some Artist", shown(R.id.artist_text));
        assertEquals("Placeholder clip", shown(R.id.description_text));
    }

    @Test
    public void aFailingStreamIsRecordedAndNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            AppDriver driver = new AppDriver();
            Audio482104 screen = (Audio482104) Audio482099Test.openAndPlay(driver, Audio482104.class, 0);
            int row = screen.recyclerView.getAdapter().getItemCount() - 1;
            AudioItem live = item(screen, row);
            live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            showRow(screen, row);

            // The 404 (-1) reaches StreamResultListener, which records the stream; the dialog shows
            // the title alone.
            assertEquals("Live stream", Audio482099Test.trackInfoTitle(driver, screen, row));
            assertEquals(live.url, screen.lastBadHtml);
            ShadowDialog.getLatestDialog().dismiss();
            showRow(screen, row);
            assertEquals("Live stream", Audio482099Test.trackInfoTitle(driver, screen, row));
            assertEquals(1, requests.get());
            assertEquals(null, shown(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aMissingAssetShowsItsOwnInfoAndNoPendingItemTellsTheUser() throws Exception {
        AppDriver driver = new AppDriver();
        Audio482104 screen = (Audio482104) Audio482099Test.openAndPlay(driver, Audio482104.class, 1);
        item(screen, 0).url = "missing.ogg";
        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        assertEquals("Placeholder clip", shown(R.id.description_text));
        assertEquals(null, shown(R.id.artist_text));

        ShadowDialog.getLatestDialog().dismiss();
        // With no pending item the progress dialog gives way to Audio482104TrackInfoErrorRunnable.
        ShadowToast.reset();
        screen.showDialog(3);
        driver.settle(100);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
