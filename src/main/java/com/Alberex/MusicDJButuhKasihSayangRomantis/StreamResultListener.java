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
	public final void onError(String url, int code) {
		// Only ERROR_NO_INFO and ERROR_UNREACHABLE keep the URL; all other failures are ignored.
		if (code == StreamInfoTask.ERROR_NO_INFO || code == StreamInfoTask.ERROR_UNREACHABLE) {
			owner.lastBadUrl = url;
		}
	}
}
