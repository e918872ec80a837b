/*
 * Shows one fixed playlist of audio tracks with transport controls, and keeps the list, seek bar,
 * title and buttons in step with a separately running audio service. The playlist is either built
 * at once from resource arrays or, when expandable, requested from the playlist manager service,
 * whose local broadcasts hand the loaded or expanded list back through a static holder. onStart
 * binds the audio service and registers the broadcast receivers; onStop saves, unbinds and
 * unregisters them; state broadcasts from the service drive the on-screen controls in between.
 * Context menu actions set a track as ringtone, notification or alarm after settings and storage
 * permission checks, share it, show fetched track info in a dialog, or drive the cache service.
 * Shuffle and repeat modes are stored in shared preferences and pushed to both the local and the
 * service playlists.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and also receives the adapter's
 * row taps and context-menu creation, so all user input arrives at onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio482106 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener

{
	// Constants
	
	// Permission request codes
	private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
	/**
	 * Passed to startActivityForResult when the system write-settings screen is opened, and
	 * matched in onActivityResult; its value lies outside 1 to 3, so it never meets the storage
	 * permission codes handled in onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	
	// Dialog IDs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * showDialog with this id opens an indeterminate progress dialog, and its onPrepareDialog
	 * starts the lookup; when the lookup reports, the progress dialog is removed and
	 * DIALOG_TRACK_INFO shows the result.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private static boolean sFirstLaunch = true;
	
	// Toolbar color 
	private int toolbarColor;
	
	// Shared helper for parent navigation checks
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();

	// Member variables
	private String statusText;
	
	// Audio service
	private AudioService audioService;

	// Audio service receiver
	private AudioServiceReceiver audioServiceReceiver;
	
	// Cache service bound state
	private boolean cacheBound;
	
	// Audio cache service
	private AudioCacheService audioCacheService;

	// Set ringtone receiver
	private SetRingtoneReceiver setRingtoneReceiver;

	// Playlist manager receiver
	private PlaylistManagerReceiver playlistManagerReceiver;

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Cache state sync task
	private CacheSyncTask syncTask;
	
	// Info for track info dialog
	private View trackInfoView;
	/**
	 * Vertical scroll of the track info description. It is captured from the live view in
	 * onSaveInstanceState, restored in onCreate and applied after layout in onPrepareDialog;
	 * showTrackInfo resets it to 0 so fresh info opens at the top.
	 */
	int trackInfoScrollY;
	
	/**
	 * These strings back the track info dialog. onPrepareDialog hides a section's heading, divider
	 * and text when its string is null or empty, and all of them survive restarts through the
	 * saved instance state.
	 */
	String trackInfoTitle;
	
	String trackInfoAlbum;
	
	String trackInfoArtist;
	
	String trackInfoYear;
	
	/**
	 * Multi-line status, listener counts and bitrate built by fillTrackInfo from live stream info;
	 * it is empty for any other item, which hides that section.
	 */
	String trackInfoShoutcast;
	
	String trackInfoDescription;

	// The stream or asset item for which we are getting info
	AudioItem gettingTrackItem;
	
	// Track info download task
	MetadataTask trackInfoTask;

	/**
	 * Compared in shouldFetchStreamInfo and carried through saved state. It is volatile, so a
	 * write made on any thread is seen by the main thread that reads it.
	 */
	volatile String lastBadUrl;
	
	// Indicates the playlist can be loaded or downloaded on demand
	private boolean playlistExpandable;
	
	// Indicates playlist should start playing
	private boolean shouldAutoPlay;
	
	// True when configuration is changing and we know we are re-starting
	private boolean configChanging;

	// List contents
	protected RecyclerView recyclerView;
	/**
	 * saveListState uses it to record the first fully visible row, and restoreListScroll uses it
	 * to jump back to that row.
	 */
	protected LinearLayoutManager layoutManager;
   
	// Refresh action
	private MenuItem refreshMenuItem;
   
	/**
	 * Set when refresh progress was requested while the refresh menu item did not yet exist;
	 * onCreateOptionsMenu starts the progress once the item is found. The flag is saved as
	 * StartProgressWhenActionReady across restarts.
	 */
	private boolean refreshPending;
   
	/**
	 * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when it is
	 * set and removes the item otherwise.
	 */
	private boolean needRefreshAction;
   
	// True when showing track info dialog
	boolean showingTrackInfo;

	// Audio playlist
	private Playlist playlist;

	// Cache service listener
	private AudioCacheApi playbackListener;

	// Transport widgets
	private SeekBar seekBar;
	/**
	 * These views are looked up lazily with findViewById on first use. onStop clears titleView and
	 * seekBar, and playTrack clears titleView, so the next use finds the current view again.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
   
	// String resource of the app title used for sharing
	int appNameResId = -1;

	// Pending permission request and track index
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, remembers which context-menu action and which row are
	 * waiting for the write-settings screen or the storage permission dialog. -1 means none, and
	 * every accept, decline, cancel and result path resets both.
	 */
	private int pendingTrackIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences in onStart; the service intents built here pass player
	 * type 0 regardless.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	// The reusable toast
	private Toast toast = null;
	
	// Control colors
	private int primaryColor = -536870913;
	/**
	 * Both colors start at the same fixed value, and applyThemeColors replaces them. Play, pause,
	 * previous, next, the title and the times are tinted with primaryColor; the shuffle and repeat
	 * indicators use secondaryColor.
	 */
	private int secondaryColor = -536870913;

	// True when service is bound
	private boolean serviceBound = false;

	// True when bindService() has been called
	private boolean bindRequested = false;

	// Context menu and share options
	private boolean ringtoneAllowed = true;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected,
	 * and the ringtone entry also needs telephony when the menu is built. shareMenuVisible decides
	 * whether the toolbar share item is pinned to the app bar or removed.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;

	// Current blink state of the time display
	private boolean blinkVisible = false;

	/**
	 * Created with the no-argument constructor during activity construction, so it runs posted
	 * work on the main looper; lookup results and errors post their dialog changes through it.
	 */
	private final Handler handler = new Handler();

	// Display rotation at creation
	private int lastRotation = -1;

	// Indicates an item should start playing
	private int autoPlayTrackIndex = -1;
 	
	// Service connection
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// serviceRef is read with get(), so audioService may be null here, and each use below
			// checks for null first.
			audioService = (AudioService)binder.serviceRef.get();
			// The bound state is recorded even when the reference came back null, so onStart will
			// not bind again until onStop resets the flags.
			serviceBound = true;
			
			// Make sure UI reflects current playlist and player states
			updateSeekBar();
			
			// If paused, restart the time display blink
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
				startBlinking();
			
			// Get playlist from service if available
			if (playlist != null && audioService != null)
			{
				// Only an absent or empty service playlist is replaced by this screen's list. A
				// different, non-empty service list is left untouched.
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// Re-use our loaded playlist
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// When both describe the same playlist, the service's instance replaces the
					// local one. The current index and player state that the service updates are
					// then the ones this screen and its adapter display.
					playlist = servicePlaylist;
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				
				// An explicit AutoPlayTrack index takes precedence over the plain first-launch
				// auto-play, and both flags are cleared so a rebind cannot start playback a second
				// time. Neither interrupts playback: they play only when the service is stopped, or
				// paused on another playlist.
				boolean playerFree = audioService.isStopped() ||
					audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
				// Example: the screen is launched with AutoPlayTrack 3 while the service is
				// stopped, so track 3 plays. If the service is already playing this list, nothing
				// starts, but both flags are still cleared. refreshAdapter runs the same test, so
				// playback starts from whichever of the service connection and the playlist load
				// happens second.
				if (autoPlayTrackIndex >= 0)
				{
					if (playerFree)
						playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					shouldAutoPlay = false;
				}
				else if (shouldAutoPlay)
				{
					if (playerFree)
						playTrack(0);
					shouldAutoPlay = false;
				}
			}
			
			// The icons are redrawn here because repeat and shuffle fall back to the service's
			// modes when no preferences are available.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};
	
	// Cache service connection
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;
			// On every connection the service first switches to one cache data file, and then a
			// second file, this screen's own, is merged in.
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio482106_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// playbackListener belongs to the cache connection, so it is dropped together with
			// that connection.
			playbackListener = null;
		}
	};
	
	// Blinks current time display when paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Each tick shows the time if blinkVisible was true and hides it otherwise, then
				// flips the flag, so the time alternates on successive ticks; stopBlinking puts it
				// back to visible.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Runnable to update seek bar
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null && seekBar != null)
			{
				// -1 means there is no known position, and the time then shows 0:00. The runnable
				// reposts itself every 1000 ms while the service reports playing, and stops
				// rescheduling on the first tick after that; updateSeekBar posts the first run.
				int seekPos = audioService.getCurrentPosition();
				
				if (seekPos != -1)
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else
				{
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}

				// Keep updating while playing
				if (audioService.isPlaying())
					seekBar.postDelayed(Audio482106.this.progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Syncs the cache state of the playlist items with the cache service.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, because doInBackground dereferences it without a null check
		 * and reads the activity's playlist and both services from the worker thread.
		 */
		Audio482106 activity;
	
		@Override
		protected final Object doInBackground(Object... params)
		{
			// Becomes the task result; true makes onPostExecute redraw the list.
			boolean updated = false;
			
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// Cached files count only while downloads are kept, and queued items are requested
				// again only while auto-download is on.
				boolean cacheDataFiles = CacheSettings.isKeepDownloads();
				boolean downloadQueuedItems = CacheSettings.isAutoDownload();
				
				if (activity.audioService != null)  // service may not be active
				{
					boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// An empty item stands in when another playlist is playing, so the comparison
					// below runs without a null check.
					AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = activity.playlist.size();
					// Each iteration checks isCancelled, so cancelling the task in onStop ends the
					// pass between items.
					for (int index = 0; index < trackCount && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						
						// The cache service keys its entries by the item's URL. Items without a
						// cache entry skip the reconciliation, but still get the play-state update
						// further down.
						String key = item.url;
						boolean isCurrentTrack = item.isSameAs(playingItem);
						
						if (activity.audioCacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							
							if (cacheItem.cached)
							{
								// A cached flag is kept only while downloads are kept and the file
								// exists; otherwise it is cleared and the row is marked for
								// redraw.
								if (!(cacheDataFiles && activity.isCachedFilePresent(cacheItem.fileName)))
								{
									activity.audioCacheService.setItemFlag(key, false);
									updated = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								// A finished download that is not yet flagged becomes cached if
								// its file is kept and present; otherwise its status drops to
								// NONE. Both outcomes count as an update.
								if (cacheDataFiles && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(key, true);
								else
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
								updated = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Live streams and items that cannot be downloaded stay queued without
							// a new request.
							if (downloadQueuedItems && state == CacheItem.CacheState.QUEUED)
							{
								// Re-queue items that are still marked as queued
								if (item.isDownloadable() && !item.type.isLiveStream())
									activity.audioCacheService.downloadFile(item.url);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								(!playingThis || !isCurrentTrack))
							{
								// Example: a row still at PLAYING after the service moved to
								// another track, or to another playlist, is reset to STOPPED. Only
								// the current track of the playing list is left marked as active.
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						
						// The current track's status mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves the status
						// as it was.
						if (playingThis && isCurrentTrack)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
								updated = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
				else  // audio service not active
				{
					// With no audio service, only the cached flags are reconciled and play states
					// are left as stored.
					int trackCount = activity.playlist.size();
					for (int index = 0; index < trackCount && !isCancelled(); index++)
					{
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						
						String key = item.url;
						
						if (activity.audioCacheService.hasItem(key))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
							
							if (cacheItem.cached)
							{
								// A cached item whose file is still valid is skipped and does not
								// count as an update.
								if (cacheDataFiles && activity.isCachedFilePresent(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemFlag(key, false);
							}
							else
							{
								// Among items without the cached flag, only DOWNLOADED ones are
								// touched.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheDataFiles && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setItemFlag(key, true);
								else
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
							}
							// Reached only after a flag or status was changed for this item.
							updated = true;
						}
					}
				}
			}
			
			return updated;
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			// A cancelled task, or a screen without a list view, skips the redraw.
			// notifyDataSetChanged rebinds every row so the rows reflect the new cache states.
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		
		/**
		 * Nothing extra is undone here, since the worker loop itself stops on isCancelled.
		 */
		@Override
		protected final void onCancelled()
		{
		}
	}

	// Broadcast receiver to listen for audio service intents
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Broadcasts arrive through the local broadcast registration made in onStart. They are
			// dropped while the service is playing a different playlist, so progress from another
			// list never appears here.
			String action = intent.getAction();

			// If we are not playing the current playlist, ignore messages
			if (!isPlayingCurrentPlaylist())
				return;

			// The STATE extra carries a PlayerState name, and Enum.valueOf throws for a null or
			// unknown name.
			if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.STATE");
				intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(stateName))
				{
					// Preparing shows the pause button, stops blinking, zeroes the progress and
					// takes the title from the service.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped clears the title unless it already shows the no-track text, which is
					// left in place.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the current time blinking. Playing
					// stops the blink and reloads the bar through updateSeekBar, which also
					// restarts the once-a-second updater.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				
				// Every state change redraws all rows so the row states follow the player;
				// recyclerView is set in onCreate, before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 and is shown on the bar and, formatted, in
					// the time label.
					int seekPosition = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.NOW_PLAYING_TEXT");
				// Example: empty text shows the no-track string. Non-empty text while the service
				// is stopped and some other title is shown clears the title instead. Otherwise the
				// text is shown as given.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title and is stored in statusText like any other
				// title; a missing message changes nothing.
				String text = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE");
				if (text != null)
					setTrackTitle(text);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	// Set ringtone receiver
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	// Receives events from PlaylistManager service
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// If playlist is playing, don't reset to beginning
				boolean isPlayingPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
								
				// isPlayingPlaylist, just above, is computed before playlist is replaced, so it
				// compares the service with the list shown until now; a service with no playlist
				// counts as playing it. The modes read here are copied onto the loaded list, so a
				// reload keeps the current shuffle and repeat.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the list over through a static holder rather than through the
				// intent. Null means there is nothing to apply, and the broadcast is ignored.
				Playlist loaded = Audio482106_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Sync service if needed
					syncServicePlaylist(playlist);

					// refreshAdapter also runs any pending auto-play now that the list exists.
					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A freshly loaded list is saved back right away. The expanded branch below
					// does not save, since expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();

					// The loaded list is given to the service again, with resume position 0, when
					// the service had no list or had this one.
					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// isPlayingCurrentPlaylist now compares against the new list, so the seek bar
					// and buttons are recomputed.
					updateSeekBar();

					// If paused, restart the time display blink
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused)
						startBlinking();
				}
			}
			else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A list that could not be loaded is rebuilt from resources through the manager's
				// expand action.
				expandPlaylist();
			}
			else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// If playlist is playing, don't reset to beginning
				boolean isPlayingPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio482106_PlaylistManager.getLoadedPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync service if needed
					syncServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (isPlayingPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				// Progress ends whether or not a list arrived.
				stopRefreshProgress();
			}
			else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS");
				if (text != null)
				{
					// The STATUS extra names a PlaylistStatus, and valueOf throws for an unknown
					// name; only ERROR_EXPANDING changes anything here.
					PlaylistStatus result = PlaylistStatus.valueOf(text);
					switch (result)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Passes a newly loaded playlist to the service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers assign playlist before calling, so playlist and newPlaylist are the same
		// object, and the comparisons below test the service's list against it.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareComparison();
				// An identical service list only passes on its player state. A list that is not
				// the same playlist at all makes the method return and leaves the service on its
				// own list.
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					
					// Example: the service's current index is 4, but its current item sits at
					// index 6 of the new list. The lookup by item, then by URL, finds 6, and the
					// new list's current index is set there. If neither lookup finds it, the index
					// stays -1, fails isValidIndex, and the new list's current index is left
					// alone.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUrl(currentItem.url);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes over the service's player state, so saveListState and the
				// rows see what the service reports.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no playlist, which then simply receives this one.
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}
	
	// Play the specified track
	private void playTrack(int index)
	{
		// The current index moves even when the adapter or service is missing, so a later press of
		// the play button starts from this row.
		if (playlist != null)
			playlist.setCurrentIndex(index);
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is read from the adapter, which refreshAdapter keeps on this same playlist. A
		// null item or a missing service means nothing is sent.
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);
			
			// Sends the service its own play action, with the chosen index, as an explicit
			// startService call that is separate from the binding.
			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", index);
			startService(intent);
			
			titleView = null;  // force lookup
			
			// When the service is not yet bound, the same intent is used to bind it. bindRequested
			// makes onStop unbind, and onServiceConnected then refreshes the seek bar; if the
			// service is already bound, the bar updates now.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	// Update set current time text
	private void setCurrentTimeText(String text)
	{
		// A missing view is looked up again on each call; if the layout has none, the text is
		// dropped without error.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	// Update set total time text
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	// Update playing track text
	private void setTrackTitle(String title)
	{
		// statusText is kept even when no view is found, because the restore path, the NOW_PLAYING
		// handling and updateSeekBar all compare against it.
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	// Update play/pause buttons
	private void updatePlayPauseButtons(boolean playingOrPaused)
	{
		// Example: the service is playing another playlist, so playingOrPaused is true but
		// isPlayingCurrentPlaylist is false. The play button shows and the pause button hides.
		boolean isPlaying = playingOrPaused && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Reset seek bar and current time
	private void resetSeekBar()
	{
		// Unlike updateSeekBar, this only zeroes the bar and the time; the maximum, the enabled
		// state and the total time stay as they were.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	// Update seek bar to match playlist
	private void updateSeekBar()
	{
		// Always looked up afresh, because onStop sets seekBar to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				// Duration and position are read only once the service reports ready; until then
				// the bar sits at 0.
				if (audioService.isReady())
				{
					seekBar.setMax(audioService.getDuration());
					
					// Set the track title if not done yet, as is the case when starting up
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// A duration of -1 shows 0:00 as the total. The updater is then posted only
					// while the service plays, and it keeps rescheduling itself.
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is reinstalled on every call. A drag seeks the service only when it
				// is playing this list, though the time label follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser)
					{
						// Apply the change if we are tracking a user's touch
						if (fromUser && audioService != null)
						{
							// Send position change to service only if it's the current playlist
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seek) {}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seek) {}
				});

				// The buttons follow the service's playing flag, so a service that is not playing
				// shows the play button here.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// With no service, or with another playlist playing, the controls reset to an idle
				// state that shows the no-track text, and the rows are redrawn.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// Start blinking the progress display
	private void startBlinking()
	{
		// Started by Paused broadcasts and on reconnection to a paused service playing this list.
		if (progressBlinker != null)
			progressBlinker.start();
	}

	// Stop blinking the progress display
	private void stopBlinking()
	{
		// Does nothing until the time view has been looked up. Otherwise it ends the blink and
		// leaves the time visible, so a blink that stopped on its hidden phase does not leave the
		// label blank.
		if (progressBlinker == null || currentTimeView == null)
			return;

		progressBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	// Show a toast, reusing the previous one instead of queueing
	private void showToast(String text)
	{
		// One Toast is kept and its text replaced, so quick mode changes show the latest message
		// instead of queueing several. Null or empty text shows nothing.
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	// Shows a confirmation dialog with OK and Cancel buttons
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel and tells them apart by the button argument;
		// dismissing the dialog any other way goes to cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	// Set as audio alert (from context menu); the type is a RingtoneManager type
	private void setAsRingtone(int index, int ringtoneType)
	{
		// The checks run in order: mounted external storage, a playlist, a valid index, not a live
		// stream, and telephony for the ringtone type. Each failure shows a long toast and stops.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null)
		{
			AudioItem streamItem = null;
			if (playlist.isValidIndex(index))
				streamItem = playlist.getItem(index);

			if (streamItem != null)
			{
				// Live streams can't be used
				if (streamItem.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Reject ringtone if phone feature not supported
				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				// Launch background service
				Intent intent = new Intent(this, SetRingtoneService.class);
				// The work itself happens in SetRingtoneService, which receives the item, the
				// playlist folder and the RingtoneManager type; its RINGTONE_SET and ERROR
				// broadcasts reach SetRingtoneReceiver.
				intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_ITEM", streamItem);
				intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	// Returns the display name of a ringtone type
	private String getRingtoneTypeName(int ringtoneType)
	{
		// Accepted types are the three RingtoneManager types setAsRingtone is called with; any
		// other value throws.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				break;
		}
		
		throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
	}
	
	/**
	 * Returns the lower-cased type followed by _event, which gives audio_event.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * These fixed answers are queried by the base activity: toolbar on, not a detail screen, no
	 * custom window color handling, and Audio plus the screen title for reporting.
	 */
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }
	
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Audio482106_activity_title); }

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent screens come from a resource array of class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// The parent counts as reachable only when the helper reports the material theme.
		return helper.isTheme(this, "material");
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// -1 means no background color arrived, so the controls keep their layout color. The text
		// color goes on to applyThemeColors, where -1 means the color is taken from the theme.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		
		applyThemeColors(textColor);
	}
	
	// Colors the music controls; -1 takes the color from the toolbar theme
	private void applyThemeColors(int themeAccentColor)
	{
		// With -1, the color comes from the toolbar theme's title text. If that theme attribute is
		// missing (resource id 0), primaryColor keeps its previous value.
		if (themeAccentColor == -1)
		{
			int themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				themeAccentColor = ThemeUtils.getTitleTextColor(ThemeUtils.getThemedContext(this, themeResId));
				primaryColor = themeAccentColor;
			}
		}
		else
		{
			primaryColor = themeAccentColor;
		}
		// secondaryColor starts equal to primaryColor and is then derived from it through the
		// toolbar theme when one exists.
		secondaryColor = primaryColor;

		int themeResId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
			trackTitle.setTextColor(primaryColor);

		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if (timeCurrent != null)
			timeCurrent.setTextColor(primaryColor);

		ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

		// The indicators get secondaryColor here; updateShuffleIcon and updateRepeatIcon switch
		// them to primaryColor while shuffle or repeat is on.
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
			indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
			indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = (TextView)findViewById(R.id.time_total);
		if (timeTotal != null)
			timeTotal.setTextColor(primaryColor);
	}

	@Override
	protected void setContentView()
	{
		// The layout must contain the music_controls stub, the recycler and the other ids looked
		// up in this class.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fetched first because onStart registers every receiver with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize toolbar
		setToolbarTitle(R.string.Audio482106_activity_title);

		// Enable music controls
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			// With NO_ID, the inflated controls keep the ids from their own layout, so later
			// lookups of play, pause and the rest find them. A failed inflate hides the stub.
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
				controlsStub.setVisibility(View.GONE);
		}

		// Every transport button routes to onClick, and buttons missing from the layout are
		// skipped.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Set up the recycler view with its linear layout manager.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must provide the recycler; it is used here and in several handlers without a
		// null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// The app name id is resolved once and used for the share fallback text.
		if (appNameResId == -1)
			appNameResId = AppInfo.resolveId(this);

		boolean showTrackInfoDialog;
		if (savedInstanceState != null)
		{
			// These dialog flags decide below whether the playlist is loaded with a maximum age of
			// 0.
			showTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfoDialog;
			
			// The last failed stream URL is restored so that shouldFetchStreamInfo skips fetching it again
			// after a restart.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still pending at shutdown counts as an open dialog for the age choice
			// below, and onPrepareDialog finds gettingTrackItem set when the restored progress
			// dialog is prepared.
			if (gettingTrackItem != null)
				showTrackInfoDialog = true;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The last title is put back at once; the service connection may replace it later.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// refreshPending and needRefreshAction are restored before the menu is built, so
			// onCreateOptionsMenu can keep or drop the refresh item and resume its progress.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			showTrackInfoDialog = false;
   
		// If launched via notification, don't auto-play
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 means no track was requested. A valid index is played once both the list and the
			// service are ready.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Example: a fresh launch without fromNotification auto-plays track 0. A recreation with
		// saved state, or a launch with fromNotification set, does not.
		shouldAutoPlay = savedInstanceState == null && !fromNotification;
   
		// If is playlist loader, won't know list until status check completes
		if (!Audio482106_PlaylistManager.isLoading(this))
		{
			// Reached only when the manager is not already loading; while it is loading, the list
			// stays empty until PlaylistManagerReceiver fills it. Expandability is decided from
			// the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio482106_track_types, R.array.Audio482106_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; onRestart passes the same value.
				long maxAge = 1000 * 60 * 60 * 24;
				// While the track info dialog is open or pending, 0 is passed as the maximum age
				// instead.
				if (showingTrackInfo || showTrackInfoDialog)
					maxAge = 0;
				
				loadPlaylist(maxAge);
			}
			else
			{
				// Create playlist from local resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// A list that is not expandable is built synchronously from the resource arrays,
				// with the stored modes and this class's name as owner, and is shown straight
				// away.
				expander.filePath = "Audio482106/playlist_7";
				Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio482106_track_files,
					R.array.Audio482106_track_titles, R.array.Audio482106_track_descriptions,
					R.array.Audio482106_track_types);
				withTracks.playlistType = Playlist.PlaylistType.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerName = getClass().getName();
				playlist = withTracks.build();

				refreshAdapter();
			}
		}
		else
		{
			// Wait for broadcast from loader
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio482106_track_types, R.array.Audio482106_track_files);

			// Restore state of refresh action
			if (Audio482106_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Ad content
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Rotation handling
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		
		// Colors are applied last, after the controls stub has been inflated, and are taken from
		// the theme.
		applyThemeColors(-1);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable lists are refreshed on return. An EXPANDED status triggers a fresh
		// expand, and a SAVED one a reload with the same one-day maximum age as onCreate.
		if (playlistExpandable)
		{
			AdManager.resetAdState();
			PlaylistStatus status = Audio482106_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shuffle
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null)
		{
			SubMenu sub = shuffleMenuItem.getSubMenu();
			if (sub != null)
			{
				// Exactly one submenu item is checked to match the stored mode; any repeat mode
				// other than ONE_TRACK or ALL_TRACKS maps to the off item.
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		// Repeat
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null)
		{
			SubMenu sub = repeatMenuItem.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem item = sub.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
      
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean absorbed;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				absorbed = true;
				break;
			// The repeat items act only once a playlist exists; without one they fall through to
			// the base class.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					absorbed = true;
				}
				else
					absorbed = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					absorbed = true;
				}
				else
					absorbed = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					absorbed = true;
				}
				else
					absorbed = false;
				break;
			case R.id.shuffle_mode_off:
				// The shuffle items change the mode but still report the item as unhandled, so the
				// base class also receives it.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				absorbed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				absorbed = false;
				break;
      	
			// Refresh list
			case R.id.refresh:
				// The list position is saved before expanding, so the rebuilt list reopens at the
				// same row through restoreListScroll.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				absorbed = true;
				break;
   		
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				absorbed = true;
				break;

			case R.id.share:
				{
					String nowPlayingText = "";
					// The text comes from the service when it is ready, else from the playlist's
					// current item, else from an app-name message. Example: a ready service titled
					// X with a shareable URL u gives the listening_to text for X, a space, then u.
					if (audioService != null && audioService.isReady())
					{
						String serviceTitle = audioService.getNowPlayingText();
						if (serviceTitle != null && serviceTitle.length() > 0 &&
								!serviceTitle.equals(getString(R.string.no_track)))
							nowPlayingText = getString(R.string.listening_to, serviceTitle);

						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.isUrlShareable())
						{
							if (nowPlayingText.length() > 0)
								nowPlayingText += " ";
							nowPlayingText += currentItem.url;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
					}
					if (nowPlayingText.length() == 0)
						nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					startActivity(intent);
				}
				absorbed = true;
				break;

			default:
				absorbed = false;
				break;
		}
		
		return absorbed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Move share button to app bar?
		if (shareMenuVisible)
		{
			// The share item is pinned to the app bar with its icon; when sharing is turned off it
			// is removed entirely.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Show refresh action only if the playlist is expandable
		if (needRefreshAction)
		{
			// The item is kept so refresh progress can be shown on it, and progress requested
			// before this point starts now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		// Ads are reloaded into the same container used in onCreate when the base class reports a
		// delayed load.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Group ids name the action and the item id carries the row position, which
		// onContextItemSelected reads back; an invalid position adds nothing.
		if (playlist == null || !playlist.isValidIndex(position))
			return;
   		
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info is offered only for a real item; a null item still gets the other entries
			// under a generic header.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
      
		// The ringtone entry needs a phone-capable device, which matches the check in
		// setAsRingtone.
		if (ringtoneAllowed && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationAllowed)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmAllowed)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		
		if (shareAllowed)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position set in onCreateItemContextMenu; -1 and unknown group ids
		// go to the base class.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case 1:   // set audio as ringtone
				if (ringtoneAllowed)
				{
					// Ringtone, notification and alarm all need permission to write system
					// settings first. With it, the storage permission step follows; without it,
					// the settings screen is offered and the request continues in
					// onActivityResult.
					if (canWriteSettings())
						requestWriteAndSetRingtone(REQUEST_WRITE_STORAGE_RINGTONE, index);
					else
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, index);
				}
				break;
			case 2:   // set audio as notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestWriteAndSetRingtone(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
					else
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
				}
				break;
			case 3:   // set audio as alarm
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestWriteAndSetRingtone(REQUEST_WRITE_STORAGE_ALARM, index);
					else
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, index);
				}
				break;
			case 4:   // share track
				if (shareAllowed)
				{
					Intent intent = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// An empty share text falls back to the app-name message; a null item
							// or playlist shows an error toast instead of sharing.
							String title = getNowPlayingText(audioItem);
							if (title.length() == 0)
								title = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (intent != null)
						startActivity(intent);
				}
				break;
			case 6:   // show track info
				if (playlist != null)
				{
					AudioItem streamItem = playlist.getItem(index);
					if (streamItem != null)
					{
						// The item is stored before showDialog, because onPrepareDialog reads
						// gettingTrackItem to choose and start the lookup.
						gettingTrackItem = streamItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Builds the service's play intent for this row, wraps it in a PendingIntent and hands
			// it to the cache service with the download request. This is a direct call when the
			// cache service is bound, or a DOWNLOAD start intent when it is not.
			case 11:   // download, then play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Separate request codes from IdGenerator keep this PendingIntent and the
						// load one below from matching and replacing each other.
						int requestCode = IdGenerator.next();
						String streamTitle = audioItem.title;
						
						Intent playIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
						if (playlist != null)
							playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_MANAGER_PREFIX",
							Audio482106_PlaylistManager.getActionPrefix());
						if (streamTitle != null && !streamTitle.isEmpty())
							playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TITLE", streamTitle);

						// The playlist manager's load request travels along as a second
						// PendingIntent inside the play intent.
						Intent loadIntent = Audio482106_PlaylistManager.createLoadIntent(this, "Audio482106_playlist.json");
						playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.url, false, true, playPendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", true);
								intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// The same checks as in case 11, but without a play intent; AUTOPLAY false is sent
			// when the cache service is not bound.
			case 12:   // download file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							audioCacheService.downloadFile(audioItem.url);
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13:   // cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.url);
				}
				break;
			// Both ids play the row the same way a tap does.
			case 14:
			case 15:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when this row is the current track of the list the service
			// is playing. The resume position is cleared and auto-resume turned off first.
			case 16:   // pause current track
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
				}
				break;
			case 17:   // stop current track
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				break;
			case 18:   // restart from the beginning
				// Example: on the current track of the playing list, the service seeks to 0 and
				// the cache service's integer for that URL is set to 0. On any other row only that
				// integer is reset, which needs a bound cache service.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemInt(playlist.getUrl(index), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemInt(playlist.getUrl(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19:   // delete cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// When the cache service is not bound, the deletion goes through a DELETE
						// start intent; when it is bound, it is a direct call.
						if (audioCacheService == null)
						{
							Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
						else
							audioCacheService.deleteCache(audioItem.url);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Expands the audio playlist using built-in resources.
	 */
	private void expandPlaylist()
	{
		// The list is built with the screen's asset folder path and stored in the manager's static
		// holder before the service is started. The intent carries the resource array ids, the
		// save file name and a request to save after expanding.
		Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio482106_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.filePath = "Audio482106/playlist_7";
		expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio482106_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482106_track_files);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482106_track_titles);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482106_track_descriptions);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482106_track_types);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", "Audio482106_playlist.json");
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress shows now, or waits in refreshPending until the menu item exists;
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status ends it.
		startRefreshProgress();
	}
	
	/**
	 * Load the playlist item data
	 */
	private void loadPlaylist(long maxFileAge)
	{
		// maxFileAge is passed through in milliseconds, and PlaylistManagerReceiver handles the
		// outcome.
		Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.action.LOAD",
			null, this, Audio482106_PlaylistManager.class);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", "Audio482106_playlist.json");
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
		startService(intent);
	}

	// Sets the adapter's playlist and starts auto-play if requested
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		// The adapter is created once, with this activity as both item-click and context-menu
		// listener, and afterwards only pointed at new lists.
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio482106));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// The scroll is restored on every refresh, from the row saved by saveListState.
		restoreListScroll();

		// Mirrors the auto-play test in onServiceConnected: whichever of the two runs with both
		// the list and the service present starts playback and clears the flags.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
			}
			else
			{
				if (!shouldAutoPlay)
					return;
				boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
					playTrack(0);
			}
			shouldAutoPlay = false;
		}
	}

	// Create custom dialogs
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							// Closing by OK or cancel clears showingTrackInfo, so a restart no
							// longer restores the dialog or forces a maximum age of 0.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							// Cancelling stops the running lookup, forgets the item and removes
							// the dialog, so the next showDialog builds a fresh one; with no task
							// running, the dialog just closes.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
     	
		return dialog;
	}

	// Fills the track info fields from the item and its stream info
	private void fillTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;
		// Example: live info titled S for item T gives T, two line breaks, then S. With an empty
		// info title, or with no info at all, the title is just T.
		if (info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getTitle().length() > 0 ?
				item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
			// A nonzero status reads as online, and the current, peak and maximum listener and
			// bitrate lines follow, each on its own line.
			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
				+ lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
				+ lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
				+ lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always blank here, so those sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	// Shows the track info dialog once info has been fetched
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoTask = null;
		gettingTrackItem = null;
		// The dialog work is posted to the handler, so it runs on the main thread whichever thread
		// calls this; the task and item references are cleared first.
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// The progress dialog is removed before the info dialog opens, and
					// showingTrackInfo is set so that onPrepareDialog fills the fields.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					shouldFetchStreamInfo(item.url);
				}
			});
		}
	}

	// Ends the running lookup
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
	}

	// Drops the pending item once the dialog's fields are filled
	void clearPendingTrackInfoItem()
	{
		gettingTrackItem = null;
	}

	// The track info dialog opens at its top
	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	// True when the given URL differs from the last one that failed
	private boolean shouldFetchStreamInfo(String url)
	{
		// Null is never new, and a URL equal to lastBadUrl is not fetched again.
		return url != null && !url.equals(lastBadUrl);
	}

	// Post create dialogs
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
		{
			// Fields are filled only while showingTrackInfo is set and the view from
			// onCreateDialog exists. Each section shows its heading, divider and text together, or
			// hides all three.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing title shows the no-title text instead of an empty line.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it applies after the dialog has laid out its
							// content.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// A live stream is looked up with StreamInfoTask unless its URL matches the last
			// failed one, in which case empty info is shown at once. Other items read asset or
			// remote metadata.
			final AudioItem item = gettingTrackItem;
			if (item != null)
			{
				if (item.type.isLiveStream())  // live stream
				{
					if (shouldFetchStreamInfo(item.url))
					{
						gettingTrackItem = item;
						// The task is kept in trackInfoTask, so cancelling the progress dialog or
						// onDestroy can stop it.
						StreamInfoTask streamTask = new StreamInfoTask(new Audio482106StreamInfoListener(this, item));
						trackInfoTask = streamTask;
						streamTask.execute(item.url);
						return;
					}

					showTrackInfo(item, StreamInfo.empty());
					return;
				}

				gettingTrackItem = item;
				TrackInfoListener metadataCallback = new Audio482106TrackInfoResultListener(this, item);
				
				// Asset files are read from the APK
				if (item.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(metadataCallback);
					trackInfoTask = task;
					try
					{
						String assetFile = item.url;
						// Asset paths are relative to the playlist folder when one is set. A
						// restored dialog can come before the playlist, whose folder is this
						// screen's asset folder.
						String playlistPath = playlist != null ? playlist.folder : "Audio482106/playlist_7";
						// Example: folder F and url a give F/a; a null or empty folder leaves a
						// unchanged.
						String assetFileWithPath = playlistPath != null && !"".equals(playlistPath) ?
							playlistPath + "/" + assetFile : assetFile;
						// openFd throws IOException when the asset cannot be opened; the catch
						// then posts a runnable for the item instead of starting a task.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileWithPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();

						if (handler != null)
						{
							handler.post(new Audio482106ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				// Items that are neither live streams nor assets have their metadata read from
				// their URL.
				MetadataFetcher fetcher = new MetadataFetcher(metadataCallback);
				trackInfoTask = fetcher;
				fetcher.execute(item.url);
				return;
			}

			// With no pending item, an error runnable is posted instead of starting a lookup.
			if (handler != null)
			{
				handler.post(new Audio482106TrackInfoErrorRunnable(this));
			}
		}
	}

	// Tap event handler
	@Override
	public final void onItemClick(int index)
	{
		// Negative positions are ignored; any other tap plays the row through playTrack.
		if (index < 0)
			return;
		
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
				// Play button
				case R.id.play:
					// Play needs a connected service. It hands over the playlist and starts the
					// current index, or 0 when there is no playlist; without a service nothing
					// happens.
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
						intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				// Pause button
				case R.id.pause:
					if (audioService != null)
						startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
					break;
					
				// Stop button
				case R.id.stop:
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
					break;

				// Prev button
				case R.id.prev:
					// With the service playing this list, previous and next go to the service.
					// Otherwise only the local current index moves and the rows are redrawn, and
					// nothing plays.
					if (isPlayingCurrentPlaylist())
						startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;

				// Next button
				case R.id.next:
					if (isPlayingCurrentPlaylist())
						startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
					else if (playlist != null)
					{
						playlist.next(Playlist.ExpandSource.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					break;
				
				// Shuffle button
				case R.id.indicator_shuffle:
					// Toggles between sequential and shuffle, with a confirming toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
   	
				// Repeat button
				case R.id.indicator_repeat:
					// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
					// toast at each step.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString
								(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString
								(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString
								(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}
	
	// Sets the shuffle mode on the playlists and saves it
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		// Switching to shuffle reshuffles the local list every time it is chosen.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		// Set on service
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when sharesOrderWith reports that it does
				// not follow the local list's order.
				if (playlist == null || !servicePlaylist.sharesOrderWith(playlist))
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				// The mode is stored by enum name under PLAYLIST_MODE, and commit writes
				// synchronously before returning.
				editor.putString(PREF_KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	// Returns the current repeat mode
	private Playlist.RepeatMode getRepeatMode()
	{
		// The stored preference wins whenever the preferences file is available, and defaults to
		// OFF; the playlist and the service are consulted only when getPrefs returns null.
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	// Returns the current shuffle mode
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
	static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

	// Loads SharedPreferences and returns repeat mode
	private Playlist.RepeatMode loadRepeatPref()
	{
		SharedPreferences prefs = getPrefs();
		// Enum.valueOf throws if the stored name is not a RepeatMode constant.
		return prefs == null ? null : Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
	}
	
	// Loads SharedPreferences and returns shuffle mode
	private Playlist.ShuffleMode loadShufflePref()
	{
		SharedPreferences prefs = getPrefs();
		return prefs == null ? null : Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	// Returns preferences file
	private SharedPreferences getPrefs()
	{
		// Both modes share this one private preferences file, separate from the per-activity file
		// used by saveListState.
		return getSharedPreferences("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioActivity", MODE_PRIVATE);
	}
	
	// Sets the repeat mode on service and playlist and saves it
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		// Repeat goes to the service directly, unlike shuffle, which edits the service's playlist.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences sp = getPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}
	
	// Update the visual repeat indicator
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			// OFF draws the plain repeat icon in secondaryColor. ONE_TRACK uses the repeat-one
			// icon, and both active modes use primaryColor.
			int color = secondaryColor;
			switch (repeatMode)
			{
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				case OFF:
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
			}

			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	// Update the visual shuffle indicator
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			int color;
			// Shuffle on keeps the current drawable and only switches to primaryColor; sequential
			// resets the shuffle drawable and uses secondaryColor.
			switch (shuffleMode)
			{
				case SHUFFLE:
					color = primaryColor;
					break;
				case SEQUENTIAL:
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
			}
			
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	// Save item state and track info
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		// The pending item is saved only while a lookup runs, and onCreate treats its presence as
		// an open dialog.
		if (gettingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view, so onPrepareDialog can restore it after the
		// restart.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
			
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		// The keys written here must match those read in onCreate.
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
      
	@Override
	public void onStart()
	{ 
		super.onStart();
		
		// The player type is read again on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Connect to the audio service
		if (!serviceBound && !bindRequested)
		{
			// Binding happens at most once per start, and bindRequested stays set until onStop
			// unbinds, even before the connection arrives. The START action carries player type 0.
			bindRequested = true;
			Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
   	  
		// Register broadcast handlers
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only when it is absent, and onStop unregisters and
			// clears it, so a start never registers one twice.
			IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		
		// Call this after receiver registration
		updateSeekBar();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		
		// The list position and player state are saved on every pause, not only when leaving the
		// screen.
		saveListState();
		
		// configChanging is cleared here and set again in onRetainCustomNonConfigurationInstance,
		// which a configuration change calls after this pause.
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save playlist data
		if (playlistExpandable && !Audio482106_PlaylistManager.isSaving(this))
			savePlaylist();
		
		// Terminate cache sync
		if (syncTask != null)
		{
			// A running cache sync is cancelled and dropped; its loop checks isCancelled between
			// items.
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// A bind still pending is dropped too, and the bind flags are reset.
		if (bindRequested)
		{
			// unbindService is called only when bindRequested records an earlier bindService, and
			// both flags are then reset.
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		// Unregister receivers
		if (audioServiceReceiver != null)
		{
			// The receivers go with the screen, so broadcasts sent while it is stopped are not
			// seen; updateSeekBar in onStart brings the controls back in line.
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so the next lookups find the current ones.
		titleView = null;
		seekBar = null;

		// The blinking stops with the screen; the service connection starts it again.
		stopBlinking();
		stopRefreshProgress();
	}
    
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482106.PlaylistManager.action.SAVE",
			null, this, Audio482106_PlaylistManager.class);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", "Audio482106_playlist.json");
		// The playlist is placed in the manager's static holder before the save service is
		// started.
		Audio482106_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
    
	@Override
	public void onDestroy()
	{
		// A running lookup is cancelled, the references to the item and the service are dropped,
		// and the base class is called last.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}
    
	// Save list position and player state
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, as with an empty list or one not yet laid out, saves 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			// getPreferences uses this activity's own private file. The player state is stored by
			// enum name together with the current track index.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor prefsEditor = settings.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);
					
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	// Restore list position
	private void restoreListScroll()
	{
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null)
		{
			// Defaults to 0 when nothing was saved.
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_STORAGE_RINGTONE:
				// A granted result sets the tone for pendingTrackIndex and a denial does nothing;
				// the pending pair is cleared for any request code.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_STORAGE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_STORAGE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	// Result of the write settings screen
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			// Returning from the settings screen resumes the stored request only if permission is
			// now granted and a request is pending; otherwise the pending pair is cleared.
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestWriteAndSetRingtone(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Requests storage permission if needed, then sets the ringtone
	private void requestWriteAndSetRingtone(int requestCode, int trackIndex)
	{
		// Pass to callback handlers
		pendingRequestCode = requestCode;
		// Stored first, because the rationale dialog's OK button reads pendingRequestCode later; a
		// direct grant clears both again.
		pendingTrackIndex = trackIndex;
		
		// Example: with the permission missing and a rationale suggested, the confirm dialog
		// shows, and its OK requests the permission and continues in onRequestPermissionsResult.
		// With the permission already held, the tone is set at once.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case Dialog.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio482106.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode);
									break;
								case Dialog.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case REQUEST_WRITE_STORAGE_RINGTONE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_STORAGE_NOTIFICATION:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_STORAGE_ALARM:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	// Asks the user to allow changing system settings
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		// Pass to callback handlers
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case Dialog.BUTTON_POSITIVE:
							// Opens the system write-settings screen for this app's package;
							// onActivityResult continues under REQUEST_WRITE_SETTINGS.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Alberex.MusicDJButuhKasihSayangRomantis"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							break;
						case Dialog.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Returns true when external storage is mounted
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// True when the cache service has the given file on disk
	private boolean isCachedFilePresent(String fileName)
	{
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}
	
	// Builds the "listening to" text for sharing an item
	private String getNowPlayingText(AudioItem item)
	{
		// Example: title T, album A and year Y give T (A, Y), and artist R alone gives T (R); a
		// shareable URL u is appended after a space. With no title, the URL alone is used.
		String musicText = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				String itemAlbum = item.album;
				String itemArtist = item.artist;
				String itemYear = item.year;

				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					itemTitle += " (";
					
					if (hasAlbum)
					{
						itemTitle += itemAlbum;
						
						if (hasArtist)
							itemTitle += ", " + itemArtist;
						
						if (hasYear)
							itemTitle += ", " + itemYear;
					}
					else if (hasArtist)
					{
						itemTitle += itemArtist;
						
						if (hasYear)
							itemTitle += ", " + itemYear;
					}
					else
						itemTitle += itemYear;

					itemTitle += ")";
				}
				
				// Append the track's link when it can be shared
				if (item.isUrlShareable())
				{
					if (itemTitle.length() > 0)
						itemTitle += " ";
					itemTitle += item.url;
				}
				
				musicText = itemTitle;
			}
			else if (item.url != null && item.url.length() > 0)
			{
				musicText = item.url;
			}
		}

		// Non-empty text is wrapped in the listening_to string; empty text stays empty, so callers
		// can supply their own fallback.
		return musicText.length() == 0 ? musicText : getString(R.string.listening_to, musicText);
	}
	
	// Shows progress on the refresh action, or marks it pending until the menu exists
	private void startRefreshProgress()
	{
		boolean pending = true;
		if (refreshMenuItem != null)
		{
			// expandActionView shows the refresh item's expanded view as progress; without the
			// item, the request waits in refreshPending.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		refreshPending = pending;
	}

	// Ends progress on the refresh action
	private void stopRefreshProgress()
	{
		// Collapsing the item and clearing refreshPending also drop a progress request that is
		// still waiting for the menu.
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}
   
	// Returns true when the service is playing the current playlist
	private boolean isPlayingCurrentPlaylist()
	{
		// True only when both a service and a playlist exist and the playlists compare through
		// isSameAs.
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	// System settings can always be written below API 23
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony()
	{
		// A missing TelephonyManager counts as telephony being present; only a reported
		// PHONE_TYPE_NONE counts as absent.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

}
