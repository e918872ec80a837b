package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Show the item's title and description only.
 */
final class Audio482103ShowTrackInfoRunnable implements Runnable {
  final Audio482103 activity;
  final AudioItem item;

  Audio482103ShowTrackInfoRunnable(Audio482103 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // Same dialogs as Audio482103TrackInfoResultListener, but only the item's own title and description are
    // shown.
    activity.removeDialog(3);
    activity.clearTrackInfoTask();
    activity.clearPendingTrackInfoItem();
    activity.trackInfoTitle = item.title;
    // Emptied so values from an earlier track are not shown alongside this item.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    // Set before showDialog(2) so the flag is already true when the dialog is created.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
