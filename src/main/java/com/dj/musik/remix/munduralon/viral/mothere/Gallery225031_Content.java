package com.dj.musik.remix.munduralon.viral.mothere;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one photo of the gallery full width; the gallery opens it with the photo's
 * "index_position".
 */
public class Gallery225031_Content extends AndromoActivity {
    /**
     * Static, so one helper serves every instance of this screen.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery225031_activity_title);

        // Without the extra the first photo is shown.
        final int position = this.getIntent().getIntExtra("index_position", 0);
        final String[] photoFiles = this.getResources().getStringArray(R.array.Gallery225031_photo_files);
        final ImageView photo = (ImageView) this.findViewById(R.id.photo);
        // A missing view or an index outside the photo list leaves the screen empty.
        if (photo == null || position < 0 || position >= photoFiles.length) {
            return;
        }
        // Photo names from the array are relative to this assets folder.
        final String path = "Gallery225031/gallery_992976_245788_225031/" + photoFiles[position];
        // Same handshake as the grid: the tag names the path the view waits for until it is shown.
        photo.setTag(path);
        // A non-null result is available now. It is shown and the tag cleared, since the view
        // waits for nothing.
        final BitmapDrawable drawable = ImageCache.getInstance(this).getBitmap(path, new ImageLoadTask(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
            photo.setTag(null);
        }
    }

    // Returns appropriate title for the activity screen.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery225031_activity_title);
    }

    // Returns type of the activity.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Content";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // The gallery that opened this photo is its parent.
    @Override
    public String[] getParentClassNamesArray() {
        return new String[]{Gallery225031.class.getName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_content);
    }
}
