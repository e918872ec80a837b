package com.Alberex.MusicDJButuhKasihSayangRomantis;

    /**
     * Fills the track information fields from the lookup, clears the progress dialog and shows the
     * info dialog.
     */
    final class Audioplayer_1601909395_4491e6d5e9TrackInfoResultListener implements TrackInfoListener
    {

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // The progress dialog goes before the info dialog is shown, so the two never appear together.
            activity.removeDialog(Audioplayer_1601909395_4491e6d5e9.PROGRESS_DIALOG_ID);
            activity.clearTrackInfoTask();
            activity.infoTitle = item.title;
            if (info != null)
            {
                // Copied as they are, so a null field inside info stays null rather than becoming
                // an empty string.
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoYear = info.year;
            } else
            {
                // A null result still shows the dialog, with the title and description filled in and the
                // other fields blank.
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoYear = "";
            }
            // Always blank on this path; only the lookup result is used here.
            activity.infoShoutcast = "";
            activity.infoDescription = item.description;
            activity.resetTrackInfoScroll();
            // Set before showDialog, so the dialog built for TRACK_INFO_DIALOG sees the fields as ready.
            activity.trackInfoReady = true;
            // Cleared after the fields are set, whereas the no-details runnable clears it before
            // filling them.
            activity.clearPendingTrackInfoItem();
            activity.showDialog(Audioplayer_1601909395_4491e6d5e9.TRACK_INFO_DIALOG);
        }

        final Audioplayer_1601909395_4491e6d5e9 activity;
        final AudioItem item;

        Audioplayer_1601909395_4491e6d5e9TrackInfoResultListener(Audioplayer_1601909395_4491e6d5e9 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
