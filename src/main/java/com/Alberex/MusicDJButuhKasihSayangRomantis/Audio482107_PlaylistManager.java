/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread, choosing the work by the intent action. Each step records a PlaylistStatus twice: in the
 * volatile status field and in private shared preferences under "STATUS". The static isLoading,
 * isExpanding and isSavingOrExpanding helpers read the persisted copy. Results go out as local
 * broadcasts carrying the filename, the playlist id or the status name. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later EXPAND and SAVE requests read.
 * CANCEL is handled in onStartCommand on the calling thread, so it can mark an in-flight loader or
 * expander while the worker is still busy.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class used to manage the loading and saving of playlists in an asynchronous
 * (threaded) fashion.
 */
public class Audio482107_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names in this class begin with this string; the extra keys use a
     * shorter prefix without the Audio482107 segment, so this value does not prefix them.
     */
    public static String getPrefix() {
        return "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.";
    }

    /**
     * Builds an explicit LOAD intent for this service. An intent that lacks the max-age extra
     * falls back to the one-day default read in onHandleIntent, so this builder must set 0
     * explicitly to skip the age check.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent toRet = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.action.LOAD", null, context, Audio482107_PlaylistManager.class);
        toRet.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 loads the file whatever its age.
        toRet.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return toRet;
    }

    /**
     * Process-wide slot shared by every instance of the service. It is written after a successful
     * load or expand and by setCurrentPlaylist, and read by the EXPAND and SAVE actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * The constructor.
     */
    public Audio482107_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio482107_PlaylistManager");
    }

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast below can
     * rely on it being non-null.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The worker thread writes these fields and the main thread reads or writes them in
     * onStartCommand and onDestroy, hence volatile. broadcastError reads status, so callers set
     * the status before broadcasting. cancelled is set only by a CANCEL request and nothing in
     * this class clears it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Reads the file and converts it only when it is fresh enough. Returns null on cancel, abort,
     * stale file, missing file or IO error, and sets the matching status on each path except
     * cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist toRet = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before opening so the file's age is measured against the
                // moment of the request.
                long start = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age in milliseconds: a start of 1,000,000 and a savedAtMillis of 900,000
                    // give a diff of 100,000.
                    long diff = start - loader.savedAtMillis;
                    // With the one-day default of 86,400,000, a diff of 100,000 is fresh. A
                    // negative diff, meaning a save time later than now, counts as stale. A max
                    // age of 0 or less bypasses both tests.
                    if (maxAgeMilliseconds > 0L && (diff < 0L || diff > maxAgeMilliseconds)) {
                        // The file is too old to use.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        toRet = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks the cancel
                        // flags, so it can receive a playlist whose load is then reported as
                        // CANCELLED_LOADING.
                        AudioService.onPlaylistLoaded(toRet);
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
        return toRet;
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or no status has been stored yet.
     * PlaylistStatus.valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus toRet = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =contextWrapper.getSharedPreferences(
            "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            toRet = PlaylistStatus.valueOf(statusName);
        }
        return toRet;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio482107_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
     * without writing. Otherwise the status moves from SAVING to SAVED, or to ERROR_SAVING on
     * IOException, and each outcome is broadcast. The status is always set before the broadcast,
     * because broadcastError copies it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now holds this writer, and onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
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
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The status is persisted on every change so that the static readers, which never see this
     * instance, observe each transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * The STATUS extra always holds the current status. FILENAME and PLAYLIST_ID are added only
     * when non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
            getSharedPreferences(
            "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so once setStatus returns,
                // readStatus sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not cancelled, so a write in progress completes. A waiting or running
        // load is cancelled by setting the loader's state directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isWaiting()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isWaiting() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread. Intents are processed in arrival order, each to
        // completion, before the next one starts.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is validated, so even an empty filename
                // passes briefly through LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is 86,400,000 ms, which is 24 hours.
                long maxAgeMilliseconds = intent.getLongExtra(
                    "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING even when a playlist was returned. The expander may be
                    // left over from an earlier EXPAND on this instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static slot is updated before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A null result without a cancel carries the status that loadPlaylist
                        // left, which is STALE, NOT_FOUND or ERROR_LOADING, in the STATUS extra.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.action.EXPAND".equals(action)) {
                // Rebuilds the current playlist's tracks from four string-array resources whose
                // ids come in as extras, keeping the playlist's id, name and metadata.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String id = null;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionResID = 0;
                int trackTypesResID = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    id = playlist.id;
                    filesResID = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResID = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionResID = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResID = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME");
                    // Saving is requested only for a non-empty filename. A null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        saveAfterExpanding = true;
                    }
                    // A cancel that arrived earlier stops the request before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Each of the four id extras must name an existing string-array
                                // resource; the arrays are handed to setTracks side by side.
                                String[] fileNames = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                // The expander was created with only the id and name, so the
                                // remaining metadata is copied over by hand.
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.author = playlist.author;
                                expander.url = playlist.url;
                                expandedPlaylist = expander.setTracks(fileNames, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked again after build, since onStartCommand can cancel
                    // the expander while it runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives expandedPlaylist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers and a
                            // following SAVE see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread and moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING. After a saving expand, the
                            // last stored status is therefore a save status rather than EXPANDED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    // With no current playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.action.CANCEL".equals(action)) {
                // Ignore, onStartCommand()/stopSelf() will take care of stopping
                // this service.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. CANCEL therefore
        // takes effect at once instead of waiting behind queued work. It sets the flag, cancels
        // any loader or expander, and asks the service to stop.
        if (intent != null && "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482107.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass and reaches the empty CANCEL branch
        // of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
