/*
 * Handles only SET_DOWNLOADED intents, on a worker thread. It takes the map registered for the
 * named file, or, when none is registered, loads it from disk and registers it. It then marks the
 * key as downloaded at the path, writes the whole map back and broadcasts the result.
 */
package com.BrimeVio.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED: KEY is
 * downloaded at PATH in AUDIO_CACHE_FILENAME), saves that file and answers SAVED or ERROR with the
 * extras it got.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.BrimeVio.music.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares the saver's notification, so this service runs in the foreground too.
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null
                || !"com.BrimeVio.music.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
        String result = "ERROR";
        try {
            // A registered map is changed in place, so anything holding that map sees the new
            // entry.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                // A missing file is not an error: the empty map becomes a new cache file. Any
                // other read error skips to ERROR before anything is registered.
                try {
                    map.read(this, filename);
                } catch (FileNotFoundException e) {
                    // a new cache file
                }
                AudioCacheService.registerCacheMap(filename, map);
            }
            // The path and downloaded flag are set before the status, because setStatus notifies
            // the map's status listener, which then finds the entry complete.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent("com.BrimeVio.music.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied into the answer, so receivers get the filename,
        // key and path back.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
