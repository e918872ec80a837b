package com.Alberex.MusicDJButuhKasihSayangRomantis;

    /**
     * Shows the info dialog with only the title and path, for when no track details are available.
     */
    final class Audioplayer_1601909395_4491e6d5e9$18
        implements Runnable
    {

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            activity.resetTrackInfo();
            // Called here before the fields are filled, whereas the callback version calls it
            // after them.
            activity.prepareTrackInfoDialog();
            activity.infoTitle = val$a.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoPath = val$a.description;
            activity.bindTrackInfoViews();
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }

        final Audioplayer_1601909395_4491e6d5e9 activity;
        final AudioItem val$a;

        Audioplayer_1601909395_4491e6d5e9$18(Audioplayer_1601909395_4491e6d5e9 audioplayer_1601909395_4491e6d5e9, AudioItem audioitem)
        {
            activity = audioplayer_1601909395_4491e6d5e9;
            val$a = audioitem;
        }
    }
