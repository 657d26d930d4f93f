package com.BrimeVio.music;

/**
 * How a track is played; this app streams or plays files in its own AudioService.
 */
public enum PlayerType {
    STREAM
}
