package com.dj.musik.remix.munduralon.viral.mothere;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes an asset image off the main thread, stores it in the ImageCache and shows it in its
 * view if the view still waits for that path.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    /**
     * Weak, so a pending load does not keep a closed screen's view alive.
     */
    private final WeakReference<ImageView> viewReference;
    private final String path;
    private ImageCache cache;

    public ImageLoadTask(final ImageView imageView, final String path) {
        this.viewReference = new WeakReference<ImageView>(imageView);
        this.path = path;
    }

    void load(final ImageCache cache) {
        this.cache = cache;
        // The pool executor decodes several images at once rather than one after another.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected BitmapDrawable doInBackground(final Void... params) {
        InputStream in = null;
        try {
            in = this.cache.getContext().getAssets().open(this.path);
            final Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                // Not a decodable image: nothing is cached, so the next bind tries again.
                return null;
            }
            final BitmapDrawable drawable = new BitmapDrawable(this.cache.getContext().getResources(), bitmap);
            // Cached here, off the main thread, even if the view is gone by then.
            this.cache.put(this.path, drawable);
            return drawable;
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(final BitmapDrawable drawable) {
        final ImageView imageView = this.viewReference.get();
        // A recycled view has been bound to another path meanwhile; its tag names that one.
        if (drawable == null || imageView == null || !this.path.equals(imageView.getTag())) {
            return;
        }
        imageView.setImageDrawable(drawable);
        // Cleared so the view no longer counts as waiting for this path.
        imageView.setTag(null);
    }
}
