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
 * Runs each start Intent on one worker thread, one at a time, so load, expand and save never
 * overlap; the last status is also kept in SharedPreferences so other components can read it with
 * no binding.
 */
public class Audio482104_PlaylistManager extends IntentService {
	
	/*
	 * These constants act as "key" Strings for the intents sent by this service and expected
	 * by clients of this service.
	 */
	
	private static final String KEY_PREFIX = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482104.PlaylistManager.";

	// Name of the SharedPreferences file holding the service status
	private static final String PREFS_NAME = "com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482104.PlaylistManager";

	// Action constants
	
	/**
	 * Intent action used to start this service to load a playlist.
	 * It should contain an extra with key PlaylistManager.extra.FILENAME,
	 * with a String indicating the file to load as the playlist, and it can
	 * optionally contain an extra with key PlaylistManager.extra.MAX_AGE_MILLISECS,
	 * with a long value indicating the maximum age of the playlist to load
	 * (if 0, there will be no staleness checking; if not specified, one day is used).
	 * 
	 * @see {@link Audio482104_PlaylistManager#EXTRA_FILENAME}
	 * @see {@link Audio482104_PlaylistManager#EXTRA_MAX_AGE_MILLISECS}
	 */
	public static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	/**
	 * Intent action used to start this service to expand the current playlist.
	 * It can contain an extra with key PlaylistManager.extra.SAVE_AFTER_EXPANDING,
	 * with boolean value indicating whether the expanded playlist should be saved
	 * to the file given with key PlaylistManager.extra.FILENAME.
	 * It should also contain the Ids of the various String Array resources that contain values
	 * to be added to the playlist. There are constants for these keys:
	 * {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_TITLES_RES_ID},
	 * {@link #EXTRA_DESCRIPTIONS_RES_ID},
	 * {@link #EXTRA_TRACK_TYPES_RES_ID}
	 */
	public static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	/**
	 * Intent action used to start this service to save the current playlist.
	 * It should contain an extra with key PlaylistManager.extra.FILENAME,
	 * with a non-empty String indicating the filename under which the content
	 * of the current playlist should be saved.
	 *  
	 * @see {@link Audio482104_PlaylistManager#EXTRA_FILENAME}
	 */
	public static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";

	// Action constants for broadcasts sent by this service
	/**
	 * Base Intent action used to send broadcasts by this service.
	 */
	public static final String ACTION_BROADCAST_BASE = KEY_PREFIX + "broadcast.";
	/**
	 * Intent action used to broadcast the fact that the current playlist has been
	 * loaded. It will contain an extra with key PlaylistManager.extra.FILENAME,
	 * with a String indicating the file the playlist was loaded from, and an extra
	 * with key PlaylistManager.extra.PLAYLIST_ID with the playlist Id.
	 * 
	 * @see {@link Audio482104_PlaylistManager#EXTRA_FILENAME}
	 * @see {@link Audio482104_PlaylistManager#EXTRA_PLAYLIST_ID}
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
	/**
	 * Intent action used to broadcast the fact that the current playlist was
	 * processed but not loaded. It will contain an extra with key
	 * PlaylistManager.extra.FILENAME, with a String indicating the file the playlist was
	 * loaded from, and an extra with key PlaylistManager.extra.STATUS, with the name
	 * of the PlaylistStatus that resulted.
	 * 
	 * @see {@link Audio482104_PlaylistManager#EXTRA_FILENAME}
	 * @see {@link Audio482104_PlaylistManager#EXTRA_STATUS}
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	/**
	 * Intent action used to broadcast the fact that the current playlist has been
	 * expanded. It will contain an extra with key PlaylistManager.extra.PLAYLIST_ID,
	 * with a String indicating the playlist Id of the expanded playlist.
	 * 
	 * @see {@link Audio482104_PlaylistManager#EXTRA_PLAYLIST_ID}
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	/**
	 * Intent action used to broadcast the fact that the current playlist has been
	 * saved to a file. It will contain an extra with key PlaylistManager.extra.FILENAME,
	 * with a String indicating the file the playlist was saved to.
	 * 
	 * @see {@link Audio482104_PlaylistManager#EXTRA_FILENAME}
	 */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
	/**
	 * Intent action used to broadcast the fact an error has occurred.
	 * It will contain an extra with key PlaylistManager.extra.STATUS, with the name
	 * of the PlaylistStatus that resulted.
	 * Optionally, it can contain extras with key PlaylistManager.extra.FILENAME and/or
	 * PlaylistManager.extra.PLAYLIST_ID with Strings indicating the file and playlist
	 * Id of the playlist on which the operation was attempted that caused the error.
	 * 
	 * @see {@link Audio482104_PlaylistManager#EXTRA_FILENAME}
	 * @see {@link Audio482104_PlaylistManager#EXTRA_PLAYLIST_ID}
	 * @see {@link Audio482104_PlaylistManager#EXTRA_STATUS}
	 */
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_BASE + "ERROR";
	
	// Extra keys
	
