/*
 * Runs queued download requests one at a time on the IntentService worker thread. onHandleIntent
 * reads the URI, destination and options from intent extras, and downloadFile resolves the target
 * file, holds a wifi lock and hands the transfer to DownloadUtils with a ProgressReporter. Each
 * stage is sent as a local broadcast that repeats the starting intent's extras plus FROM_URI. A
 * CANCEL intent is handled on the main thread in onStartCommand, which sets the service's
 * cancelled flag and the current reporter's flag. The reporter returns its flag from onProgress to
 * DownloadUtils, and onHandleIntent checks the service flag to report CANCELLED instead of
 * DOWNLOADED.
 */
package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Callback for a single download. It holds the URI and a copy of the starting intent so that
     * every progress broadcast carries that request's extras.
     */
    final class ProgressReporter implements DownloadUtils.ProgressListener {
        /**
         * Volatile because onDestroy or a matching CANCEL intent sets it on another thread.
         */
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called. While it is 0, getChunkSize falls back to the 2
         * MB floor and progress broadcasts report a total of 0.
         */
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For a 100 MB total (104,857,600 bytes), 5% is 5,242,880, which beats the floor. For 10
         * MB, 5% is 524,288, so the 2,097,152 floor is returned. The double is cast to int after
         * max, so totals above about 40 GB clamp to Integer.MAX_VALUE.
         */
        @Override
        public final int getChunkSize() {
            // Chunk size is 5% of the total size, but at least 2MB
            return (int)Math.max(totalBytes * 0.05, 2 * 1024 * 1024 /* bytes */);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Update progress for the associated download (unless the user already cancelled)
            if (!cancelled)
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            // Returning true is the only way the reporter passes a cancel back to DownloadUtils.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Set in onCreate. Every send method uses it, so no broadcast can go out before onCreate has
     * run.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Only ever set to true in this class, by a matching CANCEL or by onDestroy. onHandleIntent
     * reads it after downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * sourceUri and timestamp describe the request currently inside onHandleIntent. onStartCommand
     * reads them on the main thread to decide whether a CANCEL targets that request.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    /**
     * Replaced for each download in downloadFile. It is how the main thread reaches the running
     * download's reporter.
     */
    volatile ProgressReporter progressListener;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the destination on success, or when the file exists and overwrite is false. Returns
     * null for missing arguments or after an IOException has been broadcast as ERROR. A failed
     * filename guess throws IllegalArgumentException, which is not caught here.
     */
    private File downloadFile(
            String uri,
            String destFilename,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent originalIntent // Only for use in broadcasting
    ) {
        if (uri == null || destFilename == null)
            return null; // No download source or directions for downloading

        // Setup the destination
        File toFile = new File(destFilename);
        // The guessed name is appended to the directory, so a directory destination with a URI
        // ending in song.mp3 becomes that directory plus song.mp3.
        if (toFile.isDirectory()) {
            // Destination is a directory, let's see if we can guess the filename
            String guessedFilename = URLUtil.guessFileName(uri, null, null);
            if (guessedFilename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, guessedFilename);
        }

        // No DOWNLOADING broadcast is sent in this case, but onHandleIntent still reports
        // DOWNLOADED for the existing file unless cancelled.
        if (!overwrite && toFile.exists())
            return toFile; // File already exists

        // Create wifi lock (will be locked once downloading starts) to keep the
        //  download going if the device goes to sleep
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");
        // The finally block releases the lock on every exit from this try, whether success,
        // IOException or an unchecked exception from DownloadUtils.
        try {
            // Lock the wifi mode
            if (wifiLock != null) {
                // With reference counting off, a single release undoes the acquire.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If acquiring is unsupported, the download goes on without the lock. isHeld
                    // then stays false, so finally skips release.
                    e.printStackTrace();
                }
            }

            // Download the file
            String absoluteToPath = toFile.getAbsolutePath();

            // DOWNLOADING is announced before the transfer begins and carries the absolute path
            // actually written.
            sendDownloadingBroadcast(uri, absoluteToPath, originalIntent);

            // A new reporter, starting uncancelled, is published before the transfer so a CANCEL
            // arriving during download can reach it through progressListener.
            progressListener = new ProgressReporter(uri, new Intent(originalIntent));
            DownloadUtils.download(
                    uri,
                    toFile,
                    acceptHeader,
                    unacceptableMimeTypes,
                    progressListener
            );
            // This return still passes through finally, so the lock is released before the caller
            // sends DOWNLOADED.
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            String errorMessage = e.getMessage();
            // The message may be null. Only IOException becomes an ERROR broadcast, and the method
            // then returns null.
            sendErrorBroadcast(uri, errorMessage, originalIntent);
        } finally {
            // Release it once we're done
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    /**
     * Each send method builds a new intent with its own action, copies all extras of the
     * originating intent, and then sets FROM_URI so it overrides any copied value.
     */
    private void sendCancelledBroadcast(String uri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy the original intents extras
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null)
                intent.putExtras(extras);
        }

        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String uri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy the original intents extras
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null)
                intent.putExtras(extras);
        }

        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", uri);
        // TO_PATH is written after the copy, so the resolved absolute path replaces the path the
        // request asked for.
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String uri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy the original intents extras
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null)
                intent.putExtras(extras);
        }

        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", uri);
        // ERROR_MESSAGE is null when the exception carried no message.
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called on the download thread for each onProgress that comes before a cancel.
     */
    private void sendProgressBroadcast(String uri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy the original intents extras
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null)
                intent.putExtras(extras);
        }

        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", uri);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent arrives, because both onStartCommand and onHandleIntent
        // broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Both flags are set before super.onDestroy. The reporter's flag makes its next onProgress
        // return true and send nothing.
        this.cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was already handled in onStartCommand and downloads nothing
        if ("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Read extras from the starting intent
        this.sourceUri = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI");
        // A value of 0 means no timestamp was supplied, and cancels then skip the age check.
        this.timestamp = intent.getLongExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so without this extra an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.OVERWRITE", true);

        if (this.sourceUri == null || toPath == null) {
            // FROM_URI in this ERROR broadcast may be null.
            sendErrorBroadcast(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Download the file
        File toFile = downloadFile(
                this.sourceUri,
                toPath,
                acceptHeader,
                unacceptableMimeTypes,
                overwrite,
                intent);

        // Check if cancelled
        if (cancelled) {
            // Takes priority over the result, so even a finished file is reported as CANCELLED
            // rather than DOWNLOADED.
            sendCancelledBroadcast(this.sourceUri, intent);
            return;
        }

        // Null means the arguments were missing or an ERROR was already sent, so nothing more is
        // broadcast.
        if (toFile != null)
            sendDownloadedBroadcast(this.sourceUri, toFile.getAbsolutePath(), intent); // Send result
    }

    /**
     * Runs on the main thread, so a CANCEL can reach the download running in onHandleIntent. The
     * intent is still passed on to the superclass and queued, and onHandleIntent then skips it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the cancel check and goes straight to the superclass.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.action.CANCEL")) {
                // Check the requested URI
                String requestedUri = intent.getStringExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI");
                // Check the timestamps if they exist to avoid cancelling newer requests
                long cancelTimestamp = intent.getLongExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TIMESTAMP", 0);
                boolean timestampOK = true;
                // A cancel stamped 1000 against a running request stamped 2000 is older and is
                // ignored. If either stamp is 0, the check is skipped.
                if (cancelTimestamp != 0 && timestamp != 0 && cancelTimestamp < timestamp)
                    timestampOK = false;
                // Cancel the requested tasks; a missing URI cancels regardless of the timestamp
                if (requestedUri == null || requestedUri.length() > 0 && requestedUri.equals(sourceUri) && timestampOK) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // The broadcast names the running request's URI but carries the cancel
                    // intent's extras.
                    sendCancelledBroadcast(sourceUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * TO_PATH holds the final absolute path, which differs from the requested one when a directory
     * was given.
     */
    private void sendDownloadedBroadcast(String uri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.Alberex.MusicDJButuhKasihSayangRomantis.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Copy the original intents extras
        if (originalIntent != null) {
            Bundle extras = originalIntent.getExtras();
            if (extras != null)
                intent.putExtras(extras);
        }

        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.FROM_URI", uri);
        intent.putExtra("com.Alberex.MusicDJButuhKasihSayangRomantis.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
}
