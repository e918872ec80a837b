/*
 * Receives track details and shows them in the activity's info dialog, taking the title and
 * description from the item and the artist, album and year from the info. A null info leaves those
 * three fields blank instead of failing.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio482099 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio482099 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The progress dialog is removed and the request stopped before the info dialog is filled and shown.
		activity.removeDialog(Audio482099.DIALOG_DOWNLOADING);
		Audio482099.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio482099.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		// The pending item is cleared only after every field is set, just before the dialog opens.
		Audio482099.clearPendingTrackInfoItem(activity);
		activity.showDialog(Audio482099.DIALOG_TRACK_INFO);
	}
}
