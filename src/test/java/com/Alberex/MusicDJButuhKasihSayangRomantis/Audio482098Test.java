/*
 * Drives the Audio482098 section end to end through AppDriver. The covered behaviour is playing a
 * row, shuffle and repeat modes and their saved values, and the track info dialog for an asset, a
 * reachable live stream and an unreachable one. It also covers the ringtone flow through the
 * write-settings and storage-permission steps, and sharing. openAndPlayFirstRow fills the screen
 * and list fields, and row, rowView, pickContextItem and trackInfo all read them, so each test
 * calls it first. Three tests hand the section's class to shared checks in Audio482104Test and
 * Audio482108Test.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The first section, Audio482098, opened from its home-screen entry. */
@RunWith(RobolectricTestRunner.class)
public class Audio482098Test {

    /**
     * Row 3 is the live stream row; the first test checks its title, and openAndPlayFirstRow waits
     * for more than three rows so it exists.
     */
    private static final int STREAM_ROW = 3;
    /**
     * Outcome broadcast actions are this prefix followed by RINGTONE_SET or ERROR.
     */
    private static final String RINGTONE = "com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.";

    /**
     * JUnit builds a new test instance per test, so each test gets its own driver and its own
     * cached service instances.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * Both stay null until openAndPlayFirstRow runs.
     */
    private Audio482098 screen;
    private RecyclerView list;

