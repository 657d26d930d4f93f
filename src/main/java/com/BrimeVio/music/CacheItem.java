package com.BrimeVio.music;

/**
 * The audio cache's record of one URI: where its file is, what is happening to it and whether it
 * is downloaded.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Absolute path of the downloaded file, or empty.
     */
    public String filePath = "";
    public Status state = Status.READY;
    /**
     * Set while the file is downloaded and kept.
     */
    public boolean locked;
    /**
     * How far the track was played, in milliseconds.
     */
    public int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
