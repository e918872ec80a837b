package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Passes stream info for the item given at construction back to the activity; an error only
 * records the url and never opens a dialog or message here.
 */
final class Audio482100StreamInfoListener
  implements StreamInfoTask.Listener
{
  final Audio482100 activity;
  final AudioItem item;
  
  Audio482100StreamInfoListener(Audio482100 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.activity.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // ERROR_NO_INFO and ERROR_UNREACHABLE both store the url; any other code leaves the previous url in place.
    if (code == StreamInfoTask.ERROR_NO_INFO)
    {
      this.activity.lastBadUrl = url;
      return;
    }
    if (code == StreamInfoTask.ERROR_UNREACHABLE) {
      this.activity.lastBadUrl = url;
    }
  }
}
