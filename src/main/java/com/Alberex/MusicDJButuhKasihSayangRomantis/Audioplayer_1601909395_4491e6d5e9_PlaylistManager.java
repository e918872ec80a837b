/*
 * Runs playlist jobs on the IntentService worker thread: it loads a saved playlist file, expands
 * the last loaded playlist with tracks from string-array resources, and saves it. Each step
 * records a PlaylistStatus in a field and in private SharedPreferences, so other components can
 * poll progress through readStatus, isLoading, isExpanding and isSaving. Results and failures go
 * out as local broadcasts carrying a filename, a playlist id or a status name. The static
 * lastLoadedPlaylist links the jobs: LOAD and EXPAND set it, while EXPAND and SAVE read it. Cancel
 * intents are handled in onStartCommand on the main thread.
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

public class Audioplayer_1601909395_4491e6d5e9_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909395_4491e6d5e9.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909395_4491e6d5e9.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909395_4491e6d5e9.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909395_4491e6d5e9.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909395_4491e6d5e9.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_EXPANDED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909395_4491e6d5e9.PlaylistManager.broadcast.PLAYLIST_EXPANDED", BROADCAST_ERROR = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909395_4491e6d5e9.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909395_4491e6d5e9.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909395_4491e6d5e9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909395_4491e6d5e9.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Written on the worker thread by loadPlaylist and savePlaylist, and read on the main thread
     * by onStartCommand and onDestroy, hence volatile; each load or save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by EXPAND on the worker thread; cancelled from the main thread on a cancel intent
     * or on destroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent and never reset, so every later LOAD or EXPAND on this service
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; the initial UNKNOWN is not written to preferences until
     * the first setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast helper uses it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audioplayer_1601909395_4491e6d5e9_PlaylistManager() {
        super("Audioplayer_1601909395_4491e6d5e9_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with max age 0, which turns off the staleness check in loadPlaylist, so
     * a file of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601909395_4491e6d5e9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file and, unless it is cancelled, failed or stale, reads it, marks it FRESH and
     * hands it to AudioService; otherwise returns null with the reason left in status. A loader
     * cancelled during open sets no status here, so the caller has to detect the cancellation
     * itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // Taken before open, so the age is measured from when the load began.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.open(this, filename);
                if (!this.playlistFile.isCancelled() && !this.playlistFile.isFailed()) {
                    // A negative age, meaning a save time later than now, also counts as stale;
                    // with maxAgeMillis 86400000, a file saved 90000000 ms earlier gives STALE and
                    // null.
                    long ageMillis = currentTimeMillis - this.playlistFile.savedAtMillis;
                    // A saved playlist older than the allowed age is not loaded
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted value, so it shows the last setStatus even from another component or
     * after the service has stopped; UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException for text that is not a PlaylistStatus name, and writeStatus stores
     * only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(PREF_KEY_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getKeyPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Static, so it outlives one service instance and is shared with callers of setCurrentPlaylist
     * and getCurrentPlaylist.
     */
    private static Playlist lastLoadedPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        lastLoadedPlaylist = playlist;
    }

    /**
     * Ends in SAVED with a saved broadcast, or in ERROR_SAVING with an error broadcast when the
     * playlist is null, the filename is null or empty, or the write throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.playlistFile = new Playlist.PlaylistLoader(playlist);
        if (this.playlistFile == null) {
            return;
        }
        try {
            this.playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the stored value change together, so the static readers and the status extra
     * in broadcasts agree.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        writeStatus(PREF_KEY_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is stored before the next step or broadcast.
     */
    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra tells receivers which failure happened, such as ERROR_SAVING or
     * CANCELLED_EXPANDING, so setStatus has to run before this call.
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
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return lastLoadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and, in isSaving, as saving too, so a caller polling either
     * one sees an expansion as busy.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any intent is handled, since onHandleIntent is only called after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING, so a write under way is not marked
        // cancelled; otherwise a running or waiting loader is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isWaiting())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(expander == null || (!expander.isWaiting() && !expander.isRunning()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;
        Playlist resultPlaylist = null;
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so pollers see the job start
                // even when it fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback 86400000 ms is one day and applies only when the extra is missing;
                // createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                resultPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins over the result: the cancel flag or a cancelled loader or
                // expander gives CANCELLED_LOADING even if a playlist was read.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (resultPlaylist != null) {
                    Intent playlistLoadedIntent = null;
                    if (resultPlaylist != null) {
                        playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the input for later EXPAND and SAVE intents.
                        lastLoadedPlaylist = resultPlaylist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                    }
                    if (playlistLoadedIntent != null) {
                        localBroadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                } else {
                    // The status extra carries the reason loadPlaylist recorded, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    Intent playlistNotLoadedIntent = new Intent();
                    playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(playlistNotLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a loaded playlist, EXPAND fails with ERROR_EXPANDING before any extra is
                // read.
                Playlist currentPlaylist = lastLoadedPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept from the input playlist so error broadcasts name the playlist that was
                // being expanded.
                String playlistId = currentPlaylist.id;
                // Each id names a string-array resource; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so all four extras
                // must be supplied.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string turns saving off; a null filename passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING after the EXPANDED broadcast.
                if (!"".equals(saveFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the id, name, author, version, description and
                        // url of the current one; only the tracks come from the resources.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if (this.expander != null) {
                            this.expander.author = currentPlaylist.author;
                            this.expander.version = currentPlaylist.version;
                            this.expander.description = currentPlaylist.description;
                            this.expander.url = currentPlaylist.url;
                            resultPlaylist = this.expander.setTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                        }
                    }
                }
                // A cancel that arrives during the build gives CANCELLED_EXPANDING even when build
                // returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (resultPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, lastLoadedPlaylist and the broadcast all use the expanded
                    // result.
                    AudioService.onPlaylistExpanded(resultPlaylist);
                    if (resultPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        lastLoadedPlaylist = resultPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving comes after the EXPANDED broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(resultPlaylist, saveFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the last loaded or expanded playlist; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastLoadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
        // so a cancel reaches a job that is already running. It marks the loader and expander
        // cancelled and stops the service, and the cancel intent is still passed to super.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
