/*
 * Writes a registered cache map to its private file on a worker thread and reports the outcome by
 * local broadcast. The service stays in the foreground while it runs. AudioCacheUpdater reuses the
 * static startForeground helper for the same purpose.
 */
package com.BrimeVio.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.BrimeVio.music.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the notification is up before any work
        // starts.
        startForeground(this);
    }

    /**
     * Services started with startForegroundService must show a notification at once; this one
     * sits in the audio cache's channel.
     */
    static void startForeground(android.app.Service service) {
        // The notification id is a fixed resource id, so the saver and the updater post the same
        // notification rather than one each.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, AudioCacheService.CHANNEL_ID_AUDIO_CACHE_MANAGER)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default. It is sent both when no map is registered under the name and when
        // writing throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.BrimeVio.music.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename goes back so a receiver can match the answer to its own request.
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
