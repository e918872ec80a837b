/*
 * Shows a playlist of audio tracks with a transport bar (play, pause, previous, next, seek bar,
 * times, shuffle and repeat indicators) and drives a bound player service. The playlist is either
 * built at once from resource arrays or obtained through a playlist manager service that loads,
 * expands and saves a JSON file and answers by local broadcast; the receiver then replaces the
 * activity's list, hands it to the player service and refreshes the rows. Playback commands go to
 * the service as intents, and its state, position and text broadcasts update the bar only while it
 * is playing this screen's list. Context-menu entries set a track as a system sound after a
 * write-settings and storage permission chain, share track text, manage downloads, or open a
 * track-info dialog filled by a background fetch. Shuffle and repeat choices are saved in shared
 * preferences and read back whenever an effective mode is needed.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so both list rows and control buttons route into methods of this class.
 */
public class Audio482103 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoStartEnabled = true;
    /**
     * Static and shared by every instance; in this class only isParentReachable uses it, to test
     * for the material theme.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background color from the toolbar swatch, applied to the music_controls bar in
     * onToolbarSwatchReady; it stays unset until a swatch arrives whose background is not -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view cannot be found. It
     * survives recreation under the StatusText key, and several handlers compare it with the
     * no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected and dropped in onDestroy. It is
     * null until the first connection, so nearly every use is guarded by a null check; a
     * disconnect leaves the reference in place and only turns serviceBound false.
     */
    private AudioService audioService;
    /**
     * This receiver and the two below share one lifecycle: created and registered with the local
     * broadcast manager in onStart only while null, then unregistered and nulled in onStop, so
     * each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Cache service set by cacheServiceConnection. While it is null, the download, delete and sync
     * paths either skip their work or fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager obtained in onCreate; all three receivers register through it, so
     * they receive only broadcasts sent through LocalBroadcastManager within this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache-state sync; onStop cancels it with interruption and clears it so it does
     * not keep running after the screen is stopped.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of the track-info dialog (id 2), created in onCreateDialog. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset, and both skip that work while it
     * is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is reset to 0 for each newly filled dialog, saved
     * only while the dialog is showing, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are filled by fillTrackInfo or restored from saved state;
     * onPrepareDialog hides the heading, divider and text of every section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is saved under GettingTrackInfo, and onCreate
     * treats a restored non-null value as a fetch in progress, which also changes the max age used
     * when loading the playlist.
     */
    AudioItem pendingItem;
    /**
     * Running background fetch for the progress dialog. Cancelling that dialog or destroying the
     * activity cancels it with interruption and clears it.
     */
    MetadataTask pendingTask;
    /**
     * URL whose stream-info fetch failed last. shouldFetchStreamInfo refuses exactly this URL, and
     * it is carried across recreation under the LastBad7Html key. Being volatile, a write from any
     * thread is visible to the main-thread check.
     */
    volatile String lastBadUrl;
    /**
     * Whether the resource track list has to be expanded by the playlist manager. It decides in
     * onCreate between loading the saved JSON and building the list directly, and it gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Asks for the first track to start once a playlist and the service are both available. It is
     * set only for a first creation that did not come from the notification, and cleared by
     * whichever of refreshList or onServiceConnected uses it first.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * List view and its layout manager, set up in onCreate. Several methods call getAdapter on
     * recyclerView without a null check, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null while the options menu has not been built or the action was
     * removed; startRefreshAnimation uses the null case to defer the animation.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh should be animating but the menu item is not yet available.
     * onCreateOptionsMenu starts the animation when it sees the flag, and it is saved as
     * StartProgressWhenActionReady so a rotation keeps it.
     */
    private boolean refreshInProgress;
    /**
     * Whether onCreateOptionsMenu keeps the refresh action; onCreate sets it only for an
     * expandable playlist.
     */
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it; it
     * is saved so a recreated activity refills the dialog and loads the playlist with a zero max
     * age.
     */
    boolean showingTrackInfo;
    /**
     * This screen's own playlist, replaced as a whole when the manager broadcasts a loaded or
     * expanded list. It can be a different object from the service's playlist; isSameAs decides
     * whether the two count as the same list.
     */
    private Playlist playlist;
    private AudioCacheApi cacheLoader;
    /**
     * View references looked up lazily by the setters and update methods. onStop nulls progressBar
     * and trackTitleView so the next lookup finds the current views.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; the share paths use it for their
     * fallback text.
     */
    int appNameResId;
    /**
     * Sound-setting request waiting on a permission: the request code (1 ringtone, 2 notification,
     * 3 alarm) and the row position. Both are -1 when nothing is pending, and onActivityResult
     * resumes only when both are set.
     */
    private int pendingRequestCode;
    private int pendingItemId;
    private PlayerType playerType;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another.
     */
    private Toast toast;
    /**
     * Tint colors for the controls. Both start at the same fixed value and are recomputed by
     * applyThemeColors; the shuffle and repeat indicators take secondaryColor when off and
     * primaryColor when on.
     */
    private int primaryColor;
    private int secondaryColor;
    /**
     * serviceBound follows the live connection. bindRequested is set as soon as bindService is
     * called, so onStart and playTrack do not bind twice, and onStop unbinds whenever it is set,
     * even before the connection has come up.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Switches for the per-row context-menu entries and the share action; all start true and are
     * checked both when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    /**
     * Visibility the current-time view takes on the next blink tick; flipped after every tick.
     */
    private boolean timeVisibleBlink;
    /**
     * Created with the activity, so it posts to the thread that built it; the track-info flow uses
     * it to defer dialog changes to a later message.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It takes priority
     * over autoPlayPending and is reset to -1 after one use.
     */
    private int autoPlayTrack;
    private ServiceConnection playerServiceConnection;
    private ServiceConnection cacheServiceConnection;
    /**
     * Drives the paused-time blink; its runnable toggles the current-time view on each tick.
     */
    private BlinkTimer blinker;
    /**
     * Seek-bar refresher, posted by updatePlayerUi and by itself at 1000 ms intervals.
     */
    private Runnable progressRunnable;

    /**
     * The connections and runnables are built here, not at their declarations, because they
     * capture this activity; every pending flag starts in its idle state of -1 or false.
     */
    public Audio482103() {
        this.appNameResId = -1;
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.primaryColor = -536870913;
        this.secondaryColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationSoundEnabled = true;
        this.alarmSoundEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.timeVisibleBlink = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Runs when the player service binds. It records the service, refreshes the bar, resumes
        // the blink for a paused track of this list, reconciles the activity's playlist with the
        // service's, then carries out any auto-play still pending.
        this.playerServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and the instance read from its serviceRef;
                // the checks below still test audioService for null before using it.
                Audio482103.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio482103.this.serviceBound = true;
                Audio482103.this.updatePlayerUi();
                if (Audio482103.this.audioService != null && Audio482103.this.isPlayingThisPlaylist()
                        && Audio482103.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio482103.this.startTimeBlink();
                }

                // Reconciliation: a service holding a non-empty list that isSameAs ours wins, and
                // the activity adopts the service's instance so the current index and player state
                // match what is actually playing. A service with no list or an empty one receives
                // ours instead. A different non-empty list is left untouched.
                if (Audio482103.this.playlist != null && Audio482103.this.audioService != null) {
                    Playlist servicePlaylist = Audio482103.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio482103.this.playlist.isSameAs(servicePlaylist)) {
                            Audio482103.this.playlist = servicePlaylist;
                            // Clearing the resume position and auto-resume makes the next play
                            // request start the track from its beginning instead of a remembered
                            // offset.
                            Audio482103.this.audioService.resumePosition = 0;
                            Audio482103.this.audioService.setAutoResume(false);
                            // The adapter is pointed at the adopted instance so the rows reflect
                            // the service's list.
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio482103.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio482103.this.audioService.setPlaylist(Audio482103.this.playlist);
                        Audio482103.this.audioService.resumePosition = 0;
                        Audio482103.this.audioService.setAutoResume(false);
                    }

                    // A track number passed in the launch intent wins over plain auto-play. Both
                    // flags are cleared after use so a later reconnect does not start playback
                    // again.
                    // As in refreshList, a track starts only if the player is stopped, or paused on a
                    // different list.
                    boolean startsTrack = Audio482103.this.audioService.isStopped()
                            || Audio482103.this.audioService.isPaused()
                            && !Audio482103.this.playlist.isSameAs(Audio482103.this.audioService.getPlaylist());
                    // Example: AutoPlayTrack 2 with the service stopped plays track 2. The same
                    // extra while the service is playing any list starts nothing, since only
                    // stopped, or paused on another list, qualifies.
                    if (Audio482103.this.autoPlayTrack >= 0) {
                        if (startsTrack) {
                            Audio482103.this.playTrack(Audio482103.this.autoPlayTrack);
                        }
                        Audio482103.this.autoPlayTrack = -1;
                        Audio482103.this.autoPlayPending = false;
                    } else if (Audio482103.this.autoPlayPending) {
                        if (startsTrack) {
                            Audio482103.this.playTrack(0);
                        }
                        Audio482103.this.autoPlayPending = false;
                    }
                }

                // Indicators are refreshed last, after the playlist may have been replaced,
                // because the effective modes can fall back on that playlist.
                Audio482103.this.updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its old reference, so checks for
                // audioService != null still treat the service as available.
                Audio482103.this.serviceBound = false;
            }
        };
        // Cache connection: records the instance, then switches it to audio_cache.dat before
        // merging in Audio482103_cache.dat, so the merge happens after the switch. A disconnect
        // also clears cacheLoader.
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                Audio482103.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio482103.this.cacheServiceBound = true;
                Audio482103.this.audioCacheService.switchTo("audio_cache.dat");
                Audio482103.this.audioCacheService.loadAndMerge("Audio482103_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Audio482103.this.cacheServiceBound = false;
                Audio482103.this.cacheLoader = null;
            }
        };
        // Example: with timeVisibleBlink false the first tick sets INVISIBLE and flips the flag to
        // true, the next sets VISIBLE, and so on. Ticks do nothing while the time view has not
        // been looked up.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (Audio482103.this.currentTimeView != null) {
                    TextView timeView = Audio482103.this.currentTimeView;
                    // Toggles between visible and invisible. Invisible keeps the layout
                    // from shifting while the time blinks.
                    int visibility = Audio482103.this.timeVisibleBlink ? View.VISIBLE : View.INVISIBLE;
                    timeView.setVisibility(visibility);
                    Audio482103.this.timeVisibleBlink = !Audio482103.this.timeVisibleBlink;
                }
            }
        });
        // A position of -1 from the service means none is available: the bar receives -1 and the
        // time reads 0:00. Any other value is shown as is and formatted by TimeFormatter.
        this.progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (Audio482103.this.audioService != null && Audio482103.this.progressBar != null) {
                    int position = Audio482103.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio482103.this.progressBar.setProgress(position);
                        Audio482103.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio482103.this.progressBar.setProgress(position);
                        Audio482103.this.setCurrentTimeText("0:00");
                    }

                    // Reposting only while playing ends the loop by itself: the first tick after a
                    // pause or stop updates once more and does not reschedule.
                    if (Audio482103.this.audioService.isPlaying()) {
                        Audio482103.this.progressBar.postDelayed(Audio482103.this.progressRunnable, 1000L);
                    }
                }
            }
        };
    }

    @Override
    public final void onItemClick(int position) {
        // The adapter can report a negative position, such as RecyclerView's NO_POSITION of -1;
        // such clicks are ignored.
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getAudioEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the share text. It is the title, with any of artist, album and year in parentheses,
     * then the URL if the item is shareable. Example: title "A", artist "B", year "2" gives "A (B,
     * 2)". An item without a title falls back to its URL. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // The three presence checks are held as 0/1 ints. The branches join present parts
                // with ", ": title "A", album "C" and year "2" without artist give "A (C, 2)"; a
                // year alone gives "A (2)"; all three give "A (B, C, 2)".
                int hasArtist = artist != null && artist.length() > 0 ? 1 : 0;
                int hasAlbum = album != null && album.length() > 0 ? 1 : 0;
                int hasYear = year != null && year.length() > 0 ? 1 : 0;
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    title += " (";
                    if (hasArtist != 0) {
                        title = title + artist;
                        if (hasAlbum != 0) {
                            title = title + ", " + album;
                        }

                        if (hasYear != 0) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum == 0) {
                        if (hasYear != 0) {
                            title = title + year;
                        }
                    } else {
                        title = title + album;
                        if (hasYear != 0) {
                            title = title + ", " + year;
                        }
                    }

                    title = title + ")";
                }

                // A shareable URL follows after one space, as in "A (B, 2) " plus the URL. The
                // title is non-empty in this branch, so the space is always added.
                if (item.isUrlShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    text = title + item.url;
                } else {
                    text = title;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // An empty result is returned unwrapped so callers can detect it and substitute the
        // app-name text.
        return text.length() == 0 ? text : this.getString(R.string.listening_to, text);
    }

    /**
     * Sets a track as a system sound once settings-write access exists. The pending fields are
     * stored first so that, whichever way the storage permission goes, the later callbacks can
     * still find the request code and the row.
     */
    private void setAsSoundWithPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        // Without storage permission the method returns early. If a rationale is due, the confirm
        // dialog's OK sends the system request; otherwise it goes out directly. Either way the
        // sound is set later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK asks the system for the permission using the pending request code, so
                        // onRequestPermissionsResult can map it back.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio482103.this.pendingRequestCode = -1;
                                Audio482103.this.pendingItemId = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio482103.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio482103.this.pendingRequestCode);
                                return;
                            }
                            // Any other button value leaves the switch and clears the pending
                            // request just like Cancel.
                            default: {
                                break;
                            }
                        }

                        Audio482103.this.pendingRequestCode = -1;
                        Audio482103.this.pendingItemId = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio482103.this.pendingRequestCode = -1;
                        Audio482103.this.pendingItemId = -1;
                    }
                });
            } else {
                // The direct request leaves the pending fields set; onRequestPermissionsResult
                // reads pendingItemId and then clears both.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            return;
        }

        // Request codes 1, 2 and 3 map to the system sound types ringtone, notification
        // and alarm. Code 3 becomes TYPE_ALARM, which is 4, not 3.
        switch (requestCode) {
            case 1: {
                this.setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // With the permission already granted the request is complete here, so the pending fields
        // are cleared.
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. onCreate passes 86400000 (24 hours) normally and 0 when track
     * info is open or being fetched; onRestart passes 86400000. The answer arrives at
     * PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.action.LOAD", null, this, Audio482103_PlaylistManager.class);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", "Audio482103_playlist.json");
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the track-info fields. The != test against StreamInfo.empty() compares references, so
     * only that very instance counts as no info. Artist, album and year are set to empty strings
     * here, which hides those sections in the dialog.
     */
    private void fillTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio" and stream title "Song" give "Radio", an empty line,
            // then "Song", using the platform line separator; an empty stream title leaves just
            // "Radio".
            this.trackInfoTitle = info.getTitle().length() > 0
                    ? item.title + separator + separator + info.getTitle() : item.title;
            // The stream statistics are five lines: online or offline (any non-zero status counts
            // as online), current and unique listeners, peak listeners, maximum listeners, and
            // bitrate, each formatted by its string resource.
            shoutcastText = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch finishes. The pending fields are cleared at once, while the dialog work
     * is posted to the handler and so runs after the current message.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog so a later showDialog(3) builds a
                    // fresh one. The fields are filled and the scroll reset before showDialog(2),
                    // because onPrepareDialog reads them while the dialog is shown.
                    Audio482103.this.removeDialog(3);
                    Audio482103.this.fillTrackInfo(item, info);
                    Audio482103.this.trackInfoScrollY = 0;
                    Audio482103.this.showingTrackInfo = true;
                    Audio482103.this.showDialog(2);
                    Audio482103.this.shouldFetchStreamInfo(item.url);
                }
            });
        }
    }

    // The three resets the track-info helpers do around filling the dialog's fields.
    void clearTrackInfoTask() {
        this.pendingTask = null;
    }

    void clearPendingTrackInfoItem() {
        this.pendingItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL restores the normal icon in the secondary color; SHUFFLE keeps the current
     * drawable and tints it with the primary color; any other value falls through to the
     * sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the
     * indicator, and saves the mode name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service's list is shuffled separately only when it does not share its order with the
        // activity's list, which was just shuffled; when they share it, one shuffle already covers
        // both. Without an activity list the service's list is shuffled on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.sharesOrderWith(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes the preferences file before returning, so the choice is on disk
                // right away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass a null message, so only the indicator button shows a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, ALL_TRACKS the plain icon in the primary color; an unmatched value falls back
     * to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service and on the activity's list, updates the indicator, and
     * saves the mode name under REPEAT_MODE; the toast appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE); back presses and outside taps go to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing is true and the service is playing this screen's list; in
     * every other case play shows. Example: playing true while the service plays another list
     * still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause = 1;
        if (!playing || !this.isPlayingThisPlaylist()) {
            showPause = 0;
        }

        // Buttons are looked up on first need and cached; a button missing from the layout is
        // simply skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the cache service returns for that name.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0
                && new File(this.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Exact string match against the last failed URL; a null URL returns false.
     */
    private boolean shouldFetchStreamInfo(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /**
     * On OK, opens the system screen where this package can be allowed to modify system settings,
     * expecting result code 50. onActivityResult then rechecks canWriteSettings and continues
     * through setAsSoundWithPermission, which still deals with the storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio482103.this.pendingRequestCode = -1;
                        Audio482103.this.pendingItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.Alberex.MusicDJButuhKasihSayangRomantis"));
                        Audio482103.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio482103.this.pendingRequestCode = -1;
                        Audio482103.this.pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio482103.this.pendingRequestCode = -1;
                Audio482103.this.pendingItemId = -1;
            }
        });
    }

    // Points the service at the reloaded playlist, keeping the current track where it can be found
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new list; with a service that holds no list, the
        // new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison is called before the isIdenticalTo and isSameAs comparisons
                // that follow.
                Playlist.prepareComparison();
                // When the service still holds exactly the activity's current list, the new list
                // is handed over without index work. Otherwise the service's list must be the same
                // as the new one, or the method returns and leaves the service alone.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The current track's index comes from the service's list when that index
                    // still points at the service's current item; otherwise the new list is
                    // searched by item, then by URL. Example: a current item found only by URL at
                    // 5 makes 5 the new list's current index. An index invalid in the new list is
                    // not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's player state before it replaces the
                // service's list, with the resume position reset to 0.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the shared toast is created on first use with empty text
     * and given new text for each message.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * A color of -1 means none was supplied: primary then comes from the toolbar theme's title
     * text color, or stays as it was without a toolbar theme. Secondary starts equal to primary
     * and is derived from it through the toolbar theme when there is one. Play, pause, prev, next,
     * title and times take primary; shuffle and repeat take secondary until their update methods
     * retint them.
     */
    private void applyThemeColors(int color) {
        if (color != -1) {
            this.primaryColor = color;
        } else {
            int themeId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getTitleTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }

        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Soundtype is a RingtoneManager sound type. Live streams cannot be saved. A ringtone needs
     * a telephony radio. The actual file work and setting happen in SetRingtoneService.
     */
    private void setAsRingtoneOrSound(int position, int soundType) {
        // Checks run in order: external storage mounted, playlist present, valid position with an
        // item, not a live stream, and for a ringtone a telephony radio. Each failure shows its
        // own long toast and stops; success sends the item, folder and sound type to
        // SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looked up on first need like the other view setters; the text is dropped if the view does
     * not exist.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The activity's current index is set first, so the list handed to setPlaylist already points
     * at the chosen track. Nothing is sent unless the adapter has an item at the position and a
     * service instance exists.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoResume(false);
            // startService delivers the play action with the track index and keeps the service
            // started apart from the binding.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the cached title view makes updatePlayerUi treat the title as unset and
            // write the service's now-playing text.
            this.trackTitleView = null;
            // Without a live connection the service is bound again, and onServiceConnected
            // refreshes the UI; with one, the UI is refreshed here.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            this.updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int nameRes;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameRes = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameRes = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameRes = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        }

        return this.getString(nameRes);
    }

    /**
     * statusText is recorded before the view lookup, so saved state and the no_track comparisons
     * see the text even if the view is missing.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the playlist manager. A playlist built
     * without addTracks, carrying the folder, type, modes and owner, goes into the manager's
     * shared slot; the intent carries the resource array ids, the JSON file name and a request to
     * save after expanding. PlaylistManagerReceiver stops the animation on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio482103_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.filePath = "Audio482103/playlist_4";
        builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = this.getEffectiveShuffleMode();
        builder.repeatMode = this.getEffectiveRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio482103_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482103_track_files);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482103_track_titles);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482103_track_descriptions);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482103_track_types);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", "Audio482103_playlist.json");
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list view, creating the adapter on first use, restores the saved
     * scroll position, then runs any pending auto-play. Auto-play needs both a playlist and a
     * service; while either is missing the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio482103));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // Same start rule as in onServiceConnected. Example: AutoPlayTrack 4 with the service
            // paused on this same list leaves it paused, yet autoPlayTrack is still reset to -1.
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            } else {
                // With no pending auto-play the method ends here, and autoPlayPending stays false.
                if (!this.autoPlayPending) {
                    return;
                }

                boolean matches = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !matches) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }
    }

    /**
     * Player preferences live in a named file, unlike the list position, which uses getPreferences
     * and is therefore kept per activity class.
     */
    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Fallback order is saved preference, activity playlist, service, then OFF.
     * loadSavedRepeatMode returns OFF when nothing is stored, so the later fallbacks apply only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getEffectiveRepeatMode, ending in SEQUENTIAL; a stored value wins whenever
     * preferences are available.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = this.getPlayerPreferences();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The shuffle mode is stored under PLAYLIST_MODE; a stored name that is not a constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = this.getPlayerPreferences();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row stored under listIndex, or 0 if none, so returning to the screen shows
     * the same part of the list.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, which the layout manager returns when no row is
     * fully visible, becomes 0. With a playlist, the player state name and current index are
     * stored alongside.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Zeroes the seek bar and the time text, looking up the seek bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (this.progressBar == null) {
            this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Main gate for UI updates: true only with a service and a playlist that isSameAs the
     * service's list. AudioServiceReceiver drops every broadcast while this is false.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Counts as telephony unless the manager reports PHONE_TYPE_NONE. A missing manager is
     * treated as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only and every other storage state fail the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present the action view expands and refreshInProgress clears; without it
     * the flag records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }

        this.refreshInProgress = pending;
    }

    /**
     * Collapses the action view when the item exists and clears the deferred flag in every case.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshInProgress = false;
    }

    /**
     * Re-reads the seek bar each time, since onStop nulls it. While the service plays this list:
     * enable the bar, show duration, position and title once the player is ready, start the
     * progress loop if playing, attach the seek listener and set the buttons. Otherwise everything
     * resets to 0:00 with the no_track title, the blink stops and the rows redraw.
     */
    private void updatePlayerUi() {
        this.progressBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.isReady()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown or
                    // it still reads no_track, so an error message or other text already shown
                    // stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    // A position or duration of -1 displays as 0:00; for the position the bar is
                    // also set to 0.
                    int position = this.audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.progressBar.setProgress(0);
                        positionText = "0:00";
                    }

                    this.setCurrentTimeText(positionText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }

                // The listener is set again on each call. Only user drags act: the service seeks
                // only while it plays this list, but the time text follows the thumb either way.
                this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio482103.this.audioService != null) {
                            if (Audio482103.this.isPlayingThisPlaylist()) {
                                Audio482103.this.audioService.seekTo(progress);
                            }

                            Audio482103.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }

            this.progressBar.setEnabled(false);
            this.progressBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The current playlist goes into the manager's shared slot before the SAVE intent is sent; the
     * intent itself names only the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.action.SAVE", null, this, Audio482103_PlaylistManager.class);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", "Audio482103_playlist.json");
        Audio482103_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getEffectiveShuffleMode());
        this.updateRepeatIndicator(this.getEffectiveRepeatMode());
    }

    /**
     * Stops only when the time view has been looked up, and forces it visible so a stop between
     * ticks cannot leave it hidden.
     */
    private void stopTimeBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each entry's group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the row position, which onContextItemSelected reads back.
     * Rows outside the playlist get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, the same check setAsRingtoneOrSound repeats
            // before acting.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio482103_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up navigation to the parent is offered only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Result of the write-settings screen (code 50). If access now exists and a request is
     * pending, it resumes through setAsSoundWithPermission; if not, the request is dropped. Every
     * result also goes to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop need a service instance and are sent as service intents; play hands
     * over this playlist and starts at its current index, or at 0 without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.resumePosition = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX",
                                this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getAudioEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // Prev and next go to the service only while it plays this list. Otherwise only
                // the activity's current index moves and the rows redraw, which selects a track
                // without starting it.
                case R.id.prev: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                case R.id.next: {
                    if (this.isPlayingThisPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        break;
                    }

                    if (this.playlist != null) {
                        this.playlist.next(Playlist.ExpandSource.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE judged from the
                // effective mode, so the saved preference decides the starting state.
                case R.id.indicator_shuffle: {
                    if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        break;
                    }

                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast naming each new state.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

    /**
     * The item id is the row position; -1 means no row and goes to super. Group 6 opens track
     * info, the known groups run their actions and return true, and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Sound entries re-check their switch, then require settings-write access
                    // first; setAsSoundWithPermission handles the storage permission after that.
                    case 1: {
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAsSoundWithPermission(1, itemId);
                            } else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                        }

                        break;
                    }
                    case 2: {
                        if (this.notificationSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAsSoundWithPermission(2, itemId);
                            } else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                        }

                        break;
                    }
                    case 3: {
                        if (this.alarmSoundEnabled) {
                            if (this.canWriteSettings()) {
                                this.setAsSoundWithPermission(3, itemId);
                            } else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                        }

                        break;
                    }
                    // Share sends plain text from buildNowPlayingText; when that text is empty,
                    // the listening_to text naming the app is sent instead.
                    case 4: {
                        if (this.shareEnabled) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    String text = this.buildNowPlayingText(selectedItem);
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId)) : text;
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }

                        break;
                    }
                    // Download then play: a PLAY intent for AudioService carries the row index,
                    // playlist id, manager action prefix, title, and a pending intent that reloads
                    // the playlist JSON. Each PendingIntent gets a new request code from
                    // IdGenerator, keeping it distinct from others. The download goes through the
                    // bound cache service, or as a DOWNLOAD intent with AUTOPLAY when unbound.
                    // Live streams and non-downloadable items are ignored.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio482103_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio482103_PlaylistManager.buildLoadIntent(this, "Audio482103_playlist.json");
                                playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(selectedItem.url, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", selectedItem.url);
                                        downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                    }

                                    getAudioEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        break;
                    }
                    // Download only: the same item checks as above, without an autoplay intent.
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", selectedItem.url);
                                    downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                } else {
                                    this.audioCacheService.downloadFile(selectedItem.url);
                                }
                            }
                        }

                        break;
                    }
                    // Cancelling a download requires the bound cache service.
                    case 13: {
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                this.audioCacheService.cancelDownload(selectedItem.url);
                            }
                        }

                        break;
                    }
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        getAudioEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    // Pause and stop apply only when the service plays this list and the row is
                    // its current track; the resume position and auto-resume are cleared before
                    // the intent goes out.
                    case 16: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }

                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }

                        break;
                    }
                    // For the current track of the playing list: seek to 0 and, with the cache
                    // service bound, set the URL's stored int to 0. For any other row only the
                    // stored int is reset, and only with the cache service. Rows redraw when
                    // either happened.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.resumePosition = 0;
                                this.audioService.setAutoResume(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemInt(this.playlist.getUrl(itemId), 0);
                                }

                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemInt(this.playlist.getUrl(itemId), 0);
                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    }
                    // Deletes the cached copy, through the bound cache service or with a DELETE
                    // intent when unbound.
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                if (this.audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DELETE",
                                            null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", selectedItem.url);
                                    this.startService(deleteIntent);
                                } else {
                                    this.audioCacheService.deleteCache(selectedItem.url);
                                }
                            }
                        }

                        break;
                    }
                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            } else if (this.playlist != null) {
                // The item is stored as pendingItem before showDialog(3), because onPrepareDialog
                // reads it to choose and start the fetch.
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    this.pendingItem = selectedItem;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the controls, wires the buttons, prepares the list, restores saved dialog and
     * refresh state, reads the launch extras, then obtains a playlist through the manager or
     * builds it directly.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio482103_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the layout's own root id, so music_controls stays
            // findable.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields nothing the stub is hidden, and the button lookups below find no
            // views.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the list that content changes do not change its own size, which
        // lets it skip some layout passes.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.resolveId(this);
        }

        boolean gettingTrackInfo = false;
        // A restored non-null GettingTrackInfo item means a fetch was under way; gettingTrackInfo
        // remembers that for the load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only on a first creation not started from the notification, so
        // recreation after rotation, or arriving from the notification, does not start a track.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // If the manager is not loading yet, an expandable list is loaded from its JSON (max age 0
        // when track info is involved, otherwise a day) and a fixed list is built from the
        // resource arrays right away. If it is already loading, the answer comes by broadcast: on
        // a first creation the expandable flags are recomputed, and the animation resumes if an
        // expansion is running.
        if (!Audio482103_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio482103_track_types, R.array.Audio482103_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.filePath = "Audio482103/playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Audio482103_track_files, R.array.Audio482103_track_titles,
                        R.array.Audio482103_track_descriptions, R.array.Audio482103_track_types);
                resourceBuilder.playlistType = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getEffectiveShuffleMode();
                resourceBuilder.repeatMode = this.getEffectiveRepeatMode();
                resourceBuilder.ownerName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio482103_track_types, R.array.Audio482103_track_files);
            }

            if (Audio482103_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The volume keys adjust the music (playback) volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the toolbar-theme colors; onToolbarSwatchReady applies the swatch colors
        // later.
        this.applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 the indeterminate progress dialog shown
     * while info is fetched; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        Audio482103.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio482103.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch with interruption and
                        // removes the dialog so the next showDialog(3) builds it again; with no
                        // task running nothing else happens.
                        if (Audio482103.this.pendingTask != null) {
                            Audio482103.this.pendingTask.cancel(true);
                            Audio482103.this.pendingTask = null;
                            Audio482103.this.pendingItem = null;
                            Audio482103.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share item is forced into the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept only when refreshNeeded; holding it lets a refresh
     * requested before the menu existed begin its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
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

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled with interruption and the service reference dropped
        // before the base class tears down.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll position first, so the rebuilt list can return to it, then
            // starts an expansion.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getAudioEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries act only with a playlist; without one they report not handled and
            // fall through to super.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            // With the service ready, the text is the now-playing text wrapped in listening_to
            // (unless empty or no_track), plus the current item's URL when shareable. Otherwise it
            // comes from the playlist's current item; with neither, the app-name text is sent.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isReady()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShareable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle entries switch the mode but report not handled, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so a return to the screen starts from it.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For 2 it copies the track-info fields into the
     * view; for 3 it starts the background fetch whose listener ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                // Each section (artist, album, year, stream statistics, description) shows its
                // heading, divider and text only for a non-empty string and hides all three
                // otherwise.
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable, after the new text has
                        // been laid out, since the offset depends on the new content height.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio482103.this.trackInfoScrollY);
                                }
                            });
                        }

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
            // A live stream whose URL did not fail last time gets a StreamInfoTask; one that did
            // shows the dialog at once with empty info. An asset is read through an AssetInfoTask,
            // anything else through a MetadataFetcher on its URL. Without a pending item an error
            // runnable is posted.
            final AudioItem requestedItem = this.pendingItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    if (this.shouldFetchStreamInfo(requestedItem.url)) {
                        // A live stream's details come from its server status page. The URL is
                        // fetched only if it did not fail last time. A URL recorded in lastBadUrl
                        // goes straight to an empty info result, which avoids repeating a known
                        // failure.
                        this.pendingItem = requestedItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio482103StreamInfoListener(this, requestedItem));
                        this.pendingTask = streamTask;
                        streamTask.execute(requestedItem.url);
                        return;
                    }

                    this.showTrackInfo(requestedItem, StreamInfo.empty());
                    return;
                }

                // pendingItem and pendingTask are set before the task starts, so a save during the
                // fetch records the item and a cancel can reach the task.
                this.pendingItem = requestedItem;
                Audio482103TrackInfoResultListener fileListener = new Audio482103TrackInfoResultListener(this, requestedItem);
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    this.pendingTask = assetTask;
                    try {
                        String fileName = requestedItem.url;
                        // A dialog restored before the playlist arrives uses the list's own folder.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio482103/playlist_4";
                        // Example: folder "Audio482103/playlist_4" and URL "a.mp3" open
                        // "Audio482103/playlist_4/a.mp3"; a null or empty folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio482103ShowTrackInfoRunnable(this, requestedItem));
                        }

                        return;
                    }
                }

                MetadataFetcher fetcher = new MetadataFetcher(fileListener);
                this.pendingTask = fetcher;
                fetcher.execute(requestedItem.url);
                return;
            }

            if (this.handler != null) {
                this.handler.post(new Audio482103TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the sub-menu entries matching the effective modes; any repeat value other than
     * ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getEffectiveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The permission grant resumes the same mapping as setAsSoundWithPermission: codes 1, 2 and 3
     * go to the ringtone, notification and alarm types. The pending request is always cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An interrupted request delivers empty result arrays, which counts as denied
                // here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtoneOrSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * For an expandable list the ad state resets and the manager's stored status decides: EXPANDED
     * expands again, SAVED reloads with a one-day max age, and any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resetAdState();
            PlaylistStatus status = Audio482103_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state onCreate reads back. The scroll offset is read from the live dialog view
     * only while the dialog shows; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service once per start with the START action and player type 0, registers
     * the three local receivers, and refreshes the bar with whatever is already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        // playerType is read again from the podcast preferences on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updatePlayerUi();
    }

    @Override
    public void onStop() {
        // Undoes onStart. An expandable playlist is saved unless the manager is already saving.
        // Unbinding follows bindRequested rather than serviceBound, so a bind still waiting for
        // its connection is released too.
        super.onStop();
        if (this.playlistExpandable && !Audio482103_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.bindRequested) {
            this.unbindService(this.playerServiceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached view references are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
        // The blinker stops with the screen; the service connection restarts it if still paused.
        this.stopTimeBlink();
    }

    /**
     * A background of -1 leaves the controls bar as it was; the foreground goes to
     * applyThemeColors, where -1 again means falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout for this screen; the controls stub, list and ad container are looked up in it.
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the activity's list and push it to the service; NOT_LOADED
     * starts an expansion; an ERROR carrying status ERROR_EXPANDING stops the refresh animation;
     * SAVED needs no work.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // reuseService is judged against the old list, before it is replaced: true when a
                // service exists and holds no list, or holds one that isSameAs the old activity
                // list.
                boolean reuseService = true;
                if (Audio482103.this.audioService == null || Audio482103.this.audioService.getPlaylist() != null
                        && !Audio482103.this.audioService.getPlaylist().isSameAs(Audio482103.this.playlist)) {
                    reuseService = false;
                }

                // The effective modes, normally from preferences, override whatever modes the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = Audio482103.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio482103.this.getEffectiveShuffleMode();
                Playlist loaded = Audio482103_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Audio482103.this.playlist = loaded;
                    Audio482103.this.playlist.repeatMode = repeatMode;
                    Audio482103.this.playlist.shuffleMode = shuffleMode;
                    Audio482103.this.syncServicePlaylist(Audio482103.this.playlist);
                    Audio482103.this.refreshList();
                    Audio482103.this.updateModeIndicators();
                    // The loaded list, with the modes just applied, is saved back through the
                    // manager.
                    Audio482103.this.savePlaylist();
                    // When the service was on the old list it is switched to the new instance,
                    // even if syncServicePlaylist returned early.
                    if (reuseService) {
                        Audio482103.this.audioService.setPlaylist(Audio482103.this.playlist);
                        Audio482103.this.audioService.resumePosition = 0;
                    }

                    Audio482103.this.updatePlayerUi();
                    if (Audio482103.this.audioService != null && Audio482103.this.isPlayingThisPlaylist()
                            && Audio482103.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio482103.this.startTimeBlink();
                    }
                }

                return;
            }

            // No usable saved list, so it is rebuilt from the resource arrays.
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio482103.this.expandPlaylist();
                return;
            }

            // Same replacement as LOADED without the save, since the expand intent already asked
            // the manager to save after expanding. The animation stops even when no list came
            // back.
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean reuseService = true;
                if (Audio482103.this.audioService == null || Audio482103.this.audioService.getPlaylist() != null
                        && !Audio482103.this.audioService.getPlaylist().isSameAs(Audio482103.this.playlist)) {
                    reuseService = false;
                }

                Playlist.RepeatMode repeatMode = Audio482103.this.getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio482103.this.getEffectiveShuffleMode();
                Playlist expanded = Audio482103_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Audio482103.this.playlist = expanded;
                    Audio482103.this.playlist.repeatMode = repeatMode;
                    Audio482103.this.playlist.shuffleMode = shuffleMode;
                    Audio482103.this.syncServicePlaylist(Audio482103.this.playlist);
                    Audio482103.this.refreshList();
                    Audio482103.this.updateModeIndicators();
                    if (reuseService) {
                        Audio482103.this.audioService.setPlaylist(Audio482103.this.playlist);
                        Audio482103.this.audioService.resumePosition = 0;
                    }
                }

                Audio482103.this.stopRefreshAnimation();
                return;
            }

            // Only ERROR reaches the status check; PlaylistStatus.valueOf throws for a status that
            // is not a constant name.
            if (!"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio482103.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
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
     * Every broadcast is dropped unless the service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio482103.this.isPlayingThisPlaylist()) {
                return;
            }

            // Preparing shows the new title, the pause button and 0:00; Stopped resets the bar and
            // blanks the title unless it reads no_track; Playing rebuilds the whole bar; Paused
            // starts the time blink. PlayerState.valueOf throws when the STATE extra is missing or
            // unknown.
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.STATE");
                intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing: {
                        if (Audio482103.this.audioService != null) {
                            Audio482103.this.setTrackTitle(Audio482103.this.audioService.getNowPlayingText());
                        }

                        Audio482103.this.updatePlayPauseButtons(true);
                        Audio482103.this.stopTimeBlink();
                        if (Audio482103.this.progressBar != null) {
                            Audio482103.this.progressBar.setProgress(0);
                        }

                        Audio482103.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio482103.this.resetProgress();
                        Audio482103.this.updatePlayPauseButtons(false);
                        Audio482103.this.stopTimeBlink();
                        if (Audio482103.this.statusText != null
                                && !Audio482103.this.statusText.equals(Audio482103.this.getString(R.string.no_track))) {
                            Audio482103.this.setTrackTitle("");
                        }

                        break;
                    }
                    case Playing: {
                        Audio482103.this.updatePlayerUi();
                        Audio482103.this.updatePlayPauseButtons(true);
                        Audio482103.this.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        Audio482103.this.updatePlayPauseButtons(false);
                        Audio482103.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows redraw after every state change so their per-track marks follow the
                // service.
                RecyclerView.Adapter adapter = Audio482103.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek position, 0 if the extra is absent, goes to both the bar and the time text.
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio482103.this.progressBar != null) {
                    int position = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.SEEK_POSITION", 0);
                    Audio482103.this.progressBar.setProgress(position);
                    Audio482103.this.setCurrentTimeText(TimeFormatter.format(position));
                }

                return;
            }

            // Missing or empty text shows no_track. Non-empty text becomes an empty title while
            // the service is stopped and the title is not no_track, matching the Stopped case
            // above.
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (Audio482103.this.audioService != null && Audio482103.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio482103.this.statusText != null
                            && !Audio482103.this.statusText.equals(Audio482103.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio482103.this.getString(R.string.no_track);
                }

                Audio482103.this.setTrackTitle(text);
                return;
            }

            // Only ERROR is handled: its message, when present, replaces the title. TRACK_CHANGED
            // needs no action.
            if (!"com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio482103.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the player and the files on disk
    final class CacheSyncTask extends AsyncTask {
        Audio482103 activity;

        /**
         * Runs off the main thread and reads the activity's fields directly. The loop stops early
         * once the task is cancelled, and the result tells whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // keepFiles decides whether a flagged file may stay flagged; resumeQueued whether
                // queued downloads restart now.
                boolean keepFiles = CacheSettings.isKeepDownloads();
                boolean resumeQueued = CacheSettings.isAutoDownload();
                if (this.activity.audioService != null) {
                    // When another list is playing, currentItem is AudioItem.empty(); isCurrent is
                    // only used together with playingThis below.
                    boolean playingThis = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                // A flagged entry keeps its flag only if keepFiles is on and its
                                // file exists. An unflagged DOWNLOADED entry gets the flag when
                                // its file is kept, or drops to NONE otherwise. Example: keepFiles
                                // off and a flagged entry: flag cleared, changed true.
                                if (cacheItem.cached) {
                                    if (!(keepFiles && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart when auto-download is on, for
                                // downloadable non-live tracks. A PLAYING or STREAMING mark on
                                // anything but the playing list's current track becomes STOPPED.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track of the playing list is marked from the service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state its mark is left as is and the loop moves on.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and file reconciliation runs; no play-state
                    // marks change.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !this.isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            String url = track.url;
                            if (this.activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (keepFiles && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows redraw only when the task finished without being cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
