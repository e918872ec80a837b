/*
 * Runs playlist load, expand and save requests as queued intents on a background worker, and
 * reports each outcome through local broadcasts and a status kept in shared preferences. Load
 * reads a saved file, can reject it as stale, and makes the result the static current playlist.
 * Expand rebuilds the current playlist from four string-array resources and can save it
 * afterwards, while save writes the current playlist to a named file. Status changes go through
 * setStatus, so the static isExpanding-style queries read the same value from preferences without
 * a service instance. Cancel intents are acted on as they arrive in onStartCommand, setting flags
 * that the worker checks around load and expand.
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
 * <p>Loads, expands and saves playlists in the background.</p>
 *
 * <p>A load can be started with {@link #createLoadIntent(Context, String)}</p>
 *
 */
public class Audio482098_PlaylistManager extends IntentService {
    // action intent names
    private static final String ACTION_LOAD = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.action.CANCEL";

    // parameters for intents sent to this service
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS";

    // broadcast intent names
    static final String BROADCAST_ERROR = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_LOADED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // shared preferences file holding the last status
    private static final String PREFERENCES_NAME = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager";

    // member variables
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance and can be reached
     * through the static accessors; it is written by handlePlaylistLoaded, the expand branch and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand cancels these from the main thread while onHandleIntent uses
     * them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; once set, later load and expand requests handled by this instance
     * are reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio482098_PlaylistManager() {
        super("Audio482098_PlaylistManager");
    }


    /**
     * Builds a load request with a max age of 0, which turns off the staleness check in
     * loadPlaylist; an intent without this extra gets a one-day limit in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio482098_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Opens the file through a new loader kept in the field so a cancel can reach it, then either
     * rejects the file as stale or reads it. Returns null whenever no playlist was read, with the
     * reason in status; a cancelled open leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist oldPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if ( !loader.isCancelled() && !loader.isFailed() ) {
                    long age = now - loader.savedAtMillis;
                    // A save time in the future (negative age) also counts as stale. Example: with
                    // a one-day limit of 86,400,000 ms and a file saved two days ago, age is
                    // 172,800,000, which is over the limit, so status becomes STALE and null is
                    // returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        oldPlaylist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation, so it can receive a load that is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(oldPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return oldPlaylist;
    }

    /**
     * Returns the status last written by setStatus, or UNKNOWN when nothing is stored yet;
     * setStatus stores enum names, which valueOf turns back into constants.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio482098_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty name fails early with ERROR_SAVING and an error
        // broadcast, and the loader field is left as it was.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The writer is kept in the loader field like a load; onDestroy leaves it alone while
        // status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status used in broadcasts and the persisted copy read by the static
     * queries, so the two stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step or broadcast
     * runs on this worker thread.
     */
    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Same text as PREFERENCES_NAME with a trailing dot.
     */
    public static String getPreferenceKeyPrefix() {
        return "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482098.PlaylistManager.";
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These queries read the persisted status, so they report what the last processed step
     * recorded even when no service instance is alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this app's process; the manager has to exist before
        // onHandleIntent sends anything.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel unfinished loading and expanding work
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isWaiting()) ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isWaiting()) ) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (1000 × 60 × 60 × 24 = 86,400,000 ms) when the intent has no
                // max age; createLoadIntent passes 0, which turns the check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result, so even a playlist that was read is
                    // reported as CANCELLED_LOADING. Because the expander is checked too, a
                    // cancelled earlier expansion in this instance also marks this load as
                    // cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        handlePlaylistLoaded(playlist, filename);
                    } else {
                        // With no playlist and no cancel, the broadcast carries the status that
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Resource ids default to 0, and the expander reads all four string arrays, so
                    // callers must supply every id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving after expansion; a null filename still
                    // reads the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    Playlist newPlaylist = null;
                    Resources res = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && (res = getResources()) != null) {
                        // The expander takes the playlist id and name and copies the metadata
                        // fields, while the track list is built from the four resource arrays.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.version = playlist.version;
                            expander.author = playlist.author;
                            expander.url = playlist.url;
                            newPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrives during the build is checked before the result, so a
                    // finished playlist is dropped rather than published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // The order is status, AudioService, the shared current playlist, the
                        // broadcast, and then the optional save, which moves status through SAVING
                        // to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, which is stored in currentPlaylist
                        // below.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio482098_PlaylistManager.currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING at once when there is no
                // current playlist or the filename is empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for the worker, so a
     * cancel reaches a running load or expansion at once instead of waiting its turn. The cancel
     * intent is still passed on and queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Makes a loaded playlist the shared current one and broadcasts its filename and id.
     */
    private void handlePlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio482098_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
