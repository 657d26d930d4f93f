/*
 * Receives the parsed status of a stream as a TrackInfo.
 */
package com.BrimeVio.music;

public interface TrackInfoListener {
    void onTrackInfoResult(TrackInfo result);
}
