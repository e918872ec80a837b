package com.Alberex.MusicDJButuhKasihSayangRomantis;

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
  public final void onError(String errorMessage, int result_code)
  {
    // Codes -3 and -1 both store the message; any other code leaves the previous message in place.
    if (result_code == -3)
    {
      this.activity.errorMessage = errorMessage;
      return;
    }
    if (result_code == -1) {
      this.activity.errorMessage = errorMessage;
    }
  }
}
