package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class TrackInfoLoadedListener implements TrackInfoListener {
	final Audio482099 activity;
	final AudioItem item;

	TrackInfoLoadedListener(Audio482099 Audio, AudioItem audioitem) {
		activity = Audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed and the request stopped before dialog 2 is filled and shown.
		activity.removeDialog(3);
		Audio482099.stopTrackInfoRequest(activity);
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio482099.updateTrackInfo(activity);
		activity.showingTrackInfo = true;
		Audio482099.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
