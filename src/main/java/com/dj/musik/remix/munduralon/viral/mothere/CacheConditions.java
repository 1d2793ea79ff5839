package com.dj.musik.remix.munduralon.viral.mothere;

import android.os.Environment;

/**
 * Whether cached files can be read (external storage mounted) and new ones fetched.
 */
public final class CacheConditions {
    private CacheConditions() {
    }

    public static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Always false until ConnectivityChecker has been given a context.
     */
    public static boolean canDownload() {
        return isStorageReady() && ConnectivityChecker.isAvailable();
    }
}
