package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * Keeps the decoded asset images in memory, so a view bound again gets its bitmap at once.
 */
public class ImageCache {
    private static ImageCache instance;

    private final Context context;
    private final LruCache<String, BitmapDrawable> memoryCache;

    private ImageCache(final Context context) {
        this.context = context;
        // An eighth of the heap, counted in kilobytes.
        final int maxKilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        this.memoryCache = new LruCache<String, BitmapDrawable>(maxKilobytes) {
            @Override
            protected int sizeOf(final String key, final BitmapDrawable value) {
                // Counted in kilobytes like the limit. A bitmap under 1 KB counts as 1, so no
                // entry is free.
                return Math.max(1, value.getBitmap().getByteCount() / 1024);
            }
        };
    }

    public static synchronized ImageCache getInstance(final Context context) {
        if (instance == null) {
            // The application context is kept, so the shared instance holds no activity.
            instance = new ImageCache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the cached image for the asset path, or null after starting the task that loads
     * it into its view.
     */
    public BitmapDrawable getBitmap(final String path, final ImageLoadTask task) {
        final BitmapDrawable drawable = this.memoryCache.get(path);
        if (drawable != null) {
            return drawable;
        }
        // Each miss starts its own task. The image reaches the view later, matched by the view's
        // tag.
        task.load(this);
        return null;
    }

    Context getContext() {
        return this.context;
    }

    void put(final String path, final BitmapDrawable drawable) {
        this.memoryCache.put(path, drawable);
    }
}
