package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Shows the track info with only the item's own title and description.
 */
final class Audio482104ShowTrackInfoRunnable implements Runnable {

	final Audio482104 owner;
	final AudioItem item;

	Audio482104ShowTrackInfoRunnable(Audio482104 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Closing the progress dialog first keeps it from staying behind the track info dialog.
		owner.removeDialog(Audio482104.PROGRESS_DIALOG_ID);
		owner.clearTrackInfoTask();
		// The pending item is cleared before the fields are set, in the reverse order from
		// Audio482104TrackInfoResultListener.
		owner.clearPendingTrackInfoItem();
		// No lookup is done, so only the item's own title and description are shown.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog opens scrolled to the top, not at the position saved for an earlier track.
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio482104.TRACK_INFO_DIALOG);
	}
}
