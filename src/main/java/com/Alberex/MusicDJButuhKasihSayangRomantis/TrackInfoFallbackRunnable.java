/*
 * Shows track info for one AudioItem without stream details. It dismisses the progress dialog and
 * drops the pending task and item. It then fills the activity's fields from the item's title and
 * description, and opens the track info dialog.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio482101 activity;

	final AudioItem item;

	TrackInfoFallbackRunnable(Audio482101 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio482101.GETTING_TRACK_INFO_DIALOG);
		activity.clearTrackInfoTask();

		activity.clearPendingTrackInfoItem();
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings, so values from an earlier
		// track are not shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio482101.TRACK_INFO_DIALOG);
	}
}
