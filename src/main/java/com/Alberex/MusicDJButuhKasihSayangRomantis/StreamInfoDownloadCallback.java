package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Forwards stream-info results to the activity and keeps the stream URL of some failed lookups.
 */
final class StreamInfoDownloadCallback implements StreamInfoTask.Listener {
	final Audio482099 activity;
	final AudioItem item;

	StreamInfoDownloadCallback(Audio482099 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info) {
		activity.summonTrackInfoDialog(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_NO_INFO and ERROR_UNREACHABLE keep the URL in lastBadUrl; other codes leave the
		// previous value in place.
		if (code == StreamInfoTask.ERROR_NO_INFO || code == StreamInfoTask.ERROR_UNREACHABLE)
			activity.lastBadUrl = url;
	}
}
