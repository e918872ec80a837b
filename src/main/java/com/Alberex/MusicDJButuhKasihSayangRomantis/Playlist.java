package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A section's list of AudioItems with its play order (sequential or shuffled), repeat mode and
 * current track. PlaylistExpander builds one from the section's track arrays; PlaylistLoader
 * saves it as JSON in the app's files dir and reads it back.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { AUTOMATIC }

    public enum ExpandSource { MANUAL }

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Not written by toJson, so a list read back from a file starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Asset folder the asset tracks' urls are relative to; also the list's id and name. */
    public String folder;
    public String id;
    public String name;
    public String description;
    public String version;
    public String author;
    public String url;
    /** Class name of the activity that shows this list (the notification opens it). */
    String ownerName;

    private final List<AudioItem> items = new ArrayList<>();
    /** Shuffled play order (indexes into items); used while shuffleMode is SHUFFLE. */
    private List<Integer> order = new ArrayList<>();
    /**
     * -1 means there is no current track; setCurrentIndex only ever sets an index within items.
     */
    private int currentIndex = -1;

    /** Application context for reading asset playlist files where no context is handed in. */
    private static Context appContext;
    /** Owner class names by playlist id, for lists a manager rebuilds from an id and a name. */
    private static final Map<String, String> owners = new HashMap<>();
    /**
     * Only the volatile write in prepareComparison matters; the count itself is not used.
     */
    private static volatile int comparisons;

    static void remember(Context context) {
        // The first context wins. The application context is kept where there is one, so this
        // static field holds no activity.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * Lists are built on the managers' worker threads; this volatile access makes what they wrote
     * visible to the main thread before isIdenticalTo or isSameAs look at it.
     */
    public static void prepareComparison() {
        comparisons++;
    }

    /** True when the track arrays hold a playlist-file entry, which only a manager can expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        remember(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Stops at the shorter array; entries with an empty file are skipped.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (files[i] != null && files[i].length() > 0
                    && AudioItem.Type.parse(types[i], files[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The same list: the same id, whatever its items. */
    public boolean isSameAs(Playlist other) {
        // Lists without an id are the same only when they are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same object, or the same list with the same tracks in the same order and position. */
    public boolean isIdenticalTo(Playlist other) {
        return other == this || (isSameAs(other) && currentIndex == other.currentIndex && sharesOrderWith(other));
    }

    /** Both lists play the same tracks in the same order. */
    public boolean sharesOrderWith(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        // Walks play order, not list order: the same items shuffled differently do not share
        // order.
        for (int k = 0; k < size(); k++) {
            if (!AudioItem.areSame(items.get(indexAt(k)), other.items.get(other.indexAt(k)))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // Rebuilt from every item index, so an order left over from other items is replaced.
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // With no current track the whole order stays random.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value, not the element at that position: order
            // [1, 2, 0] with current track 2 becomes [2, 1, 0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range is ignored and the current track stays as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url matches no item.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /** Steps back in the play order, from the first track round to the last. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track, or at the first position, this goes to the last position: with
        // five items, position 0 goes to 4.
        int k = positionOf(currentIndex);
        currentIndex = indexAt(k <= 0 ? items.size() - 1 : k - 1);
        return currentIndex;
    }

    /** Steps on in the play order, from the last track round to the first. */
    public int next(ExpandSource source) {
        if (items.isEmpty()) {
            return -1;
        }
        // source is not read here. With no current track, or at the last position, this goes to
        // position 0.
        int k = positionOf(currentIndex);
        currentIndex = indexAt(k < 0 || k >= items.size() - 1 ? 0 : k + 1);
        return currentIndex;
    }

    /** True while the current track is not the last one of the play order. */
    boolean hasNext() {
        int k = positionOf(currentIndex);
        // False when there is no current track.
        return k >= 0 && k < items.size() - 1;
    }

    /** The item index at position k of the play order. */
    private int indexAt(int k) {
        // k must lie in 0..size()-1; the shuffled order is used only while it covers every item.
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size() ? order.get(k) : k;
    }

    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // order.indexOf gives -1 when a read-back order lacks the index, and previous and next
        // then act as if there were no current track.
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size() ? order.indexOf(index) : index;
    }

    /**
     * JSONObject.put drops a key whose value is null, so null fields are left out and fromJson
     * reads them back as null. Each item's type must be set, since its name is written.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("folder", folder).put("description", description)
                .put("version", version).put("author", author).put("url", url).put("owner", ownerName)
                .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
                .put("currentIndex", currentIndex).put("order", new JSONArray(order));
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("url", item.url).put("title", item.title)
                    .put("description", item.description).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("type", item.type.name()));
        }
        json.put("items", array);
        return json;
    }

    /**
     * shuffleMode, repeatMode, items, order, currentIndex and each item's type must be present: a
     * missing one throws JSONException, an unknown enum name IllegalArgumentException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.version = json.optString("version", null);
        playlist.author = json.optString("author", null);
        playlist.url = json.optString("url", null);
        playlist.ownerName = json.optString("owner", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject itemJson = array.getJSONObject(i);
            AudioItem item = new AudioItem(itemJson.optString("url", null), itemJson.optString("title", null),
                    itemJson.optString("description", null), AudioItem.Type.valueOf(itemJson.getString("type")));
            item.album = itemJson.optString("album", null);
            item.artist = itemJson.optString("artist", null);
            item.year = itemJson.optString("year", null);
            playlist.items.add(item);
        }
        JSONArray order = json.getJSONArray("order");
        for (int i = 0; i < order.length(); i++) {
            playlist.order.add(order.getInt(i));
        }
        // Set after the items, so the index is checked against them; one out of range leaves -1.
        // The order is not checked: one of another length is ignored by indexAt.
        playlist.setCurrentIndex(json.getInt("currentIndex"));
        return playlist;
    }

    /**
     * Builds a playlist from a section's four parallel track arrays. An entry whose type is
     * "playlist" is an .m3u file (an asset in the playlist folder, or a URL) and is replaced by
     * the tracks it lists.
     */
    public static class PlaylistExpander {
        /** The list's asset folder, which is also its id and name, e.g. "Audio482098/playlist_0". */
        public String filePath;
        public PlaylistType playlistType = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public String description;
        public String version;
        public String author;
        public String url;

        /**
         * Null for lists built from a context; build then uses filePath as the id.
         */
        private final String id;
        private final Context context;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * Volatile so cancel and the state checks work from another thread than the one running
         * build.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;

        public PlaylistExpander(Context context) {
            remember(context);
            // The application context is kept where there is one, so the expander holds no
            // activity.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.id = null;
        }

        /** Rebuilds the list with this id whose folder and name are name. */
        public PlaylistExpander(String id, String name) {
            // No context of its own: asset playlist files are opened with the one saved by
            // remember, and with none saved they add no tracks.
            this.context = null;
            this.id = id;
            this.filePath = name;
        }

        /**
         * The four arrays are read in parallel by index, in the order files, titles, descriptions,
         * types.
         */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return setTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A null array counts as empty. files sets the number of entries; shorter titles or
            // descriptions give "", and a missing type leaves the type to be parsed from the file
            // alone.
            this.files = files != null ? files : new String[0];
            this.titles = titles != null ? titles : new String[0];
            this.descriptions = descriptions != null ? descriptions : new String[0];
            this.types = types != null ? types : new String[0];
            return this;
        }

        /** Returns the built list, or null when cancelled. */
        public Playlist build() {
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id != null ? id : filePath;
                playlist.name = filePath;
                playlist.folder = filePath;
                playlist.description = description;
                playlist.version = version;
                playlist.author = author;
                playlist.url = url;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Builds run on worker threads, so the shared map is locked. An owner given here
                // is recorded for the id; a rebuild by id without one takes the recorded owner.
                synchronized (owners) {
                    if (ownerName != null && playlist.id != null) {
                        owners.put(playlist.id, ownerName);
                    }
                    playlist.ownerName = ownerName != null ? ownerName : owners.get(playlist.id);
                }
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String file = files[i];
                    if (file == null || file.length() == 0) {
                        continue;
                    }
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.Type type = AudioItem.Type.parse(i < types.length ? types[i] : null, file);
                    if (type == AudioItem.Type.PLAYLIST) {
                        try {
                            // The .m3u's tracks take the entry's place, in file order.
                            playlist.items.addAll(readPlaylistFile(file));
                        } catch (IOException e) {
                            // an unreadable playlist file adds no tracks
                            Log.w(TAG, "Cannot read playlist file " + file, e);
                        }
                    } else {
                        playlist.items.add(new AudioItem(file, title, description, type));
                    }
                }
                // A cancel, even one after the last entry, discards the partly built list.
                if (cancelled) {
                    return null;
                }
                // currentIndex is still -1 here, so the whole order is random.
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                built = true;
                return playlist;
            } finally {
                running = false;
            }
        }

        /**
         * Reads an .m3u file: "#EXTINF:seconds,title" lines name the entry that follows, other
         * "#" lines are skipped. Entries without a scheme are assets beside the .m3u; web entries
         * of unknown length (-1 seconds) are live streams, other web entries remote files.
         */
        private List<AudioItem> readPlaylistFile(String file) throws IOException {
            // A scheme marks a web .m3u; anything else is an asset under filePath.
            boolean remote = file.contains("://");
            String assetPath = filePath != null && filePath.length() > 0 ? filePath + "/" + file : file;
            Context ctx = context != null ? context : appContext;
            if (!remote && ctx == null) {
                throw new IOException("No context to open asset " + assetPath);
            }
            // Asset entries are made relative to the .m3u's own directory but not to filePath,
            // since item urls are relative to the folder: with filePath "Music/list_0", file
            // "lists/x.m3u" and line "song.mp3", the asset opened is "Music/list_0/lists/x.m3u"
            // and the entry "lists/song.mp3".
            String dir = file.lastIndexOf('/') >= 0 ? file.substring(0, file.lastIndexOf('/') + 1) : "";
            List<AudioItem> result = new ArrayList<>();
            InputStream in;
            if (remote) {
                URLConnection connection = new URL(file).openConnection();
                // 15-second limits on connecting and on each read, so an unresponsive server
                // cannot hold the build indefinitely.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                in = ctx.getAssets().open(assetPath);
            }
            try {
                // Read as UTF-8 whatever the file's own encoding.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String title = null;
                int seconds = 0;
                String line;
                // A cancel stops reading; build then drops the partial result.
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // 8 is the length of "#EXTINF:"; "#EXTINF:-1,Radio" gives seconds -1 and
                        // title "Radio".
                        String info = line.substring(8);
                        int comma = info.indexOf(',');
                        try {
                            seconds = Integer.parseInt((comma >= 0 ? info.substring(0, comma) : info).trim());
                        } catch (NumberFormatException e) {
                            // An unreadable length counts as 0, so a web entry is taken as a file,
                            // not a stream.
                            seconds = 0;
                        }
                        // With no comma there is no title, and the entry's file name is used
                        // instead.
                        title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String entry;
                        AudioItem.Type type;
                        if (line.contains("://")) {
                            entry = line;
                            type = seconds < 0 ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
                        } else if (remote) {
                            // A relative entry in a web .m3u is resolved against the .m3u's URL:
                            // "b.mp3" beside ".../a/list.m3u" becomes ".../a/b.mp3".
                            entry = new URL(new URL(file), line).toString();
                            type = seconds < 0 ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
                        } else {
                            entry = dir + line;
                            type = AudioItem.Type.ASSET;
                        }
                        if (title == null || title.length() == 0) {
                            // Falls back to the last path segment of the entry as written.
                            title = line.substring(line.lastIndexOf('/') + 1);
                        }
                        result.add(new AudioItem(entry, title, "", type));
                        // Reset so an #EXTINF line applies only to the entry right after it.
                        title = null;
                        seconds = 0;
                    }
                }
            } finally {
                in.close();
            }
            return result;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isWaiting() {
            // False once a build has returned a list or cancel has been called.
            return !running && !built && !cancelled;
        }
    }

    /**
     * Writes a playlist with its save time as a JSON file in the app's files dir, and reads one
     * back: open reads the file, readPlaylist turns it into a Playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState { WAITING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED set from another thread is seen; finish does not overwrite it.
         */
        public volatile LoaderState state = LoaderState.WAITING;
        public long savedAtMillis;
        /**
         * Only write uses it; a loader made without one is for open and readPlaylist.
         */
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none, FAILED when it is no playlist. */
        public void open(Context context, String filename) throws IOException {
            remember(context);
            state = LoaderState.RUNNING;
            String text;
            try {
                // A missing file throws FileNotFoundException; the state becomes FAILED and the
                // exception is passed on.
                text = readFile(new File(context.getFilesDir(), filename));
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            // Cancelled while reading: nothing is parsed and the state stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
                // Both keys are checked here, so a file without them fails in open rather than in
                // readPlaylist; the playlist object is only looked up, not kept.
                savedAtMillis = json.getLong("savedAtMillis");
                json.getJSONObject("playlist");
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                Log.w(TAG, "Not a playlist file: " + filename, e);
                // Cleared so readPlaylist gives null.
                json = null;
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist that open read, or null when none was read. */
        public Playlist readPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                // valueOf throws IllegalArgumentException for an unknown mode or type name, which
                // fails the load just like bad JSON.
                return fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                Log.w(TAG, "Bad playlist file", e);
                // FAILED even when open had ended DONE.
                finish(LoaderState.FAILED);
                return null;
            }
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                long now = System.currentTimeMillis();
                byte[] data = new JSONObject().put("savedAtMillis", now).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8");
                File file = new File(context.getFilesDir(), filename);
                // Written to a .tmp file and then renamed, so a write that stops part way does not
                // replace the previous file.
                File tmp = new File(context.getFilesDir(), filename + ".tmp");
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                    throw new IOException("Cannot write " + file);
                }
                savedAtMillis = now;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // Wrapped so callers handle IOException only.
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** A cancel from another thread is kept. */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        private static String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the encoding write uses.
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isWaiting() {
            return state == LoaderState.WAITING;
        }
    }
}
