/*
 * Shows track info from the item alone: it drops the progress dialog and pending track-info state,
 * copies the item's title and description into the activity, blanks the other fields, then opens
 * the track-info dialog.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

final class Audio482100ShowTrackInfoRunnable
  implements Runnable
{
  final Audio482100 activity;
  final AudioItem item;
  
  Audio482100ShowTrackInfoRunnable(Audio482100 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio482100.PROGRESS_DIALOG_ID);
    this.activity.clearTrackInfoTask();
    this.activity.clearPendingTrackInfoItem();
    this.activity.trackTitle = this.item.title;
    // Emptied so values from an earlier track are not shown.
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.trackInfoShown = true;
    this.activity.showDialog(Audio482100.TRACK_INFO_DIALOG);
  }
}