	private static final String EXTRA_BASE = "com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.";
	/**
	 * Extra key used with load and save Intents and with broadcasts of this service.
	 * Its value is a String naming the playlist file.
	 */
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	/**
	 * Extra key to be used with Intents sent by clients of this service to start
	 * a playlist loading operation (see {@link #ACTION_LOAD}).
	 * Its value <i>must</i> be a long, indicating how many milliseconds old
	 * the playlist can be and still considered 'fresh'.
	 * If 0, there will be no staleness checking; if not included, one day is used.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	/**
	 * Extra key to be used with Intents sent by clients of this service to start
	 * an expand operation (see {@link #ACTION_EXPAND}).
	 * Its value, if set, <i>must</i> be a boolean, indicating whether to
	 * save the expanded playlist (if this key and/or a boolean true value is
	 * not included in the Intent, the expanded playlist will not be saved).
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	/**
	 * Extra key to be used with Intents sent by the service to broadcast
	 * information about a playlist. Its value is a String indicating the playlist Id.
	 * 
	 * @see {@link Audio482104_PlaylistManager#ACTION_BROADCAST_PLAYLIST_LOADED}
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	/**
	 * Extra key to be used with Intents sent by the service to broadcast
	 * the current status of the service.
	 * Its value is the name of a PlaylistStatus Enum constant.
	 * 
	 * @see {@link Audio482104_PlaylistManager#ACTION_BROADCAST_ERROR}
	 */
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	
	// Extras for playlist expansion
	/**
	 * Extra key used with a playlist EXPAND Intent.
	 * Indicates the id of a String Array resource that contains the files
	 * of the items that should be added to the playlist.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	/**
	 * Extra key used with a playlist EXPAND Intent.
	 * Indicates the id of a String Array resource that contains the titles
	 * of the items that should be added to the playlist.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	/**
	 * Extra key used with a playlist EXPAND Intent.
	 * Indicates the id of a String Array resource that contains the descriptions
	 * of the items that should be added to the playlist.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	/**
	 * Extra key used with a playlist EXPAND Intent.
	 * Indicates the id of a String Array resource that contains the track types
	 * of the items that should be added to the playlist.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	
	/**
	 * The current playlist, shared with clients of this service.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The Playlist load task used for loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loadTask;
	/**
	 * The Playlist expander task used by the current playlist.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set only by a CANCEL start on the main thread and read on the worker thread, hence volatile;
	 * once set it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	
	// Used for local broadcasts indicating playlist progress
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Mirrors the value last written to SharedPreferences by setStatus; broadcasts report this
	 * field, so set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only used by Android
	 */
	public Audio482104_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio482104_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0 so the loaded file is never rejected as stale, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio482104_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Returns the loaded playlist - or null on exception, staleness or cancellation
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist thisPlaylist = null;
		// Kept in a field so onDestroy and a CANCEL start can mark it cancelled while load runs on
		// the worker thread.
		loadTask = new Playlist.PlaylistLoader();
		if (loadTask == null) return null;
		try {
			// The time is taken before loading, so the age is measured against when the request
			// began.
			long thisLoadTime = System.currentTimeMillis();
			loadTask.open(this, filename);
			if (loadTask.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loadTask.isCancelled() || loadTask.isFailed()) return null;
			// Staleness check; a max age of 0 disables it
			long thisAgeMillis = thisLoadTime - loadTask.savedAtMillis;
			// A timestamp in the future gives a negative age and counts as stale too; for example,
			// with a one-day limit of 86400000 ms, a file saved 90000000 ms ago is rejected.
			if (maxAgeMillis > 0) {
				if (thisAgeMillis < 0 || thisAgeMillis > maxAgeMillis) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			// Status becomes FRESH only after the playlist is built, so a throw from readPlaylist
			// leaves the status set by the catch.
			thisPlaylist = loadTask.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(thisPlaylist);
		}
		catch (FileNotFoundException fileNotFoundException) {
			// Caught before IOException because FileNotFoundException is its subclass; swapping
			// the order would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioException) {
			ioException.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return thisPlaylist;
	}

	/**
	 * Reads the last status saved by this service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been saved yet; an unknown stored name would make
		// valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String statusString = status.name();
			if (prefs.contains("STATUS")) {
		    	statusString = prefs.getString("STATUS", status.name());
		    	status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * Returns the prefix of the action and broadcast keys of this service.
	 */
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Used by clients of this IntentService to get the loaded Playlist object
	 * that was created by the service.
	 * 
	 * @return The current Playlist, or null if not yet loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty filename is refused here as well as null, so both SAVE and expand-then-save
		// report ERROR_SAVING and send no file write.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is written first so onDestroy can tell a save in progress and leave the loader
		// running.
		setStatus(PlaylistStatus.SAVING);
		// Replaces any earlier load task, so a later cancel targets this save rather than an old
		// load.
		loadTask = new Playlist.PlaylistLoader(playlist);
		if (loadTask == null) return;
		// open output file and save it
		try {
			loadTask.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Writes the status to the field and to preferences each time, so readStatus in another
	 * component sees every transition.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// save it as a sharedpref
		writeStatusPref("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		// Set up local broadcast listing the filename saved to
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Commit blocks until written, which is acceptable on the worker
	 * thread and keeps readers in step.
	 */
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit() writes synchronously
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Handles broadcasting of any service errors to the UI.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// Set up local broadcast with error status
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status, so callers must call setStatus before this to send the right
		// error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	// ### Static status check methods for getting service status
	
	/**
	 * Returns whether the service is expanding the current playlist.
	 * 
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the service is loading or expanding the current playlist.
	 * 
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return (theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether the service is saving or expanding the current playlist.
	 * 
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus theStatus = readStatus(context);
		return (theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A save in progress is left to finish so the file is not cut short; a load or expand is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// If still loading, must abort the loader - except if saving
		if (status != PlaylistStatus.SAVING) {
			if (loadTask != null && (loadTask.isRunning() || loadTask.isWaiting())) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// If still expanding, must cancel the expand task
		if (expandTask != null && (expandTask.isRunning() || expandTask.isWaiting())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null Intent may arrive when the system restarts the service; it is ignored.
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Get values in Intent
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra the limit is one day, 86400000 ms, which is 24 × 60 × 60 × 1000.
			final long maxAgeMillis =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			// Check for empty or missing filename Intent extra
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist thisPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading, so a cancel during load wins over any result, even a playlist
			// that did load.
			if (cancelled 
					|| (loadTask != null && loadTask.isCancelled()) 
					|| (expandTask != null && expandTask.isCancelled())) {
				// Cancelled load operation
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The status in this broadcast is whatever loadPlaylist left: STALE, NOT_FOUND or
			// ERROR_LOADING.
			if (thisPlaylist == null) {
				// Playlist could not be loaded
				Intent activityIntent = new Intent();
				// Set up local broadcast listing info on the error
				activityIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
				activityIntent.putExtra(EXTRA_STATUS, status.name());
				activityIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(activityIntent);
				return;
			}

			// Playlist load success - broadcast this situation to the UI
			Intent activityIntent = new Intent();
			// Set up local broadcast listing info on the loaded playlist
			activityIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
			activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is replaced only on success, so a failed load keeps the previous
			// one.
			Audio482104_PlaylistManager.currentPlaylist = thisPlaylist;
			activityIntent.putExtra(EXTRA_FILENAME, filename);
			activityIntent.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
			broadcaster.sendBroadcast(activityIntent);
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Get the current playlist - it may or may not be expanded
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Get values in Intent
			boolean saveAfter = false;
			// Missing resource ids default to 0; getStringArray then throws
			// Resources.NotFoundException, which is not caught here.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// Indicate whether to save the expanded playlist
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfter = true;
			}

			Playlist thisPlaylist = null;
			if (cancelled) {
				// Cancelled operation
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				// Load the resources
				Resources resources = getResources();
				if (resources != null) {
					// Copies the metadata of the current playlist so the expanded playlist keeps
					// its id, name, description, version, author and url.
					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expandTask != null) {
						String[] theFiles = null;
						String[] titles = null;
						String[] descriptions = null;
						String[] trackTypes = null;
						theFiles = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expandTask.description = playlist.description;
						expandTask.version = playlist.version;
						expandTask.author = playlist.author;
						expandTask.url = playlist.url;
						thisPlaylist = expandTask.setTracks(theFiles, titles, descriptions, trackTypes).build();
					}
				}
			}

			if (expandTask != null && expandTask.isCancelled()) {
				// Cancelled operation
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (thisPlaylist != null) {
				// Playlist expand success
				setStatus(PlaylistStatus.EXPANDED);

				// Passes the expanded playlist.
				AudioService.onPlaylistExpanded(thisPlaylist);

				if (thisPlaylist != null) {
					// Send the expanded playlist Id in the broadcast
					Intent activityIntent = new Intent();
					// Set up local broadcast listing info on the expanded playlist
					activityIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					activityIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist becomes the shared current playlist before the
					// broadcast, so receivers reading getCurrentPlaylist see it.
					Audio482104_PlaylistManager.currentPlaylist = thisPlaylist;
					activityIntent.putExtra(EXTRA_PLAYLIST_ID, thisPlaylist.id);
					broadcaster.sendBroadcast(activityIntent);
				}

				// Saving comes after the EXPANDED broadcast, so the status then moves on to SAVED
				// or ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(thisPlaylist, filename);
				}
			}
			else {
				// Playlist expand failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Get current playlist
			Playlist aPlaylist = currentPlaylist;
			// Indicate where to save the playlist to
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(aPlaylist, filename);
			
			return;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here on the main thread instead of in onHandleIntent, because the worker thread
		// is busy with the job being cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// User wants to stop the current operation
			cancelled = true;
			if (loadTask != null) {
				loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expandTask != null) {
				expandTask.cancel();
			}
			// stopSelf leads to onDestroy, which cancels any running tasks again.
			stopSelf();
		}
		// Calling super also queues the CANCEL Intent, which reaches onHandleIntent and matches no
		// action there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Intent action used by clients to cancel the current operation
	 * and stop this service.
	 */
	public static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
}
