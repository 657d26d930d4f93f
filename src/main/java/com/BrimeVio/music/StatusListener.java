/*
 * Receives a cache entry's new status together with its source URI.
 */
package com.BrimeVio.music;

public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
