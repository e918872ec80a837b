/*
 * Runs playlist loading, expansion and saving as queued intents on one background worker thread,
 * and reports each outcome through local broadcasts. Load reads a playlist file and can reject it
 * if it is older than a time limit. Expand rebuilds the current playlist with tracks taken from
 * four string-array resources, and can then save the result. Every step records a PlaylistStatus,
 * both in a field and in private SharedPreferences, so that other components can read it through
 * the static helpers. The static current playlist is the value that load and expand produce and
 * that save writes. A cancel request is handled on the calling thread, before the worker reaches
 * it, so that it can stop work that is already running.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Performs heavyweight playlist tasks on the service's worker thread:
 * loading, expanding, and saving.
 */
public class Audio482108_PlaylistManager extends IntentService {
    // Max age of a loaded playlist file when the load intent does not give one.
    private static final long SHARED_DEFAULT_PLAYLIST_MAX_STALENESS_MILLISECS = DateUtils.DAY_IN_MILLIS;
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra."; //$NON-NLS-1$
    /**
     * SharedPreferences key under which setStatus stores the status name and readStatus reads it
     * back.
     */
    private static final String STATUS = "STATUS"; //$NON-NLS-1$
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL"; //$NON-NLS-1$
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND"; //$NON-NLS-1$

    /**
     * In-memory copy of the last status set by setStatus. broadcastError and the not-loaded
     * broadcast report this value. It is volatile because onDestroy reads it on the main thread
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save, so that onStartCommand and onDestroy can
     * cancel it from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent on the main thread. The worker checks it after a load finishes and
     * before an expansion starts. Nothing in this class clears it.
     */
    private volatile boolean cancelRequested;

    private static final String ACTION_LOAD = getPrefix() + "action.LOAD"; //$NON-NLS-1$
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
    private static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
    private static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR"; //$NON-NLS-1$
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$
    private static final String SHARED_PREFERENCES_NAME = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager"; //$NON-NLS-1$

    private LocalBroadcastManager broadcastManager;

    // The playlist currently being managed.
    private static Playlist currentPlaylist;

    /**
     * The name given to super is the name of the IntentService worker thread.
     */
    public Audio482108_PlaylistManager() {
        super("Audio482108_PlaylistManager"); //$NON-NLS-1$
    }

    /**
     * Reads the persisted status, so it works without a running service instance. If the key is
     * missing the result is UNKNOWN. PlaylistStatus.valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final PlaylistStatus retVal;

        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,
            Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            retVal = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        } else {
            retVal = PlaylistStatus.UNKNOWN;
        }

        return retVal;
    }

    /**
     * Intent requesting that the playlist manager load the specified playlist file into memory.
     * When the load completes, an ACTION_PLAYLIST_LOADED broadcast is sent with the filename
     * and the playlist id as extras.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        // Explicit intent that targets this service class, so it is delivered to onHandleIntent.
        final Intent retVal = new Intent(ACTION_LOAD, null, context, Audio482108_PlaylistManager.class);
        retVal.putExtra(EXTRA_FILENAME, filename);
        // No staleness check for playlists loaded from an explicit file.
        retVal.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return retVal;
    }

    /**
     * Shared prefix for the action and broadcast strings. Receivers must match the full resulting
     * strings.
     */
    public static String getPrefix() {
        return "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482108.PlaylistManager."; //$NON-NLS-1$
    }

    /**
     * Loads the playlist file with the given name.
     *
     * @param filename              a <code>String</code> containing the path to the file from which
     *                              the playlist should be loaded.
     * @param maxStalenessMillisecs maximum age of the file; zero or less disables the check.
     * @return the loaded <code>Playlist</code>, or <code>null</code> if the file is stale, missing,
     *         unreadable, or the load did not complete.
     */
    private Playlist loadPlaylist(final String filename, final long maxStalenessMillisecs) {
        Playlist retVal = null;
        PlaylistStatus resultingStatus;

        // Stored in the field rather than a local so that a cancel arriving on the main thread can
        // set its state while open or readPlaylist runs.
        this.loader = new Playlist.PlaylistLoader();

        if (this.loader != null) {
            try {
                // The time is taken before open, so age is measured from when this load began. For
                // example, with the default limit of 86,400,000 ms and a file saved 7,200,000 ms
                // earlier, the age is within the limit and the playlist is read. A savedAtMillis
                // later than start gives a negative age, which counts as stale.
                final long start = System.currentTimeMillis();
                this.loader.open(this, filename);

                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    final long millisecsSinceFileChanged = start - this.loader.savedAtMillis;
                    if (maxStalenessMillisecs <= 0L || (millisecsSinceFileChanged >= 0L && millisecsSinceFileChanged <= maxStalenessMillisecs)) {
                        // FRESH is set only after readPlaylist returns, and AudioService is
                        // notified next. resultingStatus stays null so the final setStatus does
                        // not overwrite FRESH.
                        retVal = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(retVal);
                        resultingStatus = null;
                    } else {
                        resultingStatus = PlaylistStatus.STALE;
                    }
                } else {
                    // Cancelled: the status stays as it is. Failed: ERROR_LOADING.
                    resultingStatus = this.loader.isFailed() ? PlaylistStatus.ERROR_LOADING : null;
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the broader one to report NOT_FOUND instead of ERROR_LOADING.
                resultingStatus = PlaylistStatus.NOT_FOUND;
            } catch (final IOException e) {
                e.printStackTrace();
                resultingStatus = PlaylistStatus.ERROR_LOADING;
            }

            // A null value means either that the status was already set to FRESH, or that a cancel
            // left the status as LOADING for onHandleIntent to replace.
            if (resultingStatus != null) {
                setStatus(resultingStatus);
            }
        }

        return retVal;
    }

