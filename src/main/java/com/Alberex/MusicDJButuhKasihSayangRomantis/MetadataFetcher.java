package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its URL (a remote file or a local path).
 */
public class MetadataFetcher extends MetadataTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public MetadataFetcher(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only a source with a scheme takes the overload with a header map; a plain path goes
            // through the path overload.
            if (url.contains("://")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and on failure, so the retriever is released either way.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // info is null both when the source could not be read and when it had no tags.
        listener.onTrackInfo(info);
    }

    /** Artist, album and year of the retriever's source; null when it has none of them. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (info.artist == null && info.album == null && info.year == null) {
            return null;
        }
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // Released as far as it can be.
        }
    }
}
