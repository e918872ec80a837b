package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio482099 activity;

    TrackInfoErrorRunnable(Audio482099 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio482099.DIALOG_DOWNLOADING);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
