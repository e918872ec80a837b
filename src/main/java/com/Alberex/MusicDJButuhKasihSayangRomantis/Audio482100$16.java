package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class Audio482100$16
  implements StreamInfoTask.Listener
{
  final Audio482100 activity;
  final AudioItem item;
  
  Audio482100$16(Audio482100 audio482100, AudioItem audioItem)
  {
    this.activity = audio482100;
    this.item = audioItem;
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
