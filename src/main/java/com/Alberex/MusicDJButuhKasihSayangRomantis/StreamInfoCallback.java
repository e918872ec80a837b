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
	 * Only failure codes -3 and -1 keep the returned HTML; every other failure is ignored.
	 */
	@Override
	public final void onError(String streamHtml, int error) {
		if (error == -3 || error == -1) {
			activity.lastBadHtml = streamHtml;
		}
	}
}
