/*
 * A Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * using the Audio482108 instance as its context.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

final class Audio482108ToastRunnable implements Runnable {
	private final Audio482108 audio;

	Audio482108ToastRunnable(Audio482108 audio) {
		this.audio = audio;
	}

	@Override
    public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
