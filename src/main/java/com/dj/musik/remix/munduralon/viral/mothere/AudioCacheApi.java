package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.PendingIntent;

/**
 * What the audio screen asks of the bound cache service.
 */
public interface AudioCacheApi {
    /**
     * fromUri in these calls is the url a file is downloaded from, the key of its entry in
     * AudioCacheMap.
     */
    void selectCache(String filename);

    void mergeCacheFile(String filename);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void setProgress(String fromUri, int progress);

    boolean containsItem(String fromUri);

    CacheItem getCacheItem(String fromUri);

    void setDownloaded(String fromUri, boolean isDownloaded);

    void setItemState(String fromUri, CacheItem.CacheState state);
}
