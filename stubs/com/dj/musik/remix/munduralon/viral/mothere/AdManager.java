package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ad and leaves the
 * ad container empty.
 */
public final class AdManager {
    private AdManager() {
    }

    static void show(Activity activity, LinearLayout container) {
    }

    static void resume() {
    }
}
