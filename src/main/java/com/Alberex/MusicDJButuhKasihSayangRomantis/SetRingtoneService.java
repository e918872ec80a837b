/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, its
 * asset folder and the sound type from the intent. copyToSharedStorage then picks the shared
 * folder for that type and creates or updates a media store entry. open decides where the track's
 * bytes come from, and copy streams them into the new file. The Uri it returns becomes the default
 * sound for the type, and each handled intent ends with one local broadcast of the result.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or 4,
 * as RingtoneManager numbers them): copies it into the shared Ringtones, Notifications or Alarms
 * folder through the media store and sets it as that default sound. Broadcasts RINGTONE_SET when
 * done, ERROR when not.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The package-qualified prefix keeps these extra and action names distinct from those of other
     * components.
     */
    private static final String PREFIX = "com.Alberex.MusicDJButuhKasihSayangRomantis.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starting from ERROR means a null intent, a missing item or a live stream all end in an
        // ERROR broadcast with no extra branches.
        String result = ERROR;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type defaults to ringtone, and copyToSharedStorage files any value other
            // than notification or alarm under Ringtones.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            try {
                if (item != null && !item.type.isLiveStream()) {
                    // The argument is evaluated first, so the file is fully written before it
                    // becomes the default, and a failed copy leaves the current default untouched.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, copyToSharedStorage(item, folder, type));
                    result = RINGTONE_SET;
                }
            } catch (IOException | RuntimeException e) {
                result = ERROR;
            }
        }
        // A local broadcast, so only receivers registered inside this app get the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Copies the track into the shared folder of its sound type and returns its media store entry. */
    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }
        String url = item.url;
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[?#].*", "");
        // The guess is null for an unknown extension, and the MIME type then falls back to
        // audio/mpeg.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For each of the three known types exactly one of these flags is true, and IS_MUSIC false
        // marks the copy as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri sound = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 on: the media store makes the file in the folder and the app writes it.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // The insert creates the entry under RELATIVE_PATH, and a null Uri means the provider
            // refused it.
            sound = resolver.insert(table, values);
            if (sound == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            // openOutputStream may return null, which copy turns into an IOException after closing
            // the input.
            copy(open(item, folder), resolver.openOutputStream(sound));
            return sound;
        }
        // Before Android 10 the app writes into the public folder itself and then records the path
        // in the DATA column.
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A file of the same name is overwritten, so repeating a request does not add copies.
        File file = new File(dir, name);
        copy(open(item, folder), new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // A copy added before is updated rather than added twice.
        Cursor cursor = resolver.query(table, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is _ID, the only one asked for; appending 42 to the table gives its
                    // ".../42" entry.
                    sound = ContentUris.withAppendedId(table, cursor.getLong(0));
                    resolver.update(sound, values, null, null);
                }
            } finally {
                cursor.close();
            }
        }
        // There was no earlier entry, or the query gave no cursor, so a new row is inserted.
        if (sound == null) {
            sound = resolver.insert(table, values);
        }
        if (sound == null) {
            throw new IOException("Not added to the media store: " + file);
        }
        return sound;
    }

    /** The track's data: an asset in the playlist's folder, a remote file or a local path. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        String url = item.url;
        if (item.isAsset()) {
            // The path is relative to the playlist's folder: folder "songs" and url "a.mp3" open
            // "songs/a.mp3", while a null or empty folder means the assets root.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + url : url);
        }
        return url.contains("://") ? new URL(url).openStream() : new FileInputStream(url);
    }

    /**
     * The input is closed even when the output is null or the copy fails, and the 8 KB buffer
     * streams any size without holding the whole track.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            if (out == null) {
                throw new IOException("No output");
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }
}
