package com.dj.musik.remix.munduralon.viral.mothere;

import android.os.Build;

/**
 * Tells whether the app runs on a platform that does not let apps change the wallpaper.
 */
final class PlatformCheck {
    private PlatformCheck() {
    }

    // Amazon's Fire devices keep the wallpaper under the system's control.
    static boolean isRestricted() {
        // Any letter case matches, and a null manufacturer gives false.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
