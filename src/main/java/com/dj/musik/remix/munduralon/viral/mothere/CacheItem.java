package com.dj.musik.remix.munduralon.viral.mothere;

/**
 * One entry of an AudioCacheMap: where the file of a URL is kept, whether it was downloaded
 * completely, its cache/player state and the playback progress kept for it.
 */
public class CacheItem {
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean complete;
    public CacheState state = CacheState.NONE;
    /**
     * Empty rather than null while no file is kept.
     */
    public String filePath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a value or an immutable String, so the copy is independent. A new field must
     * be added here too.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.complete = complete;
        item.state = state;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
