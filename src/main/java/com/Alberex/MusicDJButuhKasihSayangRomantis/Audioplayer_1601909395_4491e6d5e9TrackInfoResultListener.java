package com.Alberex.MusicDJButuhKasihSayangRomantis;

    /**
     * Fills the track information fields from the lookup, clears the progress dialog and shows the
     * info dialog.
     */
    final class Audioplayer_1601909395_4491e6d5e9TrackInfoResultListener implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
            activity.removeDialog(3);
            activity.resetTrackInfo();
            activity.infoTitle = item.title;
            if (trackinfo != null)
            {
                activity.infoArtist = trackinfo.artist;
                activity.infoAlbum = trackinfo.album;
                activity.infoGenre = trackinfo.year;
            } else
            {
                // A null result still shows the dialog, with the title and path filled in and the
                // other fields blank.
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoGenre = "";
            }
            activity.infoComment = "";
            activity.infoPath = item.description;
            activity.bindTrackInfoViews();
            // Set before showDialog, so the dialog built for id 2 sees the fields as ready.
            activity.trackInfoReady = true;
            activity.prepareTrackInfoDialog();
            activity.showDialog(2);
        }

        final Audioplayer_1601909395_4491e6d5e9 activity;
        final AudioItem item;

        Audioplayer_1601909395_4491e6d5e9TrackInfoResultListener(Audioplayer_1601909395_4491e6d5e9 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
