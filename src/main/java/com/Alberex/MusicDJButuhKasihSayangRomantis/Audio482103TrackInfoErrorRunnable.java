package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

/**
 * Tell the user that the track info could not be fetched.
 */
final class Audio482103TrackInfoErrorRunnable implements Runnable {
  final Audio482103 activity;

  Audio482103TrackInfoErrorRunnable(Audio482103 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Closes dialog 3 before telling the user the info could not be fetched.
    activity.removeDialog(3);
    // The activity is the toast's context, so this must run on the main thread while the activity
    // is still alive.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
