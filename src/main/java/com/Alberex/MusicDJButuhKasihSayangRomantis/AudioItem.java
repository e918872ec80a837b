package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from (url), what the list shows about it, and its type
 * as given by the section's track_types array.
 */
public class AudioItem implements Parcelable {

    /**
     * Track types; the track_types array names them in lower case ("asset", "file", "stream",
     * "playlist"). An asset url is a file name in the playlist's asset folder; a file or stream url
     * is played as it is; a playlist entry is an .m3u file that the expander turns into its tracks.
     */
    public enum Type {
        ASSET, FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Reads a track_types entry. An empty or unknown entry is an asset when the url has no
         * scheme and a remote file otherwise.
         */
        static Type parse(String name, String url) {
            if (name != null) {
                try {
                    // Case and surrounding spaces are ignored, so " Stream " gives STREAM.
                    // Locale.US keeps the upper-casing the same whatever the device locale is.
                    return valueOf(name.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // falls through to the url
                }
            }
            return url != null && url.contains("://") ? FILE : ASSET;
        }
    }

    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        // This constructor never leaves type null, and writeToParcel relies on that for
        // type.name().
        this.type = type != null ? type : Type.FILE;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    /** The same track: url, title, description and type match. */
    public boolean isSameAs(AudioItem other) {
        // Album, artist and year are not compared, so items that differ only there count as the
        // same track.
        return other != null && TextUtils.equals(url, other.url) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same. A null and an item are not.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file can be downloaded into the cache; assets and live streams can not. */
    public boolean isDownloadable() {
        // A FILE with a local path is not downloadable. Only one with an http or https address is.
        return type == Type.FILE && isWebUrl();
    }

    /** Only a web address is worth sharing; an asset name or local path means nothing elsewhere. */
    public boolean isUrlShareable() {
        return !isAsset() && isWebUrl();
    }

    private boolean isWebUrl() {
        String lowerUrl = url != null ? url.toLowerCase(Locale.US) : "";
        return lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in createFromParcel.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String year = in.readString();
            // The type is read last, as it was written. valueOf throws on a name that is not a
            // Type constant.
            AudioItem item = new AudioItem(url, title, description, Type.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
