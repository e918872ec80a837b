/*
 * Removes the progress dialog and shows a long toast with unable_to_get_track_info, leaving the
 * activity's track-info task and pending item unchanged.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

    final class Audioplayer_1601909395_4491e6d5e9TrackInfoErrorRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            activity.removeDialog(Audioplayer_1601909395_4491e6d5e9.PROGRESS_DIALOG_ID);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audioplayer_1601909395_4491e6d5e9 activity;

        Audioplayer_1601909395_4491e6d5e9TrackInfoErrorRunnable(Audioplayer_1601909395_4491e6d5e9 activity)
        {
            this.activity = activity;
        }
    }
