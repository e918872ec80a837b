package com.Alberex.MusicDJButuhKasihSayangRomantis;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's "/7.html" page, which a SHOUTcast-style server
 * answers with one line: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate, song title. The result goes to onStreamInfo; a failure first goes to onError
 * with the stream URL and a code, then onStreamInfo gets StreamInfo.empty().
 */
public class StreamInfoTask extends MetadataTask<String, StreamInfo> {

    /** The status page could not be read (no connection, HTTP error). */
    public static final int ERROR_UNREACHABLE = -1;
    /** The URL is not one a status page can be asked for. */
    public static final int ERROR_BAD_URL = -2;
    /** The page was read but is not a status line. */
    public static final int ERROR_NO_INFO = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    public interface Listener {
        void onStreamInfo(StreamInfo info);

        void onError(String url, int code);
    }

    private final Listener listener;
    private String url;
    /**
     * Set on the background thread just before a null result, and read in onPostExecute; it has
     * meaning only when the result is null.
     */
    private int errorCode;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // With no argument, url stays null; new URL(null) then throws and the code is
        // ERROR_BAD_URL.
        url = urls.length > 0 ? urls[0] : null;
        URL statusUrl;
        try {
            URL streamUrl = new URL(url);
            statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_BAD_URL;
            return null;
        }
        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Both connecting and each read give up after 10 s.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the stream itself instead of the page to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as unreachable.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_UNREACHABLE;
                return null;
            }
            page = read(connection.getInputStream());
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_UNREACHABLE;
            return null;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns.
                connection.disconnect();
            }
        }
        StreamInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_NO_INFO;
        }
        return info;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The page is one short line; more than 64 KB is not a status page.
            while ((count = in.read(buffer)) != -1 && out.size() < 65536) {
                out.write(buffer, 0, count);
            }
            // Always decoded as UTF-8, whatever charset the server names.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line with its HTML tags removed, split into the seven values; null if it is not one. */
    static StreamInfo parse(String page) {
        // Tags are stripped, then the limit of 7 keeps any commas of the title in the last value:
        // "3,1,9,100,5,128,Evening, Set" gives the title "Evening, Set".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A line with fewer than six commas is not a status line.
        if (values.length < 7) {
            return null;
        }
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
            info.title = values[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // onError always comes before onStreamInfo, so the listener can note the failing url
        // before it receives the empty info.
        if (info == null) {
            listener.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }
}
