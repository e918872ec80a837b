/*
 * Tests Playlist building, saving to a file and reading back, and AudioItem parceling, all under
 * Robolectric's application context. The expand helper passes four parallel arrays (urls, titles,
 * descriptions, types) to PlaylistExpander, and the tests check that an entry of playlist type is
 * replaced in place by the tracks its asset lists. The loader test writes with one PlaylistLoader
 * and reads with a new one, so only what survives the file is compared.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

/** Playlists built from track arrays, saved and read back; items through a Parcel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** assets/silence.m3u lists silence.ogg twice, as "Silence A" and "Silence B". */
    private Playlist expand() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.filePath = "";
        return expander.setTracks(
                new String[] {"silence.ogg", "silence.m3u", "http://radio.example.com/live"},
                new String[] {"One", "List", "Radio"},
                new String[] {"first", "", "live"},
                new String[] {"asset", "playlist", "stream"}).build();
    }

    @Test
    public void expanderReplacesPlaylistFileEntryWithItsTracks() {
        Playlist playlist = expand();

        // Three entries in, but the playlist entry expands to two tracks: 1 + 2 + 1 = 4 items.
        assertEquals(4, playlist.size());
        assertEquals("One", playlist.getItem(0).title);
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Silence A", playlist.getItem(1).title);
        assertEquals("Silence B", playlist.getItem(2).title);
        // Both expanded tracks point at the same asset, so the second one's url matches the first
        // entry's.
        assertEquals("silence.ogg", playlist.getItem(2).url);
        assertTrue(playlist.getItem(2).isAsset());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        // A live stream is not downloadable; compare the http file item at the end of the parcel
        // test.
        assertFalse(playlist.getItem(3).isDownloadable());
    }

    @Test
    public void loaderKeepsItemsAndSaveTime() throws Exception {
        Playlist playlist = expand();
        // Index and repeat mode are moved off their starting values before saving, so the round
        // trip has to carry them.
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(playlist);
        writer.write(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test_playlist.json");
        Playlist read = loader.readPlaylist(context);

        assertFalse(loader.isFailed());
        // The reader must report the save time the writer recorded, not the time it read the file.
        assertEquals(writer.savedAtMillis, loader.savedAtMillis);
        assertTrue(read.isIdenticalTo(playlist));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertTrue(read.getItem(3).type.isLiveStream());
    }

    @Test(expected = FileNotFoundException.class)
    public void loaderOpenWithoutFileThrowsNotFound() throws Exception {
        // Nothing was written under this name, so open fails before any read.
        new Playlist.PlaylistLoader().open(context, "missing_playlist.json");
    }

    @Test
    public void audioItemSurvivesParcel() {
        AudioItem item = new AudioItem("http://example.com/a.mp3", "A", "d", AudioItem.Type.FILE);
        item.album = "Album";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel after writing; without it, reading would start past the written data.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertTrue(copy.isSameAs(item));
        assertEquals("Album", copy.album);
        assertEquals("2001", copy.year);
        assertTrue(copy.isDownloadable());
    }
}
