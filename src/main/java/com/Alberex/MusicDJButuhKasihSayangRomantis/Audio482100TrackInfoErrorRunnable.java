package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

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
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not hidden behind it.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
