package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Section Audio482099 from the home screen: its playlist, playback and track info. */
@RunWith(RobolectricTestRunner.class)
public class Audio482099Test {

    /**
     * Opens the section from its home-screen entry, waits for its playlist, plays the given row
     * and returns the screen once the player plays it and the controls show Playing.
     */
    static Activity openAndPlay(AppDriver driver, Class<? extends Activity> section, int row) throws Exception {
        // Every data source reports a 60000 ms clip that prepares with no delay, so the shadow
        // player can play any row.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        driver.bindAll();
        Activity home = driver.launch();
        // The home row tapped is the class name's index in activity_000_targets, so that array
        // must list sections in the same order as the home rows.
        driver.tapRow(home, Arrays.asList(home.getResources().getStringArray(R.array.activity_000_targets))
                .indexOf(section.getName()));
        Activity screen = driver.openStarted();
        assertEquals(section, screen.getClass());
        RecyclerView list = AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class);
        // The row must exist in the adapter before it is tapped; playlists can arrive after the
        // screen opens.
        assertTrue(driver.pump(20000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > row));

        driver.tapRow(screen, row);
        AudioService player = driver.service(new ComponentName(driver.app, AudioService.class));
        View pause = screen.findViewById(R.id.pause);
        // All three must hold together. The service playing some other index, or the pause button
        // not yet shown, means the tap has not taken effect.
        assertTrue(driver.pump(20000, () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == row
                && pause.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        return screen;
    }

    /** Picks "Track info" in a row's context menu. */
    static void selectTrackInfo(Activity screen, int row) {
        RecyclerView list = AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class);
        // Without a measure and layout pass the list binds no rows, and
        // findViewHolderForAdapterPosition would return null for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the row's context menu the way a long press would, without needing touch events.
        list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            // Matched by title against the string resource. If several items match, the last one
            // wins.
            if (screen.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle())) {
                trackInfo = menu.getItem(i);
            }
        }
        assertNotNull(trackInfo);
        // Sent straight to the activity's handler, as if the user had picked the item.
        screen.onContextItemSelected(trackInfo);
    }

    /** Waits for the track info dialog and returns the text of one of its fields. */
    static String shownTrackInfo(AppDriver driver, int fieldId) throws Exception {
        // Requiring title_text skips a dialog that is showing but has no track fields.
        assertTrue(driver.pump(20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView field = (TextView) dialog.findViewById(fieldId);
        // A hidden field reads as null, so a tag the track lacks can be checked with assertNull.
        return field.getVisibility() == View.VISIBLE ? field.getText().toString() : null;
    }

    /** Picks "Track info" in a row's context menu and returns the track info dialog's title. */
    static String trackInfoTitle(AppDriver driver, Activity screen, int row) throws Exception {
        selectTrackInfo(screen, row);
        return shownTrackInfo(driver, R.id.title_text);
    }

    @Test
    public void opensFromHomePlaysARowAndShowsItsTrackInfo() throws Exception {
        AppDriver driver = new AppDriver();
        Activity screen = openAndPlay(driver, Audio482099.class, 1);
        assertEquals("Silence 2", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // Row 1 is playing while row 0's info is asked for: the dialog describes the chosen row,
        // not the playing one.
        assertEquals("Silence 1", trackInfoTitle(driver, screen, 0));
        assertEquals("Placeholder clip", shownTrackInfo(driver, R.id.description_text));
    }

    @Test
    public void trackInfoCallbacksShowTagsSkipAFailedStreamAndFallBack() throws Exception {
        AppDriver driver = new AppDriver();
        Audio482099 screen = (Audio482099) openAndPlay(driver, Audio482099.class, 0);
        Playlist playlist = ((AudioService) driver.service(new ComponentName(driver.app, AudioService.class))).getPlaylist();
        AudioItem clip = playlist.getItem(0);

        // File tags reach the dialog.
        TrackInfo tags = new TrackInfo();
        tags.artist = "Nobody";
        // Only the artist is set, so the album field must stay hidden.
        new TrackInfoLoadedListener(screen, clip).onTrackInfo(tags);
        assertEquals("Nobody", shownTrackInfo(driver, R.id.artist_text));
        assertNull(shownTrackInfo(driver, R.id.album_text));
        // Robolectric prepares a managed dialog only when it creates it, so the next one is new.
        screen.removeDialog(Audio482099.DIALOG_TRACK_INFO);

        // Only ERROR_UNREACHABLE and ERROR_NO_INFO mark a stream as failed; a failed stream is not asked again.
        AudioItem stream = playlist.getItem(3);
        StreamInfoDownloadCallback callback = new StreamInfoDownloadCallback(screen, stream);
        // ERROR_BAD_URL leaves lastBadUrl unset; only the next call records the stream.
        callback.onError(stream.url, StreamInfoTask.ERROR_BAD_URL);
        assertNull(screen.lastBadUrl);
        callback.onError(stream.url, StreamInfoTask.ERROR_UNREACHABLE);
        selectTrackInfo(screen, 3);
        // No lookup task is started for a stream already recorded as failed, and the dialog falls
        // back to the item's title.
        assertNull(screen.trackInfoTask);
        assertEquals("Live stream", shownTrackInfo(driver, R.id.title_text));

        // An asset that cannot be opened shows the item's own title and description.
        screen.removeDialog(Audio482099.DIALOG_TRACK_INFO);
        // The playlist folder no longer resolves, so opening the asset fails.
        playlist.folder = "missing";
        selectTrackInfo(screen, 0);
        assertNull(screen.trackInfoTask);
        assertEquals("Placeholder clip", shownTrackInfo(driver, R.id.description_text));

        // The progress dialog with no pending item closes with an error.
        screen.showDialog(Audio482099.DIALOG_DOWNLOADING);
        // Gives the progress dialog time to run and show its toast before the toast is read.
        driver.settle(100);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFreshOpenLeavesPlaybackAlone() throws Exception {
        Audio482104Test.checkAFreshOpenLeavesPlaybackAlone(Audio482099.class);
    }

    @Test
    public void recreatedWhileReadingAssetInfo() throws Exception {
        Audio482104Test.checkRecreatedWhileReadingAssetInfo(Audio482099.class);
    }

    @Test
    public void blinkStopsWithTheScreen() throws Exception {
        Audio482108Test.checkBlinkStopsWithTheScreen(Audio482099.class);
    }
}
