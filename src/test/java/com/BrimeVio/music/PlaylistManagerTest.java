/*
 * Runs Audio588553 under Host with a receiver on every PlaylistManager broadcast, so each test
 * checks both the order of broadcasts and what the screen then lists. A missing, stale or
 * unreadable Audio588553_playlist.json leads to expansion and a fresh save, while a recent one is
 * shown as saved. Leaving the screen writes the playlist. Refresh expands again behind a progress
 * view, and a CANCEL intent stops a held load or expansion.
 */
package com.BrimeVio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String M = "com.BrimeVio.music.Audio588553.PlaylistManager.";
    static final List<String> EXPANDED = Arrays.asList("Music", "Quiet Start", "Web Song", "Live Radio",
            "Quiet Again", "Another Web Song");
    /**
     * Broadcasts in arrival order, each as its action name after the broadcast prefix, followed by
     * any STATUS extra.
     */
    final List<String> heard = new ArrayList<>();
    Host host;
    File file;

    /**
     * Registered before host.start(), so the broadcasts of the first load are caught.
     */
    @Before
    public void hear() {
        host = new Host();
        file = new File(host.app.getFilesDir(), "Audio588553_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String action : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(M + "broadcast." + action);
        }
        // Intents that carry the default category match only a filter that lists it; intents
        // without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.BrimeVio.music.PlaylistManager.extra.STATUS");
                // Strips M plus "broadcast.", whose suffix is 10 characters, so M +
                // "broadcast.PLAYLIST_SAVED" is heard as PLAYLIST_SAVED.
                heard.add(intent.getAction().substring(M.length() + 10) + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    /**
     * One silence.mp3 item stamped age milliseconds ago.
     */
    static String saved(long age, String title) {
        return "{\"savedTime\":" + (System.currentTimeMillis() - age) + ",\"audioFolder\":\"audio\","
                + "\"items\":[{\"title\":\"" + title + "\",\"uri\":\"silence.mp3\"}]}";
    }

    /**
     * The file must exist before start, because the first load runs as the activity starts. null
     * leaves no file.
     */
    Audio588553 start(String saved) throws Exception {
        if (saved != null) {
            Files.write(file.toPath(), saved.getBytes());
        }
        return host.start();
    }

    MenuItem refreshItem(Audio588553 a) {
        return shadowOf(a).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void firstStartExpandsListEntriesAndSavesPlaylist() throws Exception {
        long before = System.currentTimeMillis();
        start(null);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(EXPANDED, host.screen());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertTrue(json.getLong("savedTime") >= before);
        // The screen's first row, Music, is not an item, so index 4 is the fifth and last expanded
        // track.
        assertEquals("Another Web Song", json.getJSONArray("items").getJSONObject(4).getString("title"));
    }

    @Test
    public void laterStartShowsSavedFileWithoutExpanding() throws Exception {
        // An hour-old file loads as saved, while the two-day-old file below is stale.
        start(saved(3600000L, "Saved Song"));
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(Arrays.asList("Music", "Saved Song"), host.screen());
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        start(saved(2 * 86400000L, "Old Song"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(0));
        assertEquals(EXPANDED, host.screen());
    }

    @Test
    public void unreadableFileIsReportedAndExpandedAgain() throws Exception {
        start("not a playlist");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get(0));
        assertEquals(EXPANDED, host.screen());
    }

    /** On a phone's width the toolbar has room for Refresh. */
    @Test
    @Config(qualifiers = "w360dp")
    public void refreshExpandsAgainWhileAnimating() throws Exception {
        // Age 0 loads the saved file. Refresh then shows a ProgressBar as its action view until
        // the expansion settles, and the view is removed afterwards.
        Audio588553 a = start(saved(0L, "Saved Song"));
        MenuItem refresh = refreshItem(a);
        host.screen();
        assertEquals("Refresh", String.valueOf(((TextView) a.findViewById(R.id.refresh)).getText()));
        a.onOptionsItemSelected(refresh);
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.screen();
        assertTrue(refresh.getActionView().isShown());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(EXPANDED, host.screen());
    }

    @Test
    public void leavingScreenSavesPlaylist() throws Exception {
        start(saved(0L, "Saved Song"));
        // Deleting the file first shows that pause and stop write a new one from the playlist in
        // memory.
        assertTrue(file.delete());
        host.controller.pause().stop();
        host.settle();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        assertEquals("Saved Song", json.getJSONArray("items").getJSONObject(0).getString("title"));
    }

    @Test
    public void cancelStopsLoadAndExpansion() throws Exception {
        // Host holds back the first LOAD intent so CANCEL arrives while it is still pending. The
        // same is then done for the EXPAND that Refresh starts.
        host.holdAction = M + "action.LOAD";
        Audio588553 a = start(null);
        Intent cancel = new Intent(M + "action.CANCEL", null, a, Audio588553_PlaylistManager.class);
        host.deliverHeld(host.held.remove(0), cancel);
        host.holdAction = M + "action.EXPAND";
        MenuItem refresh = refreshItem(a);
        a.onOptionsItemSelected(refresh);
        host.settle();
        host.deliverHeld(host.held.remove(0), cancel);
        // No NOT_LOADED or EXPANDED broadcast appears. The last stored status is the cancelled
        // expansion, and the screen keeps only its Music row.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio588553_PlaylistManager.readStatus(a));
        assertEquals(Arrays.asList("Music"), host.screen());
        assertNull(refresh.getActionView());
    }
}
