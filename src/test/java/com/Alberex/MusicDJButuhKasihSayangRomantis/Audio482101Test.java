/*
 * Drives section Audio482101 through shared helpers that open the screen, play a row and read the
 * track info dialog. It also offers checkStreamInfo and checkTrackInfoFallbacks, which other
 * section tests reuse. rowItem lays the playlist out before reading a row's item. shown reads a
 * dialog field only when it is visible. dismiss cancels dialog 2 and also removes it, so the next
 * lookup builds it again. checkStreamInfo serves a local status page whose response code can be
 * switched during the test, and counts requests to prove that a failed page is not fetched twice.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Section Audio482101 from the home screen: playback and the track info lookups through its helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio482101Test {

    /** The row's item, with the list laid out so that every row has its view. */
    static AudioItem rowItem(Activity screen, int row) {
        RecyclerView list = AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The casts expect a PlaylistAdapter whose rows hold AudioItem objects; anything else
        // fails with ClassCastException.
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    static String shown(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden or gone field gives null, so callers can assert that a field was not shown; a
        // visible field is expected to be a TextView.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Closes the track info dialog. Robolectric prepares a managed dialog only when it creates it,
     * so the dialog is also removed, as the next showing must show the new fields.
     */
    static void dismiss(Activity screen, Dialog dialog) {
        dialog.cancel();
        screen.removeDialog(2);
    }

    /**
     * The live row's info comes from its server's status page; a page that fails is remembered
     * and not asked for again.
     */
    static void checkStreamInfo(AppDriver driver, Activity screen) throws Exception {
        // requests counts each hit on the status page. status is a one-element array because the
        // handler lambda can only capture effectively final locals, and it must see the code
        // changed later.
        final AtomicInteger requests = new AtomicInteger();
        final int[] status = {200};
        // Port 0 lets the system pick a free port, read back through getAddress; a backlog of 0
        // takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is counted, so the request counts asserted below show that the screen asks
        // for that page on the stream's host and port, not for /live.
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // The body holds comma-separated values; the checks below rely on its last value being
            // the song title and on 128 showing as the bitrate.
            byte[] body = "<body>5,1,9,100,4,128,Song A</body>".getBytes(StandardCharsets.UTF_8);
            // The body is written whatever the status, so a failure is signalled only by the code.
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The live stream is expected to be the last row: item count minus one.
            int row = ((RecyclerView) AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class))
                    .getAdapter().getItemCount() - 1;
            AudioItem live = rowItem(screen, row);
            assertEquals("Live stream", live.title);
            live.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";

            // With a 200 page, the title gains the song after a blank line.
            assertEquals("Live stream\n\nSong A", Audio482099Test.trackInfoTitle(driver, screen, row));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(shown(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
            assertEquals("Placeholder live stream", shown(dialog, R.id.description_text));
            dismiss(screen, dialog);

            // From here the page answers 404, so the second lookup shows the bare title and makes
            // the second request.
            status[0] = 404;
            assertEquals("Live stream", Audio482099Test.trackInfoTitle(driver, screen, row));
            dismiss(screen, ShadowDialog.getLatestDialog());
            assertEquals(2, requests.get());

            // The third lookup leaves the count at 2, because the failed page is not asked for
            // again.
            assertEquals("Live stream", Audio482099Test.trackInfoTitle(driver, screen, row));
            assertEquals(2, requests.get());
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    /**
     * An asset that cannot be opened still shows the row's own title and description; a progress
     * dialog with no pending item gives a message.
     */
    static void checkTrackInfoFallbacks(AppDriver driver, Activity screen) throws Exception {
        // An asset name that cannot be opened makes the read fail; the dialog then falls back to
        // the row's title and description and hides the artist.
        rowItem(screen, 0).url = "missing.ogg";
        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Placeholder clip", shown(dialog, R.id.description_text));
        assertEquals(null, shown(dialog, R.id.artist_text));
        dismiss(screen, dialog);

        // Dialog 3 shown directly, with no item pending, must end in the toast; pump keeps running
        // until the text matches or its 20000 limit passes.
        screen.showDialog(3);
        assertTrue(driver.pump(20000, () -> "Unable to get track info.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void opensFromHomePlaysARowAndShowsItsTrackInfo() throws Exception {
        AppDriver driver = new AppDriver();
        // The section opens with row 0 playing, so the now-playing title and the info dialog title
        // both name the first row.
        Activity screen = Audio482099Test.openAndPlay(driver, Audio482101.class, 0);
        assertEquals("Silence 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
    }

    @Test
    public void liveStreamInfoComesFromItsStatusPage() throws Exception {
        AppDriver driver = new AppDriver();
        // The check helpers take a screen that is already open and playing, so each section passes
        // its own class.
        checkStreamInfo(driver, Audio482099Test.openAndPlay(driver, Audio482101.class, 0));
    }

    @Test
    public void trackInfoFallsBackToTheRowWhenNothingCanBeRead() throws Exception {
        AppDriver driver = new AppDriver();
        checkTrackInfoFallbacks(driver, Audio482099Test.openAndPlay(driver, Audio482101.class, 0));
    }

    /**
     * The remaining tests run checks shared by every section, given only the activity class.
     */
    @Test
    public void aFreshOpenLeavesPlaybackAlone() throws Exception {
        Audio482104Test.checkAFreshOpenLeavesPlaybackAlone(Audio482101.class);
    }

    @Test
    public void recreatedWhileReadingAssetInfo() throws Exception {
        Audio482104Test.checkRecreatedWhileReadingAssetInfo(Audio482101.class);
    }

    @Test
    public void blinkStopsWithTheScreen() throws Exception {
        Audio482108Test.checkBlinkStopsWithTheScreen(Audio482101.class);
    }
}
