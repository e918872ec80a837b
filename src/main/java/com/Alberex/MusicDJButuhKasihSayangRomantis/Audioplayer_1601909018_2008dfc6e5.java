/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and keeps the
 * controls, times and mode indicators in step with it. The playlist is built from resource arrays,
 * or, when expandable, by a playlist-manager service that loads, expands and saves it and replies
 * through local broadcasts, as the audio service does for state and position. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters, so the
 * connection callback hands over the playlist and runs any pending auto-play. Context-menu entries
 * show track info, share, download or set a ringtone. Shuffle and repeat modes persist in shared
 * preferences.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Listens to its own control buttons through onClick, to row taps through onItemClick, and to row
 * long-presses through onCreateItemContextMenu. The chosen context entry then comes back through
 * onContextItemSelected.
 */
public class Audioplayer_1601909018_2008dfc6e5 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Keys in the getSettings preferences file that hold the enum names of the saved modes. The
	 * stored strings are parsed with valueOf, so a renamed enum constant would no longer match a
	 * saved value.
	 */
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";

	/**
	 * The playlist file name is passed to the playlist manager on every load, expand and save. The
	 * two cache names are used when the cache service connects: the first is switched to, then the
	 * second is merged in.
	 */
	private static final String PLAYLIST_MANAGER_FILENAME = "Audioplayer_1601909018_2008dfc6e5_playlist.json";
	private static final String AUDIO_CACHE_MANAGER_FILENAME = "audio_cache.dat";
	private static final String AUDIO_CACHE_SETTINGS_FILENAME = "Audioplayer_1601909018_2008dfc6e5_cache.dat";

	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. This fits in an int, so the
	 * product does not overflow before widening to long. It is passed as the maximum age on normal
	 * loads, and 0 is passed instead while a track info dialog is being restored.
	 */
	private static final long MAX_LOAD_AGE = 1000*60*60*24;

	/**
	 * KEY_TRACK_INDEX goes to this activity's private preferences, written by saveListPosition.
	 * The other keys here name Bundle entries written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private static final String KEY_TRACK_INDEX = "listIndex";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

	/**
	 * Bundle keys for the item whose info is still being fetched and for lastBadUrl. Both are
	 * saved so that a recreated screen can restart the fetch, or skip the URL that failed before.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";

	/**
	 * Bundle keys for the title text, the deferred refresh progress, whether the refresh action is
	 * kept, and whether the playlist is expandable.
	 */
	private static final String KEY_STATUS_TEXT = "StatusText";
	private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	/**
	 * Stored by saveListPosition next to the scroll index, taken from the local playlist's player
	 * state and current index.
	 */
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_TRACK_NUMBER = "currentTrack";

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id, while the item id
	 * carries the list index of the row.
	 */
	private static final int MENU_ITEM_RINGTONE = 1;
	private static final int MENU_ITEM_NOTIFICATION_SOUND = 2;
	private static final int MENU_ITEM_ALARM_SOUND = 3;
	private static final int MENU_ITEM_SHARE = 4;
	private static final int MENU_ITEM_TRACK_INFO = 6;

	/**
	 * Further context-menu group ids for cache and playback actions, handled in the same switch in
	 * onContextItemSelected.
	 */
	private static final int MENU_CACHE_TRACK = 11;
	private static final int MENU_DOWNLOAD_TRACK = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_CACHED_TRACK = 14;
	private static final int MENU_PLAY_LOCAL_FILE = 15;
	private static final int MENU_PAUSE_TRACK = 16;
	private static final int MENU_STOP_TRACK = 17;
	private static final int MENU_RESTART_TRACK = 18;
	private static final int MENU_DELETE_CACHED_TRACK = 19;

	/**
	 * 50 identifies the return from the system write-settings screen in onActivityResult. Codes 1
	 * to 3 are storage-permission request codes, and each also selects the sound type that
	 * setRingtone sets once permission is granted.
	 */
	private static final int REQUEST_WRITE_SETTINGS_EXTERNAL_RINGTONE = 50;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_DOWNLOADING = 3;

	private static boolean initialized = true;
	/**
	 * Used only by isParentReachable to test the current theme.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	/**
	 * -1 means not resolved yet. onCreate resolves it once, and the share fallbacks use it to get
	 * the app name.
	 */
	int appNameResId = -1;

	/**
	 * Both services are taken from their binders' serviceRef when they connect. They stay null
	 * until then, so every use checks for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * A pending ringtone request spans the permission round trip. Both fields are -1 when nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * serviceBound becomes true in onServiceConnected. bindRequested becomes true as soon as
	 * bindService is called, so onStart does not bind twice and onStop knows it must unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager localBroadcastManager;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Tint for the controls until updateControlColors replaces these from the toolbar theme or the
	 * toolbar swatch. Primary is used for playback controls and text, and secondary for the
	 * shuffle and repeat indicators in their inactive state.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int swatchColor;

	/**
	 * Switches for the row context-menu entries and the share action. Each menu entry is added or
	 * handled only while its flag is true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private Playlist playlist;
	/**
	 * Track index taken from the AutoPlayTrack intent extra. -1 means none is requested. It is
	 * reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a fresh launch that did not come from a notification. In that case track 0 is
	 * played once the playlist and the service are both ready.
	 */
	private boolean autoStartPending;

	/**
	 * Set from the resource arrays through Playlist.isExpandable. When true, the playlist goes
	 * through the manager's load, expand and save cycle, and onStop and onRestart save or reload
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Refresh action item, kept only while refreshNeeded. Its expanded action view acts as the
	 * progress indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress must be shown once the options menu exists. It is saved so
	 * the request survives recreation.
	 */
	private boolean progressRunning;
	/**
	 * Whether the refresh action stays in the options menu. It is true for expandable playlists.
	 */
	private boolean refreshNeeded;

	/**
	 * A single Toast, created lazily by showToast and reused.
	 */
	private Toast toast = null;

	/**
	 * Toggled on each blink tick. The Handler posts track-info dialog work from fetch callbacks.
	 */
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();

	/**
	 * Set to null when the cache service disconnects. cacheServiceBound tracks that connection.
	 */
	private AudioCacheApi serviceCallback;
	private boolean cacheServiceBound;

	private SeekBar seekBar;
	private TextView titleView;
	private String statusText;
	private TextView currentTimeView;
	private TextView totalTimeView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Display rotation recorded in onCreate, or -1 when no display is found.
	 */
	private int displayRotation = -1;

	/**
	 * Content of the track info dialog. It is kept in fields so onPrepareDialog can refill the
	 * dialog and onSaveInstanceState can save it across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * pendingTrackInfoItem is non-null while the progress dialog waits on a fetch. trackInfoTask
	 * is that fetch, kept so it can be cancelled. lastBadUrl is volatile because a fetch callback
	 * writes it.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataTask trackInfoTask;
	volatile String lastBadUrl;

	private View trackInfoView;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Updates the controls from the audio service's local broadcasts. Broadcasts arriving while
	 * the service plays a different playlist are ignored, so they cannot overwrite this screen's
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isServicePlaylist()) {
				return;
			}

			if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra must name a PlayerState constant, because valueOf rejects a null
				// or unknown name. The player-type extra is read, but its value is not kept.
				String state = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.STATE");
				intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlayerState.valueOf(state)) {
					// Shows the now-playing text and the pause button, and resets the position to
					// 0:00 before the track starts.
					case Preparing:
						if (audioService != null) {
							setStatusText(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Resets the position. The title is cleared unless it shows the no_track text,
					// so that message stays visible after a stop.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setStatusText("");
						}
						break;
					// updatePlayerControls also reads the duration and posts progressUpdater,
					// which keeps the position moving while playing.
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// The current time blinks while paused. stopBlinking in the other states makes
					// it steady again.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn on every state change so the adapter can show the new state of
				// the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while the seek bar has not been looked up, for
				// example between onStop and updatePlayerControls.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track message. While the service is stopped, the text
				// is blanked unless no_track is showing. For example, with the status "Song A" and
				// a stopped service, the title is cleared. With the status no_track, the new text
				// is shown.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setStatusText(text);
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR".equals(action)) {
				// An error broadcast without a message leaves the title unchanged.
				String text = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE");

				if (text != null) {
					setStatusText(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!"com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Load and expand results replace the local playlist
	 * and are carried over to the service. A failed load starts an expansion, and an expansion
	 * error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares against the old
				// playlist. It is true when the service exists and either has no playlist or holds
				// one the same as the old one. For example, with the service on another screen's
				// playlist, it is false and that playback is left alone.
				boolean updatePlaylist = !(audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)));
				// The modes are read before the swap and applied to the new playlist, so the
				// preferences win over whatever modes were stored in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager passes its result through this static getter rather than through the
				// broadcast itself.
				Playlist newPlaylist = Audioplayer_1601909018_2008dfc6e5_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs first, so that the service's current track index is
					// copied into the new playlist before the list view and indicators redraw it.
					// The loaded list is then written back through the manager.
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();
					savePlaylist();

					// audioService is known to be non-null here, because updatePlaylist is false
					// whenever it is null.
					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlayerControls();
					// Restores the paused blink, since updatePlayerControls calls stopBlinking
					// when the service is not on this playlist.
					if (audioService != null && isServicePlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or outdated file falls back to expanding from the resource arrays. The
				// manager then answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except that nothing is saved here, because
				// expandPlaylist already asked the manager to save after expanding. The refresh
				// progress is stopped whether or not a playlist arrived.
				boolean updatePlaylist = !(audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audioplayer_1601909018_2008dfc6e5_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistView();
					updateModeIndicators();

					if (updatePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshProgress();
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS");
				if (text != null) {
					// The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// has an effect, which is to stop the refresh progress started by
					// expandPlaylist.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(text);

					switch (playlistStatus) {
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

	/**
	 * Reconciles the cache service's entries for this playlist with the files on disk and, when
	 * the audio service is bound, with its play state. The work runs in the background and returns
	 * true if any entry changed, so onPostExecute redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The screen whose playlist and services are read. It must be set before execute, since
		 * doInBackground dereferences it.
		 */
		Audioplayer_1601909018_2008dfc6e5 audio;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = audio.playlist;
			boolean updateView = false;
			// Without a playlist or a bound cache service, nothing is checked and the result is
			// false.
			if (currentPlaylist != null && audio.audioCacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isAutoDownload();

				// With the audio service bound, the loop also queues automatic downloads and
				// mirrors the player's state onto the current track's entry.
				if (audio.audioService != null) {
					boolean samePlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
					// When the service plays another playlist, the current item is empty, so no
					// track in this list counts as current.
					AudioItem currentItem = samePlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int n = audio.playlist.size();
					for (int trackIndex = 0; trackIndex < n && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = audio.playlist.getItem(trackIndex);
						if (audioItem != null) {
							String uriString = audioItem.url;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);

							// Tracks with no cache entry are skipped here, but the current track
							// still gets its player state below.
							if (audio.audioCacheService.hasItem(uriString)) {
								CacheItem item = audio.audioCacheService.getCacheItem(uriString);

								// A track flagged as cached loses the flag when caching is off or
								// its file is gone. A DOWNLOADED track that is not yet flagged
								// either gains the flag, if the file exists with caching on, or is
								// reset to NONE.
								if (item.cached) {
									if (!(cacheEnabled && audio.cacheFileExists(item.fileName))) {
										audio.audioCacheService.setItemFlag(uriString, false);
										updateView = true;
									}
								} else if (item.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && audio.cacheFileExists(item.fileName)) {
										audio.audioCacheService.setItemFlag(uriString, true);
									} else {
										audio.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
									}
									updateView = true;
								}

								CacheItem.CacheState state = item.state;
								// QUEUED entries are downloaded only when auto-download is on and
								// the track is downloadable and not a live stream.
								if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										audio.audioCacheService.downloadFile(audioItem.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !isCurrentItem)) {
									// A PLAYING or STREAMING mark left on a track the service is
									// not playing is reset to STOPPED.
									audio.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
									updateView = true;
								}
							}

							// The current track's entry follows the player: STREAMING or PLAYING
							// while playing, and PAUSED while paused.
							if (samePlaylist && isCurrentItem) {
								CacheItem.CacheState state;
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (audio.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									// In any other player state, the entry is left as it is and
									// the loop moves to the next track.
									continue;
								}

								audio.audioCacheService.setItemStatus(uriString, state);
								updateView = true;
							}
						}
					}
				} else {
					// Without the audio service, only the flag-versus-file check runs. Entries
					// that need no change skip the updateView flag through continue.
					int n = audio.playlist.size();
					for (int trackIndex = 0; trackIndex < n && !isCancelled(); ++trackIndex) {
						AudioItem audioItem = audio.playlist.getItem(trackIndex);

						if (audioItem != null) {
							String uriString = audioItem.url;

							if (audio.audioCacheService.hasItem(uriString)) {
								CacheItem item = audio.audioCacheService.getCacheItem(uriString);

								if (item.cached) {
									if (cacheEnabled && audio.cacheFileExists(item.fileName)) {
										continue;
									}
									audio.audioCacheService.setItemFlag(uriString, false);
								} else {
									if (item.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && audio.cacheFileExists(item.fileName)) {
										audio.audioCacheService.setItemFlag(uriString, true);
									} else {
										audio.audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
									}
								}
								updateView = true;
							}
						}
					}
				}
			}
			return updateView;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task, or a run that changed nothing, does not touch the list.
			boolean updateView = (Boolean) result;
			if (!isCancelled() && updateView && audio.recyclerView != null) {
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each run flips the current-time view between visible and invisible, so a paused position
	 * blinks. stopBlinking stops the timer and leaves the view visible.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and the current time once a second while the service plays. It re-posts
	 * itself only while isPlaying is true, so it ends by itself after a pause or stop. A position
	 * of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getCurrentPosition();
					// With no seek bar, nothing is updated and nothing is re-posted.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * On connect, the cache service is switched to its store file, and the saved cache settings
	 * are then merged into that store.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;

			// switchTo comes first, so that loadAndMerge merges the settings into this screen's
			// cache store.
			audioCacheService.switchTo(AUDIO_CACHE_MANAGER_FILENAME);
			audioCacheService.loadAndMerge(AUDIO_CACHE_SETTINGS_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			serviceCallback = null;
		}
	};

	/**
	 * The hand-off point between this screen and the audio service. It refreshes the controls,
	 * shares or adopts a playlist, and runs any auto-play that was waiting for the service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Called before the playlist is shared, so the controls first show whatever the
			// service was already playing.
			updatePlayerControls();

			if (audioService != null && isServicePlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}

			// Auto-play is attempted only when a playlist exists. Otherwise updatePlaylistView
			// handles it once the playlist arrives.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this screen's playlist
				// without auto-resume.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				} else {
					// When both hold the same playlist, the screen adopts the service's instance,
					// so the current index and order are shared, and the adapter is pointed at it.
					// A service on a different playlist keeps its own.
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit auto-play track wins over the default start at track 0. Both flags
				// are cleared so each runs only once. As in updatePlaylistView, neither interrupts
				// playback: they play only when the service is stopped, or paused on another
				// playlist.
				boolean playerFree = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (playerFree) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					if (playerFree) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}

			// Runs after the service is known, because the mode getters fall back to the service
			// when neither preferences nor a playlist provide a mode.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Builds "title (album, artist, year)", leaving out missing parts, and adds the URI for remote
	 * items. For example, title "A", artist "B" and year "2000" give "A (B, 2000)". An item with
	 * no title falls back to its URI. A non-empty text is then wrapped in the listening_to string.
	 */
	private String getShareText(AudioItem audioItem) {
		String sharedText;

		sharedText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String title = audioItem.title;

				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;

						if (hasArtist) {
							title += ", " + artist;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				// The URL is appended only when the item allows it to be shared. For example, "A
				// (B, 2000)" becomes "A (B, 2000) " followed by the URL.
				if (audioItem.isUrlShareable()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.url;
				}

				sharedText = title;
			} else if (audioItem.url != null && audioItem.url.length() > 0) {
				sharedText = audioItem.url;
			}
		}

		// The wrap is skipped for empty text, so a caller can test for length 0 and substitute its
		// own text.
		return sharedText.length() == 0 ? sharedText : getString(R.string.listening_to, sharedText);
	}

	/**
	 * Negative positions are ignored. Any other position starts that track through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventType();
		getActivityTitleForAnalytics();
	}

	/**
	 * Plays one row. It moves the local playlist's current index, reads the item from the adapter,
	 * hands the playlist to the service, and sends a play intent with the index. Nothing is sent
	 * when there is no adapter item or no service, although the current index has already moved.
	 */
	private void playTrack(int position) {
		AudioItem audioItem;
		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The item is read from the adapter, so position must be an adapter position, which
		// matches the playlist index used above.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			audioItem = (AudioItem) adapter.getItem(position);
		} else {
			audioItem = null;
		}

		if (audioItem != null && audioService != null) {
			// The playlist is handed over before the play intent is sent, so that the index refers
			// to this screen's list.
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoResume(false);

			// Started as well as bound, so that playback can continue after onStop unbinds.
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropped so that the next setStatusText looks up the title view again.
			titleView = null;

			// Binds with the same play intent if no connection exists. Otherwise the controls are
			// refreshed right away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Builds the row's menu. Each entry uses its action as the group id and the row index as the
	 * item id, which is how onContextItemSelected finds both. An invalid index gets no menu
	 * entries. The ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int listIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(listIndex)) {
				AudioItem audioItem = playlist.getItem(listIndex);
				if (audioItem != null) {
					contextMenu.setHeaderTitle(audioItem.title);
					contextMenu.add(MENU_ITEM_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled) {
					if (hasTelephony()) {
						contextMenu.add(MENU_ITEM_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					contextMenu.add(MENU_ITEM_NOTIFICATION_SOUND, listIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					contextMenu.add(MENU_ITEM_ALARM_SOUND, listIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					contextMenu.add(MENU_ITEM_SHARE, listIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file, passing the file name and a
	 * maximum age in milliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.action.LOAD",
				null,
				this,
				Audioplayer_1601909018_2008dfc6e5_PlaylistManager.class);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
	 * afterwards, and shows refresh progress until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audioplayer_1601909018_2008dfc6e5_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// The same asset folder is used for the non-expandable build in onCreate and as the
		// fallback folder in onPrepareDialog.
		builder.filePath = "Audioplayer_1601909018_2008dfc6e5/playlist_6";
		builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();

		// Before the service starts, the manager's current playlist is set to a builder playlist
		// that carries this screen's folder, type, modes and owner name.
		Audioplayer_1601909018_2008dfc6e5_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1601909018_2008dfc6e5_track_files);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1601909018_2008dfc6e5_track_titles);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1601909018_2008dfc6e5_track_descriptions);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1601909018_2008dfc6e5_track_types);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Shows the current playlist. The adapter is created once and reused by swapping its playlist.
	 * The saved scroll position is then restored. With the service bound, a requested
	 * AutoPlayTrack, or else the pending start at track 0, runs once, and only when the service is
	 * stopped or paused on another playlist.
	 */
	private void updatePlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created with this screen as its item-click and context-menu listener.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1601909018_2008dfc6e5));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoStartPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoStartPending = false;
		}
	}

	/**
	 * Holds the shuffle and repeat modes under a fixed preferences name. The list position lives
	 * separately, in getPreferences.
	 */
	private SharedPreferences getSettings() {
		return getSharedPreferences("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode from preferences first, then the playlist, then the service, then
	 * SEQUENTIAL. The later sources are used only when loadShuffleMode returns null, which happens
	 * only when getSettings returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode playlistMode = loadShuffleMode();
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			} else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			} else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * An unsaved key reads as OFF. A stored string that is not a RepeatMode name makes valueOf
	 * throw.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSettings();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getSettings();
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return playlistMode;
	}

	/**
	 * Scrolls to the first row that was fully visible when saveListPosition last ran. It defaults
	 * to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt(KEY_TRACK_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}
	}

	/**
	 * Called from onPause and before a refresh. It stores the scroll row along with the playlist's
	 * player state and current index, and commits synchronously.
	 */
	private void saveListPosition() {
		int firstVisibleItem;

		if (layoutManager != null) {
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no row fully visible, row 0 is stored.
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();

				if (prefsEditor != null) {
					prefsEditor.putInt(KEY_TRACK_INDEX, firstVisibleItem);

					if (playlist != null) {
						prefsEditor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
						prefsEditor.putInt(KEY_TRACK_NUMBER, playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * setRingtone refuses to run unless external storage reports as mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps the three RingtoneManager types to their display names and throws for any other value.
	 * The callers in this class pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String text;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				text = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				text = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				text = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return text;
	}

	/**
	 * A missing TelephonyManager counts as telephony. Otherwise a device whose phone type is
	 * PHONE_TYPE_NONE has none, so the ringtone entry is hidden and ringtone requests are refused.
	 */
	private boolean hasTelephony() {
		boolean result = false;

		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			result = true;
		} else {
			int phoneType = tm.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}

		return result;
	}

	/**
	 * Before API 23, no runtime grant exists for writing system settings, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Expands the refresh item's action view as the progress indicator. If the menu is not built
	 * yet, progressRunning records the request, and onCreateOptionsMenu starts the progress later.
	 */
	private void startRefreshProgress() {
		boolean needRefresh = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needRefresh = false;
		}

		progressRunning = needRefresh;
	}

	/**
	 * Collapses the progress and clears any deferred request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressRunning = false;
	}

	/**
	 * The view is looked up lazily, and calls made before the layout has it are ignored.
	 */
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Checks, in order, for mounted storage, a playlist, a valid item, a non-live track and, for
	 * ringtones, telephony. Each failed check shows its own toast. On success, SetRingtoneService
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG
						).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG
						).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG
					).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG
			).show();
		}
	}

	/**
	 * Handles the player buttons. Play, pause and stop go to the service. Prev and next go to the
	 * service only while it plays this playlist, and otherwise just move the local index. Shuffle
	 * toggles its mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int viewId = view.getId();

		// Play is ignored until the service is bound. It restarts at the playlist's current index,
		// or at 0 without a playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.resumePosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventType();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// isServicePlaylist guarantees that audioService is non-null here.
			if (isServicePlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else if (viewId == R.id.next) {
			if (isServicePlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.next(Playlist.ExpandSource.MANUAL);

				RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG
				).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * An item id of -1 marks an item that was not built from a row, so it goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int listIndex = menuItem.getItemId();
		if (listIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (menuItem.getGroupId()) {
			// The progress dialog starts the fetch. onPrepareDialog reads pendingTrackInfoItem and
			// launches the matching task.
			case MENU_ITEM_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_DOWNLOADING);
					}
				}
				break;

			// For the ringtone, notification and alarm entries, write-settings access is requested
			// first when it is missing. Both paths then run the storage-permission check with a
			// request code that names the sound type.
			case MENU_ITEM_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, listIndex);
					} else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, listIndex);
					}
				}
				break;

			case MENU_ITEM_NOTIFICATION_SOUND:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, listIndex);
					} else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, listIndex);
					}
				}
				break;

			case MENU_ITEM_ALARM_SOUND:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						checkStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, listIndex);
					} else {
						requestWriteSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, listIndex);
					}
				}
				break;

			// Shares the row's text through ACTION_SEND with a system chooser target.
			case MENU_ITEM_SHARE:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listIndex);
						if (audioItem != null) {
							String sharedText = getShareText(audioItem);
							// getShareText returns empty text for an item with neither title nor
							// URI, and the app name is shared instead.
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
							}

							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedText);
							startActivity(intent);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG
						).show();
					}
				}
				break;

			// Downloads the track and asks the service to play it afterwards. The pending play
			// intent carries the row index, playlist id, manager prefix, optional title, and a
			// pending load intent so the service can rebuild the playlist first.
			case MENU_CACHE_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from IdGenerator. Pending
						// intents with the same code and an equal intent would otherwise resolve
						// to one shared instance.
						int requestCode = IdGenerator.next();
						String title = audioItem.title;

						Intent playIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX", listIndex);
						playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
						playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_ID", playlist.id);
						playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1601909018_2008dfc6e5_PlaylistManager.getNamePrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TITLE", title);
						}
						Intent loadIntent = Audioplayer_1601909018_2008dfc6e5_PlaylistManager.buildLoadIntent(this, PLAYLIST_MANAGER_FILENAME);
						playIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service downloads directly. Otherwise the same request
							// is sent as a DOWNLOAD intent with AUTOPLAY set to true.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.url, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT", pendingIntent);

								startService(downloadIntent);
							}
							getAnalyticsEventType();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
							).show();
						}
					}
				}
				break;

			case MENU_DOWNLOAD_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A plain download without auto-play goes through the bound cache service
						// when present, and through a DOWNLOAD intent otherwise.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", false);

							startService(downloadIntent);
						} else {
							audioCacheService.downloadFile(audioItem.url);
						}
					}
				}
				break;

			case MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; without it the entry does nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;

			// Both entries play through the same path as a row tap.
			case MENU_PLAY_CACHED_TRACK:
			case MENU_PLAY_LOCAL_FILE:
				playTrack(listIndex);
				getAnalyticsEventType();
				getActivityTitleForAnalytics();
				break;

			case MENU_PAUSE_TRACK:
				// Pause and stop apply only when the row is the current track of the playlist the
				// service is playing.
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getPauseAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				break;

			case MENU_STOP_TRACK:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);

					Intent intent = new Intent(audioService.getStopAction(),
							null,
							this,
							audioService.getClass()
					);
					startService(intent);
				}
				break;

			case MENU_RESTART_TRACK:
				// For the current track, restart seeks to 0. In both cases the track's stored
				// cache value is set to 0. The list is redrawn only when something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemInt(playlist.getUrl(listIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemInt(playlist.getUrl(listIndex), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case MENU_DELETE_CACHED_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(listIndex);
					if (audioItem != null) {
						// Deletion goes through the bound cache service when present, and through
						// a DELETE intent otherwise.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", audioItem.url);

							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(audioItem.url);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}

	/**
	 * The share item becomes an always-shown action, or is removed when disabled. The refresh item
	 * is kept only when refreshNeeded, and is stored so that a deferred progress request can
	 * expand it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean creatingMenu = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressRunning) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, creatingMenu);
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Marks that a configuration change is in progress. onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Handles options-menu actions and returns true for those it consumed. Anything else falls
	 * through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuItemId = item.getItemId();
		boolean processed = false;

		if (menuItemId == R.id.goto_current_track) {
			processed = true;
			Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG
			).show();

		} else if (menuItemId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (menuItemId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (menuItemId == R.id.repeat_mode_off) {
			// Repeat changes from the menu need a playlist, while the repeat button in onClick
			// works without one.
			if (playlist != null) {
				processed = true;
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
		} else if (menuItemId == R.id.repeat_mode_all) {
			if (playlist != null) {
				processed = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
		} else if (menuItemId == R.id.repeat_mode_single) {
			if (playlist != null) {
				processed = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
		} else if (menuItemId == R.id.refresh) {
			processed = true;
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventType();
			getActivityTitleForAnalytics();
		} else if (menuItemId == R.id.share) {
			processed = true;

			String sharedText = "";

			// Prefers the service's now-playing text and shareable URL while the service is ready.
			// Otherwise it uses the local current item. With nothing at all, it shares the app
			// name.
			if (audioService != null
					&& audioService.isReady()) {
				String currentTrack = audioService.getNowPlayingText();
				if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
					sharedText = getString(R.string.listening_to, currentTrack);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isUrlShareable()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText += audioItem.url;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				sharedText = getShareText(playlist.getCurrentItem());
			}
			if (sharedText.length() == 0) {
				sharedText = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, sharedText);
			startActivity(intent);
		} else if (menuItemId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			processed = true;
		}

		return processed || super.onOptionsItemSelected(item);
	}

	/**
	 * Sets up the controls and list, restores the saved dialog and status state, reads the
	 * auto-play extras, then builds the playlist or asks the manager for it. Binding and receivers
	 * wait for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1601909018_2008dfc6e5_activity_title);

		// The music controls are inflated into the stub. If inflation yields nothing, the stub is
		// hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton;

		imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Lookup the recyclerView widget
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Set layout manager to position the items
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.resolveId(this);
		}

		// inTrackInfo is true when a track info dialog was showing or a fetch was pending. It
		// makes the load below pass a maximum age of 0 instead of one day.
		boolean inTrackInfo;
		if (savedInstanceState != null) {
			inTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = inTrackInfo;

			lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				inTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null) {
				// The saved title is shown again before the service reports.
				setStatusText(statusText);
			}

			progressRunning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		} else {
			inTrackInfo = false;
		}

		boolean fromNotification = false;

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-start is set only for a fresh launch that did not come from a notification. A
		// recreated screen or a notification tap leaves playback alone.
		autoStartPending = (savedInstanceState == null && !fromNotification);

		// When the manager is idle, an expandable playlist is loaded from its file, and any other
		// playlist is built here from the resource arrays. When the manager is busy, its broadcast
		// will deliver the playlist. On a fresh start only the expandable flag is computed, and
		// progress is shown if it is expanding.
		if (!Audioplayer_1601909018_2008dfc6e5_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1601909018_2008dfc6e5_track_types, R.array.Audioplayer_1601909018_2008dfc6e5_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist((!showingTrackInfo && !inTrackInfo) ? MAX_LOAD_AGE : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.filePath = "Audioplayer_1601909018_2008dfc6e5/playlist_6";
				builder = builder.addTracks(this,
						R.array.Audioplayer_1601909018_2008dfc6e5_track_files,
						R.array.Audioplayer_1601909018_2008dfc6e5_track_titles,
						R.array.Audioplayer_1601909018_2008dfc6e5_track_descriptions,
						R.array.Audioplayer_1601909018_2008dfc6e5_track_types);
				builder.playlistType = Playlist.PlaylistType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = getClass().getName();

				playlist = builder.build();
				updatePlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1601909018_2008dfc6e5_track_types, R.array.Audioplayer_1601909018_2008dfc6e5_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audioplayer_1601909018_2008dfc6e5_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Allow volume click to be used in portrait or landscape mode
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Starts with the theme colours. onToolbarSwatchReady can replace them later.
		updateControlColors(-1);
	}

	/**
	 * A muted colour of -1 means no swatch, so the controls background stays as it is. The text
	 * colour is passed on, and -1 there falls back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int mutedColor, int textColor) {
		if (mutedColor != -1) {
			swatchColor = mutedColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(swatchColor);
			}
		}

		updateControlColors(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the pending item and the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Saves the dialog contents and flags. The scroll offset is read from the live dialog only
	 * while it is showing, so otherwise the last stored offset is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);

		if (pendingTrackInfoItem != null) {
			out.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		out.putString(KEY_LAST_BAD_7_HTML, lastBadUrl);

		out.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				out.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		out.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		out.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		out.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		out.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		out.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		out.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

		out.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
		out.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
		out.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		out.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1601909018_2008dfc6e5_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isTheme(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * True only when the service is bound and holds a playlist the same as this screen's. Most
	 * player updates on this screen depend on this test.
	 */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Looks up the seek bar if needed, then shows position 0 and 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void startBlinking() {
		if (blinkRunner != null) {
			blinkRunner.start();
		}
	}

	/**
	 * Does nothing before the current-time view has been looked up, because it makes that view
	 * visible again.
	 */
	private void stopBlinking() {
		if (blinkRunner != null) {
			if (currentTimeView != null) {
				blinkRunner.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The text is stored even when the view is missing, so that onSaveInstanceState keeps it.
	 */
	private void setStatusText(String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * Looks up the seek bar again and syncs every player control with the service. When the
	 * service plays this playlist, the bar is enabled with the duration as its maximum, the
	 * position and times are shown, and progress updates are scheduled while playing. Otherwise,
	 * everything resets to 0:00 and the no_track text.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isReady()) {
					int maxProgress = audioService.getDuration();
					seekBar.setMax(maxProgress);

					// The service's text replaces the title only when nothing or no_track is
					// shown, so an error message stays visible.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setStatusText(audioService.getNowPlayingText());
					}

					int progress = audioService.getCurrentPosition();
					String formattedTime = null;
					if (progress != -1) {
						seekBar.setProgress(progress);
						formattedTime = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						formattedTime = "0:00";
					}
					setCurrentTime(formattedTime);

					progress = audioService.getDuration();
					formattedTime = null;
					if (progress != -1) {
						formattedTime = TimeFormatter.format(progress);
					} else {
						formattedTime = "0:00";
					}
					setTotalTime(formattedTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Seeks only on user drags, and only while the service plays this playlist. The
				// shown time still follows the drag.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar changedSeekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar changedSeekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar changedSeekBar, int progressValue, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isServicePlaylist()) {
									audioService.seekTo(progressValue);
								}
								setCurrentTime(TimeFormatter.format(progressValue));
							}
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setStatusText(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter mAdapter = recyclerView.getAdapter();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Gives "audio_event", from "Audio".toLowerCase() plus "_event".
	 */
	private static String getAnalyticsEventType() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE intent
	 * starts it.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.action.SAVE",
				null,
				this,
				Audioplayer_1601909018_2008dfc6e5_PlaylistManager.class);
		intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", PLAYLIST_MANAGER_FILENAME);

		Audioplayer_1601909018_2008dfc6e5_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service
	 * holds a different list that is not the same as newPlaylist, nothing changes. Otherwise the
	 * current item is located in newPlaylist by item, then by URL. For example, a track at index 3
	 * that moved to index 5 makes 5 current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Called before the comparisons below.
				Playlist.prepareComparison();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Redraws both mode indicators from the resolved modes.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * False when the cache service is unbound or the name is null or empty. Otherwise the file at
	 * the service's path must exist.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Binds the audio service and registers three local receivers, each at most once because of
	 * the null checks. onStop undoes both.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver,
						filter);
			}
		}

		updatePlayerControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving.
		if (playlistExpandable && !Audioplayer_1601909018_2008dfc6e5_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding while stopped lets the service outlive this screen. onStart binds again. A
		// bind still pending is dropped too.
		if (bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropped so they are looked up again after the screen returns.
		titleView = null;
		seekBar = null;
		// The blinking stops with the screen; the service connection starts it again.
		stopBlinking();
		stopRefreshProgress();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For expandable playlists only: an EXPANDED status triggers a new expansion, and SAVED
	 * reloads the file with a one-day maximum age. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resetAdState();

			PlaylistStatus playlistStatus = Audioplayer_1601909018_2008dfc6e5_PlaylistManager.getStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(MAX_LOAD_AGE);
			}
		}
	}

	@Override
	public void onPause() {
		// Save current scroll index & player state
		super.onPause();

		// Runs on every pause, so the scroll row and player state survive the process being
		// killed.
		saveListPosition();

		retainingInstance = false;
	}

	/**
	 * Shows exactly one of play or pause. Playing counts only while the service plays this
	 * playlist, so a service playing another list still shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying;
		if (playing) {
			if (!isServicePlaylist()) {
				playing = false;
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies the mode to the local and service playlists, shuffling them when turned on, then
	 * redraws the indicator, saves the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode playlistMode, String pendingToastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = playlistMode;
			// Avoid shuffling the same playlist object twice
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.sharesOrderWith(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(playlistMode);
		SharedPreferences prefs = getSettings();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_SHUFFLE_MODE, playlistMode.name());
				prefsEditor.commit();
			}
		}

		if (pendingToastMessage != null && pendingToastMessage.length() > 0) {
			showToast(pendingToastMessage);
		}
	}

	/**
	 * SEQUENTIAL is tinted with the secondary colour and SHUFFLE with the primary colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int tint = 0;
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tint = secondaryColor;
					break;
				case SHUFFLE:
					tint = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Chooses the repeat-one icon for ONE_TRACK and the plain icon otherwise. OFF gets the
	 * secondary tint, and the other modes get the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int tint = 0;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					tint = secondaryColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tint = primaryColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					tint = primaryColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then redraws the indicator, saves
	 * the mode and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String pendingToastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSettings();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(PREFS_REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (pendingToastMessage != null && pendingToastMessage.length() > 0) {
			showToast(pendingToastMessage);
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One toast is reused so that repeated messages replace each other
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 takes the primary colour from the toolbar theme's title colour, keeping the previous one
	 * if no theme is set. The secondary colour is derived from the primary. Play, pause, prev,
	 * next, title and times use the primary colour, and the indicators use the secondary.
	 */
	private void updateControlColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTitleTextColor(ThemeUtils.getThemedContext(this, themeId));
				this.primaryColor = color;
			}
		} else {
			this.primaryColor = color;
		}

		this.secondaryColor = this.primaryColor;
		int toolbarThemeId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
		}

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(this.primaryColor);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * False for a null URL or the URL stored in lastBadUrl. Only the latest failure is remembered,
	 * so an earlier bad URL is fetched again.
	 */
	private boolean shouldFetchStreamInfo(String uriString) {
		boolean shouldFetch = true;
		if (uriString == null) {
			shouldFetch = false;
		} else {
			if (uriString.equals(lastBadUrl)) {
				shouldFetch = false;
			}
		}
		return shouldFetch;
	}

	/**
	 * With real stream info, the title becomes the item title, a blank line, then the stream
	 * title. For example, "Radio" and "Song" give "Radio", an empty line, "Song". Status,
	 * listeners, peak, maximum and bitrate follow on separate lines. Artist, album and year are
	 * always blank.
	 */
	private void applyStreamInfo(AudioItem audioItem, StreamInfo audioDetailsResult) {
		String shoutcastString = "";

		if (audioDetailsResult != null && audioDetailsResult != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			if (audioDetailsResult.getTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + audioDetailsResult.getTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			// A nonzero status is shown as online.
			shoutcastString += getString(audioDetailsResult.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline);
			shoutcastString += lineSeparator;

			shoutcastString += getString(R.string.metadata_current_listeners,
					audioDetailsResult.currentListeners, audioDetailsResult.uniqueListeners);
			shoutcastString += lineSeparator;

			shoutcastString += getString(R.string.metadata_peak_listeners, audioDetailsResult.peakListeners);
			shoutcastString += lineSeparator;

			shoutcastString += getString(R.string.metadata_max_listeners, audioDetailsResult.maxListeners);
			shoutcastString += lineSeparator;

			shoutcastString += getString(R.string.metadata_bitrate, audioDetailsResult.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
		}
		trackInfoShoutcast = shoutcastString;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog work to the Handler.
	 * Callbacks from background tasks can therefore call it.
	 */
	void summonTrackInfoDialog(final AudioItem audioItem,
							   final StreamInfo audioDetailsResult) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_DOWNLOADING);

					applyStreamInfo(audioItem, audioDetailsResult);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					shouldFetchStreamInfo(audioItem.url);
				}
			});
		}
	}

	/**
	 * On return from the write-settings screen, a granted permission continues to the storage
	 * check with the pending values. A refusal clears them.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_EXTERNAL_RINGTONE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package. Cancel, back or another button clears the pending request.
	 */
	private void requestWriteSettings(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.Alberex.MusicDJButuhKasihSayangRomantis"));
								startActivityForResult(intent, Audioplayer_1601909018_2008dfc6e5.REQUEST_WRITE_SETTINGS_EXTERNAL_RINGTONE);
							}
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * With storage permission granted, the request code selects the sound type and setRingtone
	 * runs at once. Otherwise the permission is requested, after a rationale dialog when the
	 * system asks for one. onRequestPermissionsResult finishes with the stored track index.
	 */
	private void checkStoragePermission(int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								switch (id) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audioplayer_1601909018_2008dfc6e5.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Audioplayer_1601909018_2008dfc6e5.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case Audioplayer_1601909018_2008dfc6e5.REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case Audioplayer_1601909018_2008dfc6e5.REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case Audioplayer_1601909018_2008dfc6e5.REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Each sound type is set only when the first result is granted. The pending request is cleared
	 * in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case Audioplayer_1601909018_2008dfc6e5.REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case Audioplayer_1601909018_2008dfc6e5.REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Builds a managed dialog once per id. The info view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState. Cancelling the progress dialog cancels a running
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case Audioplayer_1601909018_2008dfc6e5.DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
						null
				);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;

			case Audioplayer_1601909018_2008dfc6e5.DIALOG_DOWNLOADING: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(DIALOG_DOWNLOADING);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown, including after recreation. It fills the info
	 * dialog from the trackInfo fields, or, for the progress dialog, starts the fetch for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						{
							TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
							if (titleTextView != null) {
								boolean hasTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0);
								if (hasTitle) {
									titleTextView.setText(trackInfoTitle);
								} else {
									titleTextView.setText(getString(R.string.track_has_no_title));
								}
							}
						}

						{
							// The artist, album, year, stream and description sections each show
							// their heading, line and text only when the field is non-empty.
							// Otherwise all three are hidden.
							View headingView = trackInfoView.findViewById(R.id.artist_heading);
							View lineView = trackInfoView.findViewById(R.id.artist_line);
							TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
							if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
								if (headingView != null) {
									headingView.setVisibility(View.VISIBLE);
								}
								if (lineView != null) {
									lineView.setVisibility(View.VISIBLE);
								}
								if (textView != null) {
									textView.setText(trackInfoArtist);
									textView.setVisibility(View.VISIBLE);
								}
							} else {
								if (headingView != null) {
									headingView.setVisibility(View.GONE);
								}
								if (lineView != null) {
									lineView.setVisibility(View.GONE);
								}
								if (textView != null) {
									textView.setVisibility(View.GONE);
								}
							}
						}

						{
							View headingView = trackInfoView.findViewById(R.id.album_heading);
							View lineView = trackInfoView.findViewById(R.id.album_line);
							TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
							if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
								if (headingView != null) {
									headingView.setVisibility(View.VISIBLE);
								}
								if (lineView != null) {
									lineView.setVisibility(View.VISIBLE);
								}
								if (textView != null) {
									textView.setText(trackInfoAlbum);
									textView.setVisibility(View.VISIBLE);
								}
							} else {
								if (headingView != null) {
									headingView.setVisibility(View.GONE);
								}
								if (lineView != null) {
									lineView.setVisibility(View.GONE);
								}
								if (textView != null) {
									textView.setVisibility(View.GONE);
								}
							}
						}

						{
							View headingView = trackInfoView.findViewById(R.id.year_heading);
							View lineView = trackInfoView.findViewById(R.id.year_line);
							TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
							if (trackInfoYear != null && trackInfoYear.length() > 0) {
								if (headingView != null) {
									headingView.setVisibility(View.VISIBLE);
								}
								if (lineView != null) {
									lineView.setVisibility(View.VISIBLE);
								}
								if (textView != null) {
									textView.setText(trackInfoYear);
									textView.setVisibility(View.VISIBLE);
								}
							} else {
								if (headingView != null) {
									headingView.setVisibility(View.GONE);
								}
								if (lineView != null) {
									lineView.setVisibility(View.GONE);
								}
								if (textView != null) {
									textView.setVisibility(View.GONE);
								}
							}
						}

						{
							View headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
							View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
							TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
							if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
								if (headingView != null) {
									headingView.setVisibility(View.VISIBLE);
								}
								if (lineView != null) {
									lineView.setVisibility(View.VISIBLE);
								}
								if (textView != null) {
									textView.setText(trackInfoShoutcast);
									textView.setVisibility(View.VISIBLE);
								}
							} else {
								if (headingView != null) {
									headingView.setVisibility(View.GONE);
								}
								if (lineView != null) {
									lineView.setVisibility(View.GONE);
								}
								if (textView != null) {
									textView.setVisibility(View.GONE);
								}
							}
						}

						{
							View headingView = trackInfoView.findViewById(R.id.description_heading);
							View lineView = trackInfoView.findViewById(R.id.description_line);
							TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
							if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
								if (headingView != null) {
									headingView.setVisibility(View.VISIBLE);
								}
								if (lineView != null) {
									lineView.setVisibility(View.VISIBLE);
								}
								if (textView != null) {
									textView.setText(trackInfoDescription);
									textView.setVisibility(View.VISIBLE);

									// The scroll is posted so it runs after the description is
									// laid out, restoring the saved offset.
									final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
									if (scrollView != null) {
										scrollView.post(new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
									}
								}
							} else {
								if (headingView != null) {
									headingView.setVisibility(View.GONE);
								}
								if (lineView != null) {
									lineView.setVisibility(View.GONE);
								}
								if (textView != null) {
									textView.setVisibility(View.GONE);
								}
							}
						}
					}
				}
			}
			break;

			case DIALOG_DOWNLOADING: {
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null) {
					// A live stream whose URL is not known to be bad gets a stream-info lookup. A
					// known-bad URL opens the dialog at once with empty info.
					if (audioItem.type.isLiveStream()) {
						if (shouldFetchStreamInfo(audioItem.url)) {
							pendingTrackInfoItem = audioItem;
							DownloadCallback callback = new DownloadCallback(audioItem);
							StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(audioItem.url);
						} else {
							summonTrackInfoDialog(audioItem, StreamInfo.empty());
						}
					} else {
						pendingTrackInfoItem = audioItem;
						TrackInfoCallback callback = new TrackInfoCallback(audioItem);
						// Assets are read through a file descriptor, and any other track is
						// fetched from its URL. Both report to TrackInfoCallback.
						if (audioItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;

							try {
								String fileName = audioItem.url;
								String assetsFolder = playlist != null ? playlist.folder
										: "Audioplayer_1601909018_2008dfc6e5/playlist_6";
								// Asset tracks are opened relative to the playlist's asset folder
								// when one is set. A restored dialog can come before the playlist,
								// whose folder is this screen's asset folder.
								if (assetsFolder != null && !"".equals(assetsFolder)) {
									// For example, folder "f" and file "a.mp3" give "f/a.mp3".
									fileName = assetsFolder + "/" + fileName;
								}

								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
							} catch (IOException e) {
								// If the asset cannot be opened, the progress dialog is removed
								// and only the item's title and description are shown.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new FallbackRunnable(audioItem));
								}
							}
						} else {
							MetadataFetcher fetcher = new MetadataFetcher(callback);
							trackInfoTask = fetcher;
							fetcher.execute(audioItem.url);
						}
					}
				} else {
					// With no pending item, the progress dialog is removed and an error toast shown.
					if (handler != null) {
						handler.post(new ErrorRunnable());
					}
				}
			}
			break;
		}
	}

	/**
	 * Forwards stream-info results to the dialog and keeps the stream URL of some failed lookups.
	 */
	class DownloadCallback implements StreamInfoTask.Listener {
		protected AudioItem audioItem;

		public DownloadCallback(AudioItem audioItem) {
			super();
			this.audioItem = audioItem;
		}

		@Override
		public void onStreamInfo(StreamInfo streamInfo) {
			// The result goes through summonTrackInfoDialog, which closes the progress dialog on
			// the Handler.
			summonTrackInfoDialog(audioItem, streamInfo);
		}

		@Override
		public void onError(String url, int code) {
			// Only these two codes keep the URL in lastBadUrl; other codes leave the
			// previous value in place.
			if (code == StreamInfoTask.ERROR_NO_INFO || code == StreamInfoTask.ERROR_UNREACHABLE) {
				lastBadUrl = url;
			}
		}
	}

	/**
	 * Shows the file's tags, or blank tags when none could be read.
	 */
	class TrackInfoCallback implements TrackInfoListener {
		protected AudioItem audioItem;

		public TrackInfoCallback(AudioItem audioItem) {
			super();
			this.audioItem = audioItem;
		}

		@Override
		public void onTrackInfo(TrackInfo trackInfo) {
			// Closes the progress dialog, then fills the dialog fields. A null result leaves
			// artist, album and year blank.
			removeDialog(DIALOG_DOWNLOADING);
			trackInfoTask = null;
			trackInfoTitle = audioItem.title;
			if (trackInfo != null) {
				trackInfoArtist = trackInfo.artist;
				trackInfoAlbum = trackInfo.album;
				trackInfoYear = trackInfo.year;
			} else {
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
			}
			trackInfoShoutcast = "";
			trackInfoDescription = audioItem.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			pendingTrackInfoItem = null;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Shows the track info dialog using only the item's title and description.
	 */
	class FallbackRunnable implements Runnable {
		protected AudioItem audioItem;

		public FallbackRunnable(AudioItem audioItem) {
			super();
			this.audioItem = audioItem;
		}

		@Override
		public final void run() {
			removeDialog(DIALOG_DOWNLOADING);
			trackInfoTitle = audioItem.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = audioItem.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the progress dialog and tells the user the track info could not be fetched.
	 */
	class ErrorRunnable implements Runnable {
		@Override
		public final void run() {
			removeDialog(DIALOG_DOWNLOADING);
			Toast.makeText(Audioplayer_1601909018_2008dfc6e5.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

}
