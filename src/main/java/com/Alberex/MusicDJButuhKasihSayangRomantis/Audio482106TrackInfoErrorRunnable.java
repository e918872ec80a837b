package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

final class Audio482106TrackInfoErrorRunnable implements Runnable {
	private final Audio482106 owner;

	Audio482106TrackInfoErrorRunnable(Audio482106 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
