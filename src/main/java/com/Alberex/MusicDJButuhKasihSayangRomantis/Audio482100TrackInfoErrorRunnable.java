package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

/**
 * Closes the progress dialog, then reports the failure with the unable-to-get-track-info message
 * as a long toast.
 */
final class Audio482100TrackInfoErrorRunnable
  implements Runnable
{
  final Audio482100 activity;
  
  Audio482100TrackInfoErrorRunnable(Audio482100 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio482100.PROGRESS_DIALOG_ID);
    // The progress dialog is removed first so the message is not hidden behind it.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
