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
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// The dialog is prepared before the fields are set, in the reverse order from
		// Audio482104TrackInfoResultListener.
		owner.prepareTrackInfoDialog();
		// No lookup is done, so only the item's own title and description are shown.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
