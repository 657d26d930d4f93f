package com.BrimeVio.music;

/**
 * Gets the tag read from a track file, or null when it has none; called on the main thread.
 */
public interface InfoCallback {
    void onTrackInfo(TrackMetadata metadata);
}
