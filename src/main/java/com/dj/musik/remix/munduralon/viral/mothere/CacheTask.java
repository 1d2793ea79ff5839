package com.dj.musik.remix.munduralon.viral.mothere;

/**
 * Token handed to a cache load or save; cancelling it from another thread makes the work stop
 * at its next check.
 */
public class CacheTask {
    /**
     * Volatile so the worker thread sees a cancel set from another thread at its next check.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
