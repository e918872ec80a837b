/*
 * Closes the owner's track-info progress dialog, then shows a long toast saying the track info
 * could not be fetched.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

final class Audio482106TrackInfoErrorRunnable implements Runnable {
	private final Audio482106 owner;

	Audio482106TrackInfoErrorRunnable(Audio482106 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio482106.DIALOG_GETTING_TRACK_INFO);
		// The owner also serves as the Context the toast needs.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
