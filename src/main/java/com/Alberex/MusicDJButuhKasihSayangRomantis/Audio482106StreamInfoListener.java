package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Passes stream results to the owning activity for the given item.
 */
final class Audio482106StreamInfoListener implements StreamInfoTask.Listener {
	private final Audio482106 owner;
	private final AudioItem item;

	Audio482106StreamInfoListener(Audio482106 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// The item is passed along, so the dialog describes the track that was asked about
		// together with the result.
		this.owner.showTrackInfo(this.item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only the URL for ERROR_NO_INFO and ERROR_UNREACHABLE is kept in owner.lastBadUrl; all other codes
		// are dropped.
		if (code == StreamInfoTask.ERROR_NO_INFO || code == StreamInfoTask.ERROR_UNREACHABLE) {
			this.owner.lastBadUrl = url;
		}
	}
}
