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
 * Runs one intent at a time on a worker thread; the last status is mirrored into shared
 * preferences so static helpers can read it from any context.
 */
public class Audio482103_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD_PLAYLIST = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE_PLAYLIST = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND_PLAYLIST = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preferences key under which the status is stored.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * A reference to the currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Current status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Current playlist loader.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Current playlist expander.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * If true, then the service is shutting down. Writing on this member may
	 * occur on the UI main thread.
	 */
	private volatile boolean cancelled;

	/**
	 * Used to send local broadcasts.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio482103_PlaylistManager() {
		super("Audio482103_PlaylistManager");
	}

	/**
	 * Builds a loading intent.
	 * 
	 * @param ctx
	 *            A reference to the application's context.
	 * @param filename
	 *            The name of the playlist to load.
	 * @return The resulting (new) {@link Intent} instance.
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		// Explicit intent aimed at this service, so the action string only selects the branch in
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, ctx,
				Audio482103_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check; without this extra onHandleIntent falls
		// back to one day (86,400,000 ms).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the specified file.
	 * 
	 * @param filename
	 *            The name of the playlist to load.
	 * @param maxAgeMillis
	 *            The maximum age of a local playlist: if it is older than this
	 *            value (or if the number of milliseconds since last modification
	 *            is negative), it won't be loaded. Set to 0 to disable this
	 *            check.
	 * @return The loaded playlist, or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Try reading the playlist file.
		playlistFile = new Playlist.PlaylistLoader();
		// Once read returns, cancellation and failure are checked before age or content, so a
		// cancelled read never marks the playlist FRESH.
		if (playlistFile != null) {
			try {
				// Taken before the read so a slow read does not make the file look older than it
				// is.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					// Give up now.
					if (playlistFile.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				long lastModified = playlistFile.savedAtMillis;
				// Example: with maxAgeMillis 3,600,000 and a file modified two hours ago, the age
				// is 7,200,000 and the load stops with STALE.
				long modifiedAge = now - lastModified;
				// A negative age means the modification time is in the future, and that is treated
				// as stale too.
				if (maxAgeMillis > 0
				// Negative elapsed modification time?
						&& (modifiedAge < 0
								// Too old playlist?
								|| modifiedAge > maxAgeMillis)) {
					// Give up since local playlist is too old.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist pl = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The service is told before the caller gets the playlist back.
				AudioService.onPlaylistLoaded(pl);
				return pl;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				// Unlike a missing file, other I/O errors fall through to the final null return.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Reads the status from the preferences.
	 * 
	 * @param context
	 *            The context wrapper (must not be null).
	 * @return The result.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * @return the name prefix of this service
	 */
	public static String getActionPrefix() {
		return "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager.";
	}

	/**
	 * @param pl
	 *            the current playlist
	 */
	static void setPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Saves a playlist to a file.
	 * 
	 * @param pl
	 *            The playlist to save.
	 * @param filename
	 *            The name of the saved playlist.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// An empty or missing filename fails before the status goes to SAVING.
		if ((pl == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(pl);
		if (playlistFile == null) {
			return;
		}
		// Only a write that returns normally reaches SAVED; any IOException ends in ERROR_SAVING
		// and an error broadcast.
		try {
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status and also updates it in the shared preferences.
	 * 
	 * @param status
	 *            The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field and the preference are both updated, so same-process readers of readStatus see
		// every transition, including transient ones like LOADING.
		writeStatus(STATUS, status);
	}

	/**
	 * Broadcasts that the playlist has been saved.
	 * 
	 * @param filename
	 *            The name of the saved playlist.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Writes a status to the preferences.
	 * 
	 * @param name
	 *            The name of the status attribute.
	 * @param value
	 *            The status to store.
	 */
	private void writeStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482103.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(name, value.name());
		// commit writes synchronously, so the status is stored before the next step of the worker
		// runs.
		editor.commit();
	}

	/**
	 * Broadcasts an error together with the current status.
	 * 
	 * @param filename
	 *            The name of the playlist file, or null.
	 * @param id
	 *            The internal playlist ID, or null.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status set just before this call; callers must call setStatus first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * @param context
	 *            The context wrapper (must not be null).
	 * @return True if expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status rather than the field, so it works without a service instance.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context
	 *            The context wrapper (must not be null).
	 * @return True if loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * @param context
	 *            The context wrapper (must not be null).
	 * @return True if saving or expanding.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not interrupted.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& (playlistFile.isWaiting() || playlistFile.isRunning())) {
			// Mark the loader as cancelled.
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isWaiting() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted IntentService may deliver a null intent.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent
					.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60L * 60L * 24L * 1000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist.
			Playlist pl = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load, so a cancel that arrives mid-read reports
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (pl != null) {
				// Success: send result.
				broadcastLoaded(pl, filename);
			} else {
				// Something went wrong: send failure.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
				return;
			}
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			// Expand a playlist: read references to multi-valued resources.
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding works on the last playlist loaded or expanded; with none it fails right
			// away.
			Playlist pl = currentPlaylist;
			if (pl == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String id = pl.id;
			// A missing resource ID defaults to 0, and getStringArray then fails to find the
			// resource.
			int filenameResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so the save flag alone decides, and savePlaylist
			// then rejects it.
			boolean save = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, pl.id);
				pl = null;
				return;
			} else {
				if (pl != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(pl.id, pl.name);
						if (expander != null) {
							String[] fileNames = res.getStringArray(filenameResId);
							String[] titles = res.getStringArray(titleResId);
							String[] descriptions = res.getStringArray(descriptionResId);
							String[] trackTypes = res.getStringArray(trackTypeResId);
							expander.author = pl.author;
							expander.description = pl.description;
							expander.version = pl.version;
							expander.url = pl.url;
							pl = expander.setTracks(fileNames, titles, descriptions, trackTypes).build();
						} else {
							pl = null;
						}
					} else {
						pl = null;
					}
				}
			}
			// A cancel during the build wins over a built playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			if (pl != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// This passes the expanded playlist, before broadcastExpanded makes it the
				// current one.
				AudioService.onPlaylistExpanded(pl);
				broadcastExpanded(pl);
				// The expanded broadcast goes out before the save, so listeners see EXPANDED
				// first.
				if (save) {
					savePlaylist(pl, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
				return;
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist pl = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(pl, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing.
		}
	}

	/**
	 * Broadcasts that the playlist has been expanded.
	 * 
	 * @param playlist
	 *            The now-expanded playlist.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Save the last-expanded playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	/**
	 * Broadcasts that the playlist has been loaded.
	 * 
	 * @param playlist
	 *            The now-loaded playlist.
	 * @param filename
	 *            The name of the loaded playlist.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// Save the last-loaded playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcast);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Set on the main thread while a worker may be running; the volatile fields make the
			// change visible to onHandleIntent.
			cancelled = true;
			if (playlistFile != null) {
				// Mark the loader as cancelled.
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// After stopSelf, onDestroy cancels whatever loader or expander is still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
