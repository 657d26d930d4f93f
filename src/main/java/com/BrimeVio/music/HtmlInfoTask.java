package com.BrimeVio.music;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's details from its server's status page, /7.html on the stream's host. A
 * failure is reported with the stream's address (-1 unreachable, -3 not a status page) before the
 * empty info.
 */
public class HtmlInfoTask extends TrackInfoTask<String, TrackInfo> {

    public interface TrackLoadCallback {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        void onFileError(String url, int code);
    }

    static final int ERROR_UNREACHABLE = -1;
    static final int ERROR_NOT_STATUS_PAGE = -3;

    private final TrackLoadCallback callback;
    private String streamUrl;
    private int errorCode;

    public HtmlInfoTask(TrackLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // The servers send the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0 && bytes.size() < 65536; ) {
                    bytes.write(buffer, 0, n);
                }
                page = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return TrackInfo.empty();
        }
        TrackInfo info = TrackInfo.parse(page);
        if (info == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
            return TrackInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (errorCode != 0) {
            callback.onFileError(streamUrl, errorCode);
        }
        callback.onTrackInfoLoaded(info);
    }
}
