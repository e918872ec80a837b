/*
 * Shows one playlist's tracks with player controls and drives playback through a bound
 * AudioService. onCreate builds the playlist from the Audio482100 resource arrays, or, for an
 * expandable list, asks Audio482100_PlaylistManager to load or expand it; that answer comes back
 * as a local broadcast to PlaylistManagerReceiver. onStart binds the service and registers the
 * receivers. The connection callback shares the playlist with the service and may auto-play, and
 * AudioServiceReceiver keeps the seek bar, times, title and buttons in step with state broadcasts.
 * Shuffle and repeat live in named preferences, and onStop saves the list, unbinds and
 * unregisters.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the adapter's item-click and
 * context-menu listener. All button and list input therefore lands in onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio482100 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Dialog ids for showDialog. Opening PROGRESS_DIALOG_ID makes onPrepareDialog start the
     * metadata fetch for pendingTrackInfoItem. showTrackInfo later removes that dialog and opens
     * TRACK_INFO_DIALOG, whose fields onPrepareDialog fills from the stored track texts.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int PROGRESS_DIALOG_ID = 3;

    /**
     * Context-menu group ids. The first three also serve as permission request codes:
     * requestStoragePermissionForSound passes the action as the request code, and
     * onRequestPermissionsResult switches on MENU_RINGTONE, MENU_NOTIFICATION_SOUND and
     * MENU_ALARM_SOUND to choose the RingtoneManager type.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AUDIO_SERVICE = 11;
    private static final int MENU_DOWNLOAD_CACHE = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_QUEUE_CACHE = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET_POSITION = 18;
    private static final int MENU_DELETE_CACHE = 19;

    /**
     * Request code for the system write-settings page. onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_SETTINGS_FOR_RINGTONES = 50;
    /**
     * KEY_REPEAT and KEY_SHUFFLE are stored in the named player preferences as enum names and
     * parsed back with valueOf. KEY_INDEX, KEY_PLAYER_STATE and KEY_TRACK go to this activity's
     * own preferences through getPreferences.
     */
    private static final String KEY_REPEAT = "REPEAT_MODE";
    private static final String KEY_SHUFFLE = "PLAYLIST_MODE";
    private static final String KEY_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_TRACK = "currentTrack";

    /**
     * The cache service is switched to this file as soon as it connects, before the section's own
     * cache file is merged in.
     */
    private static final String KEY_CACHE_FILENAME = "audio_cache.dat";

    /**
     * Theme checker shared by every instance; isParentReachable asks it whether the app theme
     * counts as material.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * Pending sound request: the menu action and the track index, where -1 means none. Both are
     * stored before any permission or settings dialog, so the later callbacks know which sound to
     * set for which track. The result and cancel callbacks reset both to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    private int toolbarColor;
    /**
     * String resource of the application label, resolved once in onCreate. The value -1 means not
     * yet resolved, and AppInfo.getName falls back to the loaded application label for -1 or 0.
     */
    int appNameResId = -1;
    /**
     * Tints for enabled and disabled controls. Both start at the same fixed value until
     * applyThemeColors derives them from the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Last text passed to setTrackTitleText. It is kept even when the title view is missing, so it
     * is saved with the instance state and can be compared with the no_track string.
     */
    private String statusText;

    /**
     * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is pending, and onStop unbinds
     * only when a bind was made.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Blink phase: each run shows the time when this is true, hides it when false, then flips it.
     */
    private boolean timeBlinkVisible = false;
    private boolean cacheBound;
    private final Handler uiHandler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Background cache reconciliation, cancelled in onStop.
     */
    private Audio482100.PlaylistCacheTask cacheTask;

    /**
     * Track-info state. pendingTrackInfoItem is the item whose details are being fetched,
     * trackInfoShown tells whether the info dialog is open, trackInfoScrollY is the description's
     * scroll offset, and trackTitle to trackDescription are the texts onPrepareDialog shows. All
     * of these except the task are saved in onSaveInstanceState and restored in onCreate.
     */
    AudioItem pendingTrackInfoItem;
    int trackInfoScrollY;
    boolean trackInfoShown;
    /**
     * For a url equal to this one, shouldFetchStreamInfo refuses a new stream-info fetch. The
     * field is volatile, so a write from another thread is seen here.
     */
    volatile String lastBadUrl;
    /**
     * Running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask trackInfoTask;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    private Playlist playlist;
    /**
     * autoPlayTrack holds the AutoPlayTrack intent extra, -1 for none. autoPlayPending asks for
     * the first track on a fresh start not launched from a notification. Both refreshTrackList and
     * onServiceConnected consume them once a playlist and a service both exist, then reset both.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem is non-null only while the options menu keeps the refresh item.
     * refreshAnimating records an animation that was requested before that item existed.
     * refreshNeeded decides whether onCreateOptionsMenu keeps the item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheApi serviceCallback;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Each run flips the current-time view between visible and invisible, which gives the blink
     * shown while playback is paused. stopTimeBlink ends it with the view visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Copies the service's position to the seek bar and time text. It re-posts itself one second
     * later for as long as a seek bar exists and the service reports playing, so the loop ends by
     * itself on pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
    /**
     * Connection to the player service. The binder is a ServiceBinder whose serviceRef refers to
     * the service instance.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlayerState state = audioService.getState();
                if (state == AudioService.PlayerState.Paused) {
                    if (timeBlinker != null) {
                        timeBlinker.start();
                    }
                }
            }
            // If the service already holds a non-empty list that isSameAs this one, the activity
            // switches to the service's instance, so both work on one object and the adapter shows
            // it. If the service holds another non-empty list, neither list changes. If it holds
            // none, it receives this list. Both handoffs clear the resume position and
            // auto-resume.
            if (playlist != null && audioService != null) {
                Playlist playlistForService = audioService.getPlaylist();
                if (playlistForService != null && playlistForService.size() != 0) {
                    if (playlist.isSameAs(playlistForService)) {
                        playlist = playlistForService;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistForService);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent wins over the generic first-track
                // auto-play, and both flags are cleared so the play happens only once.
                // As in the list refresh, a track starts only if the player is stopped, or paused on
                // a different list.
                boolean startsTrack = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (startsTrack) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startsTrack) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Once the service is known, the icons are refreshed from the effective modes.
            Playlist.ShuffleMode mode = getEffectiveShuffleMode();
            updateShuffleIcon(mode);
            Playlist.RepeatMode repeat = getEffectiveRepeatMode();
            updateRepeatIcon(repeat);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. On connect it is switched to audio_cache.dat first, then
     * loadAndMerge is given the section's own file. On disconnect the service callback is cleared
     * along with the flag.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchTo(KEY_CACHE_FILENAME);
            audioCacheService.loadAndMerge("Audio482100_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            serviceCallback = null;
        }
    };

    /**
     * Builds the share text for a track as "title (album, artist, year)". Absent parts are left
     * out along with their separators. For example, title "A", album "", artist "B" and year
     * "1990" give "A (B, 1990)". A public URL is appended after a space. Without a title the uri
     * is used, and a null item yields empty text.
     */
    private String formatNowPlaying(AudioItem item) {
        String result = "";
        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                trackText = title;

                if (hasAlbum || hasArtist || hasYear) {
                    trackText += " (";

                    if (hasAlbum) {
                        trackText += album;

                        if (hasArtist) {
                            trackText += ", ";
                            trackText += artist;
                        }

                        if (hasYear) {
                            trackText += ", ";
                            trackText += year;
                        }
                    } else {
                        if (hasArtist) {
                            trackText += artist;

                            if (hasYear) {
                                trackText += ", ";
                                trackText += year;
                            }
                        } else if (hasYear) {
                            trackText += year;
                        }
                    }

                    trackText += ")";
                }

                if (item.isUrlShareable()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.url;
                }
            } else {
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    trackText = item.url;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string. An empty one is returned as is,
        // so the share caller falls back to the app name.
        result = trackText.length() == 0 ? trackText : getString(R.string.listening_to, trackText);

        return result;
    }

    /**
     * Runs a sound request once storage write permission is held. Without it, either a rationale
     * dialog is shown whose OK asks the system with the action as request code, or the system is
     * asked directly; the answer arrives in onRequestPermissionsResult, which uses the stored
     * track index. With the permission, the sound is set at once and the pending state is cleared.
     */
    private void requestStoragePermissionForSound(int type, int trackIndex) {
        this.permissionRequestType = type;
        this.permissionTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Audio482100.this, permissions, permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button drop the pending request.
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            }
        } else {
            // Maps the action to a RingtoneManager type; for example, MENU_ALARM_SOUND (3) sets
            // TYPE_ALARM. Any other value sets nothing but still clears the pending state.
            switch (type) {
                case MENU_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio482100_playlist.json, passing the given
     * maximum age in milliseconds. The reply is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the second makes PlaylistManagerReceiver expand the list instead.
     */
    private void loadPlaylistFromCache(long duration) {
        Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.action.LOAD",
                null, this, Audio482100_PlaylistManager.class);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME",
                "Audio482100_playlist.json");
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS",
                duration);

        startService(intent);
    }

    /**
     * Fills the info dialog's texts for an item and shows it. The fetch fields are cleared at
     * once. The rest is posted to the UI handler, which was created with the activity, so it runs
     * on the main thread whichever thread calls.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio482100.this.removeDialog(PROGRESS_DIALOG_ID);
                    String title;
                    String shoutcast;
                    // A null result, or the very instance returned by StreamInfo.empty(), gives
                    // just the item title and an empty status text. onPrepareDialog then hides the
                    // status section.
                    if ((info == null) || (info == StreamInfo.empty())) {
                        title = item.title;
                        shoutcast = "";
                    } else {
                        // On success shoutcast first serves as the line separator and is then
                        // overwritten with the whole status block: online state, listeners, peak,
                        // max and bitrate, each on its own line.
                        shoutcast = System.getProperty("line.separator");
                        String text = info.getTitle();
                        // With a stream title, the item title, a blank line and the stream title
                        // are joined. For example, item "Radio" with stream title "Song" gives
                        // "Radio", an empty line, then "Song".
                        if (text.length() > 0) {
                            text = item.title + shoutcast + shoutcast + info.getTitle();
                        } else {
                            text = item.title;
                        }
                        title = text;
                        String online;
                        // Any non-zero status counts as online; zero counts as offline.
                        if (info.status != 0) {
                            online = getString(R.string.metadata_status_online);
                        } else {
                            online = getString(R.string.metadata_status_offline);
                        }
                        int current = info.currentListeners;
                        int unique = info.uniqueListeners;
                        text = getString(R.string.metadata_current_listeners, current, unique);
                        int peak = info.peakListeners;
                        String peakStr = getString(R.string.metadata_peak_listeners, peak);
                        int max = info.maxListeners;
                        String maxStr = getString(R.string.metadata_max_listeners, max);
                        int bitrate = info.bitrate;
                        String bitrateStr = getString(R.string.metadata_bitrate, bitrate);
                        String status = online + shoutcast + text + shoutcast + peakStr + shoutcast + maxStr + shoutcast + bitrateStr;
                        shoutcast = status;
                    }
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides their sections.
                    // The description comes from the playlist item.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    trackInfoShown = true;
                    showDialog(TRACK_INFO_DIALOG);
                    shouldFetchStreamInfo(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then updates the icon,
     * saves the mode name and shows the message. Switching to SHUFFLE reshuffles the local list.
     * The service's list is reshuffled only when it does not share order with the local list that
     * was just shuffled. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist playlistForService = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            playlistForService = audioService.getPlaylist();
        }

        if (playlistForService != null) {
            playlistForService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !playlistForService.sharesOrderWith(playlist)) {
                    playlistForService.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the mode is stored before
                // getEffectiveShuffleMode next reads it.
                editor.putString(KEY_SHUFFLE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable. SEQUENTIAL and any other mode
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable, and the other modes use the plain repeat
     * drawable. ONE_TRACK and ALL_TRACKS get the active tint; OFF and any other mode get the
     * inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, then saves it. The service
     * is updated first through setRepeatMode, so playback already follows the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its button argument. The cancel
     * listener covers back presses and outside touches, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing and playing this activity's list; in every
     * other case play is shown. The buttons are looked up lazily, and a missing view is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Checks that the cache service knows the file and that it is still on disk.
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null url and for the url stored in lastBadUrl; any other url may be
     * fetched.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    // The field resets the track-info helpers make around filling the dialog's fields.
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Asks the user to allow writes to system settings. OK opens the system write-settings page
     * for this package with request code 50, and onActivityResult continues the request from
     * there. Cancel, back or an outside touch clear the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.permissionRequestType = type;
        this.permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Alberex.MusicDJButuhKasihSayangRomantis"));
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS_FOR_RINGTONES);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service's list is not identical to the current field, it must at least
                // be the same list as the target, or the service is left alone. The target's index
                // then comes from the service. It is recomputed from the service's current item,
                // first by item and then by url, when the service index is -1 or points at a
                // different item. For example, a current item found at position 4 of the target
                // gives index 4.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(targetPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = targetPlaylist.indexOf(current);
                            if (index == -1) {
                                index = targetPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the target's current index unchanged.
                    if (targetPlaylist.isValidIndex(index)) {
                        targetPlaylist.setCurrentIndex(index);
                    }
                }
                // The target takes the service's player state, and the service then receives the
                // target. The resume position is cleared so an earlier track's position does not carry over.
                targetPlaylist.playerState = audioService.getState();
            }
            // This is also reached when the service held no playlist. The target is then handed
            // over without taking a player state from the service.
            audioService.setPlaylist(targetPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Reuses one Toast created on first use, so each new message updates that toast instead of
     * making another. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls. A color of -1 means use the title
     * text colour of the toolbar theme; with no toolbar theme attribute, activeColor keeps its
     * previous value. inactiveColor is the theme's secondary colour derived from activeColor, or
     * activeColor itself without a toolbar theme. Play, pause, prev, next and the texts get the
     * active colour; shuffle and repeat get the inactive one until their update methods retint
     * them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int attr = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.getTitleTextColor(ThemeUtils.getThemedContext(this, attr));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;

        int attr = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), activeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, the device has a cellular radio. The first
     * failure shows a long toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams are refused, and the toast names the sound type through
                    // getSoundTypeLabel.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up is offered only when ActivityHelper sees a material theme. AndromoActivity then routes Up
     * to the first parent class.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isTheme(this, "material");
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Plays the track at a position. The local list's index moves first and the item is read
     * through the adapter; only with a service present is the list handed over and a play request
     * started with the index. trackTitleView is dropped so the next title update finds the view
     * again. If the service is not yet bound, the same intent is used to bind; otherwise the UI is
     * refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        // If the adapter gives no item, nothing is played, although the local index has already
        // moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the event name step by step: the empty string plus "Audio" gives "Audio", lowercasing
     * gives "audio", and appending "_event" gives "audio_event".
     */
    private static String getAudioEventName() {
        String result = "";

        result += "Audio";
        result = result.toLowerCase();
        result += "_event";

        return result;
    }

    /**
     * Label for the sound toasts. Only the three RingtoneManager types are accepted; any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String label;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Requests a fresh expansion of the list. A playlist built from only the asset folder, type,
     * current modes and owner is stored as the manager's last playlist before the EXPAND request
     * starts. The intent carries the four resource array ids, the file name and the save flag. The
     * reply arrives as PLAYLIST_EXPANDED, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio482100_PlaylistManager.class);

        String assetPath = "Audio482100" + "/" +
                "playlist_5";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.filePath = assetPath;
        expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerName = Audio482100.this.getClass().getName();
        Audio482100_PlaylistManager.setLastPlaylist(expander.build());

        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482100_track_files);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482100_track_titles);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482100_track_descriptions);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482100_track_types);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME",
                "Audio482100_playlist.json");

        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and is later only given
     * the new list, then the saved scroll position is restored. The pending auto-play is consumed
     * only when a service exists; otherwise onServiceConnected consumes it. For example,
     * autoPlayTrack 2 with a stopped player plays track 2 and resets both flags.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio482100));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isServicePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isServicePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * A named preferences file is used, not getPreferences, so the stored modes do not depend on
     * this activity's class name.
     */
    private SharedPreferences getPlayerPreferences() {
        String name = "com.Alberex.MusicDJButuhKasihSayangRomantis.AudioActivity";
        int mode = Context.MODE_PRIVATE;
        SharedPreferences result = getSharedPreferences(name, mode);

        return result;
    }

    /**
     * getSavedRepeatMode returns OFF when nothing is stored. The playlist, service and OFF
     * fallbacks therefore apply only when it returns null, which happens only without a
     * preferences object.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * A stored name that matches no RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String value = prefs.getString(KEY_REPEAT,
                    Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(value);
        }

        return result;
    }

    /**
     * Uses the same scheme as the repeat mode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            String value = prefs.getString(KEY_SHUFFLE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(value);
        }

        return result;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(KEY_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's player state name and current index. commit makes the write synchronous.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_INDEX, index);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true only when both a service and a playlist exist and the service's list isSameAs
     * this one. It gates the controls, seeking and the player broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;

        if (audioService != null) {
            if (playlist != null) {
                result = playlist.isSameAs(audioService.getPlaylist());
            }
        }

        return result;
    }

    /**
     * Below API 23 (M), writing system settings needs no grant, so the result is true; from M on,
     * Settings.System.canWrite decides.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        int sdkVersion = Build.VERSION.SDK_INT;
        boolean result = sdkVersion < Build.VERSION_CODES.M || Settings.System.canWrite(this);
        return result;
    }

    /**
     * PHONE_TYPE_NONE means no radio. When the telephony service is unavailable, the device is
     * treated as having one. The result hides the ringtone menu entry and blocks setting
     * ringtones.
     */
    private boolean hasCellularRadio() {
        boolean result = false;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            result = true;
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(storageState);

        return result;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise refreshAnimating
     * stays true, so onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        refreshAnimating = pending;
    }

    /**
     * Collapses the action view if present and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Rebuilds the player area from the service. The seek bar is looked up again each time because
     * onStop drops it, and without it nothing here runs. For this activity's playing list, it
     * enables seeking, sets max and position, fills the title if unset, starts the progress loop
     * when playing, and forwards drags. In any other case it resets bar, times, buttons and title
     * to the no-track state and redraws the list.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isReady()) {
                    int max = audioService.getDuration();
                    String timeText;
                    int pos;
                    seekBar.setMax(max);
                    // The title is replaced only when the view was dropped, no text is set, or the
                    // text is the no_track string. An error message or a text from a broadcast is
                    // therefore kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitleText(title);
                    }
                    pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    // The duration is read again for the total text; -1 shows 0:00.
                    max = audioService.getDuration();
                    if (max != -1) {
                        timeText = TimeFormatter.format(max);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count. A seek is sent to the service only while it plays
                        // this list, but the time text follows the drag either way.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the list. The playlist is handed over through setLastPlaylist before the SAVE request
     * starts, because the request carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.action.SAVE",
                null, this, Audio482100_PlaylistManager.class);

        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME",
                "Audio482100_playlist.json");
        Audio482100_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been found; otherwise the blink stops with the time
     * visible.
     */
    private void stopTimeBlink() {
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);

            String event = getAudioEventName();
            String label = getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. Each entry's group id is the action and its item id is the
     * track index, which onContextItemSelected reads back. Track info needs a non-null item, and
     * the ringtone entry also needs a cellular radio. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasCellularRadio()) {
                contextMenu.add(MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(MENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Audio482100_activity_title;
        String result = getString(resId);

        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Up goes to the first class name in activity_000_classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        String result[] = res.getStringArray(R.array.activity_000_classes);
        return result;
    }

    /**
     * Handles the return from the write-settings page. If writing is now allowed and a request is
     * pending, it continues to the storage permission step; otherwise the request is dropped.
     * Other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_SETTINGS_FOR_RINGTONES) {
            boolean result = canWriteSettings();
            if (result) {
                if ((permissionRequestType != -1) && (permissionTrackIndex != -1)) {
                    requestStoragePermissionForSound(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands the list to the service and starts the list's
     * current track; pause and stop send the service's actions. Prev and next go through the
     * service only while it plays this list; otherwise they just move the list's cursor and
     * redraw. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again. Without a service, play, pause and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // With no playlist, the play request asks for track 0.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    String event = getAudioEventName();
                    String label = getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.ExpandSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, message);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Context menu actions. The item id carries the track index and the group id carries the
     * action, as set in onCreateItemContextMenu. An id of -1 is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            boolean trackEvent = false;
            int menuGroup = item.getGroupId();
            switch (menuGroup) {
                case MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // From API 23 on, the write-settings grant is asked for first, and
                        // onActivityResult then continues with the storage permission. When
                        // writing is already allowed, the storage step runs now.
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(MENU_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(MENU_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionForSound(MENU_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(MENU_ALARM_SOUND, trackIndex);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if (shareMenuEnabled) {
                        AudioItem audioItem = null;
                        Intent intent = null;
                        int errorId = 0;

                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);

                            if (audioItem != null) {
                                String subject = formatNowPlaying(audioItem);
                                // formatNowPlaying returns empty text for an item with neither
                                // title nor uri, and the app name is shared instead.
                                if (subject.length() == 0) {
                                    String appName = AppInfo.getName(this, appNameResId);
                                    subject = getString(R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        // audioItem is null only on the two error paths, and each of them sets
                        // errorId, so the toast never gets id 0.
                        if (audioItem == null) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // The item is stored before the progress dialog opens, because
                            // onPrepareDialog starts the fetch from it.
                            pendingTrackInfoItem = audioItem;
                            showDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                    break;
                // Both entries play the chosen track.
                case MENU_PLAY:
                case MENU_QUEUE_CACHE:
                    playTrackAt(trackIndex);
                    trackEvent = true;
                    break;
                // Downloads a track and then plays it. A play intent for AudioService carries the
                // index, player type, playlist id, manager prefix, title, and a PendingIntent that
                // reloads the saved playlist; that intent is wrapped in its own PendingIntent.
                // Each PendingIntent gets a fresh request code from IdGenerator, so it is not
                // matched to an earlier one. The wrapper goes to the cache service when it is
                // connected, or into a DOWNLOAD intent otherwise. Live streams and
                // non-downloadable items are skipped.
                case MENU_DOWNLOAD_AUDIO_SERVICE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int autoPlayTrackRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            int autoPlayIndex = trackIndex;
                            String title = audioItem.title;

                            Intent autoPlayTrackIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayTrackIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX",
                                    autoPlayIndex);
                            autoPlayTrackIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE",
                                    0);
                            if (currentPlaylist != null) {
                                autoPlayTrackIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            String prefix = Audio482100_PlaylistManager.getActionPrefix();
                            autoPlayTrackIntent.putExtra(
                                    "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if ((title != null) && !title.isEmpty()) {
                                String extra_key = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TITLE";
                                autoPlayTrackIntent.putExtra(extra_key, title);
                            }
                            Intent loadPlaylistIntent = Audio482100_PlaylistManager.createLoadIntent(this, "Audio482100_playlist.json");
                            int requestCode = IdGenerator.next();
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, requestCode, loadPlaylistIntent, 0);
                            String key = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_LOAD_INTENT";
                            autoPlayTrackIntent.putExtra(key, loadPlaylistPendingIntent);
                            PendingIntent autoPlayTrackPendingIntent =
                                    PendingIntent.getService(this, autoPlayTrackRequestCode,
                                            autoPlayTrackIntent, 0);
                            if (autoPlayTrackPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url,
                                            false, true, autoPlayTrackPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI",
                                            audioItem.url);
                                    downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", true);
                                    String extra_key = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT";
                                    downloadIntent.putExtra(extra_key, autoPlayTrackPendingIntent);
                                    startService(downloadIntent);
                                }
                                trackEvent = true;
                            } else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Same download without auto-play; live streams and non-downloadable items are
                // skipped.
                case MENU_DOWNLOAD_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.url);
                                } else {
                                    Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI",
                                            audioItem.url);
                                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; otherwise nothing happens.
                case MENU_CANCEL_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && (audioCacheService != null)) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case MENU_DELETE_CACHE:
                    // Deletes the track's cached file, by direct call when the cache service is
                    // connected or by a DELETE intent otherwise.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI",
                                        audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Pause and stop act only on the current track of the list the service plays. The
                // resume position and auto-resume are cleared first.
                case MENU_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if ((playlist != null) && isServicePlaylist) {
                                if (isServicePlaylist) {
                                    if (playlist.isCurrentIndex(trackIndex)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoResume(false);

                                        Intent intent = new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass());
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case MENU_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                            if ((playlist != null) && isServicePlaylist) {
                                if (isServicePlaylist) {
                                    if (playlist.isCurrentIndex(trackIndex)) {
                                        audioService.resumePosition = 0;
                                        audioService.setAutoResume(false);

                                        Intent intent = new Intent(audioService.getStopAction(),
                                                null, this, audioService.getClass());
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Resets the saved position. For the service's current track it also seeks to 0.
                // In both cases setItemInt stores 0 for the track's url when the cache service is
                // connected, and the list is redrawn only if something changed.
                case MENU_RESET_POSITION:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentServiceTrack = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex);

                            boolean updated = false;
                            if (isCurrentServiceTrack) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);

                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemInt(playlist.getUrl(trackIndex),
                                            0);
                                }
                                updated = true;
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemInt(playlist.getUrl(trackIndex),
                                            0);
                                    updated = true;
                                }
                            }

                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Unknown groups go to the superclass, and its answer is returned directly.
                default:
                    return super.onContextItemSelected(item);
            }

            if (trackEvent) {
                String event = getAudioEventName();
                String label = getActivityTitleForAnalytics();
            }
            result = true;
        }

        // Reached only for an item id of -1.
        if (!result) {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Sets up the screen in order. The base onCreate lays out audio_main and the toolbar. Then the
     * control stub is inflated and wired, the list is prepared, dialog and refresh state are
     * restored, the launch intent's auto-play request is read, and the playlist is built or
     * requested. Theme colours come last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio482100_activity_title);

        // With NO_ID as the inflated id, the inflated root keeps the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not depend on its rows, so adapter changes do not relayout the
        // RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.resolveId(this);
        }

        // trackInfoPending is true when the info dialog was open or a fetch was running before
        // recreation. It changes the maximum age passed to the cache load from one day to 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = trackInfoShown;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // The refresh flags are restored, so a refresh running before recreation keeps its
            // menu item and animation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track is wanted only on a fresh start that did not come from a
        // notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // When the manager is already loading or expanding, no new request starts, and the list
        // then comes from its broadcast. On a fresh start only the expandable flag and the refresh
        // item are decided, and the animation shows while an expansion runs.
        boolean loading = Audio482100_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio482100_track_types,
                    R.array.Audio482100_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // One day is 24 × 60 × 60 × 1000 = 86400000 ms. A 0 is passed while track info is
                // shown or pending.
                long duration = !trackInfoShown && !trackInfoPending ?
                        86400000L : 0;
                loadPlaylistFromCache(duration);
            } else {
                String assetPath = "Audio482100" + "/" +
                        "playlist_5";
                // A list that is not expandable is built in place from the four resource arrays
                // with the saved modes, and shown at once without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.filePath = assetPath;
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio482100_track_files,
                        R.array.Audio482100_track_titles,
                        R.array.Audio482100_track_descriptions,
                        R.array.Audio482100_track_types);
                loaded.playlistType = Playlist.PlaylistType.AUTOMATIC;
                loaded.shuffleMode = Audio482100.this.getEffectiveShuffleMode();
                loaded.repeatMode = Audio482100.this.getEffectiveRepeatMode();
                loaded.ownerName = Audio482100.this.getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio482100_track_types,
                        R.array.Audio482100_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio482100_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded now, and again by onDelayedAdLoad a moment after creation.
        AdManager.loadContentAd(this, adContainer);

        WindowManager windowManager = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * TRACK_INFO_DIALOG inflates the info layout and keeps it in trackInfoView so onPrepareDialog
     * can fill it. OK and cancel both clear trackInfoShown, so a recreated activity does not
     * reopen it. Cancelling the progress dialog stops a running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater layoutInflater = LayoutInflater.from(Audio482100.this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(Audio482100.this);

                result = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
                break;
            case PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(Audio482100.this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * When enabled, share is forced to show as an icon action. The refresh item stays only when
     * refreshNeeded, and a refresh requested before the menu existed starts its animation now. The
     * base helper finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad once more, after the base class's delayed call.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * Cancels any running fetch and drops the service reference; the service was already unbound
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat choices apply only with a playlist. Shuffle choices always apply but leave handled
     * false, so the superclass also sees them. Share builds text from the ready service's
     * now-playing text plus a shareable url, or from the list's current item, and falls back to
     * the app name. Up falls through to AndromoActivity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String appName;
        String text;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                String event = getAudioEventName();
                String label = getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.goto_current_track:
                // The item only shows the no_current_track message.
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                text = "";

                if ((audioService != null) && audioService.isReady()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            // A now-playing text of "Song" becomes the listening_to string with
                            // "Song"; the no_track string is never shared.
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isUrlShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.url;
                        }
                    }
                } else if (playlist != null) {
                    // Without a ready service, the list's current item is formatted, if there is
                    // one.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = formatNowPlaying(currentItem);
                    }
                }

                // With no track anywhere, the text is the listening_to string with the app name.
                if (text.length() == 0) {
                    appName = AppInfo.getName(this, appNameResId);
                    text = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves the scroll position and player state each time the screen leaves the foreground, and
     * clears the retained flag.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainedInstance = false;
    }

    /**
     * For the info dialog, each section's heading, line and text are shown with the stored text,
     * or hidden when it is empty; a missing title shows track_has_no_title. For the progress
     * dialog, the stored item's details are fetched.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (trackInfoShown && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (trackTitle != null && trackTitle.length() > 0) {
                        text = trackTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Posted so the saved offset is applied after the new text is
                                    // laid out.
                                    scrollView.scrollTo(0, Audio482100.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == PROGRESS_DIALOG_ID) {
            // Chooses the fetch. A live stream uses StreamInfoTask unless its url is the last bad
            // one, which shows the dialog with empty stream info at once. An asset is read through
            // AssetInfoTask from its file descriptor, and anything else goes to MetadataFetcher
            // with the url. Each task is kept in trackInfoTask so it can be cancelled.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                if (item.type.isLiveStream()) {
                    if (shouldFetchStreamInfo(item.url)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio482100StreamInfoListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.url);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio482100TrackInfoResultListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.url;
                            // A dialog restored before the playlist arrives uses the list's own
                            // folder.
                            String basePath = playlist != null ? playlist.folder : "Audio482100/playlist_5";

                            String path;
                            // Builds the asset path. Folder "Audio482100/playlist_5" and url
                            // "a.mp3" give "Audio482100/playlist_5/a.mp3"; a null or empty folder
                            // uses the url as is.
                            if ((basePath == null) || "".equals(basePath)) {
                                path = filename;
                            } else {
                                path = basePath + "/" + filename;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);

                            assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio482100ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataFetcher metadataFetcher = new MetadataFetcher(listener);
                        trackInfoTask = metadataFetcher;
                        metadataFetcher.execute(item.url);
                    }
                }
            } else {
                // Without a stored item, the error runnable is posted instead of a fetch.
                if (uiHandler != null) {
                    uiHandler.post(new Audio482100TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parentMenuItem = menu.findItem(R.id.shuffle_mode);
        if (parentMenuItem != null) {
            SubMenu subMenu = parentMenuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = 0;
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem parentMenu = menu.findItem(R.id.repeat_mode);
        if (parentMenu != null) {
            SubMenu subMenu = parentMenu.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(menuItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the menu action, and a granted first result sets the sound for the
     * stored track index. The pending state is cleared after every result, including codes passed
     * on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean handled = false;

        switch (requestCode) {
            case MENU_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                handled = true;
                break;
            case MENU_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                handled = true;
                break;
            case MENU_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                handled = true;
                break;
        }

        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    /**
     * For an expandable list, returning to the screen re-reads the manager's status. EXPANDED
     * starts a new expansion, SAVED reloads the saved list with a one-day maximum age, and any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio482100_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change; onPause sets the flag back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        Object result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    /**
     * Saves what onCreate restores, under the same keys. The scroll offset is read from the live
     * dialog only while it is shown; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShown);
        if (trackInfoShown && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the player once, with a START intent for player type 0. It then registers the
     * state, ringtone and playlist receivers, each only once, and refreshes the player area. Until
     * the connection arrives, updatePlayerUi shows the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.START",
                    null, Audio482100.this, AudioService.class);
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Undoes onStart. An expandable list is saved unless the manager is already saving or
     * expanding, the cache task stops, the service is unbound only if a bind was requested, and
     * the three receivers are unregistered. The title and seek bar references are dropped so they
     * are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio482100_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // The blinker stops with the screen; the service connection restarts it if still paused.
        stopTimeBlink();
    }

    /**
     * The first argument is the theme's colorPrimary, and -1 leaves the control strip's background
     * unchanged. The second, the toolbar's title text colour, becomes the active tint.
     */
    @Override
    protected void onToolbarSwatchReady(int titleBarColor, int defaultColor) {
        if (titleBarColor != -1) {
            toolbarColor = titleBarColor;

            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(defaultColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the base onCreate to lay out the screen before the toolbar is looked up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player state.
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read. It must be set before execute,
         * because doInBackground dereferences it.
         */
        Audio482100 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean stateChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean keepDownloads = CacheSettings.isKeepDownloads();
                boolean autoDownload = CacheSettings.isAutoDownload();
                // With a service, the current track is the service's current item only when the
                // service plays this list; otherwise items are compared with AudioItem.empty().
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (isPlaylistPlaying) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int n = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isCurrent = item.isSameAs(serviceItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached file counts as available only while downloads are
                                    // kept, even though it is on disk.
                                    boolean isAvailable = keepDownloads && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!isAvailable) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        stateChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry not yet flagged is flagged when its file
                                    // is kept and present, and falls back to NONE otherwise.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAvailable = keepDownloads && activity.isCachedFilePresent(cacheItem.fileName);
                                        if (isAvailable) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        stateChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a QUEUED track that is downloadable and
                                // not a live stream is downloaded. A PLAYING or STREAMING entry
                                // that is not the current track of the playing list is marked
                                // STOPPED.
                                if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.url);
                                        }
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!isPlaylistPlaying || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        stateChanged = true;
                                    }
                                }
                            }
                            // The current track's state is copied from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // it unchanged.
                            if (isPlaylistPlaying) {
                                if (isCurrent) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                        activity.audioCacheService.setItemStatus(uri, state);
                                        stateChanged = true;
                                    } else if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                        activity.audioCacheService.setItemStatus(uri, state);
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only file availability is reconciled; play states are
                    // left alone.
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isAvailable = keepDownloads && activity.isCachedFilePresent(cacheItem.fileName);
                                    if (!isAvailable) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        stateChanged = true;
                                    }
                                } else {
                                    CacheItem.CacheState state;
                                    state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isAvailable = keepDownloads && activity.isCachedFilePresent(cacheItem.fileName);
                                        if (isAvailable) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        stateChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Boolean result = stateChanged;
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when an entry changed and the task was not cancelled.
            Boolean stateChanged = (Boolean) result;
            if (!isCancelled()) {
                if (stateChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player's local broadcasts, and ignores them while the service plays another
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.STATE");
                int playerTypeExtra = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE",
                        0);
                // A missing state extra or a name that matches no PlayerState makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(playerState);
                // Playing refreshes the whole player area and stops the blink, and Paused starts
                // it. Stopped resets bar and time and clears the title unless it shows no_track.
                // Preparing shows the coming track's text with a zero position. The list is
                // redrawn after every state.
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String trackText = audioService.getNowPlayingText();
                            setTrackTitleText(trackText);
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and time text only once the seek bar has been
                // found.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A real text that arrives while the player is
                // stopped is blanked, unless the title already shows no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitleText(text);
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR".equals(action)) {
                // A player error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's load, expand, save and error results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because it compares the service's list
                // with the old playlist; a service with no list counts as playing it.
                boolean playingServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode playlistRepeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode playlistShuffle = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio482100_PlaylistManager.getLastPlaylist();
                // The new list takes the current effective modes, is synced with the service,
                // shown and saved again. The service gets the new list if it was playing the old
                // one, and the player area and blink are then refreshed.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeat;
                    playlist.shuffleMode = playlistShuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                    updateShuffleIcon(shuffleMode);
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    updateRepeatIcon(repeatMode);
                    savePlaylist();
                    if (playingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        AudioService.PlayerState state;
                        state = audioService.getState();
                        if (state == AudioService.PlayerState.Paused) {
                            if (timeBlinker != null) {
                                timeBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is expanded from its sources instead.
                expandPlaylist();
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, but without saving or refreshing the player area; the refresh
                // animation ends even when no list came back.
                boolean playingServicePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode playlistRepeat = getEffectiveRepeatMode();
                Playlist.ShuffleMode playlistShuffle = getEffectiveShuffleMode();
                Playlist newPlaylist = Audio482100_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeat;
                    playlist.shuffleMode = playlistShuffle;

                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                    updateShuffleIcon(shuffleMode);
                    Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                    updateRepeatIcon(repeatMode);
                    if (playingServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    // Only a failed expansion needs handling here: it ends the refresh animation.
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
