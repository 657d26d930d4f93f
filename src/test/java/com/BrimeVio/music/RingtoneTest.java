/*
 * Drives the context menu that sets a playlist track as the default ringtone, notification or
 * alarm sound, then reads the result back from RingtoneManager and MediaStore. Tracks come from
 * the app's own playlist or from one saved through Host, whose slash-led paths a local HTTP server
 * answers. A receiver collects the SetRingtoneService broadcasts. Storage and write-settings
 * access are toggled to check that the app asks for each and replays the pending choice once it is
 * granted, and that refused tracks produce toasts.
 */
package com.BrimeVio.music;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PREFIX = "com.BrimeVio.music.SetRingtoneService.";
    private static final String PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_";
    /**
     * Context-menu group ids that pick the sound type; the item id picks the track position.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    /**
     * 18 bytes repeated 500 times gives 9000 bytes, so a fetched copy is compared in full.
     */
    private static final byte[] SONG = "ID3 web song bytes".repeat(500).getBytes();
    private final Host host = new Host();
    private final List<String> answers = new ArrayList<>();
    private HttpServer server;
    private Audio588553 activity;

    /**
     * Every test begins with storage mounted and write access granted; the tests that need
     * otherwise change these.
     */
    @Before
    public void allow() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts with the saved tracks (uri and type each; a path is served here) or the app's own. */
    private void start(String... tracks) throws Exception {
        // Tracks come in uri/type pairs. With none given, no server is made and the app starts on
        // its own playlist.
        if (tracks.length > 0) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                boolean found = exchange.getRequestURI().getPath().equals("/song.mp3");
                // Only /song.mp3 exists. Every other path gets 404 with length -1, which tells
                // HttpServer that no body follows.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
                exchange.getResponseBody().write(found ? SONG : new byte[0]);
                exchange.close();
            });
            server.start();
            String[] items = new String[tracks.length / 2];
            for (int i = 0; i < items.length; ++i) {
                String uri = tracks[2 * i].replaceFirst("^/", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
                items[i] = "{\"title\":\"T\",\"uri\":\"" + uri + "\",\"trackType\":\"" + tracks[2 * i + 1] + "\"}";
            }
            host.savePlaylist(items);
        }
        activity = host.start();
        // Registered after start, so only broadcasts from later choices are collected.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    private void choose(int group, int index) throws Exception {
        // The item id carries the track position and the group carries the sound type, as the
        // activity's context menu would deliver them.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    /** The default sound of that type: its folder and ringtone/notification/alarm flags in MediaStore. */
    private String sound(int type, byte[] content) throws Exception {
        // Callers pass null content only when they expect no default to be set. Otherwise the
        // stored bytes are checked and relative_path is returned with the three flags after it, so
        // a ringtone gives "Ringtones/" + 1 + 0 + 0 = "Ringtones/100".
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (uri == null) {
            return null;
        }
        ContentResolver resolver = host.app.getContentResolver();
        try (Cursor row = resolver.query(uri, new String[] { "relative_path", "is_ringtone", "is_notification", "is_alarm" },
                null, null, null); InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(content, in.readAllBytes());
            row.moveToFirst();
            return row.getString(0) + row.getInt(1) + row.getInt(2) + row.getInt(3);
        }
    }

    private byte[] asset() throws Exception {
        return host.app.getAssets().open("audio/silence.mp3").readAllBytes();
    }

    /**
     * Switches the write-settings app op for this app between allowed and errored.
     */
    private void setCanWrite(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws Exception {
        start();
        choose(RINGTONE, 0);
        // Choosing the same track twice reports RINGTONE_SET twice, yet MediaStore holds a single
        // row, so the second choice adds no copy.
        choose(RINGTONE, 0);
        assertEquals("Ringtones/100", sound(TYPE_RINGTONE, asset()));
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), answers);
        assertEquals(1, host.app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void webTrackIsFetchedAndBecomesTheAlarm() throws Exception {
        start("/song.mp3", "FILE");
        choose(ALARM, 0);
        // The fetched bytes are stored under Alarms with only the alarm flag set.
        assertEquals("Alarms/001", sound(TYPE_ALARM, SONG));
        assertEquals(Arrays.asList("RINGTONE_SET"), answers);
    }

    @Test
    public void writeSettingsAccessIsAskedForAndTheChoiceReplayed() throws Exception {
        start();
        setCanWrite(false);
        // The first round refuses access after the settings screen returns, so nothing is set. The
        // second grants it, and the pending choice is carried out without choosing again.
        for (boolean granted : new boolean[] { false, true }) {
            choose(NOTIFICATION, 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            host.settle();
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:com.BrimeVio.music", settings.getDataString());
            setCanWrite(granted);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            host.settle();
            assertEquals(granted ? "Notifications/010" : null, sound(TYPE_NOTIFICATION, asset()));
        }
        // Declining the explanation dialog opens no settings screen.
        setCanWrite(false);
        choose(ALARM, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void storagePermissionIsRequestedAndTheChoiceReplayed() throws Exception {
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        start();
        for (int answer : new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED }) {
            choose(RINGTONE, 0);
            Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE), Arrays.asList(ask.getStringArrayExtra(PERMISSIONS + "NAMES")));
            // The result copies the request's extras and adds the answer. The denial sets nothing
            // and broadcasts nothing, so only the granted replay is heard.
            shadowOf(activity).receiveResult(ask, Activity.RESULT_OK,
                    new Intent().putExtras(ask).putExtra(PERMISSIONS + "RESULTS", new int[] { answer }));
            host.settle();
        }
        assertEquals("Ringtones/100", sound(TYPE_RINGTONE, asset()));
        assertEquals(Arrays.asList("RINGTONE_SET"), answers);
    }

    @Test
    public void refusedTracksSetNothing() throws Exception {
        // Track 0 is the asset, track 1 a live stream, and track 2 a path that the server answers
        // with 404.
        start("silence.mp3", "FILE", "/stream", "LIVE_STREAM", "/gone.mp3", "FILE");
        choose(ALARM, 1);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        // With no phone, even the asset cannot become the ringtone.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(RINGTONE, 0);
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        // The 404 fetch is the only choice that broadcasts, as ERROR; the other refusals show only
        // toasts.
        choose(ALARM, 2);
        // Unmounted storage refuses the asset before anything is written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        choose(ALARM, 0);
        assertEquals("No external storage: unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(sound(TYPE_RINGTONE, null));
        assertNull(sound(TYPE_ALARM, null));
        assertEquals(Arrays.asList("ERROR"), answers);
    }
}