    /** Taps the section on the home screen, waits for its playlist and plays the first row. */
    private void openAndPlayFirstRow() throws Exception {
        // Every media source reports a 60000 ms duration with no preparation delay, which the
        // screen shows as 1:00.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Binding comes before launch so the screen's bindService calls reach the driver's single
        // service instances.
        driver.bindAll();
        Activity home = driver.launch();
        // The row to tap is the section's position among the home targets; a class missing from
        // the array gives -1.
        driver.tapRow(home, Arrays.asList(home.getResources().getStringArray(R.array.activity_000_targets))
                .indexOf(Audio482098.class.getName()));
        // The tap only asks Android to start the section, so the started intent is opened here.
        screen = driver.openStarted();
        list = AppDriver.find(screen.getWindow().getDecorView(), RecyclerView.class);
        // The playlist loads asynchronously; the test waits up to 20 s for at least four rows.
        assertTrue(driver.pump(20000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() > STREAM_ROW));
        driver.tapRow(screen, 0);
        // The pause button turning visible is the sign that playback has begun.
        assertTrue(driver.pump(20000, () -> screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
    }

    /**
     * AppDriver keeps one instance per service class, so this is the very service the screen is
     * bound to.
     */
    private AudioService audioService() throws Exception {
        return driver.service(new ComponentName(screen, AudioService.class));
    }

    private AudioItem row(int position) {
        return (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(position);
    }

    /**
     * Measuring and laying out at 1080×1920 creates the view holders that
     * findViewHolderForAdapterPosition looks up.
     */
    private View rowView(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the row's context menu entry with the given title. */
    private void pickContextItem(int position, int titleRes) {
        // The row view fills this builder as a long press would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rowView(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Entries are matched by their title text; String.valueOf turns the CharSequence title
            // into a String for equals.
            if (screen.getString(titleRes).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // No matching entry fails the test.
        throw new AssertionError("no context menu entry " + screen.getString(titleRes));
    }

    /** Opens the row's track info and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        pickContextItem(position, R.string.audio_context_menu_track_info);
        // Requiring title_text tells the track info dialog apart from any other dialog shown while
        // it loads.
        assertTrue(driver.pump(20000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field reads as null, so tests can assert a field is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void showsTheRowsAndPlaysATappedRow() throws Exception {
        openAndPlayFirstRow();
        assertEquals("Live stream", row(STREAM_ROW).title);
        assertTrue(audioService().isPlaying());
        assertEquals("Silence 1", audioService().getCurrentItem().title);
        assertEquals("Silence 1", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        // The 60000 ms from the media info provider is formatted as minutes and seconds.
        assertEquals("1:00", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        // The row being played is marked selected, and others are not.
        assertTrue(rowView(0).isSelected());
        assertFalse(rowView(1).isSelected());
    }

    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenuAndPersist() throws Exception {
        openAndPlayFirstRow();
        // After one click on each indicator the service is expected to hold SHUFFLE and ONE_TRACK.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService().getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService().getRepeatMode());
        // Picking the menu entry overrides the button's repeat choice with ALL_TRACKS.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService().getRepeatMode());

        // The modes are saved under the AudioActivity preferences file as enum names.
        SharedPreferences prefs = screen.getSharedPreferences(
                "com.Alberex.MusicDJButuhKasihSayangRomantis.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // A new screen shows the saved modes in its options menu.
        Audio482098 again = Robolectric.buildActivity(Audio482098.class, screen.getIntent()).setup().get();
        // Create, then prepare, so the checked states come from the saved modes rather than from
        // the first screen.
        MenuBuilder menu = new MenuBuilder(again);
        again.onCreateOptionsMenu(menu);
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        openAndPlayFirstRow();
        // Row 0 is an asset clip, so its info comes from the item and no stream status is shown.
        Dialog dialog = trackInfo(0);
        assertEquals("Silence 1", shown(dialog, R.id.title_text));
        assertEquals("Placeholder clip", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // Binding to port 0 lets the system choose a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The screen reads a stream's status page from /7.html on the stream's host and port, so
        // only that path is served.
        server.createContext("/7.html", exchange -> {
            // The listed fields are current listeners 3, status 1 shown as online, peak 9, max
            // 100, unique 5 and bitrate 128. Everything after the sixth comma, comma included, is
            // the song title.
            byte[] page = "<html><body>3,1,9,100,5,128,Evening, Set</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            openAndPlayFirstRow();
            // The adapter's item is pointed at the local server before its info is asked for.
            row(STREAM_ROW).url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Dialog dialog = trackInfo(STREAM_ROW);
            // The title field shows the item title, a blank line, then the stream's current song.
            assertEquals("Live stream\n\nEvening, Set", shown(dialog, R.id.title_text));
            String status = shown(dialog, R.id.shoutcast_text);
            assertTrue(status, status.contains("Status: online") && status.contains("Listeners: 3 (5 unique)")
                    && status.contains("Peak listeners: 9") && status.contains("Max listeners: 100")
                    && status.contains("Bitrate: 128 kbps"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void trackInfoOfAnUnreachableStreamShowsItsTitleAndRemembersIt() throws Exception {
        int closedPort;
        // A free port is bound and closed again, leaving a port where connections are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        openAndPlayFirstRow();
        String url = "http://127.0.0.1:" + closedPort + "/live";
        row(STREAM_ROW).url = url;
        Dialog dialog = trackInfo(STREAM_ROW);
        assertEquals("Live stream", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        // The screen records the stream address that could not be read.
        assertEquals(url, screen.lastBadUrl);
    }

    @Test
    public void ringtoneOfAnAssetGoesThroughTheSettingsAndPermissionStepsToRingtoneSet() throws Exception {
        // Marking WRITE_SETTINGS as errored makes the app lack that permission, so the flow starts
        // with the settings dialog.
        AppOpsManager appOps = (AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        List<String> results = new ArrayList<>();
        IntentFilter outcomes = new IntentFilter(RINGTONE + "RINGTONE_SET");
        outcomes.addAction(RINGTONE + "ERROR");
        // The receiver collects every outcome action in arrival order.
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, outcomes);
        openAndPlayFirstRow();

        pickContextItem(0, R.string.audio_context_menu_ringtone);
        // The write-settings dialog leads to the system screen; coming back allowed goes on.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The settle after the click lets posted work run before the started activity is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle(100);
        // The screen asks the system settings screen for write access and waits for its result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowing the op before delivering the result acts as the user granting access on that
        // screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then the storage permission is asked for; granting it starts SetRingtoneService.
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Mounted external storage lets the ringtone copy be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The grant is delivered with the request code of the permission the screen asked for.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Exactly one broadcast is expected, RINGTONE_SET, and no ERROR.
        assertTrue(driver.pump(20000, () -> !results.isEmpty()));
        assertEquals(Arrays.asList(RINGTONE + "RINGTONE_SET"), results);
        // The default ringtone must hold the same bytes as the asset, showing the clip was copied
        // whole.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = screen.getContentResolver().openInputStream(ringtone);
             InputStream asset = screen.getAssets().open("Audio482098/playlist_0/silence.ogg")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void shareBuildsTheTextOfTheTrack() throws Exception {
        openAndPlayFirstRow();
        // The share menu entry sends the text "Listening to" followed by the current track's
        // title.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent shared = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Silence 1", shared.getStringExtra(Intent.EXTRA_TEXT));
        // A stream's shareable address follows its title.
        pickContextItem(STREAM_ROW, R.string.audio_context_menu_share);
        shared = shadowOf(driver.app).getNextStartedActivity();
        assertEquals("Listening to Live stream https://stream.example.com/live", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFreshOpenLeavesPlaybackAlone() throws Exception {
        // Shared checks take the section's class, so every section runs the same scenario.
        Audio482104Test.checkAFreshOpenLeavesPlaybackAlone(Audio482098.class);
    }

    @Test
    public void recreatedWhileReadingAssetInfo() throws Exception {
        Audio482104Test.checkRecreatedWhileReadingAssetInfo(Audio482098.class);
    }

    @Test
    public void blinkStopsWithTheScreen() throws Exception {
        Audio482108Test.checkBlinkStopsWithTheScreen(Audio482098.class);
    }
}
