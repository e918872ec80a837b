package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Passes stream results to the owning activity for the given item.
 */
final class Audio482106$16 implements StreamInfoTask.Listener {
	private final Audio482106 owner;
	private final AudioItem item;

	Audio482106$16(Audio482106 audio482106, AudioItem item) {
		this.owner = audio482106;
		this.item = item;
	}

	@Override // com.Alberex.MusicDJButuhKasihSayangRomantis.StreamInfoTask.Listener
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.owner.showTrackInfo(this.item, streamInfo);
	}

	@Override // com.Alberex.MusicDJButuhKasihSayangRomantis.StreamInfoTask.Listener
	public final void onError(String htmlString, int responseCode) {
		// Only the HTML for response codes -3 and -1 is kept in owner.lastHtml; all other codes
		// are dropped.
		if (responseCode == -3 || responseCode == -1) {
			this.owner.lastHtml = htmlString;
		}
	}
}
