package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio482099 activity;

    TrackInfoErrorRunnable(Audio482099 Audio) {
        activity = Audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
