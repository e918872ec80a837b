/*
 * Runs AudioCacheService through its start intents against a local HttpServer and records each
 * local broadcast it sends as a line of text, such as "DOWNLOADED <path>" or "STATUS_CHANGE:ERROR
 * <path>". The tests poll these lines. Setup serves three paths: the song body, the same body held
 * after its first 1000 bytes until the release latch opens, and an HTML reply with an HTML content
 * type. For each test, java.io.tmpdir is pointed at the app cache directory and put back
 * afterwards. tearDown opens the latch so that a held response ends before the server stops.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The download cache driven by intents, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by every action, broadcast and extra name built below.
     */
    private static final String P = "com.Alberex.MusicDJButuhKasihSayangRomantis.";
    /**
     * Refilled in every setUp; 40000 bytes so the body is well past the first 1000-byte chunk the
     * handler sends.
     */
    private static final byte[] SONG = new byte[40000];

    /**
     * Holds the slow handler after its first chunk; counted down by the cancel test and by
     * tearDown, so no handler thread sits out its full 20-second wait.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A copy-on-write list, because the tests read it while the receiver may still be adding
     * broadcasts.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private AppDriver driver;
    private HttpServer server;
    private String base;
    private String tmpDir;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            // (byte)(i * 7) wraps; for example, i = 40 gives 280, stored as 24. The bytes vary
            // along the body, so a shifted or truncated copy fails the byte compare.
            SONG[i] = (byte) (i * 7);
        }
        driver = new AppDriver();
        // Android sets java.io.tmpdir to the app's cache directory when it starts the process.
        tmpDir = System.getProperty("java.io.tmpdir");
        // Sends temp files to the app cache directory; the old value is kept in tmpDir so tearDown
        // can put it back for later tests in the same JVM.
        System.setProperty("java.io.tmpdir", driver.app.getCacheDir().getAbsolutePath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool lets the held slow response run alongside other requests instead of
        // blocking the server's single default dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/song.mp3", "audio/mpeg", false);
        serve("/slow.mp3", "audio/mpeg", true);
        serve("/page.mp3", "text/html; charset=utf-8", false);
        server.start();
        // Port 0 picks a free port; every url in the tests is built on this base.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts sent with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each line is the last dotted part of the action, then ":" and the STATUS extra
                // when present, then a space and TO_PATH. For example, a STATUS_CHANGE carrying
                // ERROR becomes "STATUS_CHANGE:ERROR <path>". A missing path prints as "null".
                String status = intent.getStringExtra(P + "extra.STATUS");
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (status != null ? ":" + status : "") + " " + intent.getStringExtra(P + "extra.TO_PATH"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Lets a held slow handler finish before the server is stopped.
        release.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Writes the body in two parts: the first 1000 bytes, flushed, then the rest. With slow set,
     * it waits on release for up to 20 seconds between them, so a download can be seen in
     * progress.
     */
    private void serve(String path, String type, boolean slow) {
        server.createContext(path, exchange -> {
            byte[] body = type.startsWith("text/html") ? "<html>Not found</html>".getBytes() : SONG;
            exchange.getResponseHeaders().add("Content-Type", type);
            // The full length is announced before any byte is sent, so the client knows the size
            // even while the second part is held.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                if (slow) {
                    release.await(20, TimeUnit.SECONDS);
                }
                out.write(body, 1000, body.length - 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Starts the cache service with an action under P + "AudioCache.action." and one string extra
     * under P + "extra.".
     */
    private void send(String action, String extra, String value) {
        driver.app.startService(new Intent(P + "AudioCache.action." + action, null, driver.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
    }

    /**
     * A prefix match ignores the path at the end of each line. "ERROR" matches ERROR broadcasts
     * but not "STATUS_CHANGE:ERROR".
     */
    private boolean seen(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    private AudioCacheService cacheService() throws Exception {
        return driver.service(new ComponentName(driver.app, AudioCacheService.class));
    }

    private File[] cacheFiles() {
        // listFiles gives null when audio_cache does not exist; that counts as no files.
        File[] files = new File(driver.app.getCacheDir(), "audio_cache").listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void downloadPutsTheBytesInTheCacheDirAndDeleteRemovesThem() throws Exception {
        String url = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // events.toString() is the failure message, so a timeout shows which broadcasts did
        // arrive.
        assertTrue(events.toString(), driver.pump(20000, () -> seen("DOWNLOADED")));
        AudioCacheService service = cacheService();
        File file = new File(service.getFilePath(url));
        // The file must sit directly in the audio_cache folder under the app cache directory.
        assertEquals(new File(driver.app.getCacheDir(), "audio_cache"), file.getParentFile());
        assertTrue(events.contains("DOWNLOADED " + file.getPath()));
        // The full compare catches a download that stopped at the 1000-byte split.
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        CacheItem item = service.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The section screens ask for the path by the item's file name.
        assertEquals(file.getPath(), service.getFilePath(item.fileName));

        // Deleting by the same url must remove the file and clear the cached state.
        send("DELETE", "FROM_URI", url);
        assertTrue(events.toString(), driver.pump(20000, () -> seen("DELETED")));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void anHtmlAnswerEndsInErrorAndLeavesNoFile() throws Exception {
        String url = base + "/page.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // The HTML reply must end in STATUS_CHANGE:ERROR, with no file left in the cache folder.
        assertTrue(events.toString(), driver.pump(20000, () -> seen("STATUS_CHANGE:ERROR")));
        assertTrue(seen("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cacheService().getCacheItem(url).state);
        assertFalse(cacheService().isCached(url));
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void cancelDuringASlowDownloadEndsCancelled() throws Exception {
        String url = base + "/slow.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // The cancel is sent only after DOWNLOADING, while the slow handler is still held after
        // its first 1000 bytes.
        assertTrue(events.toString(), driver.pump(20000, () -> seen("DOWNLOADING")));
        cacheService().cancelDownload(url);
        assertTrue(events.toString(), driver.pump(20000, () -> seen("STATUS_CHANGE:CANCELLED")));
        // The downloader stopped itself on the cancel; Android then destroys it.
        FileDownloader downloader = driver.service(new ComponentName(driver.app, FileDownloader.class));
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // onDestroy is called here directly to play the part the existing comment gives to
        // Android.
        downloader.onDestroy();
        events.clear();
        // The events are cleared before the held response is released, so the second CANCELLED
        // check and the absence checks below see only what follows the release.
        release.countDown();
        assertTrue(events.toString(), driver.pump(20000, () -> seen("STATUS_CHANGE:CANCELLED")));
        // After the settle, neither DOWNLOADED nor ERROR may have come, and the item stays
        // CANCELLED with no file on disk.
        driver.settle(300);
        assertFalse(events.toString(), seen("DOWNLOADED") || seen("ERROR"));
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService().getCacheItem(url).state);
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void aSavedCacheLoadsIntoAFreshServiceWithTheItemCached() throws Exception {
        String url = base + "/song.mp3";
        String name = "h3cache_test.dat";
        send("DOWNLOAD", "FROM_URI", url);
        assertTrue(events.toString(), driver.pump(20000, () -> seen("DOWNLOADED")));
        send("SAVE_CACHE", "FILENAME", name);
        assertTrue(events.toString(), driver.pump(20000, () -> seen("SAVED")));
        // The first service is destroyed before the registry entry is cleared, to mimic a new
        // process.
        cacheService().onDestroy();

        // A new process: nothing registered, a fresh service.
        AudioCacheService.registerCache(name, null);
        driver = new AppDriver();
        send("LOAD_CACHE", "FILENAME", name);
        // The load is waited for until getCache returns a cache registered under the file name.
        assertTrue(driver.pump(20000, () -> AudioCacheService.getCache(name) != null));
        AudioCacheService fresh = cacheService();
        // The fresh service is switched to the loaded cache by name before its lookups for the
        // url.
        fresh.switchTo(name);
        assertTrue(fresh.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, fresh.getCacheItem(url).state);
        assertArrayEquals(SONG, Files.readAllBytes(new File(fresh.getFilePath(url)).toPath()));
        // Clears the static registration so later tests start without it.
        AudioCacheService.registerCache(name, null);
    }

    @Test
    public void aRequestForAFileAlreadyCachedLeavesTheForeground() throws Exception {
        String url = base + "/song.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        assertTrue(events.toString(), driver.pump(20000, () -> seen("DOWNLOADED")));
        // A second DOWNLOAD of a cached url must answer STATUS_CHANGE:READY and take the service
        // out of the foreground.
        send("DOWNLOAD", "FROM_URI", url);
        assertTrue(events.toString(), driver.pump(20000, () -> seen("STATUS_CHANGE:READY")));
        assertTrue(shadowOf(cacheService()).isForegroundStopped());
    }

    @Test
    public void aCancelWithoutExtrasStopsTheDownloader() throws Exception {
        // A CANCEL sent straight to FileDownloader with no extras must still make it stop itself.
        driver.app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, driver.app, FileDownloader.class));
        driver.settle(300);
        FileDownloader downloader = driver.service(new ComponentName(driver.app, FileDownloader.class));
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
    }

    @Test
    public void aChangeMadeWhileASaveIsInFlightIsSavedLater() throws Exception {
        String name = "h3cache_change.dat";
        AudioCacheService service = cacheService();
        // Item "a" starts QUEUED; the first save is started by calling onStartCommand directly
        // with start id 1.
        service.setItemStatus("a", CacheItem.CacheState.QUEUED);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", name), 0, 1);
        // The saver writes the file; its SAVED reply waits for the main thread.
        Intent save = shadowOf(driver.app).getNextStartedService();
        driver.service(save.getComponent()).onStartCommand(save, 0, 1);
        File file = driver.app.getFileStreamPath(name);
        // Polls in 10 ms steps, up to about 20 seconds, for the file; i == 0 forces at least one
        // sleep before the check.
        for (int i = 0; i < 2000 && (i == 0 || !file.exists()); i++) {
            Thread.sleep(10);
        }
        // Changes the item after the file is written but before the SAVED reply is handled.
        service.setItemStatus("a", CacheItem.CacheState.READY);
        assertTrue(events.toString(), driver.pump(20000, () -> seen("SAVED")));
        events.clear();
        // The second save is asked for only if something changed, yet the file read back must show
        // READY, so the change made during the first save counted as unsaved.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", name)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertTrue(events.toString(), driver.pump(20000, () -> seen("SAVED")));
        assertEquals(CacheItem.CacheState.READY, AudioCacheLoader.readCache(driver.app, name).getStatus("a"));
        // Clears the static registration left by the saves.
        AudioCacheService.registerCache(name, null);
    }
}
