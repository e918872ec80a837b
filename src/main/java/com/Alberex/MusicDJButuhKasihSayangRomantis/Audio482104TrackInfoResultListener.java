/*
 * Takes the result of a track info lookup for one item and loads Audio482104's info fields from it
 * before opening the info dialog. Title and description always come from the item, never from the
 * result.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Shows track info.
 */
final class Audio482104TrackInfoResultListener implements TrackInfoListener {

	final Audio482104 owner;
	final AudioItem item;

	Audio482104TrackInfoResultListener(Audio482104 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is closed before the track info dialog opens with the track details.
		owner.removeDialog(Audio482104.PROGRESS_DIALOG_ID);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		// With a null result, artist, album and year are set to empty strings, so values left from
		// an earlier item never show in the dialog.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		owner.showDialog(Audio482104.TRACK_INFO_DIALOG);
	}
}
