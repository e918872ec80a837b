package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

/**
 * Handles the case of an error when getting the track info.
 */
final class Audio482104TrackInfoErrorRunnable implements Runnable {

	final Audio482104 owner;

	Audio482104TrackInfoErrorRunnable(Audio482104 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The progress dialog is closed before the toast shows, so it does not stay open on failure.
		owner.removeDialog(Audio482104.PROGRESS_DIALOG_ID);
		// The toast replaces the closed progress dialog as the only sign of the failure. No info
		// dialog follows.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
