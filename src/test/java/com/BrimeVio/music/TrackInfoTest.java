/*
 * Runs the app under Robolectric against a local HttpServer that serves a tagged MP3, zero-filled
 * files and an optional status page at /7.html, counting every request in hits. start turns
 * title/path/type triples into playlist JSON, saves it through Host and launches the activity.
 * info simulates choosing the track-info context item and returns the newest dialog. Tests then
 * read which dialog TextViews are visible. The server, page, hits and activity fields carry state
 * between these helpers inside one test, and stop shuts the server down afterwards.
 */
package com.BrimeVio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Group id put on the simulated menu item so the selection is handled as a track-info request.
     */
    private static final int TRACK_INFO = 6;
    /**
     * Multi-line dialog text is joined with the platform separator, so the expected strings are
     * built with it too.
     */
    private static final String SEP = System.lineSeparator();
    private final Host host = new Host();
    /**
     * Counts requests on every path, so a test can prove a fetch did or did not happen.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    /**
     * Body of /7.html; it must be set before start, and leaving it null makes that path answer
     * 404.
     */
    private String page;
    private Audio588553 activity;

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves the files and the status page (404 when page is null), then starts with those tracks. */
    private void start(String... tracks) throws Exception {
        // Port 0 lets the system pick a free port, so url only works after this line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // /tagged.mp3 gets a version 3 tag, /7.html gets the page, and any other path gets 300
            // zero bytes, which hold no tag.
            byte[] body = path.equals("/tagged.mp3")
                    ? TrackInfoParsingTest.id3(3, "TPE1", "Web Artist", "TALB", "Web Album", "TYER", "2021")
                    : path.equals("/7.html") && page != null ? page.getBytes() : new byte[300];
            exchange.sendResponseHeaders(path.equals("/7.html") && page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<String> items = new ArrayList<>();
        // Each track is three arguments: title, path and trackType. Its description is always
        // "About " plus the title, which assertPlain relies on.
        for (int i = 0; i < tracks.length; i += 3) {
            items.add("{\"title\":\"" + tracks[i] + "\",\"description\":\"About " + tracks[i] + "\",\"uri\":\""
                    + url(tracks[i + 1]) + "\",\"trackType\":\"" + tracks[i + 2] + "\"}");
        }
        // The playlist is saved before the activity starts so that it loads these tracks.
        host.savePlaylist(items.toArray(new String[0]));
        activity = host.start();
    }

    private Dialog info(int index) throws Exception {
        // Without a prior start the app runs with its shipped playlist, which is what
        // assetTrackShowsItsTag uses.
        if (activity == null) {
            activity = host.start();
        }
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(TRACK_INFO);
        activity.onContextItemSelected(item);
        // Lets queued work and dialogs finish before reading the latest dialog, which may still be
        // a progress dialog if background work is held back.
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text the dialog shows in that view, or null where it is hidden. */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A view that is not VISIBLE gives null, which lets tests assert that a section is hidden.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Expects only the title and description: artist, year and server status must all be hidden.
     */
    private static void assertPlain(Dialog dialog, String title) {
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        assertEquals(title, shown(dialog, R.id.title_text));
        assertEquals("About " + title, shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.year_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void assetTrackShowsItsTag() throws Exception {
        Dialog dialog = info(0);
        assertTrue(dialog.isShowing());
        assertEquals("Quiet Start", shown(dialog, R.id.title_text));
        assertEquals("The Placeholders", shown(dialog, R.id.artist_text));
        assertEquals("Silent Sessions", shown(dialog, R.id.album_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
        assertEquals("A short silent track shipped with the app.", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void webTrackTagIsReadOverHttp() throws Exception {
        start("Tagged", "/tagged.mp3", "FILE", "Untagged", "/plain.mp3", "FILE");
        Dialog dialog = info(0);
        assertEquals("Tagged", shown(dialog, R.id.title_text));
        assertEquals("Web Artist", shown(dialog, R.id.artist_text));
        assertEquals("Web Album", shown(dialog, R.id.album_text));
        assertEquals("2021", shown(dialog, R.id.year_text));
        dialog.dismiss();
        assertPlain(info(1), "Untagged");
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        page = "<html><body>12,1,30,100,9,128,Band - Song</body></html>";
        start("Radio", "/stream", "LIVE_STREAM");
        Dialog dialog = info(0);
        // The current song from the status page is shown under the station title, separated by one
        // empty line.
        assertEquals("Radio" + SEP + SEP + "Band - Song", shown(dialog, R.id.title_text));
        assertEquals(String.join(SEP, "Online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), shown(dialog, R.id.shoutcast_text));
        assertEquals("About Radio", shown(dialog, R.id.description_text));
    }

    @Test
    public void unreadableStatusPageIsRecordedAndNotFetchedAgain() throws Exception {
        start("Radio", "/stream", "LIVE_STREAM");
        Dialog dialog = info(0);
        // Even though /7.html answered 404, the failure is recorded under the stream's URL.
        assertEquals(url("/stream"), activity.lastFailedUrl);
        assertPlain(dialog, "Radio");
        dialog.dismiss();
        // One request: the failed status-page fetch.
        assertEquals(1, hits.get());
        assertPlain(info(0), "Radio");
        // Still one request, so the second dialog is built without asking the server again.
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressStopsTheFetch() throws Exception {
        start("Tagged", "/tagged.mp3", "FILE");
        List<Runnable> fetches = new ArrayList<>();
        // Background tasks are collected instead of run, which keeps the progress dialog open long
        // enough to be cancelled.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        Dialog progress = info(0);
        assertTrue(progress.isShowing());
        progress.cancel();
        host.settle();
        // The held tasks run only after the cancel, so they see the cancelled state.
        fetches.forEach(Runnable::run);
        host.settle();
        assertFalse(progress.isShowing());
        // No dialog appears after the progress dialog.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        // Zero requests show the cancelled fetch never reached the network.
        assertEquals(0, hits.get());
        assertNull(activity.pendingItem);
    }
}
