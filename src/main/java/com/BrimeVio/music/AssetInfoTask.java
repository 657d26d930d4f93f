/*
 * Reads the tag of a track in the assets off the main thread. doInBackground returns the metadata,
 * or null when reading fails, and onPostExecute hands that result, null included, to the callback.
 */
package com.BrimeVio.music;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tag of a track in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final InfoCallback callback;

    public AssetInfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read, and try-with-resources closes its stream whether
        // reading succeeds or throws.
        try (InputStream in = files[0].createInputStream()) {
            return TrackMetadata.read(in);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onTrackInfo(metadata);
    }
}
