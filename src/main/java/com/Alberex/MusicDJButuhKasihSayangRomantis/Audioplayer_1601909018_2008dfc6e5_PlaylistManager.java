/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * and reports each outcome by a local broadcast. onHandleIntent records an in-progress status and
 * then dispatches on the action. A load reads a file through Playlist.PlaylistLoader and checks
 * its age; an expand rebuilds the current playlist from four string-array resources; a save writes
 * a playlist back through the loader. Every status change is kept in a volatile field and also
 * committed to shared preferences, so the static getters can read it with only a context. A cancel
 * bypasses the queue in onStartCommand: it flags the running loader or expander and stops the
 * service.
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

public class Audioplayer_1601909018_2008dfc6e5_PlaylistManager extends IntentService
{
    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; the broadcasts put its name in the STATUS extra, while
     * the static getters read the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
      
    /**
     * Shared by every caller through getCurrentPlaylist and setCurrentPlaylist; a successful load
     * or expand replaces it, and expand and the intent form of save read it.
     */
    private static Playlist currentPlaylist;

    public static String getNamePrefix()
    {
        return "com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both checks report true
        // during an expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Reads the status that writeStatus persisted, so it works from any component without a
     * reference to the service; with no STATUS key yet it returns UNKNOWN. A stored name that is
     * not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager", Context.MODE_PRIVATE);        
        if (settings != null)
        {
            if (settings.contains("STATUS"))
            {
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }            
        }
        return status;    
    }

    private void loadPlaylist(Intent intent)
    {
        Playlist newPlaylist = null;
        String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME");
        // With no MAX_AGE extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
        // buildLoadIntent always passes 0, which skips the age check.
        long maxAgeMillis = intent.getLongExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

        if (filename != null && !"".equals(filename))
        {
            newPlaylist = loadPlaylist(filename, maxAgeMillis);
            // The cancel flags are checked after the read, because onStartCommand can set them on
            // the main thread while the file is being read.
            if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
            {             
                if (newPlaylist != null)
                {
                    broadcastPlaylistLoaded(filename, newPlaylist);
                }
                else
                {
                    // The not-loaded broadcast carries the status the read just set, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, so a receiver can tell why no playlist
                    // came back.
                    broadcastPlaylistNotLoaded(filename);
                }		
            }
            else
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before the file is opened, so the age is measured from when
                // the read started.
                long currentTimeMillis = System.currentTimeMillis();            
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    // With the one-day default, a file saved 2 hours earlier gives 7,200,000 ms
                    // and is FRESH, while 25 hours gives 90,000,000 ms and is STALE; a save time
                    // later than now gives a negative age, which is STALE unless the limit is 0 or
                    // less.
                    long age_millisecs = currentTimeMillis - loader.savedAtMillis;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || age_millisecs >= 0 && age_millisecs <= maxAgeMillis)
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the fresh playlist here, before the caller
                        // decides whether to broadcast it.
                        AudioService.onPlaylistLoaded(playlist);       
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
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
    
    private void expand(Intent intent)
    {
        Playlist expandedPlaylist = null;
        Resources resources = getResources();
        // The static field is read once, so the rest of the expand works on one playlist even if
        // setCurrentPlaylist replaces it meanwhile.
        Playlist copyPlaylist = currentPlaylist;
        String playlistId;
        if (copyPlaylist != null)
        {
            playlistId = copyPlaylist.id;
        }
        else
        {
            playlistId = null;
        }
        int filesResId = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME");
        // Saving after the expand needs both the SAVE_AFTER_EXPANDING flag and a filename that is
        // not empty.
        boolean savePlaylistAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        // If a cancel arrived before the expand started and there is no current playlist, neither
        // branch runs and control falls through to the final else, which reports ERROR_EXPANDING
        // with no playlist id.
        if (!cancelled)
        {
            if (copyPlaylist != null && resources != null)
            {
                // The expander gets the source playlist's id and name, and the lines below copy
                // its other metadata, so only the tracks come from the resource arrays.
                expander = new Playlist.PlaylistExpander(copyPlaylist.id, copyPlaylist.name);
                if (expander != null)
                {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions =  resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.description = copyPlaylist.description;
                    expander.version = copyPlaylist.version;
                    expander.author = copyPlaylist.author;
                    expander.url = copyPlaylist.url;
                    expandedPlaylist = expander.setTracks(files, titles, descriptions, trackTypes).build();
                }
            }
        }
        else if (copyPlaylist != null)
        {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, copyPlaylist.id);
            return;
        }
		
        // Checked after the expand as well, because a cancel can arrive while setTracks is
        // running.
        if (copyPlaylist != null && expander != null && expander.isCancelled())
		{
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
		}
        else if (expandedPlaylist != null)
        {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the expanded playlist, which the broadcast below installs as
            // current.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            broadcastPlaylistExpanded(expandedPlaylist);
            if (savePlaylistAfterExpand)
            {
                // The save runs in the same worker call, so the status moves from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                savePlaylist(expandedPlaylist, filename);
            }
        }
        else
        {
            if (copyPlaylist != null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, copyPlaylist.id);
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
    }

    private void savePlaylist(Intent intent)
    {
        // Saves whatever currentPlaylist holds when this intent reaches the worker, not when the
        // intent was sent.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME"));
    }
    
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null or empty filename and an IOException while writing all end at
        // ERROR_SAVING with an error broadcast; only a successful write returns early and skips
        // them.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // The loader field is reused for writing, which is why onDestroy checks for SAVING
            // before it cancels the loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Both copies are updated together: the field feeds broadcast extras, and the preference
        // feeds getStatus and its wrappers.
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences settings = getSharedPreferences("com.Alberex.MusicDJButuhKasihSayangRomantis.Audioplayer_1601909018_2008dfc6e5.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();        
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit returns only after the write, so the new status is stored before this
                // worker call goes on.
                editor.commit();
            }
        }
    }
    
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
        currentPlaylist = newPlaylist;
    }
    
    private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist)
    {
        if (newPlaylist != null)
        {
            Intent intent = new Intent();
            // Action names share getNamePrefix(), and receivers must register for the same
            // prefixed strings.
            intent.setAction(getNamePrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so a receiver that calls
            // getCurrentPlaylist gets the playlist named by PLAYLIST_ID.
            currentPlaylist = newPlaylist;
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist newPlaylist)
    {
        if (newPlaylist != null)
        {
            Intent intent = new Intent();
            intent.setAction(getNamePrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getNamePrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);        
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(getNamePrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        // The error broadcast always carries the current status, and adds FILENAME or PLAYLIST_ID
        // only when they are not null.
        intent.setAction(getNamePrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    public Audioplayer_1601909018_2008dfc6e5_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1601909018_2008dfc6e5_PlaylistManager.class.getSimpleName());
    }

    private static final String ACTION_LOAD = getNamePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getNamePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getNamePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getNamePrefix() + "action.CANCEL";

    
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1601909018_2008dfc6e5_PlaylistManager.class);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 means a load built here accepts a saved playlist of any age.
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is writing during SAVING is left alone here, so destroying the service
        // does not mark an unfinished write as cancelled; an expander is cancelled in any status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isWaiting()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isWaiting()))
        {
            expander.cancel();			
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String action;
        
        if (intent != null)
        {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {  
                // Each action stores its in-progress status before the work starts, so isLoading
                // and isSaving report it while the worker runs.
                setStatus(PlaylistStatus.LOADING);
                loadPlaylist(intent);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                expand(intent);
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(intent);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // work already running in onHandleIntent. The cancelled field is only ever set to true, so
        // it stays set for the rest of this service instance.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
