package com.BrimeVio.music;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {
}
