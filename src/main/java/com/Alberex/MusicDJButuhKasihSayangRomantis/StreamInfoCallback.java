/*
 * Passes StreamInfoTask results for one AudioItem to the Audio482101 activity. A successful lookup
 * shows that item's track info, and a failure may record its url in lastBadUrl.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class StreamInfoCallback implements com.Alberex.MusicDJButuhKasihSayangRomantis.StreamInfoTask.Listener {

	final Audio482101 activity;

	final AudioItem item;

	StreamInfoCallback(Audio482101 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	/**
	 * Only ERROR_NO_INFO and ERROR_UNREACHABLE keep the url; every other failure is ignored.
	 */
	@Override
	public final void onError(String url, int code) {
		if (code == StreamInfoTask.ERROR_NO_INFO || code == StreamInfoTask.ERROR_UNREACHABLE) {
			activity.lastBadUrl = url;
		}
	}
}
