/*
 * Opens a connection to the first URL given and parses the response body with TrackMetadata.read
 * on the background thread. The result goes to the callback on the main thread, or null if an
 * IOException occurred.
 */
package com.BrimeVio.music;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ID3 tag of a track on the web.
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final InfoCallback callback;

    public RemoteInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return TrackMetadata.read(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The connection is closed whether parsing succeeded or failed; it is still null if
            // the URL could not be parsed or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
