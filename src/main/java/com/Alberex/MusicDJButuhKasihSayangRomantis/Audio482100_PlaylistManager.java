/*
 * Loads, expands and saves playlists on the IntentService worker thread, and records progress as a
 * PlaylistStatus. That status is held in a volatile field and mirrored into a private
 * SharedPreferences file, so static helpers can query it from other components. onHandleIntent
 * dispatches LOAD, EXPAND and SAVE: each sets a starting status, does the work, then reports
 * through LocalBroadcastManager broadcasts. The static lastPlaylist is the shared hand-off: a
 * successful load or expand stores its result there, and EXPAND and SAVE read it as their input. A
 * CANCEL intent is handled in onStartCommand on the main thread, flagging the in-flight loader or
 * expander so the worker path ends with a CANCELLED status.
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

public class Audio482100_PlaylistManager extends IntentService {
	/**
	 * Broadcast action names below are built on ACTION_PREFIX, which getActionPrefix returns;
	 * extras use the separate EXTRA_PREFIX.
	 */
	private static final String ACTION_PREFIX = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.";
	private static final String ACTION_EXPAND = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager.action.CANCEL";

	private static final String EXTRA_PREFIX = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;
	/**
	 * Zero disables the staleness check in loadPlaylist, and createLoadIntent always sends it, so
	 * loads built there accept a saved playlist of any age.
	 */
	private static final long NO_MAX_AGE_MILLISECS = 0;

	private static final String SHARED_PREFS_FILE = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482100.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only to true, so once CANCEL arrives, any LOAD or EXPAND handled later by this same
	 * instance also ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives each service instance and is shared with callers of setLastPlaylist
	 * and getLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	public Audio482100_PlaylistManager() {
		super("Audio482100_PlaylistManager");
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	/**
	 * Builds an explicit intent for this service; passing it to startService queues a LOAD of the
	 * named file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio482100_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAX_AGE_MILLISECS);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf expects the enum name written by
	 * writeStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These checks read the persisted status, so they reflect the latest setStatus even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is flagged cancelled only when not saving, so a write already in progress is
		// left to finish; an expander is cancelled whenever it is waiting or running.
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isRunning() || playlistStore.isWaiting())) {
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isWaiting() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here because onHandleIntent runs queued intents one at a time and could
		// not reach the work in progress. The intent still goes to super and is queued, but
		// onHandleIntent has no branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				Playlist playlist;
				// An empty or missing filename reports ERROR_LOADING, and broadcastError then
				// omits the filename extra because it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation discards the result, even if a playlist was read.
					// CANCELLED_LOADING then overwrites FRESH, and lastPlaylist is not updated.
					if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						} else {
							// A null playlist here leaves the status set by loadPlaylist, such as
							// STALE, NOT_FOUND or ERROR_LOADING, which the broadcast carries.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static into a local so the whole expansion uses one template even if
				// lastPlaylist is replaced meanwhile.
				Playlist templatePlaylist = lastPlaylist;
				if (templatePlaylist != null) {
					final String oldPlaylistId = templatePlaylist.id;
					Playlist expandedPlaylist = null;
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistAs = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the boolean extra set to true and a filename that is not
					// the empty string.
					final boolean saveAfterExpanding = !"".equals(savePlaylistAs)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						// Don't waste effort expanding if we got cancelled
						// already
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					} else if (templatePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander keeps the template's id and name and copies its
							// metadata below; only the tracks come from the four resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);
								playlistExpander.description = templatePlaylist.description;
								playlistExpander.version = templatePlaylist.version;
								playlistExpander.author = templatePlaylist.author;
								playlistExpander.url = templatePlaylist.url;
								expandedPlaylist = playlistExpander.setTracks(
										files,
										titles,
										descriptions,
										trackTypes
										).build();
							}
						}
					}
					// Cancellation detected after building takes precedence over a successfully
					// built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Given the expanded playlist; lastPlaylist is then replaced by the
						// broadcast below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						// Saving runs in this same call, so the status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, savePlaylistAs);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// Without a template nothing can be expanded; the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever lastPlaylist holds; a null value makes savePlaylist report
				// ERROR_SAVING.
				final Playlist currentPlaylist = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before open, so time spent opening does not count toward the
				// age.
				long now = System.currentTimeMillis();
				playlistStore.open(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					// Example: with the one-day default, a file saved two hours ago has age
					// 7,200,000 < 86,400,000 and is read. A savedAt in the future gives a negative
					// age, which counts as stale.
					long age = now - playlistStore.savedAtMillis;
					// A non-positive max age accepts a playlist of any age
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.isFailed()) {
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

	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Reusing playlistStore for writing lets onDestroy see SAVING and spare it, while
			// CANCEL can still flag it.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.write(this, filename);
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

	private void broadcastPlaylistLoaded(final String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// lastPlaylist changes on load only here, after a successful, uncancelled load.
			lastPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell a stale playlist from a missing or unreadable one.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * As well as broadcasting PLAYLIST_EXPANDED, keeps the expanded playlist
	 * in place of the last one so the GUI can re-display the new playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			lastPlaylist = expandedPlaylist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Updates the field and the persisted copy together, so readStatus in other components stays
	 * in step; commit writes synchronously on this thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(KEY_STATUS, status);
	}

	/**
	 * EXTRA_STATUS carries the current status, so every caller sets the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Lets outside code supply the playlist that EXPAND and SAVE work on.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
}
