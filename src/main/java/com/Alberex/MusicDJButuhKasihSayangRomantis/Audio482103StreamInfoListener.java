package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Show the stream info fetched for an item, if any.
 */
final class Audio482103StreamInfoListener implements StreamInfoTask.Listener {
  final Audio482103 activity;
  final AudioItem item;

  Audio482103StreamInfoListener(Audio482103 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo) {
    activity.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String error, int code) {
    // Only codes -3 and -1 keep the error text; other errors are ignored.
    if (code == -3 || code == -1) {
      activity.lastBadHtml = error;
    }
  }
}
