package com.Alberex.MusicDJButuhKasihSayangRomantis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file with an HTTP GET, reporting progress to a listener that can stop it.
 */
public final class DownloadUtils {
    /** Told the total size, then the bytes read so far after every chunk and at the end. */
    public interface ProgressListener {
        int getChunkSize();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadUtils() {
    }

    /**
     * Refuses a response whose MIME type is in unacceptableMimeTypes, and throws IOException on any
     * failure. The bytes go to a temporary file that becomes toFile only once the download is
     * complete; a failed or stopped download leaves no file behind.
     */
    public static void download(final String uri, final File toFile, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, final ProgressListener listener) throws IOException {
        // Sits next to toFile so the final rename stays in one directory, e.g. song.mp3 is written
        // as song.mp3.part.
        final File partFile = new File(toFile.getPath() + ".part");
        boolean complete = false;
        URLConnection connection = null;
        try {
            connection = new URL(uri).openConnection();
            // 15 s to connect and 30 s without data on a read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            if (connection instanceof HttpURLConnection) {
                final HttpURLConnection http = (HttpURLConnection) connection;
                // Sends the request; any status outside 200-299 fails the download before anything
                // is written.
                final int code = http.getResponseCode();
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + uri);
                }
            }
            String mimeType = connection.getContentType();
            if (mimeType != null && unacceptableMimeTypes != null) {
                // Drops parameters and folds case, e.g. "Text/HTML; charset=utf-8" becomes
                // "text/html"; entries must be lower case to match.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                for (final String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equals(unacceptable)) {
                        throw new IOException("Unacceptable MIME type " + mimeType + ": " + uri);
                    }
                }
            }
            if (listener != null) {
                // -1 is passed on when the length is unknown.
                listener.setTotalBytes(connection.getContentLengthLong());
            }
            final File dir = toFile.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            final byte[] buffer = new byte[16 * 1024];
            long total = 0;
            // With no listener this stays at Long.MAX_VALUE, so listener is never used inside the
            // loop.
            long nextReport = listener != null ? listener.getChunkSize() : Long.MAX_VALUE;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    total += n;
                    // Reports fire once a threshold is passed: with a 100000-byte chunk and full
                    // 16384-byte reads, the first comes at 114688.
                    if (total >= nextReport) {
                        if (listener.onProgress(total)) {
                            // complete stays false, so the finally block deletes the part file and
                            // toFile is untouched.
                            return;
                        }
                        nextReport = total + listener.getChunkSize();
                    }
                }
            }
            // The streams are closed by now; this final report can still stop the download before
            // the rename.
            if (listener != null && listener.onProgress(total)) {
                return;
            }
            if (toFile.exists()) {
                // renameTo's handling of an existing target depends on the platform, so the old
                // file goes first.
                toFile.delete();
            }
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to write " + toFile.getPath());
            }
            complete = true;
        } finally {
            if (!complete) {
                partFile.delete();
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }
}
