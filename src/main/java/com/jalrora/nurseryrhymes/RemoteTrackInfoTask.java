/*
 * Looks up a live stream's status in the background. doInBackground derives the status page URL
 * from the stream URL, fetches a bounded amount of the page and parses it into a StreamInfo,
 * recording requestedUrl and errCode as it goes. onPostExecute reads those fields and reports
 * through the PlaylistListener: it calls onError first when errCode is set, and always calls
 * onPlaylistResult.
 */
package com.jalrora.nurseryrhymes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast v1 status page, scheme://host:port/7.html, whose
 * body is one line: current listeners, status, peak, max, unique listeners, bitrate, song title.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, StreamInfo> {

    // The v1 server gives the page only to browsers.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible; NurseryRhymes)";
    /**
     * Applied to both connecting and reading, so a silent server ends the lookup after about 10
     * seconds in either phase.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Caps what read keeps; a status line is short, so anything longer is cut off rather than held
     * in full.
     */
    private static final int MAX_PAGE_BYTES = 8192;

    private final PlaylistEvents.PlaylistListener listener;
    private String requestedUrl;
    // 0 when the page was read; else the code for onError
    private int errCode;

    RemoteTrackInfoTask(PlaylistEvents.PlaylistListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        requestedUrl = urls[0];
        try {
            URL stream = new URL(requestedUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                connection.setRequestProperty("User-Agent", USER_AGENT);
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Any other response code, such as 404, is taken to mean the server has no status
                // page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errCode = -3;
                    return null;
                }
                StreamInfo info = parse(read(connection.getInputStream()));
                // A body that does not parse, such as an ordinary web page, counts as a status
                // page that could not be read.
                if (info == null) {
                    errCode = -1;
                }
                return info;
            } finally {
                connection.disconnect();
            }
        } catch (MalformedURLException e) {
            errCode = -3;
        } catch (IOException e) {
            // Not remembered as bad: the server may be back next time.
            errCode = -2;
        } catch (RuntimeException e) {
            // A URL that is no http(s) one
            errCode = -3;
        }
        return null;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (errCode != 0) {
            listener.onError(requestedUrl, errCode);
        }
        // Also after an error, so the progress dialog ends.
        listener.onPlaylistResult(info);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The cap is checked before each read, so the result can exceed MAX_PAGE_BYTES by less
            // than one buffer.
            while (bytes.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Null when the text is not a status line. The song title is all after the sixth comma, since
     * titles may hold commas.
     */
    private static StreamInfo parse(String html) {
        // Tags are stripped first, so <html><body>3,1,10,100,5,128,Twinkle, Twinkle</body></html>
        // becomes seven values whose last is "Twinkle, Twinkle".
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            // All of the first six values must be integers, or the whole line is rejected.
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                values[6].trim());
    }
}
