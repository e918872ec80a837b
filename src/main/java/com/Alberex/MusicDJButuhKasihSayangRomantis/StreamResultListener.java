package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Passes a downloaded stream info instance on to the owner.
 */
final class StreamResultListener implements StreamInfoTask.Listener {

	final Audio482104 owner;
	final AudioItem item;

	StreamResultListener(Audio482104 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int where) {
		// Only failure codes -3 and -1 keep the HTML; all other failures are ignored.
		if (where == -3 || where == -1) {
			owner.lastBadHtml = html;
		}
	}
}
