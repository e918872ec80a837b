package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class EmptyTrackInfoRunnable implements Runnable {
	final Audio482107 owner;
	final AudioItem item;
	
	EmptyTrackInfoRunnable(Audio482107 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same result as TrackInfoLoadedCallback with null info, but the pending item is cleared
		// before the fields are set.
		this.owner.removeDialog(Audio482107.GETTING_TRACK_INFO_DIALOG);
		this.owner.clearTrackInfoTask();
		this.owner.clearPendingTrackInfoItem();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio482107.TRACK_INFO_DIALOG);
	}
}
