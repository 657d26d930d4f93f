/*
 * Tests the app's audio cache under Robolectric against a local HTTP server that answers every
 * path with the same 200000-byte body, typed text/html for paths ending in .html and audio/mpeg
 * otherwise. Each test calls start, which saves a playlist, launches the app through Host and
 * registers a receiver that records each cache or downloader broadcast and the download
 * notification's progress. The select method drives a row's context menu, and Host.settle then
 * runs the app until it is quiet. Because of that, every assertion sees downloads, deletions and
 * saves that have already finished.
 */
package com.BrimeVio.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The body served for every request. All of it is zero except the last byte, so a file cut
     * short or padded past the end does not compare equal to it.
     */
    static final byte[] SONG = new byte[200000];
    HttpServer server;
    String base;
    Host host;
    /**
     * The launched activity, needed to build and act on row context menus.
     */
    Audio588553 screen;
    AudioCacheService cache;
    /**
     * The last dotted segment of each received action, in arrival order. For example,
     * "...AudioCache.broadcast.DOWNLOADED" is stored as "DOWNLOADED".
     */
    final List<String> heard = new ArrayList<>();
    /**
     * The download notification's EXTRA_PROGRESS at each PROGRESS broadcast. A value is added only
     * while that notification is shown.
     */
    final List<Integer> progress = new ArrayList<>();

    @Before
    public void serve() throws Exception {
        // Without this mark the body would be all zeros, and an empty or zero-filled file of the
        // right length would pass the byte comparisons.
        SONG[SONG.length - 1] = 7;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This catch-all context serves every path. A test can register a longer path such as
        // /running.mp3, which HttpServer prefers because it matches the longest context.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared length equals the bytes written, so the client sees one complete body.
            exchange.sendResponseHeaders(200, SONG.length);
            exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A fresh process starts the app on a saved playlist of these tracks. */
    void start(String... names) throws Exception {
        // Clearing the service's static cacheMaps makes each start behave like a new process. It
        // also covers a second start within the same test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        String[] items = new String[names.length];
        for (int i = 0; i < names.length; ++i) {
            // A name containing ':' is taken as a full URI, such as the unreachable gone.mp3 on a
            // closed port. Any other name is resolved against the local server.
            items[i] = "{\"title\":\"" + names[i] + "\",\"uri\":\""
                    + (names[i].contains(":") ? names[i] : base + names[i]) + "\"}";
        }
        host = new Host();
        host.savePlaylist(items);
        screen = host.start();
        // Host.start creates every manifest service that is not an IntentService, so the cache
        // service is already in Host.services here.
        cache = (AudioCacheService) host.services.get(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADED", "CANCELLED", "ERROR", "DELETED" }) {
            filter.addAction("com.BrimeVio.music.AudioCache.broadcast." + action);
        }
        filter.addAction("com.BrimeVio.music.FileDownloader.broadcast.PROGRESS");
        // Every category on an intent must appear in the filter, so this lets broadcasts that
        // carry the default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                heard.add(action.substring(action.lastIndexOf('.') + 1));
                // The notification is read at broadcast time, so each progress entry is what was
                // shown when that PROGRESS arrived.
                Notification shown = notifications().getNotification(R.id.audio_download_notification);
                if (action.endsWith("PROGRESS") && shown != null) {
                    progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        }, filter);
    }

    /** Long-presses the row and picks the context-menu entry with this title. */
    void select(String title, int row, String... more) throws Exception {
        // Host.screen measures and lays out the window, so the RecyclerView has child rows that
        // getChildAt can return.
        host.screen();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        // Every item whose title matches is selected, not just the first.
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                screen.onContextItemSelected(item);
            }
        }
        // Only more[0] is used, and it is picked on the same row with no settle in between. For
        // example, "Download" followed by "Cancel download" reaches the download while it is still
        // queued.
        if (more.length > 0) {
            select(more[0], row);
        }
        host.settle();
    }

    @Test
    public void downloadFetchesTrackIntoCacheFolderWithProgress() throws Exception {
        // Write permission is denied, so the download below must succeed without it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("song.mp3");
        List<String> cacheStarts = new ArrayList<>();
        // This keeps only the recorded starts and binds aimed at the cache service. A null action
        // stands for the plain bind intent that Host registered.
        for (Intent recorded : host.recorded) {
            if (recorded.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                cacheStarts.add(recorded.getAction() == null ? "bind" : recorded.getAction());
            }
        }
        assertEquals(List.of("com.BrimeVio.music.AudioCache.action.START", "bind"), cacheStarts);
        select("Download", 0);
        String uri = base + "song.mp3";
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADED, item.state);
        assertTrue(item.locked);
        assertTrue(item.filePath.startsWith(cache.currentMap.getDirectory()));
        // The service made its folder through getExternalFilesDir, the one way without the storage
        // permission. On a phone that is getDirectory(); Robolectric keeps app folders elsewhere.
        assertTrue(new File(host.app.getExternalFilesDir(null), "audio_cache").isDirectory());
        assertArrayEquals(SONG, Files.readAllBytes(new File(item.filePath).toPath()));
        // The last progress shown must equal the full 200000 bytes.
        assertEquals(SONG.length, (int) progress.get(progress.size() - 1));
        assertTrue(heard.contains("DOWNLOADED"));
        // A fresh map read back from audio_cache.dat shows the download was written to storage,
        // not only held in memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(host.app, "audio_cache.dat");
        assertEquals(item.filePath, saved.getPath(uri));
        assertTrue(saved.isDownloaded(uri));
    }

    @Test
    public void saveDownloadsThenPlaysFromCache() throws Exception {
        start("a.mp3", "song.mp3");
        select("Save for playing", 1);
        AudioService player = (AudioService) host.services.get(AudioService.class);
        assertTrue(cache.isDownloaded(base + "song.mp3"));
        assertTrue(player.isPlaying());
        assertEquals(base + "song.mp3", player.getCurrentItem().uri);
        // Not streaming means playback comes from the downloaded file.
        assertFalse(player.isStreaming());
        // Stopping and saving again works on a track that is already downloaded. Playback must
        // resume, and no download notification may be left afterwards.
        select("Stop", 1);
        select("Save for playing", 1);
        assertTrue(player.isPlaying());
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void cancelStopsQueuedOrRunningDownload() throws Exception {
        // This handler declares four times SONG's length but writes one copy. With the response
        // still open, it delivers CANCEL to FileDownloader and then tries to write three more
        // copies. It swallows the exception raised when the client hangs up.
        server.createContext("/running.mp3", exchange -> {
            exchange.sendResponseHeaders(200, SONG.length * 4);
            exchange.getResponseBody().write(SONG);
            try {
                host.deliver(new Intent("com.BrimeVio.music.FileDownloader.action.CANCEL", null, host.app,
                        FileDownloader.class).putExtra("com.BrimeVio.music.extra.FROM_URI", base + "running.mp3"));
                for (int i = 0; i < 3; ++i) {
                    exchange.getResponseBody().write(SONG);
                }
            } catch (Exception hungUp) {
            }
            exchange.close();
        });
        start("queued.mp3", "running.mp3");
        // Row 0 is cancelled while still queued, and row 1 is cancelled by the handler in the
        // middle of its transfer.
        select("Download", 0, "Cancel download");
        select("Download", 1);
        for (String uri : new String[] { base + "queued.mp3", base + "running.mp3" }) {
            assertEquals(CacheItem.Status.CANCELLED, cache.getItem(uri).state);
            assertFalse(new File(cache.getPath(uri)).exists());
            assertFalse(cache.isDownloaded(uri));
        }
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadsOfEarlierCacheFileEndingInCancelOrErrorRemoveNotification() throws Exception {
        // Binding and then closing a socket leaves a local port with nothing listening, so a
        // download from it fails to connect.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        start("first.mp3");
        // With the activity stopped, the service is switched to other.dat and given two downloads
        // without settling: song.mp3 is cancelled at once, and gone.mp3 cannot connect.
        host.controller.pause().stop();
        cache.switchToFile("other.dat", false);
        cache.startDownload(base + "song.mp3");
        // This only records a start, which settle later delivers to FileDownloader.
        cache.startService(new Intent("com.BrimeVio.music.FileDownloader.action.CANCEL", null, host.app,
                FileDownloader.class).putExtra("com.BrimeVio.music.extra.FROM_URI", base + "song.mp3"));
        cache.startDownload("http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3");
        // After the restart, the service must be back on audio_cache.dat, with no download
        // notification and no longer in the foreground.
        host.controller.restart().resume();
        host.settle();
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertNull(notifications().getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndDownloadedMark() throws Exception {
        start("song.mp3");
        select("Download", 0);
        String path = cache.getPath(base + "song.mp3");
        select("Delete download", 0);
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(base + "song.mp3"));
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void deleteEndingAfterServiceDestroyedStillUnmarksTrack() throws Exception {
        start("song.mp3");
        select("Download", 0);
        String path = cache.getPath(base + "song.mp3");
        // The map is kept before destruction so the unmarking can be checked on the same map
        // object afterwards.
        AudioCacheMap map = cache.currentMap;
        // The delete must report success, yet its work may still be pending on the main looper
        // when the service is destroyed.
        assertTrue(cache.deleteCachedFile(base + "song.mp3"));
        cache.onDestroy();
        // Idling the main looper runs the delete's remaining work after onDestroy.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(map.isDownloaded(base + "song.mp3"));
    }

    @Test
    public void statusChangedWhileSavingIsSavedNextTime() throws Exception {
        start("song.mp3");
        cache.saveCache(cache.currentFilename);
        // The saver's intent is delivered and its worker idled by hand rather than through settle.
        // This runs the first save to completion without settle destroying the saver.
        host.deliver(shadowOf(host.app).getNextStartedService());
        shadowOf((Looper) ReflectionHelpers.getField(host.services.get(AudioCacheSaver.class), "mServiceLooper")).idle();
        // Moves Robolectric's clock on a second, so the status change comes after the first save
        // in time.
        SystemClock.sleep(1000);
        cache.setStatus(base + "song.mp3", CacheItem.Status.STOPPED);
        host.settle();
        // With ONLY_IF_CHANGED, this save must still write, because the STOPPED status changed
        // after the last save.
        host.deliver(new Intent("com.BrimeVio.music.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.BrimeVio.music.extra.ONLY_IF_CHANGED", true));
        host.settle();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(host.app, "audio_cache.dat");
        assertEquals(CacheItem.Status.STOPPED, saved.getState(base + "song.mp3"));
    }

    @Test
    public void startOverResetsStoredProgress() throws Exception {
        start("song.mp3");
        select("Play", 0);
        cache.setProgress(base + "song.mp3", 2000);
        select("Start over", 0);
        assertEquals(0, cache.getItem(base + "song.mp3").progress);
    }

    @Test
    public void refusedTypeOrUnreachableUrlEndsInError() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        // page.html is served as text/html, and the second track points at the closed port.
        start("page.html", "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3");
        select("Download", 0);
        select("Download", 1);
        // Equality also proves that no PROGRESS or DOWNLOADED broadcast was sent for either track.
        assertEquals(List.of("ERROR", "ERROR"), heard);
        for (String uri : new String[] { base + "page.html", "http://127.0.0.1:" + closed.getLocalPort() + "/gone.mp3" }) {
            assertEquals(CacheItem.Status.ERROR, cache.getItem(uri).state);
            assertFalse(new File(cache.getPath(uri)).exists());
            assertFalse(cache.isDownloaded(uri));
        }
        assertNull(notifications().getNotification(R.id.audio_download_notification));
    }

    @Test
    public void screenCacheFileIsMergedOnceThenDeleted() throws Exception {
        File screenFile = writeScreenCache("kept.mp3");
        start("song.mp3");
        assertTrue(cache.isDownloaded(base + "kept.mp3"));
        // The merged map is the one the service holds for audio_cache.dat.
        assertSame(cache.currentMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertFalse(screenFile.exists());
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.read(host.app, "audio_cache.dat");
        assertTrue(saved.isDownloaded(base + "kept.mp3"));
        // Within the same process, a later restart neither reads the rewritten screen file nor
        // deletes it.
        writeScreenCache("late.mp3");
        host.controller.pause().stop().restart().resume();
        host.settle();
        assertTrue(screenFile.exists());
        assertFalse(cache.hasItem(base + "late.mp3"));
    }

    /** The screen's own cache file, holding a downloaded track. */
    File writeScreenCache(String name) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AudioCacheMap map = new AudioCacheMap(null);
        // A real track file is written, so the merged entry points at existing bytes.
        File track = new File(app.getExternalFilesDir(null), name);
        Files.write(track.toPath(), SONG);
        map.setPath(base + name, track.getPath());
        map.setDownloaded(base + name, true);
        map.write(app, "Audio588553_cache.dat");
        // This is the app-private files path with that name, which callers check for existence.
        return app.getFileStreamPath("Audio588553_cache.dat");
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        start("song.mp3");
        host.controller.pause().stop();
        cache.switchToFile("other.dat", false);
        cache.startDownload(base + "song.mp3");
        host.controller.restart().resume();
        host.settle();
        // The service returns to audio_cache.dat, and that map stays unmarked while other.dat
        // records the download and its bytes.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertFalse(cache.isDownloaded(base + "song.mp3"));
        AudioCacheMap other = new AudioCacheMap(null);
        other.read(host.app, "other.dat");
        assertTrue(other.isDownloaded(base + "song.mp3"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(other.getPath(base + "song.mp3")).toPath()));
        assertTrue(heard.contains("DOWNLOADED"));
    }

    @Test
    public void cacheSurvivesServiceDestroyedAndCreated() throws Exception {
        start("song.mp3");
        select("Download", 0);
        String path = cache.getPath(base + "song.mp3");
        host.controller.pause().stop().destroy();
        // Host only destroys IntentServices itself, so the other services are destroyed here by
        // hand.
        for (Service service : host.services.values()) {
            service.onDestroy();
        }
        host.services.clear();
        host.settle();
        // The second start clears cacheMaps, so the download found again at the same path must
        // come from the saved cache file.
        start("song.mp3");
        assertTrue(cache.isDownloaded(base + "song.mp3"));
        assertEquals(path, cache.getPath(base + "song.mp3"));
    }
}
