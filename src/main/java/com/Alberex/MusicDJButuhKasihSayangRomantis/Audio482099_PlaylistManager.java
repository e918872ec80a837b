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
 * Service used to load, save or expand playlists.
 */
public class Audio482099_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX =
			"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482099.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Preferences file name is the action prefix without its trailing dot, so status is stored
	 * apart from any other preferences.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. Used only when a load intent
	 * carries no max age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000;
	/**
	 * Mirrors the "STATUS" preference written by setStatus; readers in other components use
	 * getStatus, which reads the stored copy, not this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared with callers outside the service and survives the service being
	 * stopped; written by the loaded and expanded broadcasts.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Constructor with constant service name.
	 */
	public Audio482099_PlaylistManager()
	{
		super("Audio482099_PlaylistManager");
	}

	/**
	 * Gets a status value indicating the current state of the service.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reading from preferences lets callers check status without a bound instance of the
		// service.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Indicates whether the current status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the action prefix prepended to every service action.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Sets the currently held instance of the {@link Playlist} stored in memory.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Gets the currently held instance of the {@link Playlist} stored in memory.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Creates an {@link Intent} that will cause the load action to be performed. It doesn't start
	 * the service. This just prepares an Intent with the action and extras required to have this
	 * service load a {@link Playlist} saved in a given file, without any age limit.
	 * @param filename name of the file which contains the playlist.
	 * @return an {@link Intent} with the action and data arguments.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio482099_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// Zero disables the age check in loadPlaylist, so a load intent built here never reports
		// STALE.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Saves the current playlist in a file.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// An empty or null name, or nothing to save, reports ERROR_SAVING with no attempt to
		// write.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		else
		{
			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Loads the playlist saved in the given filename. If it's older than a given age, it doesn't
	 * load it. If the playlist was loaded correctly, sends it to the {@link AudioService}.
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return null;
		}
		else
		{
			try
			{
				// Time is taken before loading, so a slow load does not make the file look older
				// than it was.
				long current_time_millisecs = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long age_millisecs = current_time_millisecs - loader.savedAtMillis;
					// A negative age means the saved time is in the future; with a positive limit
					// that is treated as stale too. Example: limit 86,400,000 and age 90,000,000
					// gives STALE.
					if (max_age_millisecs > 0 && (age_millisecs < 0 || age_millisecs > max_age_millisecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// The service is told only on a fresh, uncancelled load; a stale or failed
					// file does not reach it.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// A missing file is its own status, distinct from other read errors, and is not
				// printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Sends a broadcast indicating the playlist has been saved properly. */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts a failure to load, expand or save a {@link Playlist}.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status is read after setStatus has run, so receivers see the failure kind that was just
		// set.
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlist_id != null)
		{
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a status read right after in another component
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Handles the load, expand and save actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				final long max_age_millisecs =
						intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				// Cancellation is checked after loading returns, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was produced.
				if (cancelled ||
						(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					broadcastPlaylistLoaded(playlist, filename);
				}
				else
				{
					// Covers NOT_FOUND, STALE and ERROR_LOADING; the receiver tells them apart by
					// the STATUS extra.
					broadcastPlaylistNotLoaded(filename);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the in-memory playlist, so a load must have set it first.
				final Playlist old_playlist = currentPlaylist;
				if (old_playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlist_id = old_playlist.id;
				// Zero defaults are passed straight to getStringArray if the extras are absent.
				int files_res_id = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				int titles_res_id = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				int descs_res_id = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				int types_res_id = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// A null filename passes this test, so saving can start with no name; savePlaylist
				// then reports ERROR_SAVING.
				boolean save_after_expanding =
						(!"".equals(filename))
								&& intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				Playlist new_playlist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, old_playlist.id);
					return;
				}
				else if (old_playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(old_playlist.id, old_playlist.name);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(files_res_id);
							final String[] titles = resources.getStringArray(titles_res_id);
							final String[] descriptions = resources.getStringArray(descs_res_id);
							final String[] track_types = resources.getStringArray(types_res_id);
							expander.description = old_playlist.description;
							expander.author = old_playlist.author;
							expander.version = old_playlist.version;
							expander.url = old_playlist.url;
							// The four arrays are passed as read, with no check that their lengths
							// match.
							new_playlist = expander.setTracks(files, titles, descriptions, track_types).build();
						}
					}
				}
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
					return;
				}
				if (new_playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// The service is given the new playlist, before broadcastPlaylistExpanded
					// makes it currentPlaylist.
					AudioService.onPlaylistExpanded(new_playlist);
					broadcastPlaylistExpanded(new_playlist);
					if (save_after_expanding)
					{
						// Saving runs only after the expanded broadcast, so a failed save does not
						// undo the expansion.
						savePlaylist(new_playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves whatever playlist is current in memory when this intent is handled.
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/**
	 * Gets the broadcast manager used to report the results.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles the cancel action: cancels loading or expanding a playlist and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Runs on the main thread while onHandleIntent may be busy on the worker thread;
				// the volatile fields make the flags visible there.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stops the service before the base call queues this intent, so the cancel action
				// never reaches onHandleIntent.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels loading (unless saving) or expanding the playlist, if either were happening.
	 */
	@Override
	public void onDestroy()
	{
		// A loader in the middle of saving is left alone so a file being written is not cut short.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isWaiting() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isWaiting() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/** Sends a broadcast indicating the playlist has been expanded properly. */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Setting the current playlist here means it only changes when a non-null result is
		// actually broadcast.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/** Sends a broadcast indicating the playlist has finished loading properly. */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist == null)
		{
			return;
		}
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	/** Sends a broadcast indicating the playlist could not be loaded properly. */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
}
