/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent and reporting each outcome through
 * local broadcasts. A load reads a saved file through a PlaylistLoader, rejects it as stale when
 * its save time is too old, and keeps the result in a static field. An expand rebuilds that kept
 * playlist from string-array resources with a PlaylistExpander, replaces the kept copy with the
 * result, and can then save it. Every status change is written to shared preferences, so the
 * static isLoading, isSaving and isExpanding checks can read it from any context. A cancel request
 * is acted on in onStartCommand on the main thread, where it flags the running loader or expander
 * instead of waiting its turn in the queue.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio service component that loads and saves playlists
 * Service is responsible for creating an instance of {@link android.support.v4.content.LocalBroadcastManager}
 */
public class Audio482106_PlaylistManager extends IntentService {

    // Playlist most recently loaded or expanded
    private static Playlist loadedPlaylist;

    /**
     * Last status set by this instance, mirrored to shared preferences by setStatus. The volatile
     * fields here are written on the worker thread and read or changed on the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL in onStartCommand, then checked after a load and before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Loader or expander of the request in progress, kept so that a cancel or onDestroy can flag
     * it while it runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate and used for every broadcast, so the broadcasts reach only receivers in
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Preferences key under which the name of the status enum constant is stored.
     */
    private static final String STATUS = "STATUS";
    private static final String PREFERENCES = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager";
    /**
     * Staleness limit used when a load intent carries no max-age extra: 86400000 ms is 24 hours.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public Audio482106_PlaylistManager() {
        // Name handed to IntentService for its worker thread.
        super("Audio482106_PlaylistManager");
    }

    /**
     * Shared prefix of the broadcast and action strings below; the extras use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.";
    }

    private static final String EXTRA_PREFIX = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";

    /**
     * Broadcast to signal that a saved playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * Broadcast to indicate that no saved playlist has been loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast to signal that the playlist has been expanded and stored internally
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Sent after a successful save, with the filename as an extra.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Sent when a request fails or is cancelled, with the status name and, where known, the
     * filename or playlist id.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String ACTION_PREFIX = getActionPrefix() + "action.";
    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL is acted on in onStartCommand instead.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    /**
     * Create an intent to load a playlist in the PlaylistManager host service
     *
     * @param context  A valid {@link Context}
     * @param filename Filename of playlist to load
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this service class, so startService delivers it here whatever the
        // action string is.
        Intent loadIntent = new Intent(Audio482106_PlaylistManager.ACTION_LOAD, null, context, Audio482106_PlaylistManager.class);

        loadIntent.putExtra(Audio482106_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check
        loadIntent.putExtra(Audio482106_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * True while the stored status is LOADING or EXPANDING; it reads shared preferences, so any
     * component can ask, not only this service instance.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean isLoading = false;

        PlaylistStatus status = getStatus(context);

        if ((status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING) {
            isLoading = true;
        }

        return isLoading;
    }

    /**
     * True while the stored status is SAVING or EXPANDING, so an expand counts as both loading and
     * saving.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean isSaving = false;
        PlaylistStatus status = getStatus(context);

        if ((status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)) {
            isSaving = true;
        }

        return isSaving;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    /**
     * Returns the playlist read from filename, or null when the file is missing, unreadable,
     * cancelled or older than maxAgeMillis, leaving the reason in the status (NOT_FOUND,
     * ERROR_LOADING or STALE). On success it sets FRESH and hands the playlist to AudioService
     * before returning it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Time is taken before opening, so the age is measured from the moment the load
                // began.
                long now = System.currentTimeMillis();
                this.loader.open(this, filename);

                // A cancelled loader leaves the status at LOADING and returns null; onHandleIntent
                // then reports the cancellation.
                if (!this.loader.isCancelled()) {
                    if (!this.loader.isFailed()) {
                        long elapsedMillis = now - this.loader.savedAtMillis;

                        // A max age of zero or less skips the check, and a negative elapsed time
                        // (a save time in the future) also counts as stale. Example with the
                        // default 86400000: a file saved 90000000 ms ago gives 90000000 >
                        // 86400000, so the status becomes STALE and null is returned.
                        if ((maxAgeMillis > 0) && ((elapsedMillis < 0) || (elapsedMillis > maxAgeMillis))) {
                            setStatus(PlaylistStatus.STALE);
                            return playlist;
                        }

                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent broadcasts the
                        // load.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separate from other I/O failures, which
                // become ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }

        return playlist;
    }

    /**
     * Writes the playlist to filename through a new PlaylistLoader, then sets SAVED and
     * broadcasts. A null playlist, a null or empty filename, or an IOException each end in
     * ERROR_SAVING and an error broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            this.loader = new Playlist.PlaylistLoader(playlist);

            if (this.loader == null) {
                return;
            }

            try {
                this.loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The error broadcast reports the current this.status, so callers set the failing status
     * before calling it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so the status is already stored when this returns and a
     * following getStatus from elsewhere sees it.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status stored by setStatus, or UNKNOWN when nothing has been stored yet; valueOf
     * throws if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Every status change goes through here, which keeps the field and the stored copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, this.status);
    }

    /**
     * The static playlist is shared by all callers in the process: a load replaces it, an expand
     * replaces it with the expanded copy, and a save writes whatever it holds.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or waiting is marked cancelled when the service goes
        // away, except while SAVING, which leaves a write in progress untouched. A live expander
        // is cancelled in the same way.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || this.loader.isWaiting())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isWaiting()))) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so a load, an expand and a
     * save never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // The status becomes LOADING before the filename is checked, so isLoading reports
                // true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the 24-hour default applies; createLoadIntent sets 0 to turn
                // the check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist loadedPlaylist = null;

                if ((filename != null) && (!"".equals(filename))) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel flag on the service, the loader or the expander takes priority over
                    // any result, even a playlist that was read.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && (this.expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is kept for later EXPAND and SAVE requests before it is
                            // announced.
                            Audio482106_PlaylistManager.loadedPlaylist = loadedPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            // For a null result, the broadcast carries the status set by
                            // loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING), so receivers can
                            // tell why.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A null or empty filename fails at once, without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the static playlist from an earlier load or expand; if there is none
                // yet, the result is ERROR_EXPANDING with no id.
                Playlist workingPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;

                if (workingPlaylist != null) {
                    String playlistId = workingPlaylist.id;
                    // Each id must name a string-array resource; without the extra it stays 0,
                    // which is not a valid resource id, and getStringArray throws.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // Saving afterwards needs a non-empty filename as well as the extra.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrives before expansion starts stops the request here.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, workingPlaylist.id);
                        return;
                    } else {
                        if (workingPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts from the working playlist's id and name,
                                // then copies its description, version, author and url before the
                                // tracks from resources are set and the new playlist is built.
                                this.expander = new Playlist.PlaylistExpander(workingPlaylist.id, workingPlaylist.name);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    this.expander.description = workingPlaylist.description;
                                    this.expander.version = workingPlaylist.version;
                                    this.expander.author = workingPlaylist.author;
                                    this.expander.url = workingPlaylist.url;
                                    expandedPlaylist = this.expander.setTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked after build, because a cancel from the main thread can flag the
                    // expander while it runs.
                    if ((null != this.expander) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The service is given the expanded playlist, which replaces the static
                        // field below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the kept one, so a later SAVE writes
                            // the expanded version.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saves under the filename from the expand intent, using the same path as
                        // ACTION_SAVE.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; if no playlist is kept,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, ahead of the worker queue, so a cancel
        // reaches the request that is running now.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // The worker sees this flag and the loader state change because these fields are
                // volatile.
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf ends the service, so onDestroy runs afterwards and flags anything still
                // live.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
