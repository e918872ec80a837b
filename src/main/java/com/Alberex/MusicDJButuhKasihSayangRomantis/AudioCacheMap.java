package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache items by URI key, at most maxSize of them: when more are added, the least recently
 * used item is dropped and its file deleted (reported to the FileDeleteListener). Every status
 * change is reported to the StatusListener. Files live in getDirectory(), under each item's file
 * name. Safe to use from several threads.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /** A shared empty map; it keeps nothing that is put into it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Written first by write; read rejects any other value.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Volatile so a listener set on another thread is seen without the lock; each use reads it
     * once into a local.
     */
    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;
    private final int maxSize;
    /**
     * Entries pushed out by removeEldestEntry while the lock is held; deleteEvicted deletes their
     * files later, outside the lock, so file I/O and listener calls never run under it.
     */
    private final List<Map.Entry<String, CacheItem>> evicted = new ArrayList<>();
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, final FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the end, so the eldest is the least recently
        // used. containsKey and iteration leave the order alone.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Checked after each insertion: with maxSize 3, the fourth new key drops the
                // eldest. With maxSize 0, every new entry is dropped at once.
                if (size() > AudioCacheMap.this.maxSize) {
                    AudioCacheMap.this.evicted.add(eldest);
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * The cache directory: "audio_cache" in the app's cache directory, which Android gives every
     * app process as java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A file name for the URI: a hash of the whole URI and the name the URI ends with. */
    public String createFileName(final String uri) {
        // The hash keeps names apart when two URIs end alike. A hashCode of 255 gives "000000ff_"
        // and -1 gives "ffffffff_".
        return String.format(Locale.US, "%08x_", uri.hashCode()) + URLUtil.guessFileName(uri, null, null);
    }

    public synchronized boolean contains(final String key) {
        return key != null && this.items.containsKey(key);
    }

    /** A copy of the key's item, or an empty item when there is none. */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = key != null ? this.items.get(key) : null;
        // A copy, so callers can change an item only through the setters.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(final String key) {
        final CacheItem item = key != null ? this.items.get(key) : null;
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(final String key) {
        final CacheItem item = key != null ? this.items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The path of a file in the cache directory, given either an item's URI key or a cache item's
     * file name; "" when the item has no file name.
     */
    public synchronized String getFilePath(final String keyOrFileName) {
        if (keyOrFileName == null) {
            return "";
        }
        final CacheItem item = this.items.get(keyOrFileName);
        // A string that is not a key is used as a file name only when it holds no '/'. An unknown
        // URI key, which has one, gives "".
        final String name = item != null ? item.fileName : (keyOrFileName.indexOf('/') < 0 ? keyOrFileName : "");
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getPath();
    }

    /** The path of the key's downloaded file, or "" while it is not cached. */
    public synchronized String getDownloadPath(final String key) {
        return isCached(key) ? getFilePath(key) : "";
    }

    public void setFileName(final String key, final String fileName) {
        update(key, fileName, null, null, null);
    }

    public void setCached(final String key, final boolean cached) {
        update(key, null, cached, null, null);
    }

    public void setItemInt(final String key, final int value) {
        update(key, null, null, value, null);
    }

    public void setStatus(final String key, final CacheItem.CacheState status) {
        update(key, null, null, null, status);
    }

    public void setItemIntAndStatus(final String key, final int value, final CacheItem.CacheState status) {
        update(key, null, null, value, status);
    }

    /** Puts a copy of every item of the other map into this one, replacing items of the same key. */
    public void mergeFrom(final AudioCacheMap other) {
        // Copies are taken under the other map's lock and put under this one, never holding both,
        // so two maps merging into each other at once cannot deadlock.
        final LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (final Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            this.items.putAll(copies);
        }
        // Items pushed out by the merge have their files deleted here, after the lock is released.
        deleteEvicted();
    }

    /**
     * Null arguments leave a field as it is. An unknown key gets a new item, which may push out
     * the least recently used one.
     */
    private void update(final String key, final String fileName, final Boolean cached, final Integer value, final CacheItem.CacheState status) {
        if (key == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = this.items.get(key);
            if (item == null) {
                item = new CacheItem();
                this.items.put(key, item);
            }
            if (fileName != null) {
                item.fileName = fileName;
            }
            if (cached != null) {
                item.cached = cached;
            }
            if (value != null) {
                item.value = value;
            }
            if (status != null) {
                item.state = status;
            }
        }
        deleteEvicted();
        // Runs outside the lock. The listener is told whenever a status is passed, even if it
        // equals the old one.
        final AudioCacheApi.StatusListener listener = this.statusListener;
        if (status != null && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    private void deleteEvicted() {
        final List<Map.Entry<String, CacheItem>> dropped;
        synchronized (this) {
            if (this.evicted.isEmpty()) {
                return;
            }
            // Copied and cleared under the lock, so each evicted entry is handled by one caller
            // only.
            dropped = new ArrayList<>(this.evicted);
            this.evicted.clear();
        }
        for (final Map.Entry<String, CacheItem> entry : dropped) {
            final String name = entry.getValue().fileName;
            if (name != null && name.length() > 0) {
                final File file = new File(getDirectory(), name);
                // Missing files are skipped without notice. The listener hears only of files that
                // existed, with deleted false when the delete failed.
                if (file.exists()) {
                    final boolean deleted = file.delete();
                    final FileDeleteListener listener = this.deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
                    }
                }
            }
        }
    }

    /** Writes the items, least recently used first. */
    public synchronized void write(final OutputStream stream) throws IOException {
        final DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(FILE_VERSION);
        out.writeInt(this.items.size());
        for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            // A null file name is stored as "" and read back as "". getFilePath treats both the
            // same.
            out.writeUTF(item.fileName != null ? item.fileName : "");
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.value);
        }
        out.flush();
    }

    /** Reads a map written by write. */
    public static AudioCacheMap read(final InputStream stream, final int maxSize) throws IOException {
        final DataInputStream in = new DataInputStream(stream);
        // A truncated stream also ends the read with an IOException (EOFException).
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        final AudioCacheMap map = new AudioCacheMap(maxSize, null);
        // A count of zero or less gives an empty map.
        for (int i = in.readInt(); i > 0; i--) {
            final String key = in.readUTF();
            final CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad audio cache file", e);
            }
            item.cached = in.readBoolean();
            item.value = in.readInt();
            // Putting in file order restores the least-recently-used order that write saved.
            map.items.put(key, item);
        }
        // Entries dropped for size are forgotten here, so no files are deleted while reading. The
        // new map has no listeners yet.
        map.evicted.clear();
        return map;
    }
}
