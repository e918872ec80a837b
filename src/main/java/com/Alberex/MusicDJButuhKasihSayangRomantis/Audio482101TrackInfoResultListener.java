package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Copies the result for the given item into the activity's trackInfo fields, then opens the track
 * info dialog.
 */
final class Audio482101TrackInfoResultListener implements com.Alberex.MusicDJButuhKasihSayangRomantis.TrackInfoListener {

	final Audio482101 activity;

	final AudioItem item;

	Audio482101TrackInfoResultListener(Audio482101 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is closed before the info dialog opens with the new info.
		activity.removeDialog(Audio482101.GETTING_TRACK_INFO_DIALOG);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		
		// A null result means no track info, so artist, album and year are emptied rather than
		// keeping an earlier track's values.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		
		// The item's own description is always shown, even when track info is present.
		activity.trackInfoDescription = item.description;

		activity.resetTrackInfoScroll();
		
		activity.showingTrackInfo = true;
		// The pending item is cleared only after the fields have been set and the scroll reset.
		activity.clearPendingTrackInfoItem();
		activity.showDialog(Audio482101.TRACK_INFO_DIALOG);
	}
}
