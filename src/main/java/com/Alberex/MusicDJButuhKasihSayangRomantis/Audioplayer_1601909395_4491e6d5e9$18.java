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
            Audioplayer_1601909395_4491e6d5e9.access$5300(activity);
            // Called here before the fields are filled, whereas the callback version calls it
            // after them.
            Audioplayer_1601909395_4491e6d5e9.access$5500(activity);
            activity.infoTitle = val$a.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
            activity.infoComment = "";
            activity.infoPath = val$a.path;
            Audioplayer_1601909395_4491e6d5e9.access$5100(activity);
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
