/*
 * A listener that turns a finished track-info lookup into dialog 2. It removes dialog 3, clears
 * the task and fills the Audio482108 trackInfo fields from the item and the result. A null result
 * gives empty artist, album and year. The pending item is cleared only after those fields are set.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class Audio482108TrackInfoCallback implements TrackInfoListener {
	private final Audio482108 audio;
	private final AudioItem item;

	Audio482108TrackInfoCallback(Audio482108 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
        } else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingTrackInfoItem();
		audio.showDialog(2);
	}
}
