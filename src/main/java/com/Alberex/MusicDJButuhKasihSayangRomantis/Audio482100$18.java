package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class Audio482100$18
  implements Runnable
{
  final Audio482100 activity;
  final AudioItem item;
  
  Audio482100$18(Audio482100 audio482100, AudioItem audioItem)
  {
    this.activity = audio482100;
    this.item = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.prepareTrackInfoDialog();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackGenre = "";
    this.activity.trackComment = "";
    this.activity.trackPath = this.item.description;
    this.activity.bindTrackInfoViews();
    this.activity.trackInfoShown = true;
    this.activity.showDialog(2);
  }
}
