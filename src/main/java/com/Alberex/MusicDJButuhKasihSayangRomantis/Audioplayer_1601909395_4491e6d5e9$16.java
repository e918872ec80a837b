package com.Alberex.MusicDJButuhKasihSayangRomantis;

    /**
     * Listener that passes the fetched stream info on to the activity together with the item it
     * was requested for.
     */
    final class Audioplayer_1601909395_4491e6d5e9$16 implements StreamInfoTask.Listener
    {

        @Override
        public final void onStreamInfo(StreamInfo streamInfo)
        {
            activity.showTrackInfo(val$a, streamInfo);
        }

        @Override
        public final void onError(String source, int cause)
        {
            // Only causes -3 and -1 record the source; any other cause is ignored here.
            if (cause == -3 || cause == -1)
            {
                activity.lastErrorSource = source;
            }
        }

        final Audioplayer_1601909395_4491e6d5e9 activity;
        final AudioItem val$a;

        Audioplayer_1601909395_4491e6d5e9$16(Audioplayer_1601909395_4491e6d5e9 audioplayer_1601909395_4491e6d5e9, AudioItem audioitem)
        {
            activity = audioplayer_1601909395_4491e6d5e9;
            val$a = audioitem;
        }
    }
