package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

final class Audio482106$19 implements Runnable {
	private final Audio482106 owner;

	Audio482106$19(Audio482106 audio482106) {
		this.owner = audio482106;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
