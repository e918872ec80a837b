package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Forwards stream-info results to the activity and keeps the stream URL of some failed lookups.
 */
final class StreamInfoDownloadCallback implements StreamInfoTask.Listener {
	final Audio482099 activity;
	final AudioItem item;

	StreamInfoDownloadCallback(Audio482099 Audio, AudioItem audioitem) {
		activity = Audio;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streaminfo) {
		activity.summonTrackInfoDialog(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the URL in lastBadHtml; other codes leave the
		// previous value in place.
		if (i == -3 || i == -1)
			activity.lastBadHtml = s;
	}
}
