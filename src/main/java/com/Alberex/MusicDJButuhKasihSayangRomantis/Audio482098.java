/*
 * An Android screen that lists the tracks named in this screen's string-array resources, drives
 * playback through a bound AudioService, and keeps the seek bar, play/pause buttons, time labels
 * and shuffle/repeat icons in step with local broadcasts from that service. On creation it either
 * builds the playlist at once from the resource arrays or asks Audio482098_PlaylistManager,
 * through started-service intents, to load a saved JSON copy or to expand the list, and
 * PlaylistManagerReceiver then takes the result from the manager's static current-playlist slot.
 * Shuffle and repeat modes persist in one SharedPreferences file, and the scroll position persists
 * in the activity's own preferences. Long-press actions set ringtones after a write-settings then
 * storage permission chain, share text, manage cached downloads and open a track-info dialog
 * filled by background lookups. Service binding and receivers are set up in onStart and torn down
 * in onStop.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio482098 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Lowercased at class load, so getEventName joins it with the suffix into "audio_event".
     */
    private static final String EVENT_NAME_PREFIX = "Audio".toLowerCase();
    private static final String EVENT_NAME_SUFFIX = "_event";

    /**
     * Name of the preferences file that getPrefs opens; only the shuffle and repeat mode keys live
     * here, while the list position keys below go to the activity's own getPreferences file.
     */
    private static final String PREFS = "com.Alberex.MusicDJButuhKasihSayangRomantis.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Written by saveListPosition into the getPreferences file; within this class only
     * PREF_LIST_INDEX is read back, by restoreListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_TRACK_INDEX = "currentTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate, so the track-info dialog, a
     * pending lookup and the status line survive recreation such as rotation.
     */
    private static final String INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * The value stored under this key is lastBadUrl, restored in onCreate so a stream that gave no
     * info stays skipped after recreation.
     */
    private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Keys for the refresh spinner request, the refresh menu flag and whether the playlist is
     * expandable; onCreate restores all three before deciding how to get the playlist.
     */
    private static final String INSTANCE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String INSTANCE_NEED_REFRESH = "NeedRefreshAction";
    private static final String INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String INSTANCE_STATUS_TEXT = "StatusText";

    /**
     * File name passed to the playlist manager for every load, expand and save request made from
     * this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio482098_playlist.json";
    /**
     * Used as the expander's filePath and, in onPrepareDialog, as the asset folder when no
     * playlist has arrived yet.
     */
    private static final String PLAYLIST_ID = "Audio482098/playlist_0";
    /**
     * 86,400,000 ms is 24 hours; passed as the maximum age on normal load requests, while onCreate
     * passes 0 when a track-info dialog is open or a lookup was pending.
     */
    private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;

    /**
     * Actions sent to Audio482098_PlaylistManager with startService; the outcome comes back as one
     * of the local broadcasts declared below.
     */
    private static final String ACTION_PLAYLIST_LOAD =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.action.LOAD";
    private static final String ACTION_PLAYLIST_EXPAND =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.action.EXPAND";
    private static final String ACTION_PLAYLIST_SAVE =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.action.SAVE";
    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME";

    /**
     * Broadcast actions that onStart registers PlaylistManagerReceiver for; PLAYLIST_NOT_LOADED
     * makes the receiver fall back to expandPlaylist.
     */
    private static final String PLAYLIST_LOADED =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast actions from the playback service, all routed to AudioServiceReceiver through the
     * LocalBroadcastManager.
     */
    private static final String BROADCAST_STATE_CHANGED =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR";

    /**
     * Result actions from SetRingtoneService, registered together for SetRingtoneReceiver in
     * onStart.
     */
    private static final String RINGTONE_SET =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR";

    /**
     * Extra keys shared with the playback and cache services; EXTRA_TRACK_INDEX carries the list
     * position to start playing.
     */
    private static final String EXTRA_TRACK_INDEX = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY";

    /**
     * Cache service actions sent as intents only when no AudioCacheService reference is held; when
     * one is, its methods are called directly.
     */
    private static final String ACTION_CACHE_DOWNLOAD =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE =
            "com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DELETE";

    /**
     * Request code for the system write-settings screen; onActivityResult acts only on this code.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the legacy showDialog mechanism: onCreateDialog builds each dialog once and
     * onPrepareDialog refreshes it each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.resolveId and the share fallbacks
     * pass it to AppInfo.getName.
     */
    int appNameResId = -1;
    private static boolean initialized = true;
    /**
     * Shared theme helper; isParentReachable asks it whether the "material" theme is active.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482098_activity_title);
    }

    /**
     * Joins the lowercased prefix and the suffix; callers invoke it for analytics and ignore the
     * value.
     */
    private static String getEventName() {
        return EVENT_NAME_PREFIX + EVENT_NAME_SUFFIX;
    }

    /**
     * Carries a ringtone request across the asynchronous permission steps: the
     * PERMISSION_REQUEST_* code and the list position, with -1 in both meaning nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingItemIndex = -1;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * Parent navigation is offered only when the helper reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() { return themeHelper.isTheme(this, "material"); }
    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Sent to SetRingtoneService as the RINGTONE_TYPE extra and mapped to a display name by
     * getRingtoneTypeName, which accepts only 1, 2 and 4.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * These codes are both the permission request codes and the values kept in
     * pendingPermissionRequest: 1 leads to a ringtone, 2 to a notification sound, 3 to an alarm
     * sound.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Overwritten in onStart from PodcastPreferences each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so quick taps on shuffle or repeat replace the message
     * instead of queueing several.
     */
    private Toast toast = null;

    /**
     * Initial colours kept until applyThemeColors, run at the end of onCreate and from
     * onToolbarSwatchReady, sets both from the toolbar theme; the shuffle and repeat icons draw
     * with them.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a value other than -1, and used as the music
     * controls background.
     */
    private int swatchColor;

    /**
     * Set in onCreate; several methods call getAdapter on recyclerView without a null check, so
     * they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached view references, looked up again lazily when null; onStop clears trackTitleView and
     * seekBar so the next use finds fresh views.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;

    /**
     * Phase of the paused-time blink: the runnable shows the label when this is true, hides it
     * when false, and flips it after each tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * While playback is paused, this toggles the current-time label between visible and invisible
     * on each tick. stopBlinking stops it and leaves the label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                    timeBlinkVisible = !timeBlinkVisible;
                }
            }
        }
    );

    /**
     * Feature switches for the options-menu share item and the long-press entries; all start
     * enabled and are read in the menu builders and in onContextItemSelected.
     */
    private boolean optionsShareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop; bindRequested
     * blocks a second bindService while one is outstanding and tells onStop whether unbindService
     * must be called.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Filled by cacheConnection; while audioCacheService is null the context actions fall back to
     * sending intents to AudioCacheService.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi serviceState;
    /**
     * Each receiver is non-null only while registered, from onStart to onStop, so onStart never
     * registers one twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Auto-play requests from onCreate; they need both a playlist and a bound service, so
     * whichever of refreshTrackList or onServiceConnected finds both present consumes them, and
     * both clear them afterwards so play starts at most once.
     */
    private boolean autoPlayPending;
    private int pendingTrackIndex = -1;

    /**
     * Created with the activity on the main thread, so runnables posted from the metadata
     * callbacks run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Screen rotation recorded in onCreate, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand; it
     * decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;

    /**
     * refreshMenuItem is the refresh action whose view acts as a spinner; refreshSpinning
     * remembers a spinner request made before the menu existed; needRefresh decides whether
     * onCreateOptionsMenu keeps the refresh item at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean needRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Content of the track-info dialog: the lookup paths fill these fields before calling
     * showDialog, onPrepareDialog copies them into the views, and they are saved across recreation
     * so a reopened dialog shows the same text.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * metadataTask is the running lookup, cancelled from the progress dialog's cancel or
     * onDestroy; pendingItem is the item being looked up, saved in instance state so a recreated
     * screen starts the lookup again.
     */
    MetadataTask metadataTask;
    AudioItem pendingItem;
    /**
     * Last stream URL whose lookup gave null or empty info; shouldFetchStreamInfo refuses that
     * URL, so reopening its info skips the network request.
     */
    volatile String lastBadUrl;

    /**
     * The list this screen shows; onServiceConnected may replace it with the service's own object
     * when both describe the same list, so changes then reach the player directly.
     */
    private Playlist playlist;
    /**
     * Reconciles cache state in the background; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
     * compared against the no_track string.
     */
    private String statusText;

    /**
     * The flag is cleared first so a successful expand leaves no stale request; when the menu does
     * not exist yet, onCreateOptionsMenu sees the flag and calls back in here.
     */
    private void startRefreshSpinner() {
        refreshSpinning = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // The menu is not ready yet; start the spinner once it is created.
            refreshSpinning = true;
        }
    }

    /**
     * Collapsing the refresh item's action view ends the spinner; the flag is cleared either way
     * so a later menu creation does not restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Missing key yields SEQUENTIAL; Enum.valueOf throws IllegalArgumentException if the stored
     * string names no constant. Null is returned only when getPrefs gives null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Same pattern as the shuffle read, with OFF as the default when the key is missing.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The saved preference takes priority; the fallback chain of the playlist's mode, then the
     * service's mode, then SEQUENTIAL is used only when getSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same priority as getShuffleMode: saved preference, else playlist, else service, else OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads from the getPreferences file written by saveListPosition, not from PREFS; a missing
     * value gives 0 and scrolls to the top.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is fully visible, such as an empty list, and that is stored as 0. commit writes
     * synchronously, so the value is on disk before the screen is paused further.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's list is the same
     * list as this screen's; most control updates and broadcasts are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission needs no runtime grant, so this returns true;
     * from API 23 on the user must allow it through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE turns
     * the ringtone option off.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it checks
     * the file at the path the cache service builds for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid, item not a live
     * stream, and telephony for the ringtone type; the first failure shows its own toast. When all
     * pass, SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back through SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null) {
                    // A live stream has no fixed file, so it cannot become a ringtone or sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds are
                    // still allowed on devices without telephony.
                    if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * pendingPermissionRequest holds the PERMISSION_REQUEST_* code and pendingItemIndex holds the
     * item index, and onActivityResult and onRequestPermissionsResult read them back.
     */
    private void checkStoragePermissionAndSet(int requestCode, final int itemIndex) {
        // Stored before the check because the denied path continues asynchronously in
        // onRequestPermissionsResult, which reads these fields back.
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        // Already granted: the matching type is set right away and the pending values cleared,
        // since no callback will follow.
        if (ContextCompat.checkSelfPermission(Audio482098.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtoneOrSound(itemIndex, RINGTONE_TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtoneOrSound(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setAsRingtoneOrSound(itemIndex, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        } else {
            // The rationale dialog's OK button passes pendingPermissionRequest as the request
            // code. This is the same value as requestCode, so the result lands in the matching case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio482098.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio482098.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Prevent loop of permission requests
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Prevent loop of permission requests
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale needed, for example on the first request: the system asks directly
                // and its answer arrives in onRequestPermissionsResult under requestCode.
                ActivityCompat.requestPermissions(Audio482098.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which; the cancel listener covers
     * dismissal by back press or an outside tap, which fires neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package with
     * REQUEST_CODE_WRITE_SETTINGS; onActivityResult checks the grant and continues into the
     * storage permission step with the stored values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.Alberex.MusicDJButuhKasihSayangRomantis"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Prevent loop of permission requests
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Prevent loop of permission requests
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Maps 1, 2 and 4 to their display strings; any other value, 3 for instance, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created once and then only its text
     * changes.
     */
    private void showToast(final String message) {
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
     * seekBar is looked up again on each call because onStop clears it. When this screen's list is
     * playing, the bar is enabled, sized to the duration and moved to the current position, and
     * once-a-second updates start if audio is playing; otherwise every control is reset to the
     * no-track state.
     */
    private void updatePlaybackViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status exists,
                    // or the status is the no_track text, so an error message or restored status
                    // is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 means the position is not known, so the bar and label fall back to zero.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressUpdater then reschedules itself every second for as long as the
                        // service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seeking reaches the player only when this screen's list is the one playing; the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls made by progressUpdater and the
                        // broadcasts, which would otherwise seek the player to where it already
                        // is.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                // Service not bound or playing another list: controls are reset, blinking stopped,
                // and rows redrawn against the changed state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated before the view lookup, so it is kept even when the layout has no
     * title view.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private TextView totalTimeView;
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Acts only once the time view has been found; the label is left visible so a blink stopped
     * mid-cycle does not leave it hidden.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs every second while playing: it copies the service position into the bar and label and
     * posts itself again only while the service reports playing, so it ends on pause or stop; it
     * also ends once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Returns early if the view is missing. The adapter is created the first time and only given
     * the new list afterwards, then the saved scroll is restored and any pending auto-play is
     * consumed. Example: launched with AutoPlayTrack 3 and the service stopped, playTrack(3) runs;
     * if the service is paused on this same list nothing starts, but the request is still cleared.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482098));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is idle or paused on a different list;
                // anything currently playing, or paused on this list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(pendingTrackIndex);
                }
                // Cleared whether or not play started, so the request is handled at most once.
                pendingTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * SHUFFLE only recolours the current drawable with the primary colour; SEQUENTIAL and any
     * other mode set the shuffle drawable and the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both the screen's list and the service's list get the mode; the service's list is shuffled
     * only when sharesOrderWith does not report a shared order with the screen's list, or when the
     * screen has no list. The mode is then shown, persisted with a synchronous commit, and toasted
     * when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(colorPrimary);
                    repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through setRepeatMode while the screen's list field is set
     * directly; the icon, preference and optional toast follow as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index means no valid row and is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        // Analytics event name and title; the values are not used here.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the index in the screen's list, then reads the item through the adapter; if the
     * adapter or item is missing, or the service is not bound, nothing is sent to the service.
     * Otherwise the service gets the list, resume position 0 and no auto-resume, so the track
     * starts from the beginning.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            // Sent with startService as well as bound, so playback continues after the screen
            // unbinds in onStop.
            startService(intent);
            // Cleared so setTrackTitle looks the view up again on the next update.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                // Not bound yet: onServiceConnected refreshes the views once the binding
                // completes; when bound, the views refresh now.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackViews();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only if it plays this screen's list, so exactly one of the two
        // buttons is visible and play shows for other lists.
        final boolean playerPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The intent carries only the file name; the list itself travels through the manager's static
     * current-playlist slot, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_SAVE, null, this, Audio482098_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio482098_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The binder hands out the service through serviceRef. On connect the views are refreshed, the
     * lists are reconciled, pending auto-play is consumed and the mode icons are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackViews();
            // The service may have been paused while the screen was stopped and onStop stopped the
            // blinker, so blinking restarts here.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service already holds a list: when it is the same list, the screen adopts
                // the service's object so both work on one instance. An empty or missing service
                // list is replaced by the screen's list instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If both lists are the same list, work with the service's copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Handles auto-play for the case where the playlist was ready before the service
                // bound. refreshTrackList handles the opposite order, with the same player check.
                boolean startsTrack = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (pendingTrackIndex >= 0) {
                    if (startsTrack) {
                        playTrack(pendingTrackIndex);
                    }
                    pendingTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (startsTrack) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Icons are redrawn from the saved modes, which take priority over whatever the
            // service held.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; the unbind in onStop resets bindRequested.
            serviceBound = false;
        }
    };

    /**
     * Builds an empty AUTOMATIC list with the id, the current modes and this class name as owner,
     * places it in the manager's slot, and passes the four resource array ids so the manager fills
     * it; SAVE_AFTER_EXPANDING makes the manager save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_PLAYLIST_EXPAND,
                null, getApplicationContext(), Audio482098_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.filePath = PLAYLIST_ID;
        expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio482098_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482098_track_files);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482098_track_titles);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482098_track_descriptions);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482098_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, handled by adopting the list, or
     * PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, this, Audio482098_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands a new list to the service while keeping it on the track it already plays. When the
     * service's list is a different list altogether, the method returns without touching the
     * service. The callers assign the new list to playlist before calling, so the isIdenticalTo
     * test compares the service list with the new one.
     */
    private void swapServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the isIdenticalTo and isSameAs tests below.
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track the player is on and select it in the new list.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is playing; otherwise the playing item is searched for in the new list.
                    // Example: the service plays item X at index 5 and the new list holds X at
                    // index 2, so the new list's current index becomes 2.
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // First look for exact match
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                // Otherwise look for URI match
                                currentTrack = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // A track that was not found leaves -1 and the new list's own index stays
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Sync the playlist playback status (stopped / playing / paused / etc)
                newPlaylist.playerState = audioService.getState();
            }
            // Reached for a null service list too, so the service always ends up with the new list
            // and resume position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Each entry's item id is the list position and its group id names the action, which is how
     * onContextItemSelected decodes the choice. This method adds only the info, ringtone,
     * notification, alarm and share entries, and the ringtone entry only on devices with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUPID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUPID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUPID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUPID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's list, so playback of
     * another list does not disturb these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String stateString = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must name a PlayerState constant; Enum.valueOf throws on null or
                // an unknown name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                switch (playerState) {
                    // Preparing shows the pause button and zeroes progress before audio starts, so
                    // the controls react to the tap at once.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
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
                        stopBlinking();
                        // A stopped player blanks the title, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes everything through updatePlaybackViews, which also starts
                    // the once-a-second progress updates.
                    case Playing:
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default: break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates are dropped while seekBar is null, from onStop until the next
                // refresh.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.Alberex.MusicDJButuhKasihSayangRomantis.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String text = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string; while the player is stopped any other
                // text is blanked, matching the Stopped state handling.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // Errors replace the title text; a missing message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET.equals(action)) {
            } else if (RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Takes lists produced by the playlist manager. A loaded list is saved again and the views
     * refreshed; an expanded list stops the spinner; a missing saved list triggers expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced: true when the service has no list or holds
                // the same list as the old one, so it should move to the new object.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap so the saved preferences override whatever
                // modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio482098_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    swapServicePlaylist(playlist);
                    refreshTrackList();

                    // Force refresh because some things like repeat/shuffle mode may have changed
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved again after loading, so the stored copy carries the current modes.
                    savePlaylist();

                    // The service gets the same instance the screen now holds, so both work on one
                    // object.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackViews();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved list is usable, so the list is built again from the resource arrays.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED.equals(action)) {
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist generatedPlaylist = Audio482098_PlaylistManager.getCurrentPlaylist();
                if (generatedPlaylist != null) {
                    playlist = generatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    swapServicePlaylist(playlist);
                    refreshTrackList();

                    // Force refresh because some things like repeat/shuffle mode may have changed
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // Stopped even when the manager's slot was empty, so the spinner does not keep
                // running.
                stopRefreshSpinner();
            } else if (PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_MANAGER_ERROR.equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect the cache service first switches to the shared cache file and then merges this
     * screen's own cache file into it, in that order; on disconnect the flags and serviceState are
     * cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            audioCacheBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio482098_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioCacheBound = false;
            serviceState = null;
        }
    };

    /**
     * Reconciles cache entries with the playlist off the UI thread and returns whether any entry
     * changed; onPostExecute redraws rows only for a change that was not cancelled. owner must be
     * set before execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio482098 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both settings are read once, so a change made during the run takes effect on the
                // next run.
                boolean keepDownloads = CacheSettings.isKeepDownloads();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When another list is playing, AudioItem.empty() is the comparison item for
                    // the now-playing checks.
                    AudioItem nowPlayingItem = playingThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                // A cached flag survives only when downloads are kept and the file
                                // still exists; otherwise it is cleared.
                                if (cacheItem.cached) {
                                    if (!(keepDownloads && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items start downloading, except
                                // live streams and items not marked downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isNowPlayingItem)) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The item now playing mirrors the player: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change while stopped.
                            if (playingThisPlaylist && isNowPlayingItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState state;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService = owner.audioCacheService;
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = owner.audioCacheService;
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheService = owner.audioCacheService;
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    // Player is stopped - don't sync with cache
                                    continue;
                                }
                                cacheService.setItemStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (owner.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepDownloads && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns an autoboxed boolean, so this cast holds; AsyncTask calls
            // onCancelled instead of this method after a cancel, and the isCancelled test repeats
            // that guard.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // The service receives this screen's list and resume position 0, then plays the list's
            // current index, or 0 when there is no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);
                // Analytics event name and title; the values are not used here.
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // If this list is playing, the service moves to the previous track; otherwise only the
            // screen's selection moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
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
            // Same split as previous: the service advances when playing this list, else the
            // selection moves with the MANUAL expand source.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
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
            // A toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) );
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off) );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Group ids read by onContextItemSelected; entries must be added with these values for the
     * switch there to match them.
     */
    private static final int GROUPID_TRACK_INFO = 6;
    private static final int GROUPID_RINGTONE = 1;
    private static final int GROUPID_NOTIFICATION = 2;
    private static final int GROUPID_ALARM = 3;
    private static final int GROUPID_SHARE = 4;
    private static final int GROUPID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUPID_DOWNLOAD = 12;
    private static final int GROUPID_CANCEL_DOWNLOAD = 13;
    private static final int GROUPID_PLAY_TRACK = 14;
    private static final int GROUPID_STREAM_TRACK = 15;
    private static final int GROUPID_PAUSE_TRACK = 16;
    private static final int GROUPID_STOP_TRACK = 17;
    private static final int GROUPID_RESTART_TRACK = 18;
    private static final int GROUPID_DELETE_DOWNLOAD = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the list position of the selected track.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem selectedItem;
        int groupId = item.getGroupId();
        boolean trackEvent = false;
        switch (groupId) {
            // pendingItem is set before showDialog because onPrepareDialog starts the lookup for
            // that item.
            case GROUPID_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Two steps: write-settings access first, then the storage permission, and only then
            // is the ringtone set.
            case GROUPID_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;
            case GROUPID_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            case GROUPID_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
                    }
                }
                break;
            // Sends the item's now-playing text as plain text; an item with neither title nor URL
            // gets the listening_to line with the app name.
            case GROUPID_SHARE:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = buildNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the item, then plays it. The play intent carries the track index, the list
            // id, the manager's preference prefix, the title and a pending intent that reloads
            // this playlist; the whole intent is wrapped in a PendingIntent that the cache service
            // fires after the download.
            case GROUPID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // PendingIntent identity ignores extras, so distinct request codes from
                        // IdGenerator keep this intent and the reload intent from replacing each
                        // other.
                        int requestId = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent intent = new Intent(
                                "com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra(EXTRA_TRACK_INDEX, position);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio482098_PlaylistManager.getPreferenceKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Audio482098_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingActionIntent = PendingIntent.getService(
                                this, requestId, intent, 0);

                        if (pendingActionIntent != null) {
                            // With the cache service bound, it is called directly; otherwise the
                            // same pending intent travels in an ACTION_CACHE_DOWNLOAD intent with
                            // autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.url, false, true, pendingActionIntent);
                            } else {
                                Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                cacheIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT",
                                        pendingActionIntent);
                                startService(cacheIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case GROUPID_DOWNLOAD:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    // Download only: live streams and non-downloadable items are skipped; with no
                    // bound cache service an intent with autoplay off is sent instead.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.downloadFile(selectedItem.url);
                        }
                    }
                }
                break;
            case GROUPID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            // Play and stream both go through playTrack, which lets the service pick the source.
            case GROUPID_PLAY_TRACK:
            case GROUPID_STREAM_TRACK:
                playTrack(position);
                trackEvent = true;
                break;
            case GROUPID_PAUSE_TRACK:
                // Pause and stop act only on the service's current track of this same list, so
                // choosing another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUPID_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // When the row is the current track, playback seeks to 0 and the cache entry's stored
            // int is reset to 0; for other rows only that stored int is reset, and only when the
            // cache service is bound. Rows are redrawn after either change.
            case GROUPID_RESTART_TRACK:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GROUPID_DELETE_DOWNLOAD:
                if (playlist != null) {
                    selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent(ACTION_CACHE_DELETE,
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, selectedItem.url);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteCache(selectedItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Analytics hook for play and download-and-play choices only.
        if (trackEvent) {
            // Analytics event name and title; the values are not used here.
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds e.g. title "Song", album "A", year "2001", with no artist, as "Song (A, 2001)". A
     * shareable URL is then appended after a space. With no title, only the URL is used. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem selectedItem) {
        String text = "";
        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String album = selectedItem.album;
                String artist = selectedItem.artist;
                String year = selectedItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (selectedItem.isUrlShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += selectedItem.url;
                }
            } else if (selectedItem.url != null && selectedItem.url.length() > 0) {
                text = selectedItem.url;
            }
        }
        // An empty result stays empty so callers can detect it and substitute their own fallback
        // text.
        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    private class StreamInfoCallback implements StreamInfoTask.Listener {
        private final AudioItem item;

        StreamInfoCallback(AudioItem selectedItem) {
            this.item = selectedItem;
        }

        @Override
        public void onStreamInfo(StreamInfo streamInfo) {
            // A null or empty result records this URL, so shouldFetchStreamInfo skips the network lookup
            // for it next time.
            if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                // Remember the failing stream so it is not queried again.
                lastBadUrl = item.url;
            }
            showTrackInfo(item, streamInfo);
        }

        /** An empty result follows, and that records the stream. */
        @Override
        public void onError(String url, int code) {
        }
    }

    /**
     * Clears the task and pending item first so a recreated screen does not restart the lookup,
     * then posts to the main thread to swap the progress dialog for the info dialog. A stream with
     * info gets the item title, a blank line and the stream title, plus a status and listener
     * block; otherwise only the item title, with an empty block that hides its section.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineEnd = System.getProperty("line.separator");

                        trackInfoTitle = streamInfo.getTitle().length() > 0
                                ? item.title + lineEnd + lineEnd + streamInfo.getTitle() : item.title;

                        shoutcastText =
                                        getString(streamInfo.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                + lineEnd + getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners, streamInfo.uniqueListeners)
                                + lineEnd + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)
                                + lineEnd + getString(R.string.metadata_max_listeners, streamInfo.maxListeners)
                                + lineEnd + getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }

                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchStreamInfo(item.url);
                }
            });

        }
    }

    /**
     * Fallback used when tags cannot be read: the dialog shows only the item's own title and
     * description, with every tag section hidden.
     */
    private class AssetErrorRunnable implements Runnable {
        private final AudioItem item;

        AssetErrorRunnable(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog when it is prepared with no pending item, such as one restored
     * without its item.
     */
    private class ClearPendingRunnable implements Runnable {
        @Override
        public final void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    private class MetadataCallback implements TrackInfoListener {
        private final AudioItem item;

        MetadataCallback(AudioItem item) {
            this.item = item;
        }

        /** Tags read show with the item's own title and description; none read is a failure. */
        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info != null) {
                onMetadataLoaded(item.title, info.artist, info.album, info.year, item.description);
            } else {
                onMetadataFailed();
            }
        }

        /**
         * Clears the pending lookup and shows the dialog directly, while the failure path posts
         * through the handler.
         */
        public void onMetadataLoaded(String title, String artist, String album, String year, String description) {
            metadataTask = null;
            pendingItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            trackInfoTitle = title;
            trackInfoArtist = artist;
            trackInfoAlbum = album;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }

        public void onMetadataFailed() {
            metadataTask = null;
            pendingItem = null;
            if (handler != null) {
                handler.post(new AssetErrorRunnable(item));
            }
        }
    }

    /**
     * The info view is inflated anew for each created dialog and kept so onPrepareDialog and
     * onSaveInstanceState can reach its children; OK and cancel clear showingTrackInfo so the
     * dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio482098.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, so no info dialog
                // follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * False for null and for the URL recorded as giving no info, so that URL is not queried again.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Copies the saved fields into the info view: a missing title shows the track_has_no_title
     * text, and each other section's heading, divider and text are hidden when its field is null
     * or empty. Preparing the progress dialog starts the lookup for pendingItem instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the saved scroll offset is applied after layout, once the
                        // description text has been measured.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup by item type: a live stream asks the stream for info unless its
            // URL is recorded as bad, in which case the dialog opens at once with empty info; an
            // asset reads tags from the bundled file; anything else fetches tags from its URL.
            AudioItem selectedItem = pendingItem;
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) { // If item is a stream
                    if (shouldFetchStreamInfo(selectedItem.url)) {
                        pendingItem = selectedItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoCallback(selectedItem));
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(selectedItem.url);
                        return;
                    }
                    showTrackInfo(selectedItem, StreamInfo.empty());
                    return;
                }
                // For mp3/mp4 items
                pendingItem = selectedItem;
                MetadataCallback callback = new MetadataCallback(selectedItem);
                if (selectedItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    metadataTask = assetInfoTask;
                    try {
                        String url = selectedItem.url;
                        // A dialog restored before the playlist arrives uses the list's own folder.
                        String folder = playlist != null ? playlist.folder : PLAYLIST_ID;
                        // Example: folder "a" and URL "b.mp3" open the asset "a/b.mp3"; a null or
                        // empty folder opens the URL as given.
                        String filename = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(filename) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new AssetErrorRunnable(selectedItem));
                        }
                        return;
                    }
                }
                MetadataFetcher metadataFetcher = new MetadataFetcher(callback);
                metadataTask = metadataFetcher;
                metadataFetcher.execute(selectedItem.url);
                return;
            }
            // No pending item, so nothing to look up; the progress dialog is closed.
            if (handler != null) {
                handler.post(new ClearPendingRunnable());
            }
        }
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so its callback does not try to show a dialog on the
        // destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is pinned to the toolbar with its icon when enabled and removed otherwise.
     * The refresh item stays only when needRefresh is set, and a spinner requested before the menu
     * existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens; an unmatched repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subitem;
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleOpts = shuffleMenu.getSubMenu();
            if (shuffleOpts != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subitem = shuffleOpts.findItem(R.id.shuffle_mode_off);
                } else {
                    subitem = shuffleOpts.findItem(R.id.shuffle_mode_on);
                }
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatOpts = repeatMenu.getSubMenu();
            if (repeatOpts != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                subitem = repeatOpts.findItem(resId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshTrackList can restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                // Analytics event name and title; the values are not used here.
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat choices apply only when a playlist exists; otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String text = "";
                // A ready service supplies the now-playing text and, when shareable, the item URL;
                // with no ready service the screen's current item is described instead, and the
                // app name is the last fallback.
                if (audioService != null && audioService.isReady()) {
                    String nameOfSong = audioService.getNowPlayingText();
                    if (nameOfSong != null && nameOfSong.length() > 0
                            && !nameOfSong.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nameOfSong);
                    }
                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isUrlShareable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += selectedItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the broadcast manager and views must exist before the playlist work
        // below, because refreshTrackList uses the recycler view.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482098_activity_title);
        // The music controls are inflated into the stub; the stub is hidden if inflation returned
        // nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.resolveId(this);
        }

        // refresh is true when a track-info lookup was pending, which later forces a fresh
        // playlist load with age 0.
        boolean refresh = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_SHOWING_TRACK_INFO);
            lastBadUrl = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(INSTANCE_GETTING_TRACK_INFO);
            refresh = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean isFromNotification = false;
        if (intent != null) {
            // AutoPlayTrack names a row to play on open; -1 means none.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play only on a fresh launch that did not come from the notification, so rotation or
        // returning from the notification does not restart playback.
        autoPlayPending = savedInstanceState == null
                && !isFromNotification;

        // Only when the manager is idle is a new load or build started; otherwise its pending
        // result will arrive by broadcast.
        if (!Audio482098_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio482098_track_types, R.array.Audio482098_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // A 24-hour limit normally, but 0 when a track-info dialog is shown or a lookup
                // was pending.
                long maxAge = showingTrackInfo || refresh
                        ? 0L
                        : PLAYLIST_MAX_AGE_MILLIS;
                requestPlaylistLoad(maxAge);
            } else {
                // A list that needs no expansion is built right here from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.filePath = PLAYLIST_ID;
                expander = expander.addTracks(this,
                        R.array.Audio482098_track_files,
                        R.array.Audio482098_track_titles,
                        R.array.Audio482098_track_descriptions,
                        R.array.Audio482098_track_types);
                expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start, since a
            // restore already read them from the bundle; an expansion in progress restarts the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio482098_track_types, R.array.Audio482098_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio482098_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the title colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a lookup is pending, so onCreate can tell from its presence that one
        // must be resumed.
        if (pendingItem != null) {
            outState.putParcelable(INSTANCE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(INSTANCE_LAST_BAD_HTML, lastBadUrl);
        outState.putBoolean(INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise it
        // is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(INSTANCE_START_PROGRESS, refreshSpinning);
        outState.putBoolean(INSTANCE_NEED_REFRESH, needRefresh);
        outState.putBoolean(INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(INSTANCE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on restart: a stored EXPANDED status expands again,
        // SAVED loads with the 24-hour limit, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus playlistStatus = Audio482098_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_MAX_AGE_MILLIS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on each pause so restoreListPosition can return to the same row later.
        saveListPosition();
        // retainingInstance is set true only on a configuration-change retain and reset here on pause.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with the START action; bindRequested stays set until onStop unbinds, so repeated
        // onStart calls do not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, matching the unregister calls
        // there.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            broadcastFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            broadcastFilter.addAction(BROADCAST_POSITION_CHANGED);
            broadcastFilter.addAction(BROADCAST_TRACK_CHANGED);
            broadcastFilter.addAction(BROADCAST_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(RINGTONE_SET);
            broadcastFilter.addAction(RINGTONE_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(PLAYLIST_LOADED);
            broadcastFilter.addAction(PLAYLIST_NOT_LOADED);
            broadcastFilter.addAction(PLAYLIST_SAVED);
            broadcastFilter.addAction(PLAYLIST_EXPANDED);
            broadcastFilter.addAction(PLAYLIST_MANAGER_ERROR);
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }

        // Refreshes the controls at once, before the service connection delivers its own update.
        updatePlaybackViews();

    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved when the screen stops, unless the manager is already saving
        // or expanding.
        if (playlistExpandable && !Audio482098_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds only when a bind was requested, and resets both flags so onStart binds again.
        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are dropped so later lookups find fresh ones, and seekBar being null stops
        // progressUpdater from rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // The blinker stops with the screen; the service connection restarts it if still paused.
        stopBlinking();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen: with access granted and a stored request, the flow
        // continues to the storage permission step; without access the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingItemIndex);
                }
            } else {
                // Prevent loop of permission requests
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permission[], int[] results) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permission, results);
                break;
        }
        // Prevent loop of permission requests
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio482098.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch colour; otherwise it becomes the music controls background.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    /**
     * Derives primaryColor from titleTextColor, or from the toolbar theme's title colour when it
     * is -1, and secondaryColor from the theme's secondary colour for that primary. With -1 and no
     * toolbar theme, primaryColor keeps its previous value. The controls are then tinted: primary
     * for buttons and time labels, secondary for the shuffle and repeat icons.
     */
    private void applyThemeColors(int titleTextColor) {
        if (titleTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getResourceAttr(Audio482098.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                titleTextColor = ThemeUtils.getTitleTextColor(
                        ThemeUtils.getThemedContext(Audio482098.this, toolbarThemeId));
                primaryColor = titleTextColor;
            }
        } else {
            primaryColor = titleTextColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getResourceAttr(Audio482098.this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(Audio482098.this, toolbarThemeId),
                    primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }
}
