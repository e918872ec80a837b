/*
 * Fills the activity's track-info fields from the captured item alone and opens TRACK_INFO_DIALOG,
 * after removing the progress dialog and clearing the pending task and item so that neither can
 * reopen the request.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

    /**
     * Shows the info dialog with only the title and description, for when no track details are available.
     */
    final class Audioplayer_1601909395_4491e6d5e9ShowTrackInfoRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            activity.removeDialog(Audioplayer_1601909395_4491e6d5e9.PROGRESS_DIALOG_ID);
            activity.clearTrackInfoTask();
            activity.clearPendingTrackInfoItem();
            activity.infoTitle = item.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
            activity.infoShoutcast = "";
            activity.infoDescription = item.description;
            activity.resetTrackInfoScroll();
            // The ready flag is set before showDialog, so the dialog is built from the fields
            // filled in above.
            activity.trackInfoReady = true;
            activity.showDialog(Audioplayer_1601909395_4491e6d5e9.TRACK_INFO_DIALOG);
        }

        final Audioplayer_1601909395_4491e6d5e9 activity;
        final AudioItem item;

        Audioplayer_1601909395_4491e6d5e9ShowTrackInfoRunnable(Audioplayer_1601909395_4491e6d5e9 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }
    }
