/*
 * Tests AudioCacheMap's merging, its downloaded check, its status notifications and its per-URI
 * file names. The map helper builds a map whose listener appends "uri path success" strings to
 * told. For each (uri, file name, status) triple it writes a one-byte file under the map's
 * directory and marks the entry downloaded when a name is given, and in every case it then sets
 * the status.
 */
package com.BrimeVio.music;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    final List<String> told = new ArrayList<>();

    /**
     * Arguments come in groups of three; a null file name leaves that entry with no path and no
     * downloaded flag.
     */
    AudioCacheMap map(Object... uriPathStatus) throws Exception {
        AudioCacheMap map = new AudioCacheMap((uri, path, success) -> told.add(uri + " " + path + " " + success));
        for (int i = 0; i < uriPathStatus.length; i += 3) {
            String uri = (String) uriPathStatus[i];
            if (uriPathStatus[i + 1] != null) {
                File file = new File(map.getDirectory(), (String) uriPathStatus[i + 1]);
                file.getParentFile().mkdirs();
                // One byte is enough for the file to exist, which the merge test checks after the
                // merge.
                Files.write(file.toPath(), new byte[1]);
                map.setPath(uri, file.getPath());
                map.setDownloaded(uri, true);
            }
            map.setStatus(uri, (CacheItem.Status) uriPathStatus[i + 2]);
        }
        return map;
    }

    @Test
    public void mergeTakesMissingEntriesAndKeepsOneDownloadedFile() throws Exception {
        AudioCacheMap mine = map("both", "mine.mp3", CacheItem.Status.READY,
                "playedHere", null, CacheItem.Status.STOPPED,
                "onlyMine", "only.mp3", CacheItem.Status.READY);
        AudioCacheMap theirs = map("both", "theirs.mp3", CacheItem.Status.READY,
                "playedHere", "played.mp3", CacheItem.Status.DOWNLOADED,
                "onlyMine", null, CacheItem.Status.ERROR,
                "onlyTheirs", null, CacheItem.Status.CANCELLED);
        String theirPath = theirs.getPath("both");
        // For "both", mine keeps its own file and theirs is deleted, and the listener gets exactly
        // one call, for their path with success true.
        mine.mergeFrom(theirs);
        assertTrue(mine.getPath("both").endsWith("mine.mp3"));
        assertFalse(new File(theirPath).exists());
        assertEquals(List.of("both " + theirPath + " true"), told);
        // An entry downloaded only in theirs takes their path.
        assertTrue(mine.isDownloaded("playedHere"));
        assertEquals(theirs.getPath("playedHere"), mine.getPath("playedHere"));
        // Mine's downloaded entry survives their ERROR entry, and an entry present only in theirs
        // arrives with its state.
        assertTrue(mine.isDownloaded("onlyMine"));
        assertEquals(CacheItem.Status.CANCELLED, mine.getState("onlyTheirs"));
    }

    @Test
    public void downloadedIsTheFlagOrTheDownloadedState() throws Exception {
        AudioCacheMap map = map("flag", "flag.mp3", CacheItem.Status.PLAYING,
                "state", null, CacheItem.Status.DOWNLOADED,
                "neither", null, CacheItem.Status.DOWNLOADING);
        // An entry counts as downloaded through the flag even while PLAYING, or through the
        // DOWNLOADED state without the flag; an unknown URI counts as not downloaded.
        assertTrue(map.isDownloaded("flag"));
        assertTrue(map.isDownloaded("state"));
        assertFalse(map.isDownloaded("neither"));
        assertFalse(map.isDownloaded("unknown"));
        map.setDownloaded("flag", false);
        assertFalse(map.isDownloaded("flag"));
    }

    @Test
    public void statusChangesReachTheListener() throws Exception {
        AudioCacheMap map = map();
        map.statusListener = (uri, status) -> told.add(uri + " " + status);
        map.setStatus("a", CacheItem.Status.QUEUED);
        // Setting the same status a second time causes no second call.
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("a", CacheItem.Status.DOWNLOADING);
        map.setStatus("b", CacheItem.Status.READY);
        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), told);
    }

    @Test
    public void eachUriGetsItsOwnFile() throws Exception {
        AudioCacheMap map = map();
        String first = map.createPath("http://one/a/song.mp3");
        // The first path is registered before the second is created, so the second name must
        // differ, even though both end in "song.mp3".
        map.setPath("http://one/a/song.mp3", first);
        String second = map.createPath("http://two/b/song.mp3?x=1");
        assertNotEquals(first, second);
        assertEquals(map.getDirectory(), new File(second).getParent());
        // The query "?x=1" does not become part of the file name.
        assertTrue(second.endsWith("song.mp3"));
    }
}
