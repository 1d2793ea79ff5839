package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

/**
 * The system's wallpaper picker, offered when no app takes the ATTACH_DATA intent: the copy just
 * saved under Pictures is among the photos it lists.
 */
final class WallpaperFallback {
    private WallpaperFallback() {
    }

    // The copy the picker offers can only be written while shared storage is mounted.
    static boolean isEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // The picker lists the copy while shared storage can at least be read.
    static boolean isAvailable() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static void show(final Activity activity) {
        try {
            // The picker is opened without naming the saved copy; the user chooses it among the
            // photos.
            activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
        } catch (ActivityNotFoundException ex) {
            // A device with no wallpaper picker gets a message instead of a crash.
            Toast.makeText(activity, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
    }
}
