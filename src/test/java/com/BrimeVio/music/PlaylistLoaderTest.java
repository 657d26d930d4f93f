/*
 * Saves a playlist with PlaylistLoader and loads it back, checks that Audio588553_PlaylistManager
 * loads a saved file only within its maximum age, and runs PlaylistExpander against a local HTTP
 * server serving M3U and PLS lists. write puts files in the app's private files directory, where
 * the loader and the manager read them. handle and load pass one manager intent through Host and
 * read back the stored LoadStatus. expand turns a built playlist into "title uri" strings, so a
 * whole expansion compares in one assertion.
 */
package com.BrimeVio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.BrimeVio.music.Playlist.PlaylistExpander;
import com.BrimeVio.music.Playlist.PlaylistLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86400000L;
    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Replaces any file of that name in the private files directory that openFileOutput and
     * load(app, name) also use.
     */
    void write(String name, String text) throws IOException {
        Files.write(app.getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void savedPlaylistLoadsBackWithItsSaveTime() throws Exception {
        PlaylistExpander expander = new PlaylistExpander(app);
        expander.key = "list";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.setTracks(new String[] { "a.mp3", "http://example.com/live" }, new String[] { "A", "Live" },
                new String[] { "About A", null }, new String[] { "FILE", "LIVE_STREAM" });
        Playlist saved = expander.build();
        saved.getItem(0).artist = "Artist";
        saved.setCurrentIndex(1);
        // Taken before the save, so the check below brackets the time that write stamps into the
        // file.
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("p.json", 0))) {
            new PlaylistLoader(saved).write(out);
        }
        PlaylistLoader loader = new PlaylistLoader();
        loader.load(app, "p.json");
        // playlistId and cacheKey are both expected to be the expander's key, and audioFolder is
        // expected to be "audio" although the test never sets it.
        Playlist loaded = new Playlist(loader, app);
        assertTrue(loader.loadTime >= before && loader.loadTime <= System.currentTimeMillis());
        assertEquals(saved.items, loaded.items);
        assertEquals("Artist", loaded.getItem(0).artist);
        assertEquals(Arrays.asList("list", "list", "audio", Playlist.RepeatMode.ALL_TRACKS, 1, "LIVE_STREAM"),
                Arrays.asList(loaded.playlistId, loaded.cacheKey, loaded.audioFolder, loaded.repeatMode,
                        loaded.getCurrentIndex(), loaded.trackTypes[1]));

        // A missing file surfaces as FileNotFoundException. A truncated JSON body surfaces as an
        // IOException that also leaves the loader in the ERROR state.
        assertThrows(FileNotFoundException.class, () -> new PlaylistLoader().load(app, "none.json"));
        write("bad.json", "{\"savedTime\":");
        PlaylistLoader bad = new PlaylistLoader();
        assertThrows(IOException.class, () -> bad.load(app, "bad.json"));
        assertEquals(PlaylistLoader.LoadState.ERROR, bad.state);
    }

    /**
     * Waits for Host to settle before reading, so the status read is the one this intent produced.
     */
    LoadStatus handle(Host host, Intent intent) throws Exception {
        host.deliver(intent);
        host.settle();
        return Audio588553_PlaylistManager.readStatus(host.app);
    }

    /**
     * Stamps the file age milliseconds in the past; a negative age puts the stamp in the future.
     */
    LoadStatus load(Host host, long age, long maxAge) throws Exception {
        write("p.json", "{\"savedTime\":" + (System.currentTimeMillis() - age) + "}");
        return handle(host, Audio588553_PlaylistManager.createLoadIntent(app, "p.json")
                .putExtra("com.BrimeVio.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void managerLoadsOnlyFilesSavedWithinMaxAge() throws Exception {
        Host host = new Host();
        // A day plus a minute is stale under a one-day limit, and so is a stamp one minute ahead.
        // A day less a minute loads, and a zero limit is expected to accept even a nine-day-old
        // file.
        assertEquals(LoadStatus.STALE, load(host, DAY + 60000L, DAY));
        assertEquals(LoadStatus.STALE, load(host, -60000L, DAY));
        assertEquals(LoadStatus.FRESH, load(host, DAY - 60000L, DAY));
        assertEquals(LoadStatus.FRESH, load(host, 9 * DAY, 0L));
        String manager = "com.BrimeVio.music.Audio588553.PlaylistManager.action.";
        assertEquals(LoadStatus.ERROR_LOADING, handle(host,
                new Intent(manager + "LOAD", null, app, Audio588553_PlaylistManager.class)));
        assertEquals(LoadStatus.ERROR_SAVING, handle(host,
                new Intent(manager + "SAVE", null, app, Audio588553_PlaylistManager.class)));
    }

    /**
     * Marks names containing .m3u or .pls as PLAYLIST and titles the entries T0, T1 and so on,
     * with no descriptions. Returns null when finish yields no playlist.
     */
    static List<String> expand(PlaylistExpander expander, String... files) {
        String[] titles = new String[files.length];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; ++i) {
            titles[i] = "T" + i;
            types[i] = files[i].contains(".m3u") || files[i].contains(".pls") ? "PLAYLIST" : "FILE";
        }
        Playlist playlist = expander.build(files, titles, new String[files.length], types).finish();
        if (playlist == null) {
            return null;
        }
        List<String> shown = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            shown.add(item.title + " " + item.uri);
        }
        return shown;
    }

    @Test
    public void expanderReplacesListEntriesByTheirTracks() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:5,Query\nhttp://example.com/a.mp3?id=1\n\nrel.mp3\n"
                    : "[playlist]\nFile1=one.mp3\nFile2=two.mp3\nTitle2=Two\nNumberOfEntries=2\n";
            // Signals that the request arrived, then holds the response for up to five seconds so
            // the test can cancel while the expander waits.
            if (path.startsWith("/slow")) {
                asked.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            new PlaylistExpander(app);
            // The M3U yields Query from its EXTINF line. Its rel.mp3, which has no EXTINF, keeps
            // the entry title T1 and resolves against the list's URL, and the blank line is
            // skipped. In the PLS, File1 has no Title1 and so gets T2.
            assertEquals(Arrays.asList("T0 x.mp3", "Query http://example.com/a.mp3?id=1", "T1 " + base + "rel.mp3",
                    "T2 " + base + "one.mp3", "Two " + base + "two.mp3", "Quiet Again silence.mp3",
                    "Another Web Song http://example.com/audio/other.mp3"),
                    expand(new PlaylistExpander("id", "key"), "x.mp3", base + "l.m3u", base + "l.pls", "more.m3u"));
            // One list answering 404 makes the whole result null, not a shorter playlist.
            assertNull(expand(new PlaylistExpander("id", "key"), "x.mp3", base + "missing.pls"));

            PlaylistExpander slow = new PlaylistExpander("id", "key");
            FutureTask<List<String>> task = new FutureTask<>(() -> expand(slow, base + "slow.pls"));
            new Thread(task).start();
            assertTrue(asked.await(5, TimeUnit.SECONDS));
            // Cancel comes before release, so the response reaches an expander that is already
            // cancelled and must yield null.
            slow.cancel();
            release.countDown();
            assertNull(task.get(5, TimeUnit.SECONDS));
            assertTrue(slow.isCancelled());
        } finally {
            // Released again in case an assertion failed first, so the handler thread does not
            // wait out its five seconds.
            release.countDown();
            server.stop(0);
        }
    }
}
