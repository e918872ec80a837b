package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Section Audio482104 from the home screen: playback and the track info its helper files show. */
@RunWith(RobolectricTestRunner.class)
public class Audio482104Test {

    /**
     * Text of the view in the latest dialog, or null when the view is hidden, so a null check
     * means hidden. Throws if no dialog is shown or if the view is not a TextView.
     */
    private static String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Row item from the first RecyclerView under the screen's decor view; its adapter must be a
     * PlaylistAdapter.
     */
    private static AudioItem item(Activity screen, int row) {
        RecyclerView list = AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class);
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(row);
    }

    /** Lays the list out with the given row on screen, so its context menu can be opened. */
    private static void showRow(Activity screen, int row) {
        RecyclerView list = AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class);
        // The scroll takes effect only on the next layout, hence the measure and layout at a fixed
        // 1080 by 1920 right after it.
        list.scrollToPosition(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * Opening the screen afresh while it plays its second track leaves that track playing, also
     * when the playlist comes before the service connection (a local broadcast already waiting
     * carries it ahead, as when the service binds slowly).
     */
    static void checkAFreshOpenLeavesPlaybackAlone(Class<? extends Activity> section) throws Exception {
        AppDriver driver = new AppDriver();
        Audio482099Test.openAndPlay(driver, section, 1);
        AudioService player = driver.service(new ComponentName(driver.app, AudioService.class));
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(driver.app);
        // The receiver does nothing, but sendBroadcast queues nothing unless some receiver
        // matches.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }, new IntentFilter("waiting"));
        // LocalBroadcastManager delivers its queue in one pass on the main looper. This pending
        // broadcast makes the playlist broadcast sent next go out in that same pass, ahead of the
        // service connection.
        broadcasts.sendBroadcast(new Intent("waiting"));
        // The screen is only created and started, so it has no service connection yet when the
        // playlist arrives.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(section).create().start();
        // The playlist manager loads the list and sends it while the connection is still to come.
        Intent load = shadowOf(driver.app).getNextStartedService();
        // Robolectric records started services without running them, so the command is run here by
        // hand.
        driver.service(load.getComponent()).onStartCommand(load, 0, 1);
        // A real sleep runs no main looper task, so whatever the loader sends stays queued until
        // the screen resumes.
        Thread.sleep(2000);
        controller.postCreate(null).resume().visible();
        driver.settle(1000);
        assertTrue(player.isPlaying());
        // Index 1 is the second track; a fresh open must not move playback back to row 0.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        // Stopped, the screen takes no broadcast that comes after the test.
        controller.pause().stop();
    }

    /** Recreated while an asset's info is read, the screen restores the progress dialog before its playlist is back. */
    static void checkRecreatedWhileReadingAssetInfo(Class<? extends Activity> section) throws Exception {
        // Every data source reports a 60000 ms clip with no preparation delay; the shadow player
        // rejects sources it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppDriver driver = new AppDriver().bindAll();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(section).setup();
        RecyclerView list = AppDriver.find(controller.get().getWindow().getDecorView(), RecyclerView.class);
        // Polls for up to 20 s until the playlist has rows, since the track info menu needs one.
        assertTrue(driver.pump(20000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0));
        // The asset's tags are held back, so the screen is recreated while the fetch is pending.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        Audio482099Test.selectTrackInfo(controller.get(), 0);
        controller.recreate();
        // Restores the default executor so that tasks after the recreate run again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Robolectric keeps managed dialogs out of the saved state: the progress dialog is
        // restored here as Android restores it, before the playlist is back.
        controller.get().showDialog(3);
        assertEquals("Silence 1", Audio482099Test.shownTrackInfo(driver, R.id.title_text));
        controller.pause().stop();
    }

    @Test
    public void playsARowAndShowsTheAssetTags() throws Exception {
        // Every file descriptor source reads as the key "asset", so the asset read finds the
        // metadata added under that key.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        AppDriver driver = new AppDriver();
        Activity screen = Audio482099Test.openAndPlay(driver, Audio482104.class, 1);
        // Row 1 was played, so the title shows row 1's item.
        assertEquals(item(screen, 1).title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        assertEquals("Some Artist", shown(R.id.artist_text));
        assertEquals("Placeholder clip", shown(R.id.description_text));
    }

    @Test
    public void aFailingStreamIsRecordedAndNotAskedAgain() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes a free port; the URL is built from the bound address.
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
            // The context menu opens only on a laid-out row.
            showRow(screen, row);

            // The 404 (-1) reaches StreamResultListener, which records the stream; the dialog shows
            // the title alone.
            assertEquals("Live stream", Audio482099Test.trackInfoTitle(driver, screen, row));
            assertEquals(live.url, screen.lastBadUrl);
            ShadowDialog.getLatestDialog().dismiss();
            showRow(screen, row);
            assertEquals("Live stream", Audio482099Test.trackInfoTitle(driver, screen, row));
            // One request only: the second lookup finds the URL in lastBadUrl and does not ask the
            // server.
            assertEquals(1, requests.get());
            assertEquals(null, shown(R.id.shoutcast_text));
        } finally {
            // Kept in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aMissingAssetShowsItsOwnInfoAndNoPendingItemTellsTheUser() throws Exception {
        AppDriver driver = new AppDriver();
        Audio482104 screen = (Audio482104) Audio482099Test.openAndPlay(driver, Audio482104.class, 1);
        // The asset cannot be opened, so the dialog falls back to the row's own title and
        // description.
        item(screen, 0).url = "missing.ogg";
        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        assertEquals("Placeholder clip", shown(R.id.description_text));
        assertEquals(null, shown(R.id.artist_text));

        ShadowDialog.getLatestDialog().dismiss();
        // With no pending item the progress dialog gives way to Audio482104TrackInfoErrorRunnable.
        ShadowToast.reset();
        screen.showDialog(3);
        // Runs the posted error runnable.
        driver.settle(100);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFreshOpenLeavesPlaybackAlone() throws Exception {
        checkAFreshOpenLeavesPlaybackAlone(Audio482104.class);
    }

    @Test
    public void recreatedWhileReadingAssetInfo() throws Exception {
        checkRecreatedWhileReadingAssetInfo(Audio482104.class);
    }

    @Test
    public void blinkStopsWithTheScreen() throws Exception {
        Audio482108Test.checkBlinkStopsWithTheScreen(Audio482104.class);
    }
}
