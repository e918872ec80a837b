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
    // The item captured at construction is paired with the result, so the callback does not need
    // to find out which track was asked about.
    activity.showTrackInfo(item, streamInfo);
  }

  @Override
  public final void onError(String url, int code) {
    // Only ERROR_NO_INFO and ERROR_UNREACHABLE keep the URL; other errors are ignored.
    if (code == StreamInfoTask.ERROR_NO_INFO || code == StreamInfoTask.ERROR_UNREACHABLE) {
      // Stores the failing URL on the activity. Any URL recorded earlier is replaced.
      activity.lastBadUrl = url;
    }
  }
}
