package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Fills the activity's track info fields from a lookup result for one item, then opens the track
 * info dialog.
 */
final class Audio482106TrackInfoResultListener implements TrackInfoListener {
	private final AudioItem item;

	Audio482106TrackInfoResultListener(Audio482106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	private final Audio482106 owner;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed and waiting stops before the track info dialog opens.
		this.owner.removeDialog(Audio482106.DIALOG_GETTING_TRACK_INFO);
		this.owner.clearTrackInfoTask();
		this.owner.trackInfoTitle = this.item.title;
		// With no track info the artist, album and year become empty strings rather than null.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Cleared so that stream details from an earlier lookup do not appear with this track.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The pending item is dropped only after all fields are set.
		this.owner.clearPendingTrackInfoItem();
		this.owner.showingTrackInfo = true;
		this.owner.resetTrackInfoScroll();
		this.owner.showDialog(Audio482106.DIALOG_TRACK_INFO);
	}
}
