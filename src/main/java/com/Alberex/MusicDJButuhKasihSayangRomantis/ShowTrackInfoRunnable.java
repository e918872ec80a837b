/*
 * Shows the track info dialog for an item that has no downloaded details. It closes the progress
 * dialog, drops the pending request and item, fills the title and description from the item, and
 * leaves artist, album, year and shoutcast blank.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class ShowTrackInfoRunnable implements Runnable {
	final Audio482099 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio482099 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio482099.DIALOG_DOWNLOADING);
		Audio482099.clearTrackInfoTask(activity);
		// Here the pending item is cleared before the fields are set, the reverse of
		// TrackInfoLoadedListener.
		Audio482099.clearPendingTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio482099.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio482099.DIALOG_TRACK_INFO);
	}
}
