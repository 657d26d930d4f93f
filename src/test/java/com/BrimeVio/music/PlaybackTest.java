/*
 * Tests playback driven through the app's screen under Robolectric. Host launches the app and
 * makes every track a 3000 ms recording to the shadowed MediaPlayer. No playlist is saved first,
 * so the rows are whatever the app loads on its own, and the tests expect titles such as "Quiet
 * Start" and "Web Song". Helpers tap rows, click views or pick options and then call Host.settle.
 * The play helper advances the main looper's clock so tracks progress and end.
 */
package com.BrimeVio.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback from the app's start: rows, player controls, modes, menu and errors.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A Host is made per test instance. Its constructor resets the broadcast manager and sets each
     * track's length to 3000 ms.
     */
    private final Host host = new Host();
    /**
     * Set by each test from host.start and replaced after the activity is recreated.
     */
    private Audio588553 a;

    private AudioService service() {
        return (AudioService) host.services.get(AudioService.class);
    }

    /** The notification AudioService shows while it runs in the foreground, or null. */
    private Notification playing() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_playback_notification);
    }

    private String text(int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    private boolean shows(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private Object filter(int id) {
        // The indicator's state is told apart by its color filter: when on, it matches the play
        // button's filter.
        return ((ImageView) a.findViewById(id)).getColorFilter();
    }

    /** The row the list marks as the current track, -1 for none. */
    private int markedRow() {
        // Lays out the window first, so the RecyclerView has children to inspect.
        host.screen();
        RecyclerView rows = a.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); ++i) {
            if (rows.getChildAt(i).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    private void tap(int row) throws Exception {
        host.screen();
        ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    private void click(int id) throws Exception {
        a.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        // An item with only an id stands in for picking that options-menu entry.
        a.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    private void play(long millis) throws Exception {
        // Advances the main looper's clock and runs due work. For example, 1500 ms into a 3000 ms
        // track shows "0:01", and 3100 ms passes the track's end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    @Test
    public void tappingRowPlaysTrack() throws Exception {
        a = host.start();
        tap(0);
        assertTrue(service().isPlaying());
        assertEquals("Quiet Start", text(R.id.track_title));
        // 3000 ms is shown as "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        assertEquals(0, markedRow());
        assertEquals("Quiet Start", playing().extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(service()).isForegroundStopped());
        // Sending the notification's content intent must open the activity, marked as coming from
        // the notification.
        playing().contentIntent.send();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio588553.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
        play(1500);
        assertEquals("0:01", text(R.id.time_current));
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The seek bar's maximum is the track length in milliseconds.
        assertEquals(3000, seekBar.getMax());
        assertTrue(seekBar.isEnabled() && seekBar.getProgress() >= 1000);
    }

    @Test
    public void controlsActOnServiceOrMoveCurrentTrack() throws Exception {
        a = host.start();
        // Next and previous only move the marked row while nothing plays: two nexts mark row 1,
        // and one previous marks row 0.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, markedRow());
        click(R.id.prev);
        assertEquals(0, markedRow());
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        click(R.id.play);
        assertEquals("Quiet Start", service().getTitle());
        play(1000);
        click(R.id.pause);
        assertTrue(service().isPaused() && shows(R.id.play));
        assertNull(playing());
        play(500);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        // Resuming keeps the position reached before the pause, at least 1000 ms.
        assertTrue(service().isPlaying() && service().getPosition() >= 1000);
        click(R.id.next);
        assertEquals("Web Song", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Quiet Start", text(R.id.track_title));
        assertEquals(0, markedRow());
    }

    @Test
    public void draggingSeekBarSeeks() throws Exception {
        a = host.start();
        tap(1);
        SeekBar seekBar = a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser set, as a drag to 2000 ms would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, service().getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void finishedTrackGoesOnByRepeatAndShuffle() throws Exception {
        a = host.start();
        tap(3);
        // 3100 ms passes the end of row 3, and the next track starts. At the last row with repeat
        // off, playback stops.
        play(3100);
        assertEquals("Another Web Song", service().getTitle());
        play(3100);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        // The first click repeats the current track, so row 4 plays again. The second click wraps
        // from the end back to row 0, "Quiet Start".
        click(R.id.indicator_repeat);
        tap(4);
        play(3100);
        assertEquals(4, markedRow());
        assertTrue(service().isPlaying());
        click(R.id.indicator_repeat);
        play(3100);
        assertEquals("Quiet Start", service().getTitle());
        click(R.id.indicator_shuffle);
        Playlist playlist = service().getPlaylist();
        // The expected next track follows index 0 in shuffledItems and wraps at the fifth. For
        // example, with [2,0,4,1,3], next is 2 and the expected track is 4. If 0 came last, next
        // would be 5 and shuffledItems.get(0) would be expected.
        int next = playlist.shuffledItems.indexOf(0) + 1;
        play(3100);
        assertEquals(next < 5 ? playlist.shuffledItems.get(next) : playlist.shuffledItems.get(0),
                (Integer) playlist.getCurrentIndex());
    }

    @Test
    public void modesSwitchShowToastsAndOutliveRestart() throws Exception {
        a = host.start();
        // Captured before any change, so it is the filter of the off state.
        Object off = filter(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(filter(R.id.play), filter(R.id.indicator_shuffle));
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(filter(R.id.play), filter(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(off, filter(R.id.indicator_shuffle));
        // The modes set from the menu (repeat all, shuffle off) must survive the activity being
        // recreated.
        host.controller.recreate();
        host.settle();
        a = (Audio588553) host.controller.get();
        assertEquals(off, filter(R.id.indicator_shuffle));
        assertNotEquals(off, filter(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service().getPlaylistMode());
    }

    @Test
    public void menuStopsSharesAndGoesToCurrentTrack() throws Exception {
        a = host.start();
        tap(1);
        menu(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        // The share text is the current title followed by its URI.
        assertEquals("Listening to Web Song http://example.com/audio/song.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertTrue(shadowOf(service()).isStoppedBySelf() && shows(R.id.play));
        assertTrue(shadowOf(service()).isForegroundStopped());
        assertNull(playing());
        // After the stop, next still moves the current track, and sharing uses it.
        click(R.id.next);
        menu(R.id.share);
        assertEquals("Listening to Live Radio http://example.com:8000/stream",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unplayableTrackShowsServiceError() throws Exception {
        // Setting this URI as a data source throws, so playback of row 1 fails at once.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com/audio/song.mp3"),
                new IOException("unreachable"));
        a = host.start();
        tap(1);
        assertEquals("Unable to play Web Song", text(R.id.track_title));
        assertTrue(shows(R.id.play));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // With this media info, every track fails 1000 ms in, which play(1100) passes.
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        tap(2);
        play(1100);
        assertEquals("Unable to play Live Radio", text(R.id.track_title));
    }

    /** A tap as the screen returns, before it is bound again, binds with the PLAY. */
    @Test
    public void playlistHandedOverAnewKeepsPlayingTrack() throws Exception {
        a = host.start();
        tap(1);
        // The activity is stopped and settled, then restarted without settling, so the tap comes
        // before the screen binds again.
        host.controller.pause().stop();
        host.settle();
        host.controller.restart();
        tap(3);
        assertEquals("Quiet Again", service().getTitle());
        assertEquals(3, markedRow());
        // Refresh hands the playlist over again and must keep row 3 as current.
        menu(R.id.refresh);
        assertEquals(3, service().getPlaylist().getCurrentIndex());
        assertEquals(3, markedRow());
        click(R.id.next);
        assertEquals("Another Web Song", text(R.id.track_title));
    }
}
