/*
 * Callback that, once track info arrives, copies the fetched artist, album and year, together with
 * the item's own title and description, into the activity's track-info fields and swaps dialog 3
 * for dialog 2.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

/**
 * Display the fetched track info for a playlist item.
 */
final class Audio482103TrackInfoResultListener implements TrackInfoListener {
  final Audio482103 activity;
  final AudioItem item;

  Audio482103TrackInfoResultListener(Audio482103 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    // Drops the finished task so the activity no longer tracks it.
    activity.clearTrackInfoTask();
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with blanks instead of nulls for the fetched fields.
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // This listener never fills the shoutcast field.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.resetTrackInfoScroll();
    activity.showingTrackInfo = true;
    // Runs after resetTrackInfoScroll here, unlike Audio482103ShowTrackInfoRunnable, which clears first.
    activity.clearPendingTrackInfoItem();
    activity.showDialog(2);
  }
}
