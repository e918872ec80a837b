/*
 * Main-thread task shown when track info cannot be fetched: it closes the owner's progress dialog
 * and shows a long toast saying so.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.widget.Toast;

final class Audio482107TrackInfoErrorRunnable implements Runnable {
	final Audio482107 owner;
	
	Audio482107TrackInfoErrorRunnable(Audio482107 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(Audio482107.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
