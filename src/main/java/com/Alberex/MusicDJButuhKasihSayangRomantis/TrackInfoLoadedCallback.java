/*
 * Fills the owner's track info fields when a lookup for one item finishes, then shows the track
 * info dialog. The title and description come from the item; artist, album and year come from the
 * result, or become empty strings when it is null. The shoutcast field is cleared in both cases.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class TrackInfoLoadedCallback implements TrackInfoListener {
	final Audio482107 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio482107 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(Audio482107.GETTING_TRACK_INFO_DIALOG);
		this.owner.clearTrackInfoTask();
		
		this.owner.trackInfoTitle = this.item.title;
		
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.resetTrackInfoScroll();
		this.owner.showingTrackInfo = true;
		this.owner.clearPendingTrackInfoItem();
		this.owner.showDialog(Audio482107.TRACK_INFO_DIALOG);
	}
}
