package com.BrimeVio.music;

/**
 * What the audio cache offers its clients.
 */
public interface AudioCacheApi {
    boolean startDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getPath(String fromUri);

    void setStatus(String fromUri, CacheItem.Status status);

    void setDownloaded(String fromUri, boolean downloaded);

    void setProgress(String fromUri, int progress);
}
