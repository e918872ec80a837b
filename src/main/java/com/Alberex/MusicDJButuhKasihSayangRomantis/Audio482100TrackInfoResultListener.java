package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Fills the track fields from a fetched result and opens the track info dialog; title and
 * description always come from the item, and shoutcast is always emptied.
 */
final class Audio482100TrackInfoResultListener
  implements TrackInfoListener
{
  final Audio482100 activity;
  final AudioItem item;
  
  Audio482100TrackInfoResultListener(Audio482100 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // The progress dialog is dropped before the info dialog is shown, so the two never appear together.
    this.activity.removeDialog(Audio482100.PROGRESS_DIALOG_ID);
    this.activity.clearTrackInfoTask();
    this.activity.trackTitle = this.item.title;
    // With no track info, artist, album and year are set empty so values from an earlier track
    // are not shown.
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.trackInfoShown = true;
    // The pending item is cleared only once every field is set, just before the dialog opens.
    this.activity.clearPendingTrackInfoItem();
    this.activity.showDialog(Audio482100.TRACK_INFO_DIALOG);
  }
}
