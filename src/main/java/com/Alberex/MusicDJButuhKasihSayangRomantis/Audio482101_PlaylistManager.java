/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * onHandleIntent picks a branch by the intent's action, and each step goes through setStatus,
 * which writes the status to SharedPreferences so readStatus and the isBusy helpers can poll it
 * from any context. Results go out as local broadcasts whose actions start with getPrefix(). The
 * static currentPlaylist is set only when a loaded or expanded broadcast is sent, and expand and
 * save read it, so they depend on an earlier load, expand or setCurrentPlaylist call. Cancel
 * intents are handled in onStartCommand on the main thread, which flags the loader and expander
 * the worker is using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio482101_PlaylistManager extends IntentService {

  /**
   * Name of the SharedPreferences file that holds the status under the key STATUS, so a status
   * written here can be read through another context.
   */
  static final String PREFS_NAME = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager";

  // Actions this service can perform
  private static final String ACTION_LOAD = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.action.CANCEL";

  private static final String STATUS = "STATUS";
  static final String EXTRA_STATUS = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS";

  /**
   * 24*60*60*1000 = 86,400,000 ms, which fits in an int. It is the max age used when a load intent
   * has no EXTRA_MAX_AGE.
   */
  static final int DEFAULT_MAX_AGE = 24*60*60*1000;  // 24 hours

  static final String EXTRA_FILENAME = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME";
  static final String EXTRA_MAX_AGE = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.PLAYLIST_ID";
  static final String EXTRA_FILES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private LocalBroadcastManager broadcaster;

  /**
   * Kept alongside the stored copy because broadcastError and broadcastNotLoaded put this field's
   * name into their broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so the playlist is shared by every instance of this service in the process, not only
   * the one that set it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Only ever set to true, by a cancel intent. After that, loads and expands handled by this
   * instance report cancellation.
   */
  private volatile boolean cancelled;

  public Audio482101_PlaylistManager() {
    super("Audio482101_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio482101_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable or cancelled; the reason is left
   * in the status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {

    Playlist playlist = null;
    playlistStore = new Playlist.PlaylistLoader();

    if (playlistStore != null) {
      try {
        // The time is read before opening, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        playlistStore.open(this, filename);
        if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
          long age = now - playlistStore.savedAtMillis;
          // Example: with maxAge 86,400,000, a file saved 25 hours ago has age 90,000,000, so the
          // result is STALE and null. A negative age means the file was saved in the future. A
          // maxAge of 0 or less skips this check.
          if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
            // Too old, or last modified in the future
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = playlistStore.readPlaylist(Audio482101_PlaylistManager.this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the caller broadcasts, and currentPlaylist is not set
          // until broadcastLoaded.
          AudioService.onPlaylistLoaded(playlist);
        } else if (playlistStore.isFailed()) {
          // When the store is cancelled but not failed, no status is set here and null is
          // returned. The caller then sees the cancelled store and reports CANCELLED_LOADING.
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

  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Returns UNKNOWN when no status has been saved yet. A stored name that is not a
      // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
      SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (preferences != null && preferences.contains(STATUS)) {
       String name = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
       status = PlaylistStatus.valueOf(name);
      }
    return status;
  }

  /**
   * Prefix of every broadcast action sent here. Receivers match on getPrefix() plus suffixes such
   * as "broadcast.ERROR".
   */
  public static String getPrefix() {
    return "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return  currentPlaylist;
  }

  /**
   * Updates the in-memory field and the preference together, so the broadcasts and readStatus
   * agree.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so a readStatus call right after sees
        // the new value.
        editor.commit();
      }
    }
  }

  /**
   * EXPANDING counts as busy for both loading and saving, because an expand may end by saving.
   */
  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isBusyLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isBusySaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is cancelled unless a save is in progress, so a write that has started is left to
    // finish. The expander is cancelled whenever it is running or waiting.
    if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isWaiting())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isWaiting())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
    // broadcast. Success returns early, so the error path never follows SAVED.
    if (playlist != null && filename != null && !"".equals(filename) ) {
      setStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (playlistStore != null) {
        try {
          playlistStore.write(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(getPrefix()+"broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getPrefix()+"broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra tells receivers which failure or cancellation happened. The filename and id
    // extras are added only when non-null.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Handles the load, expand and save requests on the worker thread.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {

        // Set first so isBusyLoading is true while the load runs.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit is 24 hours. createLoadIntent always passes 0, meaning no
        // limit.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

        Playlist playlist = null;
        if (filename != null && !"".equals(filename)) {

          // Load playlist from file

          playlist = loadPlaylist(filename, maxAgeMillis);

          // Results are broadcast only if no cancel arrived, the store was not cancelled
          // and no expander was cancelled; otherwise the load counts as cancelled.
          if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
            (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
            if (playlist != null) {
              broadcastLoaded(intent, filename, playlist);
            } else {
              broadcastNotLoaded(intent, filename);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }

        } else {
          // Reached when the filename is null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // The playlist to expand is the current one
        Playlist playlist = getCurrentPlaylist();

        if (playlist != null) {

          String playlistId = playlist.id;

          // Missing ids default to 0, and getStringArray(0) throws Resources.NotFoundException, so
          // callers must supply all four array ids.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          Playlist expandedPlaylist = null;
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes !"".equals(filename). If the flag is also set,
          // savePlaylist then rejects the null filename and reports ERROR_SAVING after EXPANDED.
          boolean saveAfterExpanding = (!"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // A cancel that arrived earlier is checked before any resources are read.
          if (cancelled) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;

          } else if (playlist != null) {

            Resources resources = getResources();
            if (resources != null) {
              playlistExpander = new Playlist.PlaylistExpander(playlist.id,
                playlist.name);

              if (playlistExpander != null) {

                String files[] = resources.getStringArray(filesResId);
                String titles[] = resources.getStringArray(titlesResId);
                String descriptions[] = resources.getStringArray(descriptionsResId);
                String types[] = resources.getStringArray(trackTypesResId);

                // Expand the playlist with the track files, titles, descriptions and types
                // from the resources

                playlistExpander.description = playlist.description;
                playlistExpander.version = playlist.version;
                playlistExpander.author = playlist.author;
                playlistExpander.url = playlist.url;
                expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, types).build();
              }
            }
          }

          // Cancellation wins even when build() returned a playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) {

            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

          } else if (expandedPlaylist != null) {

            // Order: EXPANDED, then AudioService, then the broadcast that makes the playlist
            // current, then an optional save that moves the status on to SAVING and SAVED or
            // ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, which becomes current through broadcastExpanded.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              broadcastExpanded(intent, expandedPlaylist);
            }
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          } else {
            // Reached when the resources were null or build() returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }

        } else {
          // With no current playlist there is nothing to expand, so neither a filename nor an id
          // goes in the broadcast.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {

        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // Saves whatever playlist is current at this moment, which may be null and then gives
        // ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (playlistStore != null) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastLoaded(Intent intent, String filename,
                               Playlist playlist) {
    Intent broadcast = new Intent();
    broadcast.setAction(getPrefix()+"broadcast.PLAYLIST_LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Set before sending, so receivers can call getCurrentPlaylist and get this playlist.
    setCurrentPlaylist(playlist);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(broadcast);
  }

  private void broadcastNotLoaded(Intent intent, String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(getPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(broadcast);
  }

  private void broadcastExpanded(Intent intent, Playlist playlist) {
    Intent broadcast = new Intent();
    broadcast.setAction(getPrefix()+"broadcast.PLAYLIST_EXPANDED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The expanded playlist replaces the current one before receivers are told.
    setCurrentPlaylist(playlist);
    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(broadcast);
  }

} /* Audio482101_PlaylistManager */
