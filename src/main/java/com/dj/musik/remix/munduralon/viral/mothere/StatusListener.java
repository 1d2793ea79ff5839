package com.dj.musik.remix.munduralon.viral.mothere;

/**
 * Told when a cache entry changes (its state, or whether it is downloaded).
 */
public interface StatusListener {
    /**
     * Called for real changes only; a change in downloaded reports the current state.
     */
    void onStatusChanged(String fromUri, CacheItem.CacheState state);
}
