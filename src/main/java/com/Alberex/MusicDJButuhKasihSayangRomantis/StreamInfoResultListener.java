package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class StreamInfoResultListener implements StreamInfoTask.Listener {
	final Audio482107 owner;
	final AudioItem item;
	
	StreamInfoResultListener(Audio482107 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		this.owner.showTrackInfo(this.item, streamInfo);
	}
	
	@Override
	public final void onError(String error, int resultCode) {
		// Only result codes -3 and -1 keep the error text; other errors are ignored.
		if ((resultCode == -3) || (resultCode == -1)) {
			this.owner.lastHtml = error;
		}
	}
}
