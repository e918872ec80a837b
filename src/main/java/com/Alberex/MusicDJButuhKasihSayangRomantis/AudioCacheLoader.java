package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by the FILENAME extra, registers the map with AudioCacheService under
 * that name and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** Reads a cache file from the app's files, or returns null when there is none. */
    static AudioCacheMap readCache(final Context context, final String filename) throws IOException {
        // The file is looked up in the app's private files directory; a missing file gives null,
        // which the caller answers with FILE_NOT_FOUND rather than ERROR.
        final File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            // Items beyond the default cache size are dropped while reading, least recently used
            // first, and their files are not deleted.
            return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
        // Stays ERROR for a missing or empty file name and for any IOException, including an
        // unknown file version.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                final AudioCacheMap map = readCache(this, filename);
                if (map == null) {
                    result = "FILE_NOT_FOUND";
                } else {
                    // Registered before the broadcast, so a receiver of LOADED can already fetch
                    // the map from the service.
                    AudioCacheService.registerCache(filename, map);
                    result = "LOADED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied back, so a receiver can match the answer to its own
        // request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
