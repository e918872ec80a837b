package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one (SET_DOWNLOADED with the
 * AUDIO_CACHE_FILENAME, KEY and PATH extras) and saves that file. Answers SAVED or ERROR with the
 * request's extras. Runs as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("AudioCacheUpdater");
    }

    /**
     * Runs on the main thread for every start, before the intent is queued, so the notification is
     * up before any work begins.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService.
        this.startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(this.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build());
        // The base class queues the intent. onHandleIntent then runs on one worker thread, one
        // intent at a time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent or any other action ends here, and no reply broadcast is sent.
        if (intent == null || !"com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.KEY");
        final String path = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PATH");
        // Stays ERROR when any of the three extras is null or empty, or when reading or writing
        // the cache throws. A reply is broadcast in both cases.
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
            try {
                // The registered map if there is one, else the file, else a new map.
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    map = AudioCacheLoader.readCache(this, filename);
                }
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                // Only the last path segment is stored: "/data/x/song.mp3" gives "song.mp3".
                map.setFileName(key, new File(path).getName());
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.writeCache(this, filename, map);
                // Set only after writeCache has returned without throwing.
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Listeners filter on the suffix, which is SAVED or ERROR.
        final Intent broadcast = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, KEY and PATH included, so a listener can tell
        // which item the reply is for.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
