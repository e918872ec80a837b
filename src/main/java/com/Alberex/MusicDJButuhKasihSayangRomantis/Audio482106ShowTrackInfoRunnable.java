package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Shows the track info dialog for an item with no fetched details. Only its title and description
 * are filled in.
 */
final class Audio482106ShowTrackInfoRunnable implements Runnable {
	private final AudioItem item;

	Audio482106ShowTrackInfoRunnable(Audio482106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio482106 owner;

	@Override
	public final void run() {
		// Same result as a null track info, except the dialog scrolls to the top before the fields
		// are filled.
		this.owner.removeDialog(Audio482106.DIALOG_GETTING_TRACK_INFO);
		this.owner.clearTrackInfoTask();
		this.owner.resetTrackInfoScroll();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.clearPendingTrackInfoItem();
		// The flag is set just before showDialog, after every field holds its final value.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio482106.DIALOG_TRACK_INFO);
	}
}
