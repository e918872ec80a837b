package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and tells the callback on the UI thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean deleted = true;
        for (final String path : paths) {
            final File file = new File(path);
            // A path with no file behind it counts as deleted; only a file that exists and cannot
            // be removed makes the result false. With no paths the result is true.
            if (file.exists() && !file.delete()) {
                deleted = false;
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        if (this.callback != null) {
            this.callback.onDeleted(deleted);
        }
    }
}
