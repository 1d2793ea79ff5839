package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts another screen of the app from an activity.
 */
final class IntentLauncher {
    private IntentLauncher() {
    }

    static void launch(final Activity activity, final Intent intent) {
        // An activity context needs no new-task flag to start another screen.
        activity.startActivity(intent);
    }
}
