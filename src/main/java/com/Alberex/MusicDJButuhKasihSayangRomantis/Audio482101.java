/*
 * An Android screen that lists a fixed set of audio tracks and drives a separately running audio
 * service, which does the actual playback. The track list comes either straight from resource
 * arrays or from a playlist manager service, which loads, expands and saves it in the background.
 * The manager hands the list back through a static slot and announces it with local broadcasts,
 * and PlaylistManagerReceiver then makes it the shared `playlist` field. onStart binds the player
 * and registers the receivers, and onStop undoes both. Between those two calls the player's state
 * broadcasts keep the controls current. A long press on a track offers ringtone setting, sharing,
 * track info dialogs and cache actions.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the control buttons, and it is also the row click and
 * context menu listener that refreshAdapter hands to the PlaylistAdapter. As a result, row taps
 * end in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio482101 extends AndromoActivity
					  implements View.OnClickListener,
					             PlaylistAdapter.ItemClickListener,
					             PlaylistAdapter.ContextMenuListener {
	/**
	 * This helper is static, so every instance shares it. Only isParentReachable uses it, to test
	 * whether the material theme is active.
	 */
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();
	
	// Activity instance variables
	int appNameResId = -1;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
	 * in the instance state, and it is compared with the no_track string to decide whether a title
	 * may be replaced or cleared.
	 */
	private String statusText;
	/**
	 * Set only when the toolbar swatch is not white. That colour is then used as the background of
	 * the player controls.
	 */
	private int toolbarColor;
	
	// Service instance variables
	private AudioService playerService;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. playTrack uses it to
	 * choose between binding and just redrawing the controls.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, before the connection arrives. This stops onStart and
	 * playTrack from binding twice, and it tells onStop that unbindService must be called.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * A null value means the receiver is not registered. onStart creates and registers the
	 * receiver only when this is null, and onStop unregisters it and clears the field.
	 */
	private AudioServiceReceiver playerReceiver;
	
	// Cache related instance variables
	private AudioCacheService cacheService;
	/**
	 * Tracks the cache service binding. The cacheService reference itself is not cleared on
	 * disconnect.
	 */
	private boolean cacheBound;
		
	// Ringtone instance variables
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * The ringtone request type, carried through the confirm dialogs, the system settings screen
	 * and the permission result. Those callbacks read this field instead of a parameter. A value
	 * of -1 means nothing is pending, and each path that finishes or abandons a request resets it
	 * to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * The playlist index of the track that a pending ringtone, notification or alarm request
	 * applies to. It is set and cleared together with pendingRequestCode.
	 */
	private int pendingTrackIndex = -1;
	
	// Playlist manager instance variables
	private PlaylistManagerReceiver playlistReceiver;
	
	// Intent broadcast manager object
	private LocalBroadcastManager broadcastManager;
		
	// Playlist manager related instance variables
	private static boolean autoPlayEnabled = true;
	/**
	 * True only on a fresh launch that did not come from a notification. Whichever of
	 * refreshAdapter or onServiceConnected first has both a playlist and a service uses this flag
	 * to start track 0, and then clears it.
	 */
	private boolean autoStartPending;
	/**
	 * The track to start automatically, taken from the "AutoPlayTrack" intent extra; -1 means
	 * none. When set, it wins over autoStartPending and is consumed the same way.
	 */
	private int autoPlayIndex = -1;
	/**
	 * True when the playlist is built through the playlist manager rather than directly in
	 * onCreate. It decides whether onStop saves and onRestart reloads, and it is kept in the saved
	 * instance state.
	 */
	private boolean playlistExpandable;
	
	// Blinker timer object
	private final Handler mainHandler = new Handler();
	/**
	 * Each tick of the blinker flips the current time view between visible and invisible.
	 * startBlinker runs it while the player is paused, and showCurrentTime stops it and forces the
	 * view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is only looked up lazily by setCurrentTimeText, so it can still be
			// null when the first tick arrives.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Holds the visibility that the next blinker tick will apply, so the first tick after a start
	 * shows the view as invisible.
	 */
	private boolean blinkVisible = false;
	
	// Cache sync task instance variable
	private CacheSyncTask cacheSyncTask;
	
	// Configuration change related instance variables
	private boolean retainingInstance;
	
	// Playlist adapter related instance variables
	protected RecyclerView recyclerView;
	/**
	 * Used to save and restore the index of the first fully visible row across pauses and playlist
	 * refreshes.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Playlist menu related instance variables
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh spinner that came before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshItem has been found, and the value is also saved
	 * with the instance state.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether the refresh menu item is kept in the options menu. It is true only when the
	 * playlist can be expanded.
	 */
	private boolean needRefresh;
		
	// Playlist related instance variables
	private Playlist playlist;
	/**
	 * Read from the podcast preferences each time onStart runs.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi playerHandle;
	
	// Stream info instance variables
	boolean showingTrackInfo;
	/**
	 * The inflated content of the track info dialog. onPrepareDialog fills it from the trackInfo
	 * fields, and onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The vertical scroll of the track info dialog. It is saved with the instance state and
	 * reapplied after the description has been laid out.
	 */
	int trackInfoScrollY;
	/**
	 * This field and the trackInfo string fields after it hold the text shown in the track info
	 * dialog. fillTrackInfo fills them, and they are saved and restored with the instance state so
	 * that a recreated dialog can be redrawn without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * A URL for which stream info is not fetched. It is volatile, so a value written on any thread
	 * is visible to the main-thread reads in shouldFetchStreamInfo.
	 */
	volatile String lastBadUrl;
	/**
	 * The item whose track info is being fetched. It is saved as a parcelable, and finding it
	 * after recreation marks the start as a rotation so the playlist load uses a zero max age.
	 */
	AudioItem pendingItem;
	
	// Metadata task
	MetadataTask metadataTask;
	
	// Playlist related objects
	private static final String STATE_FILENAME = "Audio482101_playlist.json";
	/**
	 * 86,400,000 ms, which is 24 hours, passed as the maximum age of a saved playlist that a load
	 * accepts. onCreate passes 0 instead while a track info dialog is being restored.
	 */
	private static final long MAX_LOAD_AGE_MILLISECS = 86400000L;
	/**
	 * The asset folder for the bundled tracks. It serves as the expander's file path and as the
	 * fallback folder when asset track info is opened before any playlist exists.
	 */
	private static final String AUDIO_FILE_FOLDER = "Audio482101/playlist_3";
	
	// Player controls related instance variables
	private SeekBar seekBar;
	/**
	 * These view fields are filled lazily by the methods that use them. onStop clears titleView
	 * and seekBar so that they are looked up again after the layout comes back.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
		
	// File storage permission request codes
	private static final int REQUEST_TYPE_RINGTONE = 1;
	private static final int REQUEST_TYPE_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_TYPE_ALARM_SOUND = 3;
	
	// Write settings request code
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
	
	// Dialog ids
	static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Together with TRACK_INFO_DIALOG, the ids passed to showDialog and removeDialog. A progress
	 * dialog with this id stays up while track info is fetched.
	 */
	static final int GETTING_TRACK_INFO_DIALOG = 3;
	
	// Context menu groups
	private static final int RINGTONE_GROUP = 1;
	/**
	 * Context menu group ids select the action in onContextItemSelected. The item id of each entry
	 * carries the track index instead.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int PROPERTIES_GROUP = 6;
	private static final int AUTOPLAY_CACHE_GROUP = 11;
	private static final int CACHE_GROUP = 12;
	private static final int ERROR_CACHE_GROUP = 13;
	private static final int PLAY_AUTO_ITEM_GROUP = 14;
	private static final int PLAY_MANUAL_ITEM_GROUP = 15;
	private static final int PLAY_CONTROL_GROUP = 16;
	private static final int STOP_CONTROL_GROUP = 17;
	private static final int RESET_CONTROL_GROUP = 18;
	private static final int REMOVE_CACHE_GROUP = 19;
	
	// General purpose members
	private Toast toast = null;
	/**
	 * A starting value for the control colour that applyThemeColors, called from onCreate,
	 * replaces.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	
	// General purpose flags
	private boolean ringtoneAllowed = true;
	/**
	 * These permission flags decide which context menu entries are added and whether the selected
	 * action runs. No code here changes them.
	 */
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareActionEnabled = true;
	/**
	 * Read once in onCreate from the default display.
	 */
	private int displayRotation = -1;
	
	/*
	 * Builds the "listening to" text for the specified audio item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				String description = trackTitle;
				// Any present parts are added in the order album, artist, year, with commas
				// between them. For example, title "Song" with no album, artist "Band" and year
				// "1999" gives "Song (Band, 1999)", and with album "LP" as well it gives "Song
				// (LP, Band, 1999)".
				if (haveAlbum || haveArtist || haveYear) {
					description = trackTitle + " (";
					if (haveAlbum) {
						description += album;
						if (haveArtist) {
							description += ", " + artist;
						}
						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveArtist) {
						description += artist;
						if (haveYear) {
							description += ", " + year;
						}
					} else if (haveYear) {
						description += year;
					}
					description += ")";
				}
				// A shareable URL is appended after a space, so the shared text also carries the
				// link.
				if (item.isUrlShareable()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.url;
				}
				nowPlayingText = description;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.url;
				}
			}
		}
		// The listening_to wrapper is applied only to a non-empty result. An empty string
		// therefore tells the share callers to fall back to the app name text.
		if (nowPlayingText.length() > 0) {
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		}
		return nowPlayingText;
	}
	
	/*
	 * To set a ringtone or notification sound, the app must have permission
	 * to write to external storage (as well as permission to modify system
	 * settings, which is checked for by canWriteSettings() and handled by
	 * requestWriteSettings()). This method should be called by all the file
	 * storage permission request handlers.
	 */
	private void requestStoragePermission(int requestType,
			final int trackIndex) {
		// The request is stored before any dialog appears, because the dialog listeners and
		// onRequestPermissionsResult run later and read these fields rather than the parameters.
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, the confirm dialog is shown first, and the
			// permission is requested only from its positive button, using the stored request
			// code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio482101.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								// Declining, or any other button, abandons the request, so a later
								// permission result cannot act on a stale track.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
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
				// The request type is used as the request code, so the result handler knows which
				// sound type to set for pendingTrackIndex.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			// With the permission already held, the sound is set at once and the pending state is
			// cleared, because no callback will follow.
			switch (requestType) {
			case REQUEST_TYPE_RINGTONE:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_TYPE_NOTIFICATION_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_TYPE_ALARM_SOUND:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/*
	 * Asks the user to allow modifying system settings, which is needed
	 * to set a ringtone, notification or alarm sound.
	 */
	private void requestWriteSettings(int requestType, int trackIndex) {
		// The request is stored first so that onActivityResult can continue it after the user
		// comes back from the system screen.
		pendingRequestCode = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Opens the write settings screen for this package. Its result comes
							// back under WRITE_SETTINGS_REQUEST_CODE, where canWriteSettings is
							// checked again before the storage permission step runs.
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse(
									"package:com.Alberex.MusicDJButuhKasihSayangRomantis"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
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
	
	/*
	 * Starts saving the playlist asynchronously.
	 */
	private void savePlaylist() {
		// The playlist to save is handed over through the manager's static current playlist slot
		// before the service starts, and the intent carries only the file name. Completion is
		// announced as a PLAYLIST_SAVED broadcast.
		Intent intent = new Intent(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.action.SAVE",
				null, this, Audio482101_PlaylistManager.class);
		intent.putExtra(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME",
				STATE_FILENAME);
		Audio482101_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);	
	}
	
	/*
	 * Starts loading the playlist asynchronously.
	 */
	private void startPlaylistLoad(long maxAgeMillisecs) {
		// The result arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which
		// makes the receiver expand the list from resources instead. A max age of 0 is passed
		// while a dialog is restored after recreation.
		Intent intent = new Intent(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.action.LOAD",
				null, this, Audio482101_PlaylistManager.class);
		intent.putExtra(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME",
				STATE_FILENAME);
		intent.putExtra(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}
	
	/*
	 * The stream information is optional. If not provided, the track info
	 * view is filled in as much as possible with the available information
	 * in the audio item.
	 */
	private static void fillTrackInfo(Audio482101 activity,
			AudioItem item, StreamInfo streamInfo) {
		// The stream status text stays empty unless real stream info is given. StreamInfo.empty()
		// is compared by identity, so only that exact instance counts as no info.
		String shoutcast = "";
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			 String lineSeparator =
					System.getProperty("line.separator");
			 // A non-empty stream title is added below the item title after two line separators,
			 // so the dialog shows the station entry and the current song together.
			 if (streamInfo.getTitle().length() > 0) {
				 activity.trackInfoTitle =
						 item.title + lineSeparator + lineSeparator +
						 streamInfo.getTitle();
			 } else {
				 activity.trackInfoTitle = item.title;
			 }
			 // Builds five lines: online or offline depending on whether the status is non-zero,
			 // current and unique listeners, peak listeners, max listeners, and bitrate.
			 shoutcast =
					 activity.getString(
							 streamInfo.status != 0 ?
							 R.string.metadata_status_online :
							 R.string.metadata_status_offline) +
							 lineSeparator +
					 activity.getString(
							 R.string.metadata_current_listeners,
							 streamInfo.currentListeners, streamInfo.uniqueListeners) +
							 lineSeparator +
					 activity.getString(
							 R.string.metadata_peak_listeners,
							 streamInfo.peakListeners) +
							 lineSeparator +
					 activity.getString(
							 R.string.metadata_max_listeners,
							 streamInfo.maxListeners) +
							 lineSeparator +
					 activity.getString(
							 R.string.metadata_bitrate,
							 streamInfo.bitrate);
		} else {
			activity.trackInfoTitle = item.title;
		}
		// Artist, album, year and description always come from the item itself, whether or not
		// stream info was given.
		activity.trackInfoShoutcast = shoutcast;
		activity.trackInfoArtist = item.artist;
		activity.trackInfoAlbum = item.album;
		activity.trackInfoYear = item.year;
		activity.trackInfoDescription = item.description;
	}
	
	/*
	 * Shows the track info dialog for the specified item on the main thread.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamInfo streamInfo) {
		// The lookup is over once this runs, so the task and pending item are dropped. The
		// progress dialog's cancel listener and onSaveInstanceState then find nothing left to
		// cancel or save.
		clearTrackInfoTask();
		clearPendingTrackInfoItem();
		if (mainHandler != null) {
			// Posting to the main handler lets a caller on any thread hand off the dialog work,
			// which touches views and dialogs.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown.
					// showingTrackInfo is set before showDialog so that onPrepareDialog fills the
					// view.
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					fillTrackInfo(Audio482101.this, item, streamInfo);
					resetTrackInfoScroll();
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					shouldFetchStreamInfo(item.url);
				}
			});
		}
	}
	
	/*
	 * The lookup has ended: the running metadata task is forgotten.
	 */
	void clearTrackInfoTask() {
		metadataTask = null;
	}
	
	/*
	 * No item is waiting for its track info any more.
	 */
	void clearPendingTrackInfoItem() {
		pendingItem = null;
	}
	
	/*
	 * The track info dialog shows new fields, so it opens scrolled to the top.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}
	
	/*
	 * Updates the visual appearance of the shuffle indicator button.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		// shuffle indicator
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		// Shuffle keeps the current icon and uses the primary colour. Sequential and any other
		// mode reset the icon and use the secondary colour. The default branch applies its filter
		// itself and returns, with the same result as the break path.
		if (shuffleIndicator != null) {
			int indicatorColor;
			switch (shuffleMode) {
			case SHUFFLE:
				indicatorColor = primaryColor;
				break;
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorColor = secondaryColor;
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				indicatorColor = secondaryColor;
				shuffleIndicator.setColorFilter(indicatorColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffleIndicator.setColorFilter(indicatorColor,
					PorterDuff.Mode.SRC_IN);
		}
	}
	
	/*
	 * Sets the shuffle mode for the playlist and audio service.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
			final String toastText) {
		// The activity's list and the service's list are updated separately, because they can be
		// different objects playing different lists.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (playerService != null) {
			Playlist p = playerService.getPlaylist();
			if (p != null) {
				p.shuffleMode = shuffleMode;
				if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
					// The service's list is reshuffled only when it does not share its order with
					// the local list, which was just shuffled above.
					if (playlist == null || !p.sharesOrderWith(playlist)) {
						p.shuffle();
					}
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// The mode is stored under PLAYLIST_MODE as the enum name, so getSavedShuffleMode can turn
		// it back with valueOf. commit writes it before the method returns.
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"PLAYLIST_MODE",
					shuffleMode.name());
				editor.commit();
			}
		}
		// The toast is optional. The options menu passes null, while the indicator button passes
		// text.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/*
	 * Updates the visual appearance of the repeat indicator button.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		// repeat indicator
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int indicatorColor;
			// For ALL_TRACKS, the filter set from colorPrimary is replaced by the SRC_IN filter at
			// the end, so the visible colour is primaryColor, as it is for ONE_TRACK. OFF uses
			// secondaryColor.
			switch(repeatMode) {
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this,
						R.attr.colorPrimary));
				indicatorColor = primaryColor;
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				indicatorColor = primaryColor;
				break;
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorColor = secondaryColor;
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorColor = secondaryColor;
				repeatIndicator.setColorFilter(indicatorColor,
						PorterDuff.Mode.SRC_IN);
				return;
			}
			repeatIndicator.setColorFilter(indicatorColor,
					PorterDuff.Mode.SRC_IN);
		}
	}
	
	/*
	 * Sets the repeat mode for the playlist and audio service.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// The service is updated first, then the local list, the indicator and the saved
		// REPEAT_MODE preference, so every reader sees the same mode.
		if (playerService != null) {
			playerService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPlaylistPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
					"REPEAT_MODE",
					repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void showConfirmDialog(String message, 
			DialogInterface.OnClickListener confirmListener,
	  		DialogInterface.OnCancelListener cancelListener) {
		// One listener handles both buttons and tells them apart by its `which` argument. Back or
		// an outside touch goes to the cancel listener instead, which is why callers reset their
		// pending state in both listeners.
		AlertDialog confirmDialog = new AlertDialog.Builder(this)
			 .setMessage(message)
			 .setPositiveButton(android.R.string.ok, confirmListener)
			 .setNegativeButton(android.R.string.cancel, confirmListener)
			 .setOnCancelListener(cancelListener)
			 .create();
		confirmDialog.show();
	}
	
	/*
	 * Updates the play and pause buttons appropriately.
	 */
	private void updatePlayPauseButtons(boolean active) {
		// Pause is shown only when the caller reports activity and the service is playing this
		// activity's playlist. Otherwise play is shown, so exactly one of the two buttons is
		// visible whenever both views exist.
		boolean isPlayerActive = active && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayerActive) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayerActive) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private static boolean isCachedFile(
			Audio482101 activity,
			String filePath) {
		// Returns false when the cache service is not bound or the name is empty. Otherwise the
		// cache file name is mapped to a full path by the cache service and checked on disk.
		boolean cached = false;
		if (activity.cacheService != null &&
				filePath != null &&
				filePath.length() > 0) {
			File f = new File(activity.cacheService.getFilePath(filePath));
			cached = f.exists();
		}
		return cached;
	}
	
	/*
	 * Check if a download of HTML content should be done.
	 */
	private boolean shouldFetchStreamInfo(String url) {
		// A null URL is never fetched. Any other URL is fetched unless it equals lastBadUrl.
		return (url != null && !url.equals(lastBadUrl));
	}
	
	/*
	 * Shows a short toast message.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is created once and reused, with only its text changed for each
			// message.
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
	 * Marks trackIndex as current in the local list, reads the row's item from the adapter, gives
	 * the service this playlist and sends its play action with the index. If the adapter has no
	 * item at that index, or the service is unbound, nothing is sent.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter =
				(PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null && playerService != null) {
			playerService.setPlaylist(playlist);
			// A track the user picks resets the resume position and drops any pending resume, so an
			// earlier interrupted track does not take over.
			playerService.resumePosition = 0;
			playerService.setAutoResume(false);
			Intent actionIntent = new Intent(
					playerService.getPlayAction(),
					null,
					this,
					playerService.getClass());
			actionIntent.putExtra(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX",
					trackIndex);
			startService(actionIntent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// When the service is not yet bound, the same intent binds it. onServiceConnected then
			// refreshes the controls, and serviceBindRequested makes onStop unbind and stops
			// onStart from binding a second time.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(actionIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}
	
	/**
	 * statusText is stored even if the view cannot be found, so the text survives into the saved
	 * state and later updates.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	
	/**
	 * Asks the playlist manager to rebuild the automatic list from the track resource arrays. The
	 * expander settings are handed over through the static slot, and the resource ids go in the
	 * intent. The manager saves the result itself, because of SAVE_AFTER_EXPANDING, and reports
	 * PLAYLIST_EXPANDED or ERROR. Either broadcast hides the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio482101_PlaylistManager.class);
		Playlist.PlaylistExpander expander =
				new Playlist.PlaylistExpander(this);
		expander.filePath = AUDIO_FILE_FOLDER;
		expander.playlistType = Playlist.PlaylistType.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio482101_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio482101_track_files);
		intent.putExtra(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio482101_track_titles);
		intent.putExtra(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio482101_track_descriptions);
		intent.putExtra(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio482101_track_types);
		intent.putExtra(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME",
				STATE_FILENAME);
		intent.putExtra(
				"com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		showRefreshMenu();
	}
	
	/*
	 * Refreshes the list contents and starts automatic playback
	 * after a new playlist is created.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		PlaylistAdapter adapter = null;
		// The adapter is created on the first call, with this activity as row click and context
		// menu listener. Later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio482101);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The saved scroll position is reapplied after each refresh.
		restoreListPosition();
		// Automatic start needs both the playlist and the bound service. If either is missing the
		// flags are kept, and onServiceConnected consumes them instead.
		if (playlist != null && playerService != null) {
			if (autoPlayIndex >= 0) {
				Playlist p = playerService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(p);
				// A track starts only if the player is stopped, or paused on a different list. For
				// example, a player paused on this same list keeps its paused track rather than
				// being restarted.
				if (playerService.isStopped() ||
						(playerService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (autoStartPending) {
				Playlist p = playerService.getPlaylist();
				boolean isSamePlaylist = playlist.isSameAs(p);
				if (playerService.isStopped() ||
						(playerService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
			} else {
				// Returns without touching autoStartPending when neither an index nor a pending
				// start is present.
				return;
			}
			autoStartPending = false;
		}
	}
	
	/*
	 * Gets the shared preferences for this application.
	 */
	private SharedPreferences getPlaylistPrefs() {
		// Both the shuffle and the repeat mode live in this one preferences file. List position
		// uses the activity's own getPreferences file instead.
		SharedPreferences prefs = getSharedPreferences(
			"com.Alberex.MusicDJButuhKasihSayangRomantis.AudioActivity", MODE_PRIVATE);
		return prefs;
	}
	
	/*
	 * Returns the saved shuffle mode, falling back to the mode of the
	 * playlist or of the player service.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// getSavedShuffleMode returns null only when the preferences object is null, and otherwise
		// defaults to SEQUENTIAL. So the fallback to the list, the service or SEQUENTIAL applies
		// only when no preferences are available.
		Playlist.ShuffleMode mode = getSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (playerService != null) {
					mode = playerService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}
	
	/*
	 * Returns the saved repeat mode, falling back to the mode of the
	 * playlist or of the player service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// As with the shuffle mode, the saved value wins. The fallbacks to the list, the service
		// or OFF apply only when no preferences object is returned.
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (playerService != null) {
					mode = playerService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}
	
	/*
	 * Gets the playlist shuffle state from the shared preferences object.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		// valueOf needs the stored text to be an exact constant name. setShuffleMode writes it
		// with name(), and the default given is SEQUENTIAL's name.
		SharedPreferences prefs = getPlaylistPrefs();
		return (prefs != null ?
				Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null);
	}
	
	/*
	 * Gets the repeat mode from the shared preferences object.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		// The stored text is turned back with valueOf. setRepeatMode writes it with name(), and
		// OFF is the default.
		SharedPreferences prefs = getPlaylistPrefs();
		return (prefs != null ?
				Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE",
					Playlist.RepeatMode.OFF.name())) :
				null);
	}
	
	private void restoreListPosition() {
		// Reads "listIndex" from the activity-private preferences written by saveListPosition,
		// defaulting to the top row, 0.
		SharedPreferences state = getPreferences(MODE_PRIVATE);
		if (state != null) {
			int firstItemIndex = state.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItemIndex);
			}
		}
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when no row is fully visible. The player
			// state and current track index are stored next to it when a playlist exists.
			int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstItemIndex == RecyclerView.NO_POSITION) {
				firstItemIndex = 0;
			}
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) {
				SharedPreferences.Editor stateEditor = state.edit();
				if (stateEditor != null) {
					stateEditor.putInt("listIndex", firstItemIndex);
					if (playlist != null) {
						stateEditor.putString("playerState",
								playlist.playerState.name());
						stateEditor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					stateEditor.commit();
				}
			}
		}
	}
	
	/**
	 * Reconciles the service with a freshly loaded or expanded list p. Nothing happens when the
	 * service or p is missing. When the service holds a list, p is made to point at the service's
	 * current item and takes the service's state. Finally the service adopts p, unless it is
	 * playing some other list.
	 */
	private static void applyLoadedPlaylist(Audio482101 activity, Playlist p) {
		if (activity.playerService == null || p == null) {
			return;
		}
		Playlist playlist = activity.playerService.getPlaylist();
		if (playlist != null) {
			// Playlist comparisons below must see what the managers' threads wrote, which
			// prepareComparison() ensures.
			Playlist.prepareComparison();
			// If the service's list is not identical to the activity's previous list, p must at
			// least be the same list. Otherwise the service is playing something else and is left
			// alone.
			if (!playlist.isIdenticalTo(activity.playlist)) {
				if (!playlist.isSameAs(p)) {
					return;
				}
				// The service's own index is kept if it still names the service's current item.
				// Otherwise p is searched, first for the item and then for its URL. For example, a
				// track playing at index 3 that sits at index 5 after a reload gives index 5.
				int newCurrentIndex = playlist.getCurrentIndex();
				if (newCurrentIndex == -1 ||
						!AudioItem.areSame(playlist.getItem(newCurrentIndex),
								activity.playerService.getCurrentItem())) {
					newCurrentIndex = -1;
					AudioItem serviceItem = activity.playerService.getCurrentItem();
					if (serviceItem != null) {
						newCurrentIndex = p.indexOf(serviceItem);
						if (newCurrentIndex == -1) {
							newCurrentIndex = p.indexOfUrl(serviceItem.url);
						}
					}
				}
				// A failed search (-1) is not valid, so p keeps its own current index.
				if (p.isValidIndex(newCurrentIndex)) {
					p.setCurrentIndex(newCurrentIndex);
				}
			}
			// Copies the service's player state onto p, so the list rows show whether the current
			// track is playing, paused or stopped.
			p.playerState = activity.playerService.getState();
		}
		activity.playerService.setPlaylist(p);
		// A new playlist starts with no resume position.
		activity.playerService.resumePosition = 0;
	}
	
	private static void resetPlaybackProgress(Audio482101 activity) {
		// Static and given the activity explicitly. The seek bar is looked up only when it has not
		// been cached yet.
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar)activity.
					findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}
	
	/*
	 * Indicates whether the player service is playing
	 * the playlist owned by this activity.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean isPlayingThisPlaylist = false;
		// False when either side is missing. Otherwise isSameAs decides, so a different object
		// holding the same list still counts.
		if (playerService != null && playlist != null) {
			Playlist p = playerService.getPlaylist();
			if (playlist.isSameAs(p)) {
				isPlayingThisPlaylist = true;
			}
		}
		return isPlayingThisPlaylist;
	}
	
	private boolean canWriteSettings() {
		// From API level 23 (M) the system write settings grant is checked at run time. Older
		// versions need no grant and always report true.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
				Settings.System.canWrite(this) : true);
	}
	
	private boolean hasPhoneRadio() {
		// Assumes a radio when no TelephonyManager is available. Only PHONE_TYPE_NONE counts as
		// having none.
		boolean hasRadio = true;
		TelephonyManager phoneManager =
				(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (phoneManager != null) {
			hasRadio = (phoneManager.getPhoneType() !=
					TelephonyManager.PHONE_TYPE_NONE);
		}
		return hasRadio;
	}
	
	/**
	 * Maps the three RingtoneManager types to display strings and throws for any other value. The
	 * callers here pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int index = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			index = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			index = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			index = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(index);
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}
	
	private static String getAnalyticsEventName() {
		// Lower-casing the fixed text gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/*
	 * Runs a service to set the appropriate ringtone or notification sound.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// The checks run in order: external storage mounted, playlist present, valid index, not a
		// live stream, and, for ringtones only, a phone radio. Each failure shows a long toast.
		// When all pass, SetRingtoneService gets the item, the playlist folder and the type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Audio482101.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio482101.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio482101.this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_ITEM",
							item);
					intent.putExtra(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio482101.this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio482101.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void showRefreshMenu() {
		// If the options menu has not created the refresh item yet, the request is remembered in
		// refreshPending, and onCreateOptionsMenu shows the spinner later.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}
	
	private void hideRefreshMenu() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		// The pending flag is cleared even when there is no item, so a later menu creation does
		// not show a spinner for finished work.
		refreshPending = false;
	}
	
	private void startBlinker() {
		if (blinker != null) {
			blinker.start();
		}
	}
	
	private void showCurrentTime() {
		if (blinker != null) {
			if (currentTimeView != null) {
				// Stopping the blinker alone could leave the time hidden mid-blink, so the view is
				// forced visible.
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	
	/*
	 * Updates the player controls on the local thread.
	 */
	private void updateControls() {
		// The seek bar is looked up again on each call because onStop clears it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Live values are shown only when the service is playing this activity's list.
			// Otherwise the controls fall back to an idle state.
			if (playerService != null && isPlayingThisPlaylist()) {
				// seek bar
				seekBar.setEnabled(true);
				if (playerService.isReady()) {
					seekBar.setMax(playerService.getDuration());
					// The title is replaced only when it was never set or still shows the no-track
					// placeholder, so text from broadcasts or errors stays.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getNowPlayingText());
					}
					String timeText;
					// A position of -1 means unknown, shown as 0:00 with an empty bar. The
					// duration follows the same rule.
					int pos = playerService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeText = TimeFormatter.format(pos);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int dur = playerService.getDuration();
					if (dur != -1) {
						timeText = TimeFormatter.format(dur);
					} else {
						timeText = "0:00";
					}
					setTotalTimeText(timeText);
					// Progress polling starts only while playing. The updater then reposts itself
					// every 1000 ms.
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is installed on each call. Only drags by the user seek, and only
				// when this list is playing. The time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && playerService != null) {
							if (isPlayingThisPlaylist()) {
								playerService.seekTo(progress);
							}
							// update the player position to reflect forward/rewind
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					});
				// play and pause buttons
				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				// player position
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showCurrentTime();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Keeps the seek bar and time label in step with the service once a second. It stops as soon
	 * as the service is no longer playing, because it is then not reposted.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (playerService != null) {
				if (seekBar != null) {
					int pos = playerService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	@Override
	public void onItemClick(int index) {
		// A negative index, such as a row with no adapter position, is ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The item id of every entry is the track index, and the group id is the action, as
		// decoded in onContextItemSelected. Invalid indexes add nothing.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(PROPERTIES_GROUP, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices with a phone radio, because setRingtone
		// refuses ringtones without one.
		if (ringtoneAllowed && hasPhoneRadio()) {
			menu.add(RINGTONE_GROUP, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(NOTIFICATION_GROUP, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(ALARM_GROUP, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(SHARE_GROUP, index, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio482101_activity_title);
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
		// The parent screen counts as reachable only when the material theme is active.
		return themeHelper.isTheme(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Receives the player service's local broadcasts and keeps the controls in step with them.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored completely unless the service is playing this activity's
			// list, so another screen's playback leaves these controls alone.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.STATE");
				switch (AudioService.PlayerState.valueOf(stateName)) {
				// While preparing, the controls show the new title, the pause button and a zero
				// time, before any position is known.
				case Preparing:
					if (playerService != null) {
						setTrackTitle(
								playerService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showCurrentTime();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Playing:
					updateControls();
					updatePlayPauseButtons(true);
					showCurrentTime();
					break;
				// On stop the progress is reset and the title cleared, unless it already shows the
				// no-track placeholder.
				case Stopped:
					resetPlaybackProgress(Audio482101.this);
					updatePlayPauseButtons(false);
					showCurrentTime();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// While paused the time label blinks. The Preparing, Playing and Stopped cases
				// stop the blinker through showCurrentTime.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinker();
					break;
				}
				// After every state change the rows are redrawn, so the playing, paused or stopped
				// marker moves with the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// update the title
				String nowPlayingText = intent.getStringExtra(
						"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. Non-empty text is blanked while the
				// player is stopped, matching the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (playerService != null &&
							playerService.getState() == AudioService.PlayerState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to update
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra(
						"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Listens for the ringtone service's success and error broadcasts. Both branches are empty, so
	 * neither result changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Handles the playlist manager's results: loaded, not loaded, expanded, saved and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Whether the service uses this list is decided before the local playlist is
				// replaced, because the test compares against the old list.
				boolean playerUsesPlaylist = (
					playerService != null &&
					(playerService.getPlaylist() == null ||
					playerService.getPlaylist().isSameAs(playlist)));
				// The user's current modes are read and reapplied, so a loaded list does not bring
				// back older shuffle or repeat settings.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager leaves the loaded list in its static slot, and the broadcast itself
				// carries no list.
				Playlist updatedPlaylist = Audio482101_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(Audio482101.this, playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is written back at once.
					savePlaylist();
					if (playerUsesPlaylist) {
						playerService.setPlaylist(playlist);
						playerService.resumePosition = 0;
					}
					updateControls();
					// When the service is paused on this list, the blinker restarts, since
					// updateControls does not start it.
					if (playerService != null &&
							isPlayingThisPlaylist() &&
							playerService.getState() == AudioService.PlayerState.Paused) {
						startBlinker();
					}
				}
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so one is built from the resource arrays.
				expandPlaylist();
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as after a load, except that no save is started here, since the
				// manager was asked to save after expanding. The refresh spinner is hidden
				// afterwards.
				boolean playerUsesPlaylist = (
					playerService != null &&
					(playerService.getPlaylist() == null ||
					playerService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio482101_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(Audio482101.this, playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playerUsesPlaylist) {
						playerService.setPlaylist(playlist);
						playerService.resumePosition = 0;
					}
				}
				hideRefreshMenu();
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only a failed expansion hides the spinner. Other error states leave it as it is.
				String stateName =
						intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS");
				boolean hideSpinner = false;
				if (stateName != null) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateName);
					switch (state) {
					case ERROR_EXPANDING:
						hideSpinner = true;
						break;
					default:
						break;
					}
					if (hideSpinner) {
						hideRefreshMenu();
					}
				}
			}
		}
	}
	
	/**
	 * Ready to receive cache service broadcasts, but its onReceive does nothing.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/*
	 * Interface to the connection with the player service. This is not used for starting
	 * the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service instance is reached through the binder's serviceRef, and a null result
			// is tolerated below.
			playerService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if (playerService != null &&
					isPlayingThisPlaylist() &&
					playerService.getState() == AudioService.PlayerState.Paused) {
				startBlinker();
			}
			// An empty or missing service list is replaced by this one. When the service already
			// holds the same list, the activity adopts the service's instance and shows it, so
			// both share one object and one current index.
			if (playlist != null && playerService != null) {
				Playlist p = playerService.getPlaylist();
				if (p == null || p.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);
				} else {
					if (playlist.isSameAs(p)) {
						playlist = p;
						playerService.resumePosition = 0;
						playerService.setAutoResume(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(p);
						}
					}
				}
				// As in the list refresh, a track starts only if the player is stopped, or paused
				// on a different list.
				boolean startsTrack = playerService.isStopped() ||
						(playerService.isPaused() && !playlist.isSameAs(playerService.getPlaylist()));
				// A pending index or pending start is consumed here whether or not a track
				// actually starts, so it fires at most once.
				if (autoPlayIndex >= 0) {
					if (startsTrack) {
						playTrack(autoPlayIndex);
					}
					autoPlayIndex = -1;
					autoStartPending = false;
				} else if (autoStartPending) {
					if (startsTrack) {
						playTrack(0);
					}
					autoStartPending = false;
				}
			}
			// Indicators are drawn only now, because the mode fallbacks may read the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared. playerService keeps its last reference until
			// onDestroy.
			serviceBound = false;
		}
	};
	
	/*
	 * Interface to the connection with the audio cache service. This is not used for starting
	 * the service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The shared cache file is selected before this screen's own cache file is merged in.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.switchTo("audio_cache.dat");
			cacheService.loadAndMerge("Audio482101_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playerHandle = null;
		}
	};
	
	/**
	 * Background pass that reconciles cache records with the files on disk and with the player
	 * state. It returns whether any record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio482101 activity;
		@Override
		protected final void onCancelled() {
			
		}
		@Override protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null &&
					activity.cacheService != null) {
				// Both settings are read once per run. With caching disabled, every file counts as
				// missing.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean downloadEnabled = CacheSettings.isAutoDownload();
				if (activity.playerService != null) {
					boolean isPlaylist = activity.playlist.isSameAs(
						activity.playerService.getPlaylist());
					// When the service plays another list, the current item is the empty item, so
					// no row counts as current.
					AudioItem currentItem =
						isPlaylist ? activity.playerService.getCurrentItem() :
						AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int k = 0; k < itemCount && !isCancelled(); k++) {
						AudioItem item = activity.playlist.getItem(k);
						if (item == null) {
							continue;
						}
						String trackKey = item.url;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.hasItem(trackKey)) {
							CacheItem cacheItem =
								activity.cacheService.getCacheItem(trackKey);
							// A record marked cached whose file is gone, or whose caching is
							// disabled, loses its cached flag.
							if (cacheItem.cached) {
								boolean fileExists =
									cacheEnabled &&
									isCachedFile(activity,
									cacheItem.fileName);
								if (!fileExists) {
									activity.cacheService.setItemFlag(
										trackKey,
										false);
									changed = true;
								}
							} else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists =
									cacheEnabled &&
									isCachedFile(activity,
									cacheItem.fileName);
								if (fileExists) {
									activity.cacheService.setItemFlag(
										trackKey,
										true);
								} else {
									activity.cacheService.setItemStatus(
										trackKey,
										CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState cacheState = cacheItem.state;
							// Queued entries start downloading only with auto-download on, and
							// only for downloadable tracks that are not live streams.
							if (downloadEnabled &&
									cacheState == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.url);
								}
							} else if ((cacheState ==
									CacheItem.CacheState.PLAYING ||
									cacheState ==
									CacheItem.CacheState.STREAMING) &&
									(!isPlaylist || !isCurrentItem)) {
								activity.cacheService.setItemStatus(
									trackKey,
									CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's record follows the service: streaming or playing
						// while playing, paused while paused.
						if (isPlaylist && isCurrentItem) {
							if (activity.playerService.isPlaying()) {
								activity.cacheService.setItemStatus(
									trackKey,
									activity.playerService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (activity.playerService.isPaused()) {
								activity.cacheService.setItemStatus(
									trackKey,
									CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a player service only the file checks above run, and no play state
					// is written.
					int itemCount = activity.playlist.size();
					for (int k = 0; k < itemCount && !isCancelled(); k++) {
						AudioItem item = activity.playlist.getItem(k);
						if (item == null) {
							continue;
						}
						String trackKey = item.url;
						if (activity.cacheService.hasItem(trackKey)) {
							CacheItem cacheItem =
								activity.cacheService.getCacheItem(trackKey);
							if (cacheItem.cached) {
								boolean fileExists =
									cacheEnabled &&
									isCachedFile(activity,
									cacheItem.fileName);
								if (!fileExists) {
									activity.cacheService.setItemFlag(
										trackKey,
										false);
									changed = true;
								}
							} else if (cacheItem.state ==
									CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists =
									cacheEnabled &&
									isCachedFile(activity,
									cacheItem.fileName);
								if (fileExists) {
									activity.cacheService.setItemFlag(
										trackKey,
										true);
								} else {
									activity.cacheService.setItemStatus(
										trackKey,
										CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}
		@Override protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean)result;
			// A cancelled task, as cancelled by onStop, leaves the list alone.
			if (isCancelled()) {
				return;
			}
			if (modified) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write settings screen. If the grant is now present, the stored request
		// continues to the storage permission step. Otherwise it is abandoned.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/*
	 * Handles click events from the player control and indicator buttons.
	 * Item clicks are handled by onItemClick().
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		// Play hands the service this list, clears the resume position and starts the current
		// track, or track 0 when there is no list.
		if (id == R.id.play) {
			if (playerService == null) {
				return;
			}
			playerService.setPlaylist(playlist);
			playerService.resumePosition = 0;
			Intent actionIntent = new Intent(
					playerService.getPlayAction(),
					null,
					this,
					playerService.getClass());
			actionIntent.putExtra(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX",
					(playlist != null ? playlist.getCurrentIndex() : 0));
			actionIntent.putExtra(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE",
					0);
			startService(actionIntent);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			if (playerService == null) {
				return;
			}
			Intent actionIntent = new Intent(
					playerService.getPauseAction(),
					null,
					this,
					playerService.getClass());
			startService(actionIntent);
		} else if (id == R.id.stop) {
			if (playerService == null) {
				return;
			}
			Intent actionIntent = new Intent(
					playerService.getStopAction(),
					null,
					this,
					playerService.getClass());
			startService(actionIntent);
		} else if (id == R.id.prev) {	
			if (isPlayingThisPlaylist()) {
				Intent actionIntent = new Intent(
						playerService.getPreviousAction(),
						null,
						this,
						playerService.getClass());
				startService(actionIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent actionIntent = new Intent(
						playerService.getNextAction(),
						null,
						this,
						playerService.getClass());
				startService(actionIntent);
			} else {
				if (playlist != null) {
					// As with previous, next is sent to the service only while it plays this list.
					// Otherwise the local list advances, with the MANUAL source.
					playlist.next(Playlist.ExpandSource.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between sequential and shuffle, with a toast for the new
			// state.
			Playlist.ShuffleMode mode =
				getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(
					Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(
					Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
			// toast each time.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case ONE_TRACK:
				setRepeatMode(
					Playlist.RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(
					Playlist.RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(
					Playlist.RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index set by onCreateItemContextMenu. Entries without a track
		// index, -1, go to the base class.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		// The write settings grant is asked for first when missing. Its result then leads on to
		// the storage permission, and only after both is the sound set.
		case RINGTONE_GROUP:
			if (ringtoneAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_TYPE_RINGTONE, trackIndex);
				} else {
					requestWriteSettings(REQUEST_TYPE_RINGTONE, trackIndex);
				}
			}
			break;
		case NOTIFICATION_GROUP:
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_TYPE_NOTIFICATION_SOUND, trackIndex);
				} else {
					requestWriteSettings(REQUEST_TYPE_NOTIFICATION_SOUND, trackIndex);
				}
			}
			break;
		case ALARM_GROUP:
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStoragePermission(REQUEST_TYPE_ALARM_SOUND, trackIndex);
				} else {
					requestWriteSettings(REQUEST_TYPE_ALARM_SOUND, trackIndex);
				}
			}
			break;
		// If the item yields no text, the shared line names the app instead. Missing items or
		// playlists show an error toast rather than sharing.
		case SHARE_GROUP:
			if (shareAllowed) {
				int errorMessage = 0;
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String nowPlayingText = buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to,
								AppInfo.getName(this, appNameResId)); 
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						errorMessage = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorMessage = R.string.error_no_playlist;
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				} else {
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
			break;
		// showDialog leads to onPrepareDialog, which starts the info fetch for pendingItem.
		case PROPERTIES_GROUP:
			if (playlist != null) {
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem != null) {
					pendingItem = currentItem;
					showDialog(GETTING_TRACK_INFO_DIALOG);
				}
			}
			break;
		// The cache service is called directly when bound. Otherwise it is started with a download
		// intent, with autoplay off.
		case CACHE_GROUP:
			Intent intent = null;
			if (playlist != null) {
				AudioItem cacheItem = playlist.getItem(trackIndex);
				if (cacheItem != null &&
						cacheItem.isDownloadable() &&
						!cacheItem.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.downloadFile(cacheItem.url);
					} else {
						intent = new Intent(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI",
							cacheItem.url);
						intent.putExtra(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY",
							false);
					}
				}
			}
			if (intent != null) {
				startService(intent);
			}
			break;
		// Downloads the track and plays it afterwards. The play intent and a playlist load intent
		// are wrapped as PendingIntents for the cache service to fire when the download ends.
		case AUTOPLAY_CACHE_GROUP:
			if (playlist != null) {
				AudioItem playItem = playlist.getItem(trackIndex);
				if (playItem != null &&
						playItem.isDownloadable() &&
						!playItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code, because Android treats
					// PendingIntents that differ only in extras as the same one.
					int requestCode = IdGenerator.next();
					Playlist p = playlist;
					String title = playItem.title;
					Intent actionIntent = new Intent(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.PLAY",
							null,
							this,
							AudioService.class);
					actionIntent.putExtra(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TRACK_INDEX",
							trackIndex);
					actionIntent.putExtra(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE",
							0);
					if (p != null) {
						actionIntent.putExtra(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_ID",
							p.id);
					}
					actionIntent.putExtra(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_MANAGER_PREFIX",
							Audio482101_PlaylistManager.getPrefix());
					if (title != null &&
							!title.isEmpty()) {
						actionIntent.putExtra(
								"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TITLE",
								title);
					}
					Intent loadIntent =
						Audio482101_PlaylistManager
							.createLoadIntent(this, STATE_FILENAME);
					PendingIntent loadListener =
							PendingIntent.getService(this,
								IdGenerator.next(),
								loadIntent,
								0);
					actionIntent.putExtra(
						"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYLIST_LOAD_INTENT",
						loadListener);
					PendingIntent playListener =
							PendingIntent.getService(this,
								requestCode,
								actionIntent,
								0);
					if (playListener != null) {
						if (cacheService != null) {
							cacheService.download(
								playItem.url,
								false,
								true,
								playListener);
						} else {
							Intent playIntent = new Intent(
								"com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							playIntent.putExtra(
								"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI",
								playItem.url);
							playIntent.putExtra(
								"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY",
								true);
							playIntent.putExtra(
								"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT",
								playListener);
							startService(playIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this,
							R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case REMOVE_CACHE_GROUP:
			Intent removeCacheIntent = null;
			if (playlist != null) {
				AudioItem removeItem = playlist.getItem(trackIndex);
				if (removeItem != null) {
					if (cacheService != null) {
						cacheService.deleteCache(removeItem.url);
					} else {
						removeCacheIntent = new Intent(
							"com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						removeCacheIntent.
							putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI",
							removeItem.url);
					}
				}
			}
			if (removeCacheIntent != null) {
				startService(removeCacheIntent);
			}
			break;
		case ERROR_CACHE_GROUP:
			if (playlist != null && cacheService != null) {
				AudioItem errorItem = playlist.getItem(trackIndex);
				if (errorItem != null) {
					cacheService.cancelDownload(errorItem.url);
				}
			}
			break;
		// Pause is sent only when the chosen row is the current track of the list the service is
		// playing.
		case PLAY_CONTROL_GROUP:
			Intent controlIntent = null;
			if (playerService != null &&
					playlist != null) {
				if (playlist.isSameAs(playerService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);
					controlIntent = new Intent(
							playerService.getPauseAction(),
							null,
							this,
							playerService.getClass());
				}
			}
			if (controlIntent != null) {
				startService(controlIntent);
			}
			break;
		// Stop follows the same rule as pause: only the current track of the playing list.
		case STOP_CONTROL_GROUP:
			controlIntent = null;
			if (playerService != null &&
					playlist != null) {
				if (playlist.isSameAs(playerService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);
					controlIntent = new Intent(
							playerService.getStopAction(),
							null,
							this,
							playerService.getClass());
				}
			}
			if (controlIntent != null) {
				startService(controlIntent);
			}
			break;
		// For the current track of the playing list, playback seeks to 0 and the stored value is
		// reset. For any other row, only the stored value is reset.
		case RESET_CONTROL_GROUP:
			boolean changed = false;
			if (playerService != null &&
					playlist != null) {
				if (playlist.isSameAs(playerService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					playerService.resumePosition = 0;
					playerService.setAutoResume(false);
					playerService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemInt(
							playlist.getUrl(trackIndex),
							0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setItemInt(
						playlist.getUrl(trackIndex),
						0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Both play groups start the chosen track the same way as a row tap.
		case PLAY_AUTO_ITEM_GROUP:
		case PLAY_MANUAL_ITEM_GROUP:
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		broadcastManager =
			LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio482101_activity_title);
		
		// player controls
		ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.music_controls);
			playerControls.setInflatedId(View.NO_ID);
			View inflatedControls = playerControls.inflate();
			if (inflatedControls == null) {
				playerControls.setVisibility(View.GONE);
			}
		}
		
		// play / pause button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		
		// recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appNameResId == -1) {
			appNameResId = AppInfo.resolveId(this);
		}
		
		// Restore the saved state.
		boolean fromRotation = false;
		// Restores the dialog, title and refresh state. The controls themselves are rebuilt from
		// the service after binding.
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.
					getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.
					getString("LastBad7Html");
			pendingItem = savedInstanceState.
					getParcelable("GettingTrackInfo");
			// A pending info lookup after recreation marks a restart, which makes the playlist
			// load use a zero max age.
			fromRotation = (pendingItem != null);
			trackInfoTitle = savedInstanceState.
					getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.
					getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.
					getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.
					getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.
					getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.
					getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.
					getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.
					getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(
				"StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean(
				"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
				"PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// An "AutoPlayTrack" extra asks for a track to start once a playlist and the service
			// are both available.
			autoPlayIndex =
					intent.getIntExtra(
					"AutoPlayTrack", -1);
			fromNotification =
					intent.getBooleanExtra("fromNotification", false);
		}
		// Only a fresh launch that did not come from a notification starts playback automatically.
		autoStartPending = ((savedInstanceState == null) && 
				                             !fromNotification);
		// When the manager is already loading, no second load starts here. The pending broadcast
		// delivers the list instead.
		boolean isBusyLoading = Audio482101_PlaylistManager.isBusyLoading(this);
		if (!isBusyLoading) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio482101_track_types,
				R.array.Audio482101_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A saved list up to 24 hours old is accepted. A restored dialog forces a max age
				// of 0.
				long maxLoadAge = (MAX_LOAD_AGE_MILLISECS);
				if (showingTrackInfo || fromRotation) {
					maxLoadAge = 0;
				}
				startPlaylistLoad(maxLoadAge);
			} else {
				// A list that cannot be expanded is built here from the resource arrays and shown
				// at once. Auto start waits for the service if it is not bound yet.
				Playlist.PlaylistExpander expander =
						new Playlist.PlaylistExpander(this);
				expander.filePath = AUDIO_FILE_FOLDER;
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio482101_track_files,
						R.array.Audio482101_track_titles,
						R.array.Audio482101_track_descriptions,
						R.array.Audio482101_track_types);
				trackExpander.playlistType = Playlist.PlaylistType.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerName = getClass().getName();
				playlist = trackExpander.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio482101_track_types,
						R.array.Audio482101_track_files);
				needRefresh = playlistExpandable;
			}
			// A running expansion shows the spinner, now or once the menu exists.
			if (Audio482101_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		// Volume keys on this screen control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
			(LinearLayout)findViewById(R.id.contentAdLayout));
			
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Color.WHITE tells applyThemeColors to take the colours from the toolbar theme.
		applyThemeColors(Color.WHITE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case GETTING_TRACK_INFO_DIALOG:
			// Cancelling the progress dialog stops a running fetch and forgets the pending item.
			// With no task running, cancelling does nothing more.
			ProgressDialog tempDialog = new ProgressDialog(this);
			tempDialog.setMessage(getString(R.string.getting_track_info));
			tempDialog.setIndeterminate(true);
			tempDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						pendingItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			dialog = tempDialog;
			break;
		case TRACK_INFO_DIALOG:
			// The info view is inflated once per dialog creation, and onPrepareDialog fills it.
			// Both OK and cancel clear showingTrackInfo, so the dialog is not restored later.
			trackInfoView = LayoutInflater.from(this)
				.inflate(R.layout.audio_track_info, null);
			AlertDialog trackInfoDialog =
				new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			dialog = trackInfoDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
				    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				    shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only for an expandable list. A spinner requested earlier is shown
		// now that the item exists.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshMenu();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(
				R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// A running info fetch is cancelled so it does not report to a destroyed activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		playerService = null;
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.share:
			String nowPlayingText = "";
			// A ready service supplies its now-playing text, and the shareable URL of its current
			// item is appended. Otherwise the local current track is described. Empty text falls
			// back to the app name.
			if (playerService != null && playerService.isReady()) {
				String statusMessage = playerService.getNowPlayingText();
				if (statusMessage != null && statusMessage.length() > 0) {
					if (!statusMessage.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, statusMessage);
					}
				}
				AudioItem currentItem = playerService.getCurrentItem();
				if (currentItem != null && currentItem.isUrlShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to,
					AppInfo.getName(this, appNameResId)); 
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if (playerService != null) {
				Intent actionIntent = new Intent(
						playerService.getStopAction(),
						null,
						this,
						playerService.getClass());
				startService(actionIntent);
			}
			break;
		default:
			handled = false;
		}
		// Unhandled items go to the base class.
		return (handled ? handled : super.onOptionsItemSelected(item));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved each time the screen is paused.
		saveListPosition();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case GETTING_TRACK_INFO_DIALOG: {
			// A prepared progress dialog with no pending item posts the error runnable instead of
			// fetching.
			final AudioItem item = pendingItem;
			if (item == null) {
				if (mainHandler != null) {
					mainHandler.post(new Audio482101TrackInfoErrorRunnable(this));
				}
				break;
			}
			// Live streams fetch stream info unless their URL equals lastBadUrl, in which case the
			// dialog opens with empty stream info.
			if (item.type.isLiveStream()) {
				if (shouldFetchStreamInfo(item.url)) {
					pendingItem = item;
					StreamInfoTask.Listener streamListener =
						new StreamInfoCallback(this, item);
					StreamInfoTask streamTask = new StreamInfoTask(streamListener);
					metadataTask = streamTask;
					streamTask.execute(item.url);
				} else {
					showTrackInfo(item, StreamInfo.empty());
				}
				break;
			}
			pendingItem = item;
			TrackInfoListener listener =
				new Audio482101TrackInfoResultListener(this, item);
			// Bundled assets are read through a file descriptor from the asset manager.
			if (item.isAsset()) {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				metadataTask = assetTask;
				try {
					String assetFilePath = item.url;
					// Asset paths are relative to the playlist folder when one is set. Example:
					// "a.mp3" in folder "Audio482101/playlist_3" opens
					// "Audio482101/playlist_3/a.mp3".
					// A dialog restored before the playlist arrives uses the list's own folder.
					String assetFileFolder = playlist != null ? playlist.folder : AUDIO_FILE_FOLDER;
					if (assetFileFolder != null &&
							!"".equals(assetFileFolder)) {
						assetFilePath =
							assetFileFolder + "/" +
							assetFilePath;
					}
					AssetFileDescriptor assetFile =
						getAssets().openFd(assetFilePath);
					assetTask.execute(new AssetFileDescriptor[] { assetFile });
				} catch (IOException e) {
					e.printStackTrace();
					metadataTask = null;
					pendingItem = null;
					if (mainHandler != null) {
						mainHandler.post(new TrackInfoFallbackRunnable(this, item));
					}
				}
				break;
			}
			// Any other track has its metadata fetched from its URL.
			MetadataFetcher fetcher = new MetadataFetcher(listener);
			metadataTask = fetcher;
			fetcher.execute(item.url);
			break;
		}
		case TRACK_INFO_DIALOG:
			// Each section, with its heading and divider line, is shown only when its text is
			// non-empty, and is otherwise hidden.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(
						R.id.title_text);
				if (textView != null) {
					String title = trackInfoTitle;
					// An empty title shows the track_has_no_title string instead.
					if (title == null || title.length() == 0) {
						title = getString(R.string.track_has_no_title);
					}
					textView.setText(title);
				}
				View headingView, lineView;
				// artist
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				// album
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				// year
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				// shoutcast
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				// description
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Restore y scroll position
						if (scrollView != null) {
							// The scroll is applied in a post, after the new text has been laid
							// out, so the saved offset is reachable.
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
			break;
		default:
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The submenu entries that match the current modes are checked, using the same fallback
		// rules as the indicators.
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem shuffleToggle;
				Playlist.ShuffleMode shuffleMode =
					getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleToggle =
							shuffleMenu.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleToggle =
							shuffleMenu.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleToggle != null) {
					shuffleToggle.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null) {
				MenuItem repeatToggle;
				Playlist.RepeatMode repeatMode =
						getRepeatMode();
				int repeatToggleId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					break;
				case ALL_TRACKS:
					repeatToggleId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					repeatToggleId = R.id.repeat_mode_single;
					break;
				}
				repeatToggle = repeatMenu.findItem(repeatToggleId);
				if (repeatToggle != null) {
					repeatToggle.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Each request code maps to its sound type. The stored track index is used because the
		// result carries no track.
		switch (requestCode) {
		case REQUEST_TYPE_RINGTONE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_TYPE_NOTIFICATION_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_TYPE_ALARM_SOUND:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// Pending state is cleared whatever the outcome, so the next request starts clean.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen the manager's status picks the step: an expanded list is
		// expanded again, and a saved one is reloaded within the 24-hour age.
		if (playlistExpandable) {
			AdManager.resetAdState();
			PlaylistStatus status =
					Audio482101_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(MAX_LOAD_AGE_MILLISECS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the instance is kept across a configuration change, and cleared again in
		// onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		
		// The pending item is saved only while a fetch is running. Its presence after recreation
		// restarts the lookup.
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		// Each key written here is read back in onCreate under the same name, so the names must
		// stay in step.
		state.putString("LastBad7Html", lastBadUrl);
		if (showingTrackInfo) {
			state.putBoolean("ShowingTrackInfo", true);
			if (trackInfoView != null) {
				// Save y scroll position.
				View scrollViewView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollViewView != null) {
					trackInfoScrollY = scrollViewView.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		} else {
			state.putBoolean("ShowingTrackInfo", false);
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}
		
	@Override
	public void onStart() { 
		super.onStart();
		// The player type preference is read again on each start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		
		// Bind to the player service.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.audio.action.START",
					null,
					this,
					AudioService.class);
			intent.putExtra(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PLAYER_TYPE",
					0);
			bindService(intent, playerConnection,
					Context.BIND_AUTO_CREATE);
		}
				
		// Register for status broadcasts from the player service.
		if (playerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.STATE_CHANGED");
			intentFilter.addAction(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.POSITION_CHANGED");
			intentFilter.addAction(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.TRACK_CHANGED");
			intentFilter.addAction(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				broadcastManager.registerReceiver(playerReceiver,
						intentFilter);
			}
		}
		
		// Register for status broadcasts from the ringtone service.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver,
						intentFilter);
			}
		}
		
		// Register for status broadcasts from the playlist manager.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.Alberex.MusicDJButuhKasihSayangRomantis.Audio482101.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver,
						intentFilter);
			}
		}
		
		// The controls are first drawn from whatever service state exists. onServiceConnected
		// redraws them once the binding completes.
		updateControls();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// An expandable list is saved when the screen leaves view, unless the manager is already
		// saving.
		if (playlistExpandable &&
				!Audio482101_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}
		// A cancelled cache sync returns without touching the list.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding only when a bind was requested.
		if (serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (playerReceiver != null) {
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again on the next start.
		titleView = null;
		seekBar = null;
		hideRefreshMenu();
		// The blinker stops with the screen; the service connection restarts it if still paused.
		showCurrentTime();
	}
	
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// A white swatch leaves the control bar background unchanged. The text colour still goes
		// through applyThemeColors.
		if (bgColor != Color.WHITE) {
			toolbarColor = bgColor;
			LinearLayout playerControls =
				(LinearLayout)findViewById(R.id.music_controls);
			if (playerControls != null) {
				playerControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}
	
	/*
	 * Applies the primary and secondary colors to the player controls.
	 * A text color of Color.WHITE means the colors are taken from
	 * the toolbar theme.
	 */
	private void applyThemeColors(int textColor) {
		// Color.WHITE means the primary colour comes from the toolbar theme's title text colour.
		// Any other value is used as the primary colour directly.
		if (textColor == Color.WHITE) {
			int toolbarTheme =
				ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getTitleTextColor(
					ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
				primaryColor = textColor;
		}
		// The secondary colour equals the primary unless a toolbar theme supplies one derived from
		// the primary colour. The shuffle and repeat indicators use it.
		secondaryColor = primaryColor;
		int toolbarTheme =
			ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor,
					PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * The layout must contain the recycler, the controls stub and the ad container that onCreate
	 * looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
