/*
 * Keeps one active audio cache map, tagged by a cache filename held in currentKey, and drives
 * downloads, saves and loads for it by starting helper services with intents and reacting to the
 * local broadcasts those services send back. Requests arrive either through the AudioCacheApi
 * methods of a bound client or as actions sent to onStartCommand; each state change is stamped in
 * lastChangeTime and relayed as an AudioCache broadcast. Downloads are tracked in pendingDownloads
 * and counted in activeDownloads, which keeps the service in the foreground until the count falls
 * back to zero, at which point the map is saved if it changed. Maps are shared through a static
 * registry keyed by cache filename, so a map outlives the service instance that filled it and the
 * save and load intents carry only that filename. onCreate must register the four receivers before
 * any reply can be handled, and switchTo saves the outgoing map before another one becomes
 * current.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi directly, so a bound client gets the service itself through
 * ServiceBinder and calls the same methods that the onStartCommand actions reach.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Package-visible and assigned in onCreate; every broadcast helper and every receiver
     * registration dereferences it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates rewrite the same
     * foreground notification instead of creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each receiver is non-null only between its registration in onCreate and its removal in
     * onDestroy; the null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, receives every status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Cache filename of the active map. Empty means no cache has been chosen yet, which makes
     * switchTo call switchCache with merge set instead of saving first; it is also written into
     * each download intent so replies can be matched to the map that started them.
     */
    private String currentKey = "";
    /**
     * Filename of the save in flight. startSave refuses a second save under the same name until a
     * SAVED, CANCELLED or ERROR reply for it sets the field back to empty.
     */
    private String savingFilename;
    // Unsaved changes exist while lastChangeTime is newer than lastSaveTime.
    private long lastChangeTime;
    /**
     * Copied from saveStartTime when a matching SAVED reply arrives. For example, a change at 100,
     * a save started at 150 and another change at 160 leave lastSaveTime at 150 after the reply,
     * so the change at 160 still counts as unsaved.
     */
    private long lastSaveTime;
    // When the save in flight started; its SAVED reply covers only changes made before then.
    private long saveStartTime;
    /**
     * Filename of the load in flight; loadCache skips a repeat request for it, and loader
     * CANCELLED, FILE_NOT_FOUND and ERROR replies are acted on only when their filename matches
     * it.
     */
    private String loadingFilename;
    /**
     * Filename to load once the current save ends; each saver reply starts loadCache for it and
     * clears it, and loadCache clears it itself when it is the file being loaded.
     */
    private String queuedLoadKey = "";
    /**
     * Downloads holding the service in the foreground. Incremented only in
     * showForegroundNotification and decremented by the finishing replies; when it reaches zero or
     * below it is reset to 0, the map is saved if it changed, and foreground mode ends with its
     * notification removed.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight, or null when there are none; every branch that removes a URI
     * sets it back to null once it is empty. download returns early for a URI in it, so a second
     * request for the same URI starts nothing.
     */
    private Set<String> pendingDownloads;
    /**
     * Static so that maps survive a destroyed service instance; created lazily as a
     * ConcurrentHashMap by registerCache. switchCache reuses an entry found here instead of
     * creating a new map, and merge-mode loader replies look the loaded map up here by filename.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Reports deletions that happen inside the map: a deleted file is announced with a DELETED
     * broadcast, a failed one with an ERROR broadcast carrying the unable_to_delete_file message
     * and the path.
     */
    private AudioCacheMap.FileDeleteListener cacheDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts with 1024, the value getDefaultCacheSize returns, and with no status listener,
     * because cacheStatusListener is declared after this field and is still null while this
     * initializer runs; onCreate attaches the listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(1024, this.cacheDeleteListener);

    /**
     * Every status change in the active map passes through here: it stamps lastChangeTime, which
     * is what hasChangesSinceSave compares, then sends STATUS_CHANGE with the state's enum name in
     * STATUS and the key in FILE.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final AudioCacheService service = AudioCacheService.this;
            final Intent broadcast = new Intent();
            broadcast.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.STATUS", status.name());
            broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILE", key);
            service.localBroadcastManager.sendBroadcast(broadcast);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * The four item setters forward to the active map and do nothing once onDestroy has set
     * currentCache to null.
     */
    @Override
    public final void setItemStatus(final String key, final CacheItem.CacheState status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, status);
        }
    }

    @Override
    public final void setItemFlag(final String key, final boolean cached) {
        if (this.currentCache != null) {
            this.currentCache.setCached(key, cached);
        }
    }

    @Override
    public final void setItemInt(final String key, final int value) {
        if (this.currentCache != null) {
            this.currentCache.setItemInt(key, value);
        }
    }

    @Override
    public final void setItemIntAndStatus(final String key, final int value, final CacheItem.CacheState status) {
        if (this.currentCache != null) {
            this.currentCache.setItemIntAndStatus(key, value, status);
        }
    }

    /**
     * Same value the currentCache field initializer uses; passed to the maps this service creates
     * in switchCache and onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or a new
     * request has been started; returns false for a null or empty URI, a missing map, or when
     * CacheSettings reports the cache disabled. For example, a cached URI whose file was removed
     * from disk falls through to a fresh request instead of reporting ALREADY_IN_CACHE.
     */
    @Override
    public final boolean download(final String uri, boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        // Checked first, so a repeat request answers true without a second download even while the
        // cache is disabled; isPending itself returns false for a null URI.
        if (this.isPending(uri)) {
            return true;
        }
        if (this.currentCache != null && uri != null && uri.length() > 0) {
            // The cached flag alone is not trusted: the file must still exist before the item is
            // marked READY and ALREADY_IN_CACHE is sent with its path.
            if (!overwrite && this.currentCache.isCached(uri)) {
                final String path = this.currentCache.getFilePath(uri);
                if (new File(path).exists()) {
                    this.currentCache.setStatus(uri, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(uri, path);
                    return true;
                }
            }
            if (CacheSettings.isCacheEnabled()) {
                // Every download started here increments activeDownloads. Only the downloader,
                // updater and cancel callbacks bring the count back down.
                this.showForegroundNotification(this.getNotificationBuilder().setContentText("").build());
                // QUEUED is set before the request starts so cancelDownload, which acts only on
                // QUEUED or DOWNLOADING, can cancel it right away.
                this.currentCache.setStatus(uri, CacheItem.CacheState.QUEUED);
                // The cache directory is created before the target path is handed to
                // FileDownloader; an existing directory is left as it is.
                new File(this.currentCache.getDirectory()).mkdirs();
                // The generated name is stored on the item before TO_PATH is read back from the
                // map a few lines below.
                final String fileName = this.currentCache.createFileName(uri);
                this.currentCache.setFileName(uri, fileName);
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", uri);
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH", this.currentCache.getFilePath(uri));
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", autoplay);
                // Tags the request with the active cache filename; if switchTo changes currentKey
                // before the reply arrives, FileDownloaderReceiver treats the reply as belonging
                // to another cache file and sends it to AudioCacheUpdater.
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.OVERWRITE", false);
                final ArrayList<String> list = new ArrayList<String>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.UNACCEPTABLE_MIME_TYPES", list);
                this.startService(intent);
                // Recorded only after startService, so isPending turns true for this URI from here
                // on.
                this.addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean downloadFile(final String uri) {
        return this.download(uri, false, false, null);
    }

    /**
     * Sends a CANCEL action to FileDownloader only for items in QUEUED or DOWNLOADING state; the
     * status, pending set and download count change later, when the CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    @Override
    public final void cancelDownload(final String uri) {
        if (this.currentCache != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = this.currentCache.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", uri);
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUDIO_CACHE_FILENAME", this.currentKey);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns false unless the map exists, the key is non-empty, the cache is enabled and the item
     * is flagged cached; otherwise returns true, even when the stored path is empty and nothing is
     * changed. The result only says the request was accepted, because the deletion itself runs
     * later in FileDeleteTask.
     */
    @Override
    public final boolean deleteCache(final String key) {
        if (this.currentCache == null || key == null || key.length() <= 0 || !CacheSettings.isCacheEnabled() || !this.currentCache.isCached(key)) {
            return false;
        }
        final String path = this.currentCache.getFilePath(key);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // The callback runs after the task finishes; only a successful delete clears the
                // cached flag, resets the status to READY and sends DELETED, while a failure
                // leaves the item flagged cached and sends an ERROR with the path.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(final boolean deleted) {
                        if (deleted) {
                            AudioCacheService.this.currentCache.setCached(key, false);
                            AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.READY);
                            AudioCacheService.this.broadcastDeleted(key, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // With the file already gone from disk, the item is reset at once and no DELETED
                // broadcast is sent.
                this.currentCache.setCached(key, false);
                this.currentCache.setStatus(key, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    /**
     * This getter and the ones after it fall back to an empty string, CacheItem.empty() or false
     * once onDestroy has cleared the map.
     */
    @Override
    public final String getCacheDirectory() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }

    @Override
    public final CacheItem getCacheItem(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(final String key) {
        return this.currentCache != null && this.currentCache.contains(key);
    }

    @Override
    public final boolean isCached(final String key) {
        return this.currentCache != null && this.currentCache.isCached(key);
    }

    /**
     * The argument is passed to the map unchanged, whether it is a key or a file name.
     */
    @Override
    public final String getFilePath(final String keyOrFileName) {
        if (this.currentCache != null) {
            return this.currentCache.getFilePath(keyOrFileName);
        }
        return "";
    }

    @Override
    public final String getDownloadPath(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getDownloadPath(key);
        }
        return "";
    }

    /**
     * False when no set exists, which is the state after the last pending URI was removed.
     */
    final boolean isPending(final String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Recreates the set on demand, since the receivers drop it to null whenever it becomes empty.
     */
    private void addPendingDownload(final String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(key);
    }

    /**
     * Posts on the audio_cache channel, which onCreate creates on Android O and later. The builder
     * is ongoing and alerts only once, so repeated progress updates stay silent; setContentText
     * and setProgress calls change this shared builder for every later build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Every foreground start is counted, so each started download needs one matching decrement
     * from a DOWNLOADED, CANCELLED or ERROR reply before foreground mode can end. Reposting under
     * the same notification id keeps a single notification however many downloads run.
     */
    private void showForegroundNotification(final Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry for that filename; a null or empty filename is ignored, so the
     * empty key of an unnamed map never enters the registry.
     */
    public static void registerCache(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.caches != null) {
                if (map != null) {
                    AudioCacheService.caches.put(filename, map);
                } else {
                    AudioCacheService.caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, an unknown one, or before any map was registered.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0 && AudioCacheService.caches != null) {
            return AudioCacheService.caches.get(filename);
        }
        return null;
    }

    /**
     * Stores notfound_ plus the filename as true in the private AudioCacheService preferences;
     * apply writes in the background. Once set, loadAndMerge never asks for that file again.
     */
    private static void setNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by setNotFound, defaulting to false.
     */
    private static boolean isNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Registers the map under the filename first, so the save intent only needs to carry that
     * filename. A save under the same name as the one in flight is skipped; a different name
     * replaces savingFilename, so for example a SAVED reply for A arriving after a save for B
     * started fails the match and leaves lastSaveTime unchanged.
     */
    private void startSave(final String savingFilename, final AudioCacheMap map) {
        if (savingFilename != null && savingFilename.length() > 0 && map != null && !savingFilename.equals(this.savingFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(savingFilename, map);
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME", savingFilename);
            this.savingFilename = savingFilename;
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService falls back to startService before Android O.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Always saves the active map, under whatever filename is given.
     */
    private void saveCache(final String filename) {
        this.startSave(filename, this.currentCache);
    }

    /**
     * Skips an empty filename or one already loading. The reply comes back to
     * AudioCacheLoaderReceiver, which applies a LOADED result only if the filename is still
     * currentKey by then.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.queuedLoadKey)) {
                this.queuedLoadKey = "";
            }
        }
    }

    /**
     * key must be non-null. An empty key or the current key does nothing. With no current key yet,
     * switchCache is called with merge set; otherwise the outgoing map is saved under its own key
     * first and the new one is switched in without merging. When currentCache is null, the save
     * step is skipped.
     */
    @Override
    public final void switchTo(final String key) {
        if (key.length() <= 0) {
            return;
        }
        if (this.currentCache != null) {
            if (key.equals(this.currentKey)) {
                return;
            }
            if (this.currentKey == null || this.currentKey.length() <= 0) {
                this.switchCache(key, true);
                return;
            }
            this.saveCurrent();
        }
        this.switchCache(key, false);
    }

    /**
     * Reuses a registered map when one exists, attaching this service's listeners and, when merge
     * is set and it is a different object, merging the active map's items into it. Without a
     * registered map, a fresh default-size map becomes current, is registered under the key, and a
     * load is started for it.
     */
    private void switchCache(final String key, final boolean merge) {
        final AudioCacheMap audioCacheMap = getCache(key);
        if (audioCacheMap == null) {
            (this.currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.cacheDeleteListener)).statusListener = this.cacheStatusListener;
            registerCache(key, this.currentCache);
            // Registered before loading, so a LOADED reply for this key finds this same map in the
            // registry.
            this.loadCache(key);
        } else {
            // A map taken from the static registry may still carry listeners of an earlier service
            // instance, or none, so both are replaced with this instance's.
            audioCacheMap.deleteListener = this.cacheDeleteListener;
            audioCacheMap.statusListener = this.cacheStatusListener;
            if (merge && this.currentCache != null && audioCacheMap != this.currentCache) {
                audioCacheMap.mergeFrom(this.currentCache);
            }
            this.currentCache = audioCacheMap;
        }
        // Set last, so downloads started afterwards are tagged with the new key.
        this.currentKey = key;
    }

    /**
     * Registering and saving both ignore an empty key, so an unnamed map is never written.
     */
    private void saveCurrent() {
        registerCache(this.currentKey, this.currentCache);
        this.saveCache(this.currentKey);
    }

    /**
     * filename must be non-null. Nothing is sent for an empty name, one flagged not found, or the
     * current key. loadingFilename is not set here, so loader replies for this request are handled
     * only by the MERGE_AND_DELETE branches of AudioCacheLoaderReceiver.
     */
    @Override
    public final void loadAndMerge(final String filename) {
        if (filename.length() > 0 && !isNotFound(this, filename)) {
            if (filename.equals(this.currentKey)) {
                return;
            }
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME", filename);
            intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }
    }

    /**
     * True after any status change newer than the start time of the last confirmed save; both stay
     * 0 until the first change, so a fresh service reports no changes.
     */
    private boolean hasChangesSinceSave() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Used when the last download finishes and in onDestroy; does nothing if currentKey is empty,
     * because startSave ignores empty names.
     */
    private void saveIfChanged() {
        if (this.hasChangesSinceSave()) {
            this.startSave(this.currentKey, this.currentCache);
        }
    }

    /**
     * The broadcast helpers send AudioCache actions with CATEGORY_DEFAULT through the local
     * manager, so only receivers in this process see them; DOWNLOADED, ALREADY_IN_CACHE and
     * DELETED carry the key as FROM_URI and the file as TO_PATH.
     */
    final void broadcastDownloaded(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", uri);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", uri);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uri, final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", uri);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so listeners cannot tell from it which key
     * or file failed.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same ERROR action, but with the message text and the key in FILE.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load is applied, both for a normal switch and for a merge-and-delete load.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; both carry only the cache filename.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Registers the four receivers before any download, save or load can reply, and gives the
     * active map this instance's status listener.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only on Android O and later; on older versions NotificationCompat ignores
        // the builder's channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Download progress makes no sound and is hidden on the lock screen.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null map or the shared AudioCacheMap.EMPTY instance is replaced with a fresh
        // default-size map before the listener is attached.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.cacheDeleteListener);
        }
        // Set on every create whether or not the map was replaced above, so the first status
        // change already produces a STATUS_CHANGE broadcast.
        this.currentCache.statusListener = this.cacheStatusListener;
        if (this.downloaderReceiver == null) {
            // Listens for all five FileDownloader broadcasts; FileDownloaderReceiver branches on
            // the action.
            final IntentFilter downloaderFilter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.downloaderReceiver = new FileDownloaderReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, downloaderFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter saverFilter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.saverReceiver = new AudioCacheSaverReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Starts empty, the same value every saver reply resets it to, so no save counts
                // as in flight.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter loaderFilter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.loaderReceiver = new AudioCacheLoaderReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            // Replies to the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
            // downloads tagged with another cache filename.
            final IntentFilter updaterFilter = new IntentFilter("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.updaterReceiver = new AudioCacheUpdaterReceiver()) != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Order matters: receivers are removed and savingFilename reset to empty first, so
     * saveIfChanged can start a final save even if one under the same name was in flight; that
     * save runs while currentCache is still set, and only then are the listeners detached, since
     * the map stays in the static registry and would otherwise call back into this destroyed
     * instance.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * intent and its action must be non-null. START and SET_ITEM are accepted and ignored;
     * SAVE_CACHE and LOAD_CACHE fall back to currentKey when FILENAME is missing or empty, and
     * DOWNLOAD and DELETE read the URI from FROM_URI.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.START")) {}
        else if (action.equals("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                filename = this.currentKey;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last confirmed save; without it, the save always starts.
            if (!intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ONLY_IF_CHANGED", false) || this.hasChangesSinceSave()) {
                this.saveCache(filename);
            }
        }
        else if (action.equals("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentKey != null && this.currentKey.length() > 0) {
                filename = this.currentKey;
            }
            this.loadCache(filename);
        }
        else if (action.equals("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.SET_ITEM")) {}
        else if (action.equals("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DOWNLOAD")) {
            // AUTOPLAY_INTENT is read as a PendingIntent and may be null, which download accepts.
            this.download(intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI"), intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.OVERWRITE", false), intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", false), intent.getParcelableExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT"));
        }
        else if (action.equals("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.action.DELETE")) {
            this.deleteCache(intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI"));
        }
        // The system does not restart the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Applies FileDownloader replies to the active map when the reply carries currentKey or the
     * key is already in the map; other keys are left alone, and DOWNLOADED replies tagged with
     * another cache filename are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUDIO_CACHE_FILENAME");
            // Whether the broadcast belongs to the cache that is currently active.
            final boolean isCurrent = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentKey);
            // A URI reported as downloading joins the pending set even if download did not start
            // it here, and the state is rebroadcast as AudioCache DOWNLOADING with the same URI
            // and path.
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(key))) {
                    final String path = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    final AudioCacheService service = AudioCacheService.this;
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", key);
                    broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH", path);
                    service.localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            // The actions are exclusive, so only one branch runs per broadcast. This one marks the
            // item cached and DOWNLOADED, fires the autoplay intent if one was requested, then
            // settles the pending and foreground bookkeeping.
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI");
                // An empty key ends here, before either the local update or the updater
                // forwarding.
                if (key == null || key.length() <= 0) {
                    return;
                }
                if (isCurrent || AudioCacheService.this.currentCache.contains(key)) {
                    final String path = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setCached(key, true);
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                    if (intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            // A PendingIntent cancelled by its owner throws CanceledException; it
                            // is swallowed and the rest of the completion still runs.
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // Computed before the key leaves the pending set, because isPending is false
                    // afterwards. Only a reply tagged with currentKey or a pending key decrements
                    // activeDownloads.
                    final boolean finishDownload = isCurrent || AudioCacheService.this.isPending(key);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    // DOWNLOADED goes out whether or not this reply counts toward the download
                    // count.
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    if (finishDownload) {
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            final AudioCacheService service = AudioCacheService.this;
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            // Passing true removes the download notification along with leaving
                            // the foreground state.
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // A download tagged with another cache file is sent to AudioCacheUpdater with all
                // its original extras, including autoplay unless it already ran above. That file is
                // updated there, and the updater's SAVED reply finishes the pending bookkeeping.
                if (!isCurrent) {
                    // The download belongs to another cache file; let the updater record it there.
                    final String path = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH");
                    // Forwarding needs a cache filename, key and path; without any of them the
                    // reply is only applied locally, if at all.
                    if (cacheFilename != null && !cacheFilename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                        final Intent updaterIntent = new Intent("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copies every extra of the downloader reply, including TIMESTAMP and
                            // the autoplay intent, before the explicit extras below override or
                            // add to them.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        // Autoplay already ran above when the current map holds the key.
                        if (AudioCacheService.this.currentCache.contains(key)) {
                            updaterIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", false);
                        }
                        // KEY and PATH are the names AudioCacheUpdaterReceiver reads from the
                        // updater's replies.
                        updaterIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.KEY", key);
                        updaterIntent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI");
                if (key == null || key.length() <= 0 || (!isCurrent && !AudioCacheService.this.currentCache.contains(key))) {
                    return;
                }
                final long progressBytes = intent.getLongExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PROGRESS_BYTES", 0L);
                final long totalBytes = intent.getLongExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TOTAL_BYTES", 0L);
                final String path = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH");
                String fileName = "";
                if (path != null) {
                    // The shown name is the part after the last '/', or after the last '\' when
                    // there is no '/'; for example /cache/a/song.mp3 gives song.mp3, and a path
                    // with neither separator is shown whole.
                    int separator = path.lastIndexOf('/');
                    if (separator < 0) {
                        separator = path.lastIndexOf('\\');
                    }
                    fileName = path;
                    if (separator >= 0) {
                        fileName = path.substring(separator + 1);
                    }
                }
                // setProgress takes the total first and the current count second, both cast from
                // the long extras, which default to 0 when missing.
                final Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                // Posting under the foreground id replaces the notification startForeground showed
                // instead of adding a second one.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(key))) {
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            final AudioCacheService service = AudioCacheService.this;
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.ERROR".equals(action)) {
                // The item is marked ERROR before the failure is reported.
                final String key = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || AudioCacheService.this.currentCache.contains(key))) {
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.CacheState.ERROR);
                    // When the downloader supplies a message, it is sent on with the key in the FILE
                    // extra. Otherwise a generic ERROR broadcast with an empty FILE is sent.
                    final String errorMessage = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final AudioCacheService service = AudioCacheService.this;
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE", errorMessage);
                        broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILE", key);
                        service.localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Same settlement as DOWNLOADED and CANCELLED: remove from pending, decrement,
                    // and on the last download save and leave the foreground.
                    if (isCurrent || AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            final AudioCacheService service = AudioCacheService.this;
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies in two modes: MERGE_AND_DELETE replies come from loadAndMerge and are
     * matched through the registry, while plain replies come from loadCache and are matched
     * against loadingFilename or currentKey.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file.
                        final AudioCacheService service = AudioCacheService.this;
                        boolean merged = false;
                        // A load of the active file itself is not merged.
                        if (filename.length() > 0 && !filename.equals(service.currentKey)) {
                            // If no map is registered under the loaded filename, nothing changes
                            // and no LOADED broadcast is sent.
                            final AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = service.cacheDeleteListener;
                                cache.statusListener = service.cacheStatusListener;
                                if (cache != service.currentCache && service.currentCache != null) {
                                    // The active map's items go into the loaded map, which then
                                    // becomes current and is registered under currentKey; the
                                    // active key stays the same.
                                    cache.mergeFrom(service.currentCache);
                                }
                                service.currentCache = cache;
                                AudioCacheService.registerCache(service.currentKey, service.currentCache);
                                // The loaded file is looked up in the app's private files
                                // directory and deleted in the background, with its result
                                // ignored.
                                final File fileStreamPath = service.getFileStreamPath(filename);
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleted(final boolean deleted) {
                                        }
                                    }).execute(absolutePath);
                                }
                                // Marking the file not found stops loadAndMerge from requesting it
                                // again, and dropping its registry entry means switchCache would
                                // build a fresh map for that name.
                                AudioCacheService.setNotFound(service, filename);
                                if (filename.length() > 0 && AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamping a change makes the next saveIfChanged write the merged map
                            // under currentKey.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A result for a file that is no longer current is dropped;
                        // loadingFilename is cleared when it matches, so a later loadCache for
                        // that file is not skipped.
                        if (!filename.equals(AudioCacheService.this.currentKey)) {
                            if (filename.equals(AudioCacheService.this.loadingFilename)) {
                                AudioCacheService.this.loadingFilename = "";
                            }
                            return;
                        }
                        // With merge set, switchCache reuses the registered map for this filename
                        // and merges the active map into it if it is a different object; with no
                        // registered map it would create a fresh one and start another load.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedLoadKey)) {
                            AudioCacheService.this.queuedLoadKey = "";
                        }
                        final AudioCacheService service = AudioCacheService.this;
                        // The load counts as a change, so the next saveIfChanged writes the map
                        // back.
                        service.lastChangeTime = System.currentTimeMillis();
                        service.broadcastLoaded(filename);
                        service.loadingFilename = "";
                    }
                }
            }
            else {
                // Cancellations of merge loads carry a filename that was never put in
                // loadingFilename, so they fail this match unless a plain load of the same file is
                // in flight.
                if ("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    final String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
                    if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                        return;
                    }
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFilename = "";
                    return;
                }
                if ("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    final String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
                    // For a merge load, a missing file is only flagged so loadAndMerge skips it
                    // from now on; no error is broadcast.
                    if (intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.MERGE_AND_DELETE", false)) {
                        AudioCacheService.setNotFound(AudioCacheService.this, filename);
                        return;
                    }
                    if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                        return;
                    }
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFilename = "";
                }
                else {
                    if ("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                        final String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
                        // Errors in merge mode are ignored without any broadcast.
                        if (intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.MERGE_AND_DELETE", false)) {
                            return;
                        }
                        if (filename == null || !filename.equals(AudioCacheService.this.loadingFilename)) {
                            return;
                        }
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Settles saves started by startSave; a reply counts only when its filename equals
     * savingFilename, so replies for a superseded save are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    final AudioCacheService service = AudioCacheService.this;
                    // Confirms the save as of its start. A status change made while it was in
                    // flight keeps hasChangesSinceSave true.
                    service.lastSaveTime = service.saveStartTime;
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME", filename);
                    service.localBroadcastManager.sendBroadcast(broadcast);
                    // Cleared so startSave accepts another save under this name.
                    AudioCacheService.this.savingFilename = "";
                    // A queued load starts only after the save has ended, in each of the three
                    // reply branches.
                    if (AudioCacheService.this.queuedLoadKey != null && AudioCacheService.this.queuedLoadKey.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadKey);
                        AudioCacheService.this.queuedLoadKey = "";
                    }
                }
            }
            else {
                // Cancel and error replies leave lastSaveTime untouched, so the changes still
                // count as unsaved and the next saveIfChanged tries again.
                if ("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    final String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
                    if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                        return;
                    }
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoadKey != null && AudioCacheService.this.queuedLoadKey.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadKey);
                        AudioCacheService.this.queuedLoadKey = "";
                    }
                }
                else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    final String filename = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FILENAME");
                    if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) {
                        return;
                    }
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.queuedLoadKey != null && AudioCacheService.this.queuedLoadKey.length() > 0) {
                        AudioCacheService.this.loadCache(AudioCacheService.this.queuedLoadKey);
                        AudioCacheService.this.queuedLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * Settles downloads that were forwarded to AudioCacheUpdater because they belonged to another
     * cache file; the active map is not touched here, only autoplay, the pending set and the
     * download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PATH");
                    // FileDownloaderReceiver set AUTOPLAY to false on the forwarded request when
                    // it had already fired the autoplay intent itself.
                    if (intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {}
                        }
                    }
                    // Only a pending key decrements activeDownloads; DOWNLOADED is broadcast
                    // either way.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            final AudioCacheService service = AudioCacheService.this;
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            }
            else {
                // Cancel and error replies send no broadcast; they only release the pending key
                // and the foreground count.
                if ("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    final String key = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.KEY");
                    if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            final AudioCacheService service = AudioCacheService.this;
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                else if ("com.Alberex.MusicDJButuhKasihSayangRomantis.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    final String key = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.KEY");
                    if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            final AudioCacheService service = AudioCacheService.this;
                            service.activeDownloads = 0;
                            service.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
