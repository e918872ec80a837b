/*
 * Adapts StreamInfoTask callbacks to the activity: a result is passed to showTrackInfo with the
 * item captured at construction, and an error only records the failing url.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

    final class Audioplayer_1601909395_4491e6d5e9StreamInfoListener implements StreamInfoTask.Listener
    {

        @Override
        public final void onStreamInfo(StreamInfo streamInfo)
        {
            activity.showTrackInfo(item, streamInfo);
        }

        @Override
        public final void onError(String url, int code)
        {
            // Only ERROR_NO_INFO and ERROR_UNREACHABLE record the url; other codes are ignored here.
            if (code == StreamInfoTask.ERROR_NO_INFO || code == StreamInfoTask.ERROR_UNREACHABLE)
            {
                // Only the url is stored; no dialog is changed and no message is shown on this
                // path.
                activity.lastBadUrl = url;
            }
        }

        final Audioplayer_1601909395_4491e6d5e9 activity;
        final AudioItem item;

        Audioplayer_1601909395_4491e6d5e9StreamInfoListener(Audioplayer_1601909395_4491e6d5e9 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
