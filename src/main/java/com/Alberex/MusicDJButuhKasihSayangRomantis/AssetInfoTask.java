package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track packed in the app's assets, through its file descriptor, and closes
 * the descriptor.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read. Callers pass exactly one.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor covers only a slice of the package file, so the offset and
            // length are needed to read just this track.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return MetadataFetcher.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, including
            // failure.
            MetadataFetcher.release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more to do with it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread. info is null when the tags could not be read.
        listener.onTrackInfo(info);
    }
}
