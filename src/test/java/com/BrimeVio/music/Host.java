package com.BrimeVio.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's host under Robolectric. It does the system's part: launches the manifest's launcher
 * activity, creates the services of the manifest that the app binds and registers their binders,
 * delivers every intent the app starts a service with, and runs the main looper, the services'
 * worker threads and the app's tasks until nothing is left to do.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /** The services alive now, by class. */
    final Map<Class<?>, Service> services = new LinkedHashMap<>();
    ActivityController<? extends Activity> controller;
    private int startId;
    private final List<Intent> bindIntents = new ArrayList<>();
    private Intent lastRecorded;
    /** Every intent Robolectric recorded a start or a bind with, in order. */
    final List<Intent> recorded = new ArrayList<>();
    /** Started intents with this action are kept in held instead of being delivered. */
    String holdAction;
    final List<Intent> held = new ArrayList<>();

    Host() {
        // A start is a new process: Robolectric does not reset the support library's static
        // LocalBroadcastManager, which would still hold an earlier test's receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Tasks run where they are executed; their results still go through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track is a three-second recording to the shadowed MediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * Saves a fresh playlist of these items (JSON objects with title, description, uri and
     * trackType) for the playlist manager to load at the start, as a run before this one had.
     */
    void savePlaylist(String... items) throws Exception {
        String json = "{\"savedTime\":" + System.currentTimeMillis()
                + ",\"playlistId\":\"Audio588553/playlist_1027683_872899_588553\",\"audioFolder\":\"audio\","
                + "\"items\":[" + String.join(",", items) + "]}";
        Files.write(new File(app.getFilesDir(), "Audio588553_playlist.json").toPath(),
                json.getBytes(StandardCharsets.UTF_8));
    }

    /** Launches the launcher activity and lets the app settle. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T start() throws Exception {
        PackageManager pm = app.getPackageManager();
        for (ServiceInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<?> type = Class.forName(info.name);
            if (!IntentService.class.isAssignableFrom(type)) {
                Intent intent = new Intent(app, type);
                Service service = service(intent);
                IBinder binder = service.onBind(intent);
                // Robolectric finds a binder by the intent the app binds with: the plain one, and
                // the audio service's START and PLAY.
                for (String action : new String[] { null, "com.BrimeVio.music.audio.action.START",
                        "com.BrimeVio.music.audio.action.PLAY" }) {
                    Intent bind = new Intent(action, null, app, type);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            bind, new ComponentName(app, type), binder);
                    if (action == null || action.endsWith("START")) {
                        bindIntents.add(bind);
                    }
                }
            }
        }
        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, launch).setup();
        settle();
        return (T) controller.get();
    }

    /** The running service of that class, created for the intent when there is none. */
    Service service(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service = services.get(type);
        if (service == null) {
            service = (Service) Robolectric.buildService((Class<? extends Service>) type, intent).create().get();
            services.put(type, service);
        }
        return service;
    }

    /**
     * Robolectric records every bind among the started services too. The app binds with a
     * service's plain intent and the audio START, which it never starts a service with, and with a
     * PLAY that it has just started the service with (the same intent, recorded twice).
     */
    private boolean isBindRecord(Intent intent) {
        for (Intent bind : bindIntents) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return intent == lastRecorded;
    }

    void deliver(Intent intent) throws Exception {
        service(intent).onStartCommand(intent, 0, ++startId);
    }

    /**
     * Delivers the intents to one IntentService while its worker thread is held, so that each
     * reaches onStartCommand before the worker handles the first; then lets the app settle.
     */
    void deliverHeld(Intent... intents) throws Exception {
        Looper worker = ReflectionHelpers.getField(service(intents[0]), "mServiceLooper");
        shadowOf(worker).pause();
        for (Intent intent : intents) {
            deliver(intent);
        }
        shadowOf(worker).unPause();
        settle();
    }

    /**
     * Runs the app until it is quiet: due main-looper work, started services and the services'
     * queued intents. An IntentService with nothing left to do is destroyed, as the system does.
     */
    void settle() throws Exception {
        for (int round = 0; round < 100; ++round) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                if (intent.getAction() != null && intent.getAction().equals(holdAction)) {
                    held.add(intent);
                } else if (!isBindRecord(intent)) {
                    deliver(intent);
                }
                lastRecorded = intent;
                recorded.add(intent);
            }
            for (Service service : new ArrayList<>(services.values())) {
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                    services.remove(service.getClass());
                    service.onDestroy();
                    busy = true;
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("The app did not settle");
    }

    /** What the screen shows: the toolbar title, then the text of each playlist row. */
    List<String> screen() {
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        List<String> shown = new ArrayList<>();
        shown.add(String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        RecyclerView rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); ++i) {
            shown.add(String.valueOf(((TextView) rows.getChildAt(i).findViewById(R.id.title_text)).getText()));
        }
        return shown;
    }
}
