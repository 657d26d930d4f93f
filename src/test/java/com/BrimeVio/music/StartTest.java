/*
 * Starts the app through Host with its shipped playlist and checks that the screen reports the
 * title "Music" followed by the five track titles in playlist order, printing the list first so a
 * failing run shows what appeared.
 */
package com.BrimeVio.music;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in its host and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTitleAndExpandedPlaylist() throws Exception {
        Host host = new Host();
        host.start();
        List<String> screen = host.screen();
        // Printed before the assertion so the actual screen text is visible even when the
        // comparison fails.
        System.out.println("Screen: " + String.join(" | ", screen));
        assertEquals(Arrays.asList("Music", "Quiet Start", "Web Song", "Live Radio", "Quiet Again",
                "Another Web Song"), screen);
    }
}
