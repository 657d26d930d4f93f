/*
 * Checks Playlist's advance and previous on small playlists of FILE items named 0.mp3, 1.mp3 and
 * so on, both in order and by the index list in shuffledItems. It also checks playlist matching by
 * playlistId and AudioItem's URI tests and normalization. Each test sets fields directly and runs
 * without Robolectric.
 */
package com.BrimeVio.music;

import static com.BrimeVio.music.Playlist.AdvanceMode.MANUAL;
import static com.BrimeVio.music.Playlist.AdvanceMode.TRACK_FINISHED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules playback rests on: the next track by repeat and shuffle mode, which playlists are
 * the same one, and what a track's URI makes of it.
 */
public class PlaylistRulesTest {

    private static AudioItem item(String uri, AudioItem.TrackType type) {
        return new AudioItem(uri, "", uri, type);
    }

    private static Playlist playlist(String id, int size) {
        Playlist playlist = new Playlist();
        playlist.playlistId = id;
        for (int i = 0; i < size; ++i) {
            playlist.items.add(item(i + ".mp3", AudioItem.TrackType.FILE));
        }
        return playlist;
    }

    @Test
    public void advanceFollowsRepeatMode() {
        Playlist playlist = playlist("a", 3);
        // With the default repeat mode, a finished track at the last index 2 stops and keeps 2,
        // while a manual advance wraps to 0.
        assertTrue(playlist.advance(TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(TRACK_FINISHED));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // ONE_TRACK replays index 0 when the track finishes, yet a manual advance still moves on
        // to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
        // ALL_TRACKS wraps a finished last track to 0, and previous from 0 wraps back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.advance(TRACK_FINISHED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsShuffledOrder() {
        Playlist playlist = playlist("a", 4);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        // shuffledItems holds item indexes in play order. From item 2 the walk goes 0, 3, 1 and
        // then stops, and previous steps back to 3.
        playlist.shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 3, 1));
        playlist.setCurrentIndex(2);
        for (int expected : new int[] { 0, 3, 1 }) {
            assertTrue(playlist.advance(TRACK_FINISHED));
            assertEquals(expected, playlist.getCurrentIndex());
        }
        assertFalse(playlist.advance(TRACK_FINISHED));
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());
        // After a fifth item is added, the next advance rebuilds the order so it covers each of
        // the five indexes exactly once.
        playlist.items.add(item("4.mp3", AudioItem.TrackType.FILE));
        assertTrue(playlist.advance(MANUAL));
        assertEquals(5, playlist.shuffledItems.size());
        assertTrue(playlist.shuffledItems.containsAll(Arrays.asList(0, 1, 2, 3, 4)));
    }

    @Test
    public void matchesOnlyTheSamePlaylistId() {
        assertTrue(playlist("a", 1).matches(playlist("a", 2)));
        assertFalse(playlist("a", 1).matches(playlist("b", 1)));
        assertFalse(playlist("a", 1).matches(null));
        // Two playlists without an id never match, not even each other.
        assertFalse(playlist(null, 1).matches(playlist(null, 1)));
    }

    @Test
    public void uriMakesAssetWebOrDownloadableTrack() {
        AudioItem asset = item("silence.mp3", AudioItem.TrackType.FILE);
        // An upper-case scheme, a trailing slash and a port still make a web URL; a live stream is
        // web but not downloadable.
        AudioItem web = item("HTTPS://example.com/a.mp3/", AudioItem.TrackType.FILE);
        AudioItem live = item("http://example.com:8000/stream", AudioItem.TrackType.LIVE_STREAM);
        assertTrue(asset.isAsset() && !asset.isWebUrl() && !asset.isDownloadable());
        assertTrue(!web.isAsset() && web.isWebUrl() && web.isDownloadable());
        assertTrue(live.isWebUrl() && !live.isDownloadable());
        // Only a bare name counts as an asset: an absolute path or a content URI does not, and ftp
        // is not a web URL.
        assertFalse(item("/sdcard/a.mp3", AudioItem.TrackType.FILE).isAsset());
        assertFalse(item("content://media/1", AudioItem.TrackType.FILE).isAsset());
        assertFalse(item("ftp://example.com/a.mp3", AudioItem.TrackType.FILE).isWebUrl());
        // Trims the spaces and drops the fragment and the trailing slash.
        assertEquals("http://example.com/a", AudioItem.normalizeUri(" http://example.com/a/#top "));
        // The upper-case scheme and trailing slash are expected to make no difference, and null
        // never matches.
        assertTrue(AudioItem.isSameItem(web, item("https://example.com/a.mp3", AudioItem.TrackType.FILE)));
        assertFalse(AudioItem.isSameItem(web, asset));
        assertFalse(AudioItem.isSameItem(web, null));
    }
}
