/*
 * Shows one screen's audio playlist in a RecyclerView with transport controls, and plays it
 * through a bound AudioService while cached copies are handled by a bound AudioCacheService.
 * onCreate either builds a fixed playlist from resource arrays or asks the
 * Audio482108_PlaylistManager service to load or expand one. That service answers with local
 * broadcasts, which PlaylistManagerReceiver turns into a new playlist, a service sync and an
 * adapter refresh. onStart binds the audio service and registers three receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so the two must stay balanced. The long-press menu
 * leads to ringtone setting through a settings-then-storage permission chain, sharing, a
 * two-dialog track info flow and cache downloads, while shuffle and repeat modes persist in
 * SharedPreferences and are read back ahead of the playlist's own values.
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
 * Serves as the adapter's row click and context menu listener and as the click listener for the
 * transport buttons registered in onCreate, so user input reaches the service through the methods
 * below. Most state lives in fields because service binding, broadcasts, dialogs and permission
 * results arrive as separate callbacks that must find each other's data.
 */
public class Audio482108 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, View.OnClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable returns its answer to whether the current theme
     * is the "material" one.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    // in-memory data
    private Playlist playlist;

    // cache state synchronisation
    private CacheSyncTask cacheSyncTask;

    // UI components
    private ImageButton pauseButton;
    /**
     * Looked up in onCreate and again lazily in updatePlayPauseButtons, which keeps the play and
     * pause buttons mutually exclusive.
     */
    private ImageButton playButton;
    /**
     * Its adapter is created once by refreshList and afterwards only has its playlist swapped,
     * which is why many methods null-check getAdapter() before notifying changes.
     */
    protected RecyclerView recyclerView;
    /**
     * Also the source and target of the saved scroll position: saveListPosition reads the first
     * completely visible row from it and restoreListPosition scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh action only if refreshNeeded was true when the options menu was built;
     * while it is null, showRefreshSpinner cannot expand anything and records the request in
     * progressRunning instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * True from the moment showStreamInfo shows the info dialog until its OK button or a cancel
     * clears it. It is saved and restored so a recreated screen refills dialog 2 in
     * onPrepareDialog, and in onCreate it also chooses the maximum age passed to loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are written by fillTrackInfo or restored from saved state, and read only
     * by onPrepareDialog; a null or empty string hides that section's heading, divider line and
     * text rather than showing a blank field.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Pixel offset of the info dialog's scroll view, captured in onSaveInstanceState only while
     * the dialog is showing and reapplied through a posted scrollTo, so the scroll runs after the
     * dialog's views have been laid out.
     */
    int trackInfoScrollY;

    // playlist loading state
    private boolean autoStartPending;           // true if we need to auto-start the first track
    private boolean playlistExpandable;         // true if the playlist can be expanded
    private boolean retainingInstance;
    /**
     * -1 until onCreate resolves it through AppInfo.resolveId; the resolved id supplies the app
     * name for the fallback listening_to share text when a track yields no text of its own.
     */
    int appNameResId = -1;

    // track data we need to remember when showing a dialog
    AudioItem pendingTrackInfoItem;
    /**
     * The fetch behind progress dialog 3, kept so that cancelling that dialog or destroying the
     * activity can cancel it; showStreamInfo and clearTrackInfoTask drop the reference once a
     * result is in.
     */
    MetadataTask trackInfoTask;
    /**
     * Address whose stream info last failed; shouldFetchStreamInfo compares against it, so a live
     * stream with exactly this address goes straight to an info dialog built from empty info. It
     * is saved and restored under the key "LastBad7Html", and volatile makes a write from another
     * thread visible to the main thread.
     */
    volatile String lastBadUrl;
    /**
     * Together with pendingTrackIndex this remembers the sound kind (1 ringtone, 2 notification, 3
     * alarm) and the playlist row while the settings screen or a permission prompt is open. -1
     * means nothing is pending, and the flow's completion and cancel paths set both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    // other stuff we need to remember
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and then reused, so successive shuffle and repeat
     * announcements share one toast object whose text is replaced.
     */
    private Toast toast = null;
    /**
     * Starting colour until applyThemeColors, called at the end of onCreate and again from
     * onToolbarSwatchReady, replaces it with the toolbar theme's title colour; it keeps this value
     * only if the theme attribute lookup returns 0. Transport icons, time labels and the title are
     * tinted with it.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their off state, derived from primaryColor by
     * ThemeUtils.getSecondaryColor when the toolbar theme attribute is present and otherwise equal
     * to primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Last swatch other than -1 received by onToolbarSwatchReady, used as the background of the
     * music controls bar.
     */
    private int swatchColor;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * bindRequested is set before bindService is called, so onStart does not bind a second time
     * while a connection is still pending, and onStop unbinds whenever it is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean refreshNeeded;              // true if we need to show the refresh button
    private boolean progressRunning;            // true if we need to show the refresh spinner
    /**
     * All five flags start true; each gates both adding its menu entry (context menu for the first
     * four, options menu for shareActionEnabled) and, for the context entries, acting on the
     * choice in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and compared against the no_track string when deciding whether
     * the title may be overwritten.
     */
    private String statusText;

    // general variables
    private boolean timeBlinkHidden = false;
    /**
     * Created together with the activity, so the Runnables posted to it run on the main thread;
     * the track info code posts its dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * currentTimeView, titleView and totalTimeView are found lazily by their setters. titleView is
     * nulled by playTrack and onStop, and updatePlaybackUi treats a null titleView as a reason to
     * rewrite the title from the service's now playing text; seekBar is looked up again on every
     * updatePlaybackUi call.
     */
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView totalTimeView;
    /**
     * The info dialog's content view, inflated by onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    private boolean cacheServiceBound;
    /**
     * Display rotation at creation time, or -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Row to play on launch, taken from the intent's "AutoPlayTrack" extra, -1 for none. Whichever
     * of refreshList and onServiceConnected first has both a playlist and a service consumes it
     * and resets it to -1, and it takes priority over the autoStartPending start of row 0.
     */
    private int autoPlayTrack = -1;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheApi playlistLoadTask;

    // audio service (for playlist mode audio playback)
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // called after bindService() in onStart()
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; the checks that follow tolerate a
            // null result from its get() rather than assuming a live service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Draws the controls for whatever the service is already doing before any playlist is
            // handed over, so a screen reopened during playback shows position and title straight
            // away.
            updatePlaybackUi();

            // A service paused on this screen's list restarts the blinking time display that
            // onStop switched off.
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                startBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                // if the service already has a matching playlist, use the service version from now on
                Playlist serviceList = audioService.getPlaylist();

                // A non-empty service list that isSameAs matches with ours wins: the activity
                // adopts the service's instance, so both sides share one object and its current
                // index, and the adapter is pointed at it. A missing or empty service list is
                // replaced by ours, and a different non-empty list is left in place.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        // As on every hand-over in this class, the service's resume position is
                        // zeroed and auto-resume is turned off.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent (AutoPlayTrack extra) takes priority
                // over the generic auto-start of track 0. Both flags are cleared so a later
                // reconnect does not start playback again. As in refreshList, neither interrupts
                // playback: they play only when the service is stopped, or paused on another
                // playlist.
                boolean playerFree = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (playerFree) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;

                } else if (autoStartPending) {
                    if (playerFree) {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }

            // Icons are refreshed after the service is known because currentShuffleMode and
            // currentRepeatMode can fall back to the service's modes.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService itself is set to null in onDestroy.
            serviceBound = false;
        }
    };

    // audio cache service (for temporary copy of remote audio files)
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is switched to the common "audio_cache.dat" file first, and this
            // screen's "Audio482108_cache.dat" is loaded and merged afterwards.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio482108_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops the playlist load task.
            cacheServiceBound = false;
            playlistLoadTask = null;
        }
    };

    // blinks the current time while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current time label between visible and invisible; timeBlinkHidden
        // records which phase was shown last, and stopBlink forces the label visible again when
        // the timer stops.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkHidden = !timeBlinkHidden;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run reposts itself only if isPlaying()
     * is still true, so pausing or stopping ends the loop without an explicit removal, and
     * updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            int pos;

            if (audioService != null) {
                if (seekBar != null) {
                    pos = audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the time label then shows
                    // 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int selectedRow) {
        // Negative rows are ignored before playTrack can see them.
        if (selectedRow < 0) {
            return;
        }
        playTrack(selectedRow);

        // analytics
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The menu item id carries the row and the group id carries the action (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. An
        // out-of-range row or a missing playlist adds no entries at all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone setting is offered only when hasTelephony agrees; notification and alarm
            // sounds are offered regardless.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns "audio_event": the lower-cased activity type plus a fixed suffix.
     */
    private static String analyticsEventName() {
        String activityName = "Audio".toLowerCase();
        return activityName + "_event";
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only a device reporting
        // PHONE_TYPE_NONE is treated as having no phone.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * OK and Cancel share clickListener, which tells them apart by its which argument;
     * cancelListener covers dismissal by back press or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of the ringtone flow when writing system settings is not yet allowed. The row and
     * sound kind are parked in the pending fields, and OK opens the system write settings screen
     * for this package with request code 50, which onActivityResult picks up to continue with
     * requestStoragePermission.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Alberex.MusicDJButuhKasihSayangRomantis"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean isSettingsSet = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isSettingsSet = Settings.System.canWrite(this);
        }
        return isSettingsSet;
    }

    /**
     * Second step of the ringtone flow. The request code is the sound kind (1 ringtone, 2
     * notification, 3 alarm) and trackIndex is the playlist row. If storage permission is
     * already granted, the sound is set at once and the pending fields are cleared.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal an explanation dialog comes first; its OK issues the real
            // permission request with the pending code, so onRequestPermissionsResult receives 1,
            // 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio482108.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // On a first request the sound kind itself is the request code, so the result
                // callback knows which sound to set.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Permission is already held, so the sound is set now; a code other than 1 to 3 sets
            // nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1 to 3 come from requestStoragePermission and map to ringtone, notification and
        // alarm; the row comes from pendingTrackIndex because the permission callback does not
        // carry it. A denied or empty result sets nothing, other codes go to the superclass, and
        // the pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used for the system write settings screen. If writing is now allowed and
        // a row is still pending, the flow moves on to the storage permission step; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks in order: external storage must be mounted, a playlist must exist, the row must be
     * valid, the track must not be a live stream, and a ringtone (but not a notification or alarm
     * sound) needs telephony. Each failure shows a long toast; success hands the item, the
     * playlist folder and the RingtoneManager type to SetRingtoneService, whose RINGTONE_SET and
     * ERROR actions SetRingtoneReceiver is registered for.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        int errorMessageId;

        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeLabel(ringtoneType));

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeLabel(ringtoneType));

                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();

                } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);

                } else {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                }

            } else {
                errorMessageId = R.string.error_could_not_get_selected_item;

                Toast toast = Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG);
                toast.show();
            }

        } else {
            errorMessageId = R.string.error_no_playlist;

            Toast toast = Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException, and setAsRingtone is only called with these three types in this
     * class.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        int ringtoneNameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneNameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(ringtoneNameId);
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out empty parts and the parentheses when
     * all three are empty. A non-empty result is wrapped in the listening_to string. For example,
     * title "Song", artist "A" and year "2001" give "Song (A, 2001)". With no title, the bare uri
     * is used.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";

        if (item != null) {
            String title = item.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                if (haveArtist || haveAlbum || haveYear) {
                    shareText = title + " (";

                    if (haveArtist) {
                        shareText += artist;

                        if (haveAlbum) {
                            shareText += ", " + album;
                        }

                        if (haveYear) {
                            shareText += ", " + year;
                        }

                    } else if (haveAlbum) {
                        shareText += album;

                        if (haveYear) {
                            shareText += ", " + year;
                        }

                    } else if (haveYear) {
                        shareText += year;
                    }

                    shareText += ")";

                } else {
                    shareText = title;
                }

                // The url is appended after a space only for items that allow sharing their url,
                // so "Song (A, 2001)" becomes "Song (A, 2001)" followed by a space and the url.
                if (item.isUrlShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item.url;
                }

            } else {
                String uri = item.url;

                if ((uri != null) && (uri.length() > 0)) {
                    shareText = item.url;
                }
            }
        }

        // An empty result stays empty so callers can substitute their app-name fallback; any other
        // text is wrapped in the listening_to format, for example around "Song (A, 2001)".
        return shareText.length() == 0 ? shareText : getString(R.string.listening_to, shareText);
    }

    // Fills the track info fields shown by the track info dialog.
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;

        // The info is compared with != against what StreamInfo.empty() returns, so only that
        // reference or null takes the plain path. A stream title is placed two line breaks below
        // the item title, for example "Radio One", a blank line, then the stream's current title.
        if ((info != null) && (info != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getTitle().length() > 0)
                    ? item.title + lineSeparator + lineSeparator + info.getTitle()
                    : item.title;
            // Five lines: online or offline from status (non-zero means online), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each formatted by
            // its string resource.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();

        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Stream info carries no artist, album or year, so those fields are blanked and their
        // dialog sections hidden; the description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Replaces progress dialog 3 with info dialog 2 on the handler's thread. The fields are
     * filled, the scroll reset and showingTrackInfo set before showDialog, because showDialog runs
     * onPrepareDialog, which reads them.
     */
    void showStreamInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchStreamInfo(item.url);
                }
            });
        }
    }

    // Field resets called by the track info callbacks around filling the dialog's fields.
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // true unless the address is the one whose stream info last failed to load
    private boolean shouldFetchStreamInfo(String address) {
        return (address != null) && !address.equals(lastBadUrl);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Brings the freshly loaded playlist in line with the playlist the service is playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign newPlaylist to the playlist field first, so the isIdenticalTo check
        // below compares the service list with the new list itself. When they differ but isSameAs
        // matches, the current row is carried over: the service list's current index if it still
        // points at the service's current item, otherwise that item's position in the new list,
        // looked up by item and then by url. A service list that isSameAs rejects keeps playing
        // and receives nothing.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepareComparison();

                if (!serviceList.isIdenticalTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }

                    int position = serviceList.getCurrentIndex();

                    // Example: the service list's index is 4 but the service is on a track that
                    // row no longer holds; the track is then searched in the new list, say found
                    // at 6, and 6 becomes its current index. Not found by item or url gives -1,
                    // which isValidIndex rejects, leaving the new list's index as it was.
                    if ((position == -1) || !AudioItem.areSame(serviceList.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);

                            if (position == -1) {
                                position = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }

                // The new list takes over the service's player state; with no service list at all
                // this step is skipped and the new list is still handed over below.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The row was stored as the item id by onCreateItemContextMenu; -1 marks items that are
        // not row actions, and they go to the superclass.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent = null;
        int errorMessageId;

        switch (menuItem.getGroupId()) {
            case 6:
                // Track info parks the row's item in pendingTrackInfoItem and shows progress
                // dialog 3; onPrepareDialog then starts the fetch that later swaps in dialog 2.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Each sound kind checks the system write setting first: if allowed it goes
                // straight to the storage permission step, otherwise through the settings screen,
                // which continues later with the same code and row.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);

                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);

                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);

                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;

            case 4:
                // Sharing sends plain text with ACTION_SEND; an empty buildShareText result falls
                // back to the listening_to text with the app name, and a missing item or playlist
                // gives a toast instead of an intent.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);

                        if (item != null) {
                            String shareText = buildShareText(item);

                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);

                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        errorMessageId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                // download a copy of the track and play it once it is cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request id keeps this PendingIntent distinct from those made for
                        // other downloads, since PendingIntents whose intents match and whose
                        // request codes are equal are treated as the same one.
                        int requestId = IdGenerator.next();
                        Playlist listCopy = playlist;
                        String title = item.title;
                        PendingIntent pending = makePlayIntent(requestId, listCopy, title, position);

                        if (pending != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with autoplay on and the
                            // play PendingIntent attached, and startService starts the cache
                            // service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url, false, true, pending);

                            } else {
                                intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", item.url);
                                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", true);
                                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            // Reached when makePlayIntent yields no PendingIntent; the download is
                            // then not started.
                            errorMessageId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download a copy of the track without playing it
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Unlike group 11 no PendingIntent is built and autoplay is false; the
                        // bound service's downloadFile is used when it is available.
                        if (audioCacheService == null) {
                            intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", item.url);
                            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", false);
                            startService(intent);

                        } else {
                            audioCacheService.downloadFile(item.url);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the choice is ignored.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups play the row exactly as a tap on it does, including the analytics
                // calls.
                playTrack(position);

                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause (16) and stop (17) reach the service only when it is playing this screen's
                // list and the row is its current track; any other row is ignored.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // rewind the track to its start
                if ((audioService != null) && (playlist != null)) {
                    boolean needToUpdateDisplay = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        // The cache entry's stored integer for the row's url is zeroed whether or
                        // not the row is the current track, as long as the cache service is bound;
                        // a non-current row with no cache service changes nothing and causes no
                        // redraw.
                        if (audioCacheService != null) {
                            audioCacheService.setItemInt(playlist.getUrl(position), 0);
                        }

                        needToUpdateDisplay = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemInt(playlist.getUrl(position), 0);
                        needToUpdateDisplay = true;
                    }

                    if (needToUpdateDisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);

                    if (item != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound and directly through deleteCache when it is.
                        if (audioCacheService == null) {
                            intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", item.url);
                            startService(intent);

                        } else {
                            audioCacheService.deleteCache(item.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio482108_activity_title);

        // set up the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID the inflated controls keep the id from their own layout; if inflate returns
        // null the stub is hidden instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up here, and play and pause again lazily in
        // updatePlayPauseButtons; each registered button sends its clicks to onClick.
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
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list view's own
        // size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.resolveId(this);
        }

        boolean trackInfoPending;

        // Saved state restores the track info fields, refresh flags and status text. A restored
        // pending item means a fetch was interrupted, so it counts as pending track info and an
        // expandable playlist below loads with a maximum age of 0; onPrepareDialog restarts the
        // fetch when dialog 3 is shown again.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored status text goes back into the title view at once, before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            // AutoPlayTrack names a row to start; a true fromNotification extra suppresses the
            // automatic start of row 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a fresh launch without the fromNotification extra has no saved state, so
        // autoStartPending is true and row 0 starts once both playlist and service exist, provided
        // the service is stopped or paused on another list. A recreation with saved state does not
        // start row 0 by itself.
        autoStartPending = (savedInstanceState == null) && !fromNotification;

        if (!Audio482108_PlaylistManager.isLoadingOrExpanding(this)) {
            // no playlist in memory or on disk: load the saved one if the playlist is expandable,
            // otherwise build a static playlist from the resources
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482108_track_types, R.array.Audio482108_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day: a normal launch passes a one-day maximum age, while a
                // pending or showing track info dialog passes 0.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);

            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the current shuffle and repeat modes and shown at once by refreshList,
                // without a playlist manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.filePath = "Audio482108/playlist_9";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio482108_track_files,
                        R.array.Audio482108_track_titles,
                        R.array.Audio482108_track_descriptions,
                        R.array.Audio482108_track_types);
                resourceExpander.playlistType = Playlist.PlaylistType.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }

        } else {
            // The manager is already loading or expanding, so the result will arrive through
            // PlaylistManagerReceiver. On a fresh creation the expandable and refresh flags are
            // recomputed from the resources, since no saved state can supply them, and a running
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio482108_track_types, R.array.Audio482108_track_files);
            }

            if (Audio482108_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // make sure activity's volume keys tie to music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // set up ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the title colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Dialog 2 is the track info sheet and dialog 3 the indeterminate getting_track_info
        // progress; both are managed dialogs, created here once and prepared in onPrepareDialog on
        // every show.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Either way of closing clears showingTrackInfo, so saved state no
                                // longer records the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one; with no task running the
                        // cancel does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each of the five optional sections (artist, album, year, stream statistics,
            // description) shows its heading, divider and text only when its string is non-empty
            // and hides all three otherwise; the title falls back to track_has_no_title.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The saved scroll position is reapplied only in this branch, that is only
                        // when a description is shown.
                        return;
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
                return;
            }

        } else if (id == 3) {
            // Preparing dialog 3 starts the fetch. Live streams use StreamInfoTask unless their
            // address last failed, asset files are read through a file descriptor, and other items
            // use MetadataFetcher.
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (shouldFetchStreamInfo(item.url)) {
                        // A live stream whose address has not failed gets its statistics from a
                        // StreamInfoTask whose listener is tied to this activity and item.
                        pendingTrackInfoItem = item;
                        StreamInfoTask.Listener streamListener = new Audio482108DownloadCallback(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.url);
                        return;
                    }

                    // A live stream whose address last failed opens dialog 2 directly with empty
                    // info, which fillTrackInfo turns into the item's title and description only.
                    showStreamInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrackInfoItem = item;
                // Asset and other non-live items share one listener type, whichever task does the
                // reading.
                TrackInfoListener trackListener = new Audio482108TrackInfoCallback(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackListener);
                    trackInfoTask = assetTask;

                    try {
                        String fileName = item.url;
                        String folder = playlist != null ? playlist.folder : "Audio482108/playlist_9";
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example, folder "music" and file "a.mp3" give "music/a.mp3". A restored
                        // dialog can come before the playlist, whose folder is this screen's asset
                        // folder.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // The descriptor is opened from the app assets before the task runs, so a
                        // missing asset throws IOException here instead of inside the task.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;

                    } catch (IOException e) {
                        // On failure the task and pending item are cleared, leaving nothing to
                        // cancel, and the item's own data is shown through a posted Runnable.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            // show what the item itself knows about the track
                            handler.post(new Audio482108DialogRunnable(this, item));
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are fetched by url with
                // MetadataFetcher.
                MetadataFetcher remoteTask = new MetadataFetcher(trackListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(item.url);
                return;
            }

            // With no pending item, for example after a restore without one, the progress dialog
            // is dismissed with a toast.
            if (handler != null) {
                handler.post(new Audio482108ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled the share entry becomes an always-visible action with the share icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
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

        // The refresh item is kept only when refreshNeeded is set; a spinner request made before
        // the menu existed (progressRunning) is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshSpinner();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onStart() {
        IntentFilter filter;

        super.onStart();

        // get the player type the user wants
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service if we aren't already bound
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed, and onServiceConnected does the rest.
            Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // register to be told about track changes and other events from the service
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and nulls the field, so repeated start and stop cycles do not register a receiver
            // twice.
            filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // listen for ringtone-set events
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // listen for playlist loaded/saved/expanded/error broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // if our service is already running, this will bring us up to speed
        updatePlaybackUi();
    }

    @Override
    public void onDestroy() {
        // An unfinished track info fetch is cancelled, and the pending item and service reference
        // are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu submenu;
        int menuId;
        Playlist.RepeatMode repeatMode;

        // Checks the shuffle and repeat submenu entries that match the current modes; a repeat
        // mode without its own entry falls back to repeat_mode_off.
        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            submenu = menuItem.getSubMenu();

            if (submenu != null) {
                menuId = (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(menuId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            submenu = menuItem.getSubMenu();

            if (submenu != null) {
                repeatMode = currentRepeatMode();
                menuId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                menuItem = submenu.findItem(menuId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The saved preference is consulted first; because getString is given a default, the playlist,
     * service and OFF fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = savedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio482108_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Depends only on whether the theme helper reports the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (menuItem.getItemId()) {
            // This entry only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before asking for an expansion, so refreshList can
                // scroll back to it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                // Each repeat choice needs a playlist; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                String shareText = "";
                String title;

                // A ready service supplies the text: its now playing text, unless empty or equal
                // to no_track, plus a shareable url. Otherwise the playlist's current item goes
                // through buildShareText, and an empty result falls back to the app name.
                if ((audioService != null) && audioService.isReady()) {
                    title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if ((item != null) && item.isUrlShareable()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += item.url;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = buildShareText(item);
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
                }

                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // handled stays false after the mode is applied, so the superclass also receives
                // both shuffle items.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Applies the mode to the service, the activity's playlist and the icon, then stores its name
     * under REPEAT_MODE with commit, which writes synchronously; currentRepeatMode reads that
     * value back first. The toast appears only for a non-empty message, so menu choices (null)
     * stay silent while indicator taps announce the change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        prefs = getPrefs();

        if (prefs != null) {
            prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                String repeatModeName = repeatMode.name();
                prefsEditor.putString("REPEAT_MODE", repeatModeName);
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Switching to SHUFFLE shuffles the activity's list; the service's list gets the same mode and
     * is shuffled separately only when there is no activity list or sharesOrderWith reports it
     * does not share order with it. The mode name is then stored under PLAYLIST_MODE, and turning
     * shuffle off only changes the mode field on each list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();

        } else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && ((playlist == null) || !serviceList.sharesOrderWith(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        prefs = getPrefs();

        if (prefs != null) {
            prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                String shuffleModeName = shuffleMode.name();
                prefsEditor.putString("PLAYLIST_MODE", shuffleModeName);
                prefsEditor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as currentRepeatMode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;

            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();

            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position ready for restoreListPosition.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * SHUFFLE tints the icon with primaryColor and keeps the existing drawable; SEQUENTIAL and any
     * other value reload the plain shuffle icon with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int iconRes = R.drawable.ic_shuffle_black_24dp;
            int iconColor;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(iconRes));
                    iconColor = secondaryColor;
                    break;

                case SHUFFLE:
                    iconColor = primaryColor;
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(iconRes));
                    iconColor = secondaryColor;
                    break;
            }

            imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(currentShuffleMode());
        updateRepeatIcon(currentRepeatMode());
    }

    /**
     * -1 means no colour was supplied, so the toolbar theme's title colour is read; if the theme
     * attribute is 0 primaryColor keeps its previous value. secondaryColor is derived from
     * primaryColor, the play, pause, previous and next buttons and the title and time labels get
     * the primary colour, and the shuffle and repeat indicators get the secondary one until
     * updateShuffleIcon or updateRepeatIcon retints them.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTitleTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }

        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch, so the bar background stays as it is; the text colour is applied
        // either way.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    private void savePlaylist() {
        // The playlist is handed to the manager's static setCurrentPlaylist before the SAVE intent
        // starts, so it is in place when the service handles the intent; the file name matches the
        // one loadPlaylist asks for.
        Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.action.SAVE",
                null, this, Audio482108_PlaylistManager.class);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", "Audio482108_playlist.json");

        Audio482108_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void showRefreshSpinner() {
        // Example: onCreate calls this while an expansion is running, typically before the options
        // menu exists; refreshMenuItem is null, so progressRunning becomes true, is saved across
        // recreation, and onCreateOptionsMenu calls this again once the refresh item is found.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;

        } else {
            progressRunning = true;
        }
    }

    void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    private void restoreListPosition() {
        SharedPreferences prefs;

        // getPreferences is the activity's own preferences file, separate from the named file of
        // getPrefs; row 0 is used when no position was stored.
        prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        SharedPreferences prefs;
        SharedPreferences.Editor prefsEditor;

        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list, is stored as row 0; the playlist's
            // player state and current index are written in the same commit.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);

                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs;
        // Named file that holds the persisted shuffle and repeat modes.
        prefs = getSharedPreferences("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs;
        Playlist.ShuffleMode shuffleMode = null;

        prefs = getPrefs();

        if (prefs != null) {
            // A missing entry defaults to SEQUENTIAL; a stored name that matches no constant makes
            // valueOf throw IllegalArgumentException.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode = null;

        prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        return repeatMode;
    }

    void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the four resource arrays. The manager's
        // current playlist is first set to one built with this screen's folder, modes and owner
        // but no tracks added here, and the intent asks for a save afterwards; the answer arrives
        // as PLAYLIST_EXPANDED or ERROR, which hide the spinner shown below.
        Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio482108_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.filePath = "Audio482108/playlist_9";
        expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerName = getClass().getName();

        Audio482108_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482108_track_files);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482108_track_titles);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482108_track_descriptions);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482108_track_types);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", "Audio482108_playlist.json");
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as row click, click and context
        // menu listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482108));

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-start runs only with both a playlist and a service; otherwise the flags stay set
        // and onServiceConnected handles them. An AutoPlayTrack row wins over row 0, and either
        // starts only when the service is stopped or paused on another list, so playback in
        // progress is not interrupted here.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {
                if (!autoStartPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            autoStartPending = false;
        }
    }

    /**
     * The activity's list moves its current index first, so the adapter and service agree on the
     * row. Playback needs an adapter item at that row and a service; the list is handed over with
     * auto-resume off and the PLAY intent names the row.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (((adapter != null) ? (AudioItem) adapter.getItem(index) : null) != null && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulling titleView makes the updatePlaybackUi call below rewrite the title from the
            // service. When not yet bound, the same intent is also used to bind, and
            // onServiceConnected refreshes the controls instead.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returning to the screen re-reads the manager's status for expandable playlists: EXPANDED
     * runs a fresh expansion and SAVED reloads the saved file with a one-day maximum age; any
     * other status leaves the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio482108_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop unless the manager reports that it is
        // already saving or expanding.
        if (playlistExpandable && !Audio482108_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache sync is cancelled, and its onPostExecute skips the redraw once cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still pending is dropped too.
        if (bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title and seek bar views are forgotten so the next start looks them up again.
        titleView = null;
        seekBar = null;
        // The blinking stops with the screen; the service connection starts it again.
        stopBlink();
        hideRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main as the screen layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Loads the persisted playlist asynchronously.
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager for the saved "Audio482108_playlist.json" with the maximum age as an
        // extra; the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which
        // PlaylistManagerReceiver falls back to expandPlaylist.
        Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.action.LOAD",
                null, this, Audio482108_PlaylistManager.class);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", "Audio482108_playlist.json");
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean isPlayingThisPlaylist() {
        // isSameAs decides whether the service's list counts as this screen's; the transport, seek
        // and broadcast handlers use this to avoid touching another screen's playback.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        String label;
        int position;
        int duration;

        // Looked up again on every call because onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service playing this screen's list the controls return to an idle look:
            // disabled seek bar, play button, 0:00 times, the no_track title and no blinking.
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);

                // Until the service is ready, position and duration are not read and only the
                // progress is zeroed. Example: a position of 95000 and a duration of 240000 put
                // the bar at 95000 of 240000, with both labels produced by TimeFormatter.
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when no title view is cached, no status is set
                    // or the status still reads no_track, so an error message placed by a
                    // broadcast survives this refresh.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        label = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        label = "0:00";
                    }

                    setCurrentTime(label);

                    duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call. Only user drags seek, and
                // only while this screen's list is playing; the time label follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view cannot be found, so the text is still
        // saved and compared later.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Example: the service is playing another screen's list, so isPlaying is true but playing
        // is false and the play button shows. Once both buttons are found exactly one of them is
        // visible.
        boolean playing = (isPlaying && (isPlayingThisPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    private void stopBlink() {
        // Stopping needs the current time view; the label is then forced visible in case the timer
        // stopped mid-blink.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the PendingIntent passed with an autoplay download: a PLAY intent to AudioService
     * with the row, player type 0, the playlist id, the manager's prefix and the title when
     * non-empty. It also embeds a second PendingIntent, under its own fresh request code, that
     * loads the saved playlist file through the manager.
     */
    private PendingIntent makePlayIntent(int requestCode, Playlist playlist, String title, int position) {
        PendingIntent pending;

        Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.PLAY", null, this, AudioService.class);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", position);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);

        if (playlist != null) {
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_MANAGER_PREFIX", Audio482108_PlaylistManager.getPrefix());

        if ((title != null) && !title.isEmpty()) {
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TITLE", title);
        }

        Intent loadIntent = Audio482108_PlaylistManager.buildLoadIntent(this, "Audio482108_playlist.json");
        PendingIntent reloadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_LOAD_INTENT", reloadIntent);
        pending = PendingIntent.getService(this, requestCode, intent, 0);

        return pending;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this screen's list to the service and starts its current row, or row 0
            // without a list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it is playing this screen's list;
                // otherwise only the list's current index moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.ExpandSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode;

                // The shuffle indicator toggles between the two modes and announces the new one.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));

                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();

                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing each step.
                switch (currentRepeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * OFF shows the plain repeat icon with the secondary tint, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both with the primary tint; the SRC_IN filter after the switch
     * sets the colour in every case.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int iconRes;
            int iconColor;

            switch (repeatMode) {
                case OFF:
                    iconRes = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(iconRes));
                    iconColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    iconRes = R.drawable.ic_repeat_one_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(iconRes));
                    iconColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    iconRes = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(iconRes));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    iconColor = primaryColor;
                    break;

                default:
                    iconRes = R.drawable.ic_repeat_black_24dp;
                    imageView.setImageDrawable(getResources().getDrawable(iconRes));
                    iconColor = secondaryColor;
                    break;
            }

            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        View view;

        super.onSaveInstanceState(outState);

        // The keys match those read in onCreate. The pending item exists only while a fetch runs,
        // so finding it on restore means the fetch must be redone.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the info dialog is showing; otherwise no value
        // is stored and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String stateName;
            String nowPlayingText;
            String message;
            int seekPosition;

            // only events for this activity's playlist are of interest
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Preparing already shows the pause button and clears the time, Stopped clears the
            // title unless it reads no_track, Playing redraws all controls and Paused shows play
            // and blinks the time. A state name matching no constant makes valueOf throw, and the
            // rows are redrawn after every state change.
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED".equals(action)) {
                stateName = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.STATE");
                intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                nowPlayingText = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. Example: with the service stopped and the title
                // showing a song, any new text is replaced by an empty title; only while the title
                // reads no_track does the new text appear.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE");

                // A service error message replaces the title, and updatePlaybackUi then leaves it
                // in place.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache service's item states in line with the files and the current playback.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Must be assigned before execute, since doInBackground and onPostExecute read the
         * activity's fields through it.
         */
        Audio482108 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean needToUpdateDisplay = false;

            // Runs on a background thread and reads the activity's playlist and services directly.
            // Each row whose url the cache service knows has its cached flag reconciled with the
            // file on disk; with a playback service present, queued downloads may start and play
            // states are corrected.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadAllowed = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, every row is compared with
                    // AudioItem.empty() instead of a real current item.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();

                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String address = item.url;
                            boolean isSameTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(address)) {
                                CacheItem record = activity.audioCacheService.getCacheItem(address);

                                // A row marked cached loses the flag when caching is off or its
                                // file is gone.
                                if (record.cached) {
                                    if (!(cacheEnabled && activity.isCachedFilePresent(record.fileName))) {
                                        activity.audioCacheService.setItemFlag(address, false);
                                        needToUpdateDisplay = true;
                                    }

                                } else if (record.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded row not yet marked cached gains the flag when
                                    // caching is on and its file exists, and otherwise drops back
                                    // to NONE.
                                    if (cacheEnabled && activity.isCachedFilePresent(record.fileName)) {
                                        activity.audioCacheService.setItemFlag(address, true);

                                    } else {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }

                                    needToUpdateDisplay = true;
                                }

                                CacheItem.CacheState state = record.state;

                                // Queued rows start downloading only when automatic download is
                                // allowed and the track is downloadable and not a live stream.
                                if (autoDownloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }

                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isSamePlaylist || !isSameTrack)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track of this list is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.STOPPED);
                                    needToUpdateDisplay = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and no change otherwise.
                            if (isSamePlaylist && isSameTrack) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;

                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;

                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(address, newState);
                                needToUpdateDisplay = true;
                            }
                        }
                    }

                } else {
                    // Without a playback service only the cached flag is reconciled, by the same
                    // rules as above; play states are left as they are.
                    int n = activity.playlist.size();

                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String address = item.url;

                            if (activity.audioCacheService.hasItem(address)) {
                                CacheItem record = activity.audioCacheService.getCacheItem(address);

                                if (record.cached) {
                                    if (cacheEnabled && activity.isCachedFilePresent(record.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(address, false);

                                } else {
                                    if (record.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled && activity.isCachedFilePresent(record.fileName)) {
                                        activity.audioCacheService.setItemFlag(address, true);

                                    } else {
                                        activity.audioCacheService.setItemStatus(address, CacheItem.CacheState.NONE);
                                    }
                                }

                                needToUpdateDisplay = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return needToUpdateDisplay;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean needToRefresh) {
            // Runs on the main thread and redraws the rows only when something changed and the
            // task was not cancelled.
            if (!isCancelled() && needToRefresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Receives broadcast messages from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            String statusName;
            Playlist.ShuffleMode newShuffleMode;
            Playlist.RepeatMode newRepeatMode;
            Playlist newPlaylist;
            boolean activeServiceIsMine;

            action = intent.getAction();

            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when a service exists and
                // has either no list or one that isSameAs matches the old playlist. Example: an
                // idle service with no list gives true, so the new list is handed over below; a
                // service on another screen's list gives false and keeps playing it.
                activeServiceIsMine = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
                // The current shuffle and repeat modes are carried onto the incoming list so a
                // reload does not reset them.
                newRepeatMode = currentRepeatMode();
                newShuffleMode = currentShuffleMode();
                // getCurrentPlaylist hands over the manager's loaded list; if it returns null the
                // broadcast is ignored.
                newPlaylist = Audio482108_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded list is saved straight back through the manager.
                    savePlaylist();

                    if (activeServiceIsMine) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updatePlaybackUi();

                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        startBlink();
                    }
                }

            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from the resources.
                expandPlaylist();

            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that nothing is saved here because expandPlaylist
                // asked the manager to save after expanding, and the spinner is hidden whether or
                // not a list arrived.
                activeServiceIsMine = !((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
                newRepeatMode = currentRepeatMode();
                newShuffleMode = currentShuffleMode();
                newPlaylist = Audio482108_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (activeServiceIsMine) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshSpinner();

            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist has been saved

            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything, hiding the spinner started by
                // expandPlaylist; a missing status extra is ignored.
                statusName = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
