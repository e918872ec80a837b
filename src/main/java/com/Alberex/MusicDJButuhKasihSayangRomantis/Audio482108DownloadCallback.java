package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class Audio482108DownloadCallback implements StreamInfoTask.Listener {
	private final Audio482108 audio;
	private final AudioItem item;

	Audio482108DownloadCallback(Audio482108 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(String urlString, int code) {
		// Only these two codes record the URL in lastBadUrl. All other errors are ignored.
		if (code == StreamInfoTask.ERROR_NO_INFO || code == StreamInfoTask.ERROR_UNREACHABLE) {
			audio.lastBadUrl = urlString;
		}
	}

	@Override
	public void onStreamInfo(StreamInfo streamInfo) {
		// Runs on whatever thread StreamInfoTask uses to call its listener.
		audio.showStreamInfo(item, streamInfo);
	}
}
