/*
 * Handles each load request in turn on an IntentService worker thread. It builds a fresh map with
 * no delete listener, fills it from the private file, registers it with AudioCacheService and
 * broadcasts the outcome locally.
 */
package com.BrimeVio.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map, registers it with AudioCacheService under that name
 * and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.BrimeVio.music.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.BrimeVio.music.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // The map is registered only after read returns, so a file that fails halfway leaves
            // no partly filled map registered.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(this, filename);
            AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result is the last part of the action, so receivers filter on the full action
        // string. The merge flag comes back unchanged, and false when the request lacked it.
        Intent answer = new Intent("com.BrimeVio.music.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, filename);
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
