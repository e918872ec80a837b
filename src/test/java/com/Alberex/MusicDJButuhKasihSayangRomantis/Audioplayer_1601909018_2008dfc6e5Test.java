package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ComponentName;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Section Audioplayer_1601909018_2008dfc6e5 from the home screen: playlist, playback, track info. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1601909018_2008dfc6e5Test {

    @Test
    public void opensFromHomePlaysARowAndShowsItsTrackInfo() throws Exception {
        AppDriver driver = new AppDriver();
        // The last argument is the row to play; row 1 is "Silence 2".
        Activity screen = Audio482099Test.openAndPlay(driver, Audioplayer_1601909018_2008dfc6e5.class, 1);
        assertEquals("Silence 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Row 0's info is opened while row 1 plays.
        assertEquals("Silence 1", Audio482099Test.trackInfoTitle(driver, screen, 0));
        assertEquals("Placeholder clip", Audio482099Test.shownTrackInfo(driver, R.id.description_text));
    }

    @Test
    public void trackInfoCallbacksShowTagsSkipAFailedStreamAndFallBack() throws Exception {
        AppDriver driver = new AppDriver();
        Audioplayer_1601909018_2008dfc6e5 screen = (Audioplayer_1601909018_2008dfc6e5)
                Audio482099Test.openAndPlay(driver, Audioplayer_1601909018_2008dfc6e5.class, 0);
        Playlist playlist = ((AudioService) driver.service(new ComponentName(driver.app, AudioService.class))).getPlaylist();

        // File tags reach the dialog.
        TrackInfo tags = new TrackInfo();
        tags.artist = "Nobody";
        // Tags are handed to the callback directly instead of being read from the asset.
        screen.new TrackInfoCallback(playlist.getItem(0)).onTrackInfo(tags);
        assertEquals("Nobody", Audio482099Test.shownTrackInfo(driver, R.id.artist_text));
        // A tag left unset shows no album line.
        assertNull(Audio482099Test.shownTrackInfo(driver, R.id.album_text));
        // Robolectric prepares a managed dialog only when it creates it, so the next one is new.
        screen.removeDialog(2);

        // Only codes -1 and -3 mark a stream as failed; a failed stream is not asked again.
        AudioItem stream = playlist.getItem(3);
        Audioplayer_1601909018_2008dfc6e5.DownloadCallback callback = screen.new DownloadCallback(stream);
        // A bad URL is not one of the failing codes, so nothing is recorded.
        callback.onError(stream.url, StreamInfoTask.ERROR_BAD_URL);
        assertNull(screen.lastBadUrl);
        callback.onError(stream.url, StreamInfoTask.ERROR_NO_INFO);
        // After the no-info error, selecting the stream starts no task and shows the item's own
        // title.
        Audio482099Test.selectTrackInfo(screen, 3);
        assertNull(screen.trackInfoTask);
        assertEquals("Live stream", Audio482099Test.shownTrackInfo(driver, R.id.title_text));

        // An asset that cannot be opened shows the item's own title and description.
        screen.removeDialog(2);
        // With the folder changed, row 0's asset path can no longer be opened.
        playlist.folder = "missing";
        Audio482099Test.selectTrackInfo(screen, 0);
        assertNull(screen.trackInfoTask);
        assertEquals("Placeholder clip", Audio482099Test.shownTrackInfo(driver, R.id.description_text));

        // The progress dialog with no pending item closes with an error.
        screen.showDialog(3);
        // Gives the dialog time to find nothing pending and post its toast.
        driver.settle(100);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFreshOpenLeavesPlaybackAlone() throws Exception {
        Audio482104Test.checkAFreshOpenLeavesPlaybackAlone(Audioplayer_1601909018_2008dfc6e5.class);
    }

    @Test
    public void recreatedWhileReadingAssetInfo() throws Exception {
        Audio482104Test.checkRecreatedWhileReadingAssetInfo(Audioplayer_1601909018_2008dfc6e5.class);
    }

    @Test
    public void blinkStopsWithTheScreen() throws Exception {
        Audio482108Test.checkBlinkStopsWithTheScreen(Audioplayer_1601909018_2008dfc6e5.class);
    }
}
