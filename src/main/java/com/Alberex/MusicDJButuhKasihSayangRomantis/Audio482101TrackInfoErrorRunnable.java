/*
 * Closes Audio482101's progress dialog after a failed track info lookup, then shows a long toast
 * saying the info could not be got.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

final class Audio482101TrackInfoErrorRunnable implements Runnable {

	final Audio482101 activity;

	Audio482101TrackInfoErrorRunnable(Audio482101 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio482101.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
