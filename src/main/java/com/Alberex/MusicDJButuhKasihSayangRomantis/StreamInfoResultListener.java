/*
 * Receives stream info results for one AudioItem on behalf of the owner: the info goes to
 * showTrackInfo with that item, and a no-info or unreachable error records the URL in lastBadUrl.
 */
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
	public final void onError(String url, int code) {
		// Only codes ERROR_NO_INFO and ERROR_UNREACHABLE keep the URL; other errors are ignored.
		if ((code == StreamInfoTask.ERROR_NO_INFO) || (code == StreamInfoTask.ERROR_UNREACHABLE)) {
			this.owner.lastBadUrl = url;
		}
	}
}
