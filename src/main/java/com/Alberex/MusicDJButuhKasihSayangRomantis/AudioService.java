/*
 * Plays a Playlist one track at a time with a single MediaPlayer and reports every change by local
 * broadcast. Start intents and MediaPlayer callbacks move the player between Stopped, Preparing,
 * Playing and Paused, and setState copies each state into the playlist and shows or hides the
 * foreground notification. Each new track goes through prepare, which releases the old player,
 * builds a new one and waits for onPrepared. Playlist managers hand over fresh copies through
 * static methods, which are posted to the main thread and replace the list only when it is the
 * same list.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with the framework's MediaPlayer. The section screens bind to it, drive it with
 * start intents (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREVIOUS, START) and follow it through
 * its local broadcasts. While a track plays the service is in the foreground with an ongoing
 * notification.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared or an error.
     */
    public enum PlayerState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION_PREFIX = "com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_START = ACTION_PREFIX + "START";

    /**
     * Read from PLAY requests and also sent with TRACK_CHANGED.
     */
    static final String EXTRA_TRACK_INDEX = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR";

    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 4201;

    /** Where the next prepared track starts, in milliseconds, with auto-resume on; used once, then 0. */
    public int resumePosition;

    /** The running service, which the playlist managers hand fresh lists to. */
    private static volatile AudioService instance;

    /**
     * Tied to the main looper, so handed-over playlists are swapped on the main thread, which also
     * runs onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /**
     * setState mirrors every change into playlist.playerState.
     */
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoResume = true;
    private boolean streaming;
    /**
     * True while startForeground is in effect, so hideNotification calls stopForeground only once.
     */
    private boolean foreground;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        Playlist.remember(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is missing, so play falls back to the current or next track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS always prepare a new track, even when paused or stopped, and do
            // nothing on an absent or empty list.
            if (playlist != null && playlist.size() > 0) {
                playlist.next(Playlist.ExpandSource.MANUAL);
                prepare(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
        }
        // START only creates the service (the screens bind with it)
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first; removing the handler's callbacks then drops any handover already posted.
        instance = null;
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        hideNotification();
        super.onDestroy();
    }

    /**
     * Plays the track at index, or the list's current track when index is not valid. The paused
     * track goes on where it stopped; the track already playing or preparing is left alone.
     */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_service_no_track));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with current index 2 plays track 2; when the current index is
            // not valid either, the index returned by playlist.next is used.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex()
                    : playlist.next(Playlist.ExpandSource.MANUAL);
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Tracks are compared by url, title, description and type, not by index, so the same track
        // found at another index after a reload is not restarted.
        if (state != PlayerState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        prepare(item);
    }

    private void prepare(AudioItem item) {
        releasePlayer();
        // Set even when null, so the now-playing text becomes "".
        currentItem = item;
        if (item == null) {
            setState(PlayerState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.folder : null;
                // For example, folder "music" and url "a.mp3" open the asset "music/a.mp3"; with
                // no folder, the url is the asset name.
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                player.setDataSource(item.url);
                streaming = item.url.startsWith("http://") || item.url.startsWith("https://");
            }
            // The state and both broadcasts go out before prepareAsync, whose result arrives later
            // in onPrepared or onError.
            setState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED)
                    .putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The position is cleared even when auto-resume is off, so it cannot apply to a later
        // track.
        if (autoResume && resumePosition > 0) {
            mp.seekTo(resumePosition);
        }
        resumePosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At the end of a track: ONE_TRACK plays it again, ALL_TRACKS goes on round the list, OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            // Restarts the same prepared player without preparing it again.
            mp.seekTo(0);
            mp.start();
        } else if (playlist != null && (repeatMode == Playlist.RepeatMode.ALL_TRACKS || playlist.hasNext())) {
            playlist.next(Playlist.ExpandSource.MANUAL);
            prepare(playlist.getCurrentItem());
        } else {
            // stop also ends the service through stopSelf.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void failed() {
        // Read before the release; currentItem stays, so the message names the failed track.
        String title = getNowPlayingText();
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcastError(getString(R.string.audio_service_cannot_play, title));
    }

    private void pause() {
        // Ignored while Preparing or Stopped, when there is no started player to pause.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // Playing is the only state that keeps the service in the foreground; any other state
        // removes the notification.
        if (newState == PlayerState.Playing) {
            showNotification();
        } else {
            hideNotification();
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Added to every broadcast, so receivers whose filters list the default category match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification opens the screen that shows the playing list, or else the app. */
    private void showNotification() {
        Intent open = null;
        if (playlist != null && playlist.ownerName != null) {
            // ownerName is a class name in this package; the activity gets a fromNotification
            // extra.
            open = new Intent().setClassName(this, playlist.ownerName).putExtra("fromNotification", true);
        }
        // Falls back to the app's launch intent when no activity matches that class.
        if (open == null || getPackageManager().resolveActivity(open, 0) == null) {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            // Android O and later need a channel before notifying.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        if (open != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its
            // extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // Called on every change to Playing, which also refreshes the title for a new track.
        startForeground(NOTIFICATION_ID, notification);
        foreground = true;
    }

    private void hideNotification() {
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /** A manager's fresh copy of the list being played replaces it, on the same track. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Callable from any thread; the swap is posted to the main thread and dropped when no service
     * is running.
     */
    private static void handOver(final Playlist fresh) {
        final AudioService service = instance;
        if (service != null && fresh != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takeFreshCopy(fresh);
                }
            });
        }
    }

    private void takeFreshCopy(Playlist fresh) {
        // Nothing changes without a current list, for the same object, for a different list, or
        // for an empty copy.
        if (playlist == null || playlist == fresh || !playlist.isSameAs(fresh) || fresh.size() == 0) {
            return;
        }
        // The current track is looked up by full match first, then by url alone.
        int index = fresh.indexOf(currentItem);
        if (index == -1 && currentItem != null) {
            index = fresh.indexOfUrl(currentItem.url);
        }
        fresh.setCurrentIndex(index);
        // The user's shuffle and repeat modes and the live state carry over from the old copy.
        fresh.shuffleMode = playlist.shuffleMode;
        fresh.repeatMode = playlist.repeatMode;
        fresh.playerState = state;
        playlist = fresh;
    }

    public PlayerState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a newly prepared track starts at resumePosition (true) or at its beginning. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** A track is prepared: playing or paused. */
    public boolean isReady() {
        // Preparing is excluded, so duration and position are never read from a player that is not
        // prepared.
        return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** The track comes over the network rather than from the app or the device. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** In milliseconds; -1 when no track is ready. */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 when no track is ready. */
    public int getCurrentPosition() {
        return isReady() ? player.getCurrentPosition() : -1;
    }

    /** The current track's title (its url when it has none); "" when there is no track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty or null title falls back to the url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public void seekTo(int millis) {
        if (isReady()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }
}