    static Playlist getCurrentPlaylist() {
        return Audio482108_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audio482108_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist in the file with the specified name.
     * On success an ACTION_PLAYLIST_SAVED broadcast is sent with the filename as an extra;
     * on failure an error is broadcast.
     *
     * @param playlistToSave           <code>Playlist</code> to save
     * @param destinationPlaylistName  a <code>String</code> containing the path used for
     *                                 saving the playlist.
     */
    private void savePlaylist(final Playlist playlistToSave, final String destinationPlaylistName) {
        // A null playlist or a null or empty name skips the write and falls through to the
        // ERROR_SAVING path at the end.
        if (playlistToSave != null && destinationPlaylistName != null && !"".equals(destinationPlaylistName)) { //$NON-NLS-1$
            setStatus(PlaylistStatus.SAVING);

            // The loader field now wraps the playlist being written. Because the status is SAVING,
            // onDestroy leaves this loader alone.
            this.loader = new Playlist.PlaylistLoader(playlistToSave);

            if (loader == null) {
                return;
            }
            try {
                this.loader.write(this, destinationPlaylistName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(destinationPlaylistName);
                // Returning here keeps a successful save from reaching the error status and error
                // broadcast below.
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Reached when the arguments are invalid or write throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(destinationPlaylistName, null);
    }

    /**
     * Broadcast the current status as an error, with the filename and playlist id when known.
     */
    private void broadcastError(final String targetFileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current when this runs, so every caller sets the matching error
        // or cancel status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (targetFileName != null) {
            intent.putExtra(EXTRA_FILENAME, targetFileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast the fact that we successfully saved the playlist.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        // The status is persisted every time it changes, so the static readers see the same value
        // as this.status.
        saveStatus(STATUS, this.status);
    }

    private void saveStatus(final String keyName, final PlaylistStatus statusToSave) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(keyName, statusToSave.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * All three checks read the persisted status rather than the field, so callers without the
     * service instance can use them. The value stays until the next setStatus, even after the
     * service stops.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent, so every broadcast helper can rely on
        // broadcastManager being set.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless a save is running, stop a load still in progress.
        // A running expansion is always cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null
            && (this.loader.isWaiting() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled through its own method, while the loader above is stopped by
        // writing its state field directly.
        if (this.expander != null && (this.expander.isWaiting() || expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent does nothing, and the status is left unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                final String filename;
                final long maxAgeMillisecs;
                final boolean playlistLoaded;

                // LOADING is set before the filename is validated, so isLoadingOrExpanding reports
                // true from the moment this intent starts.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The day-long default applies only when the extra is absent. buildLoadIntent
                // always sends 0, which turns the age check off.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, SHARED_DEFAULT_PLAYLIST_MAX_STALENESS_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The expander field keeps the object from the last expansion, so a cancelled
                    // earlier expansion also makes this load report CANCELLED_LOADING.
                    if (this.cancelRequested || (this.loader != null && this.loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        playlistLoaded = (playlist != null);
                        if (playlistLoaded) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist get the newly loaded
                                // playlist.
                                Audio482108_PlaylistManager.currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // This carries the status set by loadPlaylist (STALE, NOT_FOUND or
                            // ERROR_LOADING).
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without creating a
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final boolean saveAfterExpanding;
                final String[] fileNames;
                final String[] titles;
                final String[] descriptions;
                final String[] trackTypes;
                final String filename;

                // EXPANDING is set before anything is checked, so isExpanding and
                // isSavingOrExpanding are true for the whole request, including its error paths.
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field for the rest of this branch. Later writes go
                // to the static field through the class name.
                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    Playlist expandedPlaylist = null;

                    // Resource ids of the string arrays describing the tracks.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each of the four ids defaults to 0. Zero is never a valid resource id, so
                    // getStringArray throws Resources.NotFoundException unless all four extras are
                    // supplied.
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the filename is not the empty string. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                        ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // the expansion while the track arrays are being built.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                fileNames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // The playlist metadata is copied from the current playlist, and
                                // only the tracks come from the resource arrays.
                                this.expander.author = currentPlaylist.author;
                                this.expander.version = currentPlaylist.version;
                                this.expander.description = currentPlaylist.description;
                                this.expander.url = currentPlaylist.url;
                                expandedPlaylist = this.expander.setTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes after build, so a cancel during the build discards
                    // expandedPlaylist and reports CANCELLED_EXPANDING.
                    if (expander != null && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The callback gets the expanded playlist. It is only stored in
                        // currentPlaylist afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with loading, the static playlist is replaced before the
                            // broadcast so that receivers read the expanded one.
                            Audio482108_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // The status then goes from EXPANDED to SAVING, and ends as SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here as well, so an invalid filename still passes through SAVING
                // before savePlaylist records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whichever playlist was last loaded, expanded or passed to
                // setCurrentPlaylist.
                savePlaylist(Audio482108_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while the worker is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelRequested = true;
                if (loader != null) {
                    // Abort any load in progress.
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Abort any expansion in progress.
                if (expander != null) {
                    // The expander has a cancel method, while the loader is stopped by setting its
                    // state field above.
                    this.expander.cancel();
                }
                // Stop the service.
                stopSelf();
            }
        }

        // The cancel intent is also queued by super. When the worker reaches it, onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
