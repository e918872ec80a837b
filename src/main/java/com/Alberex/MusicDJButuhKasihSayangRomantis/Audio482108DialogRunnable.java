package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class Audio482108DialogRunnable implements Runnable {
	private final Audio482108 audio;
	private final AudioItem item;

	Audio482108DialogRunnable(Audio482108 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
    public final void run() {
		// Shows only the item's own title and description, with the metadata fields left blank.
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		// Unlike the listener path, the pending item is cleared before the track fields are filled
		// in.
		audio.clearPendingTrackInfoItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
