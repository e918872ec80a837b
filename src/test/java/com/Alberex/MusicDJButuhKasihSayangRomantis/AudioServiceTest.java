/*
 * Creates AudioService directly with Robolectric, gives it a two-track playlist, and sends play,
 * pause and stop intents through onStartCommand, collecting each state broadcast in order. The
 * main looper is advanced by hand, so the end of a track is handled only when idle moves the
 * clock. With one-second tracks, each idle(1000) ends the current track. The tests check which
 * index plays after each end under each repeat mode, and the exact order of broadcast states.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player driven by start intents; Robolectric's MediaPlayer gives every track one second. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(1000, 0): every source lasts 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        // Without the default category in the filter, broadcasts carrying that category would not
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.filePath = "";
        playlist = expander.setTracks(new String[] {"http://music.example.com/a.mp3", "http://music.example.com/b.mp3"},
                new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"file", "file"}).build();
        // Only create() runs; the service is not bound and gets its start intents by direct calls.
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
    }

    private void send(String action) {
        Intent intent = new Intent(action);
        // Play intents carry track index 0; the other actions go without extras.
        if (action.equals(service.getPlayAction())) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        }
        service.onStartCommand(intent, 0, 1);
        // idle(0) runs everything already due on the main looper without moving the clock, so
        // posted state changes and broadcasts land before the asserts.
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void endOfTrackMovesOnAndAllTracksWrapsToFirst() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction());
        assertTrue(service.isPlaying());
        assertEquals("A", service.getNowPlayingText());

        // After one second, track 0 has ended and index 1 plays; another second wraps back to
        // index 0 under ALL_TRACKS.
        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void oneTrackRepeatStaysAndOffStopsAfterLast() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction());
        // Under ONE_TRACK, the end of track 0 starts track 0 again.
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Switching to OFF mid-play: the next end moves on to index 1, and the end of that last
        // track stops the player.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1000);
        assertEquals(1, playlist.getCurrentIndex());
        idle(1000);
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseAndStopBroadcastTheirStates() {
        send(service.getPlayAction());
        send(service.getPauseAction());
        assertTrue(service.isPaused());
        send(service.getPlayAction());
        assertTrue(service.isPlaying());
        send(service.getStopAction());

        // Four sends give five states: the first play broadcasts Preparing and then Playing, while
        // the play after the pause goes straight to Playing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }
}
