package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network connection is up. AudioCacheService hands it the application context
 * when it is created; without one no connection is assumed.
 */
public final class ConnectivityChecker {
    /**
     * Set when the cache service is created and read from any thread, hence volatile.
     */
    private static volatile Context context;

    private ConnectivityChecker() {
    }

    static void init(Context c) {
        // Only the application context is kept, so no screen or service is held past its life.
        context = c.getApplicationContext();
    }

    public static boolean isAvailable() {
        Context c = context;
        if (c == null) return false;
        ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity manager or no active network counts as no connection.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
