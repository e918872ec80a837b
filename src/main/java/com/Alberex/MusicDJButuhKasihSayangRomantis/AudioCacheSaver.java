/*
 * Writes an AudioCacheMap that is registered with AudioCacheService to the app's private file of
 * the same name and reports the outcome by local broadcast. onHandleIntent finds the map through
 * the FILENAME extra and hands it to writeCache, which AudioCacheUpdater also calls. writeCache
 * writes to a ".tmp" file and then renames it over the real one, under one process-wide lock.
 * onStartCommand puts the service in the foreground before IntentService queues the intent for its
 * worker thread.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under the FILENAME extra to the app's file of
 * that name and answers SAVED or ERROR with the file name. Runs as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * One lock for every writeCache caller in the process, so two writes of the same name cannot
     * interleave on the shared ".tmp" file.
     */
    private static final Object fileLock = new Object();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Writes the map to a temporary file first, so a failed write keeps the old file. */
    static void writeCache(final Context context, final String filename, final AudioCacheMap map) throws IOException {
        synchronized (fileLock) {
            final File file = context.getFileStreamPath(filename);
            final File tmpFile = context.getFileStreamPath(filename + ".tmp");
            // openFileOutput takes a bare name, hence getName(); it opens the same file in the
            // app's files directory that getFileStreamPath gave.
            try (OutputStream out = new BufferedOutputStream(context.openFileOutput(tmpFile.getName(), Context.MODE_PRIVATE))) {
                map.write(out);
            }
            // When the rename fails, the temporary file is removed and the earlier file stays as
            // it was.
            if (!tmpFile.renameTo(file)) {
                tmpFile.delete();
                throw new IOException("Unable to write " + file.getPath());
            }
        }
    }

    /**
     * startForeground comes before super, which queues the intent for onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Started with startForegroundService.
        this.startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(this.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).setShowWhen(false).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
        // With no map registered under this name, nothing is written and the answer is ERROR.
        final AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                writeCache(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is sent back, not the request's other extras.
        broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
