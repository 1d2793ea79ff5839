/*
 * Shows bundled asset photos as a scrolling thumbnail grid or list. Tapping a thumbnail opens a
 * content screen at that position, and a long press offers a context menu to set the photo as
 * wallpaper or share it. onCreate sizes the thumbnails from the display and wires GalleryAdapter
 * to the RecyclerView, and the adapter loads each thumbnail through ImageCache by asset path. A
 * wallpaper request first passes a storage permission check, and the chosen position is kept in
 * pendingItemPosition so the permission callback can resume. setAsWallpaper either hands a copied
 * file to a "set as" chooser or writes the asset stream through WallpaperManager.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery225031 extends AndromoActivity implements ItemClickListener {
    /**
     * Inner, non-static receiver that reads and clears the enclosing activity's
     * wallpaperInProgress flag. Because the flag is cleared on the first WALLPAPER_CHANGED
     * broadcast, wallpaper changes made elsewhere later produce no toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (Gallery225031.this.wallpaperInProgress) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery225031.this.wallpaperInProgress = false;
            }
        }
    }

    /**
     * XOR with true is plain negation, so this is false exactly when PlatformCheck reports a
     * restriction. It is evaluated once when the class loads, and when false no wallpaper menu
     * entry is added.
     */
    private static boolean canSetWallpaper = true ^ PlatformCheck.isRestricted();
    /**
     * Nothing in this class changes it, so the share entry is always offered.
     */
    private static boolean canShare = true;
    /**
     * Set to 2 before a wallpaper permission request and used as the request code from the
     * rationale dialog; onRequestPermissionsResult matches it in case 2.
     */
    int pendingRequestCode;
    Gallery225031.GalleryAdapter adapter;
    /**
     * 1 selects a GridLayoutManager with spacing decoration; 0 or any other value gives a plain
     * vertical LinearLayoutManager.
     */
    private int layoutMode = 1;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Static, so one helper is shared by every instance of this activity; it answers
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Photo position chosen from the context menu, kept so it survives the asynchronous permission
     * dialog.
     */
    private int pendingItemPosition;
    protected RecyclerView recyclerView;
    /**
     * Set only just before a direct WallpaperManager write and cleared on failure or by the
     * receiver, so the success toast follows only those writes.
     */
    private boolean wallpaperInProgress = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Filled in by onCreate from the display width; zero until then.
     */
    private int columnCount = 0;
    /**
     * -1 means the theme has not been resolved yet; onCreate looks it up once.
     */
    private int themeId = -1;

    /**
     * Static adapter with one item per entry of the photo index array. It holds the click listener
     * passed in rather than a reference to the activity, so clicks reach Gallery225031.onItemClick
     * by position.
     */
    public static final class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ThumbnailHolder> {
        private ImageCache imageCache = null;
        private final LayoutInflater inflater;
        /**
         * Thumbnails come from this index array, while the activity's getImagePath reads full-size
         * names from a separate array at the same position.
         */
        int photoFilesResId = R.array.Gallery225031_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private int thumbSize;
        private ItemClickListener clickListener;

        public GalleryAdapter(final Context context, final int thumbSize, final ItemClickListener itemClickListener) {
            this.inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            // The array is read once here, so the item count is fixed for the adapter's lifetime.
            this.photoFiles = this.resources.getStringArray(this.photoFilesResId);
                this.thumbSize = thumbSize;
            this.clickListener = itemClickListener;
        }

        @Override
        public final int getItemCount() {
            return this.photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final ThumbnailHolder thumbnailHolder, int position) {
            // A row layout without a thumbnail view is skipped, so binding never dereferences a
            // null ImageView.
            if (thumbnailHolder == null || thumbnailHolder.thumbnail == null) {
                return;
            }
            // The path is relative to the assets root and also serves as the cache lookup key.
            final String path = "Gallery225031/gallery_992976_245788_225031/" +
                    photoFiles[position];
            final ImageLoadTask imageLoadTask = new ImageLoadTask(thumbnailHolder.thumbnail, path);
            // When getBitmap returns a drawable it is shown at once and the tag is cleared. When
            // it returns null, the tag stays set to this path and the view keeps its current
            // image.
            thumbnailHolder.thumbnail.setTag(path);
            final BitmapDrawable drawable = this.imageCache.getBitmap(path, imageLoadTask);
            if (drawable != null) {
                thumbnailHolder.thumbnail.setImageDrawable(drawable);
                thumbnailHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final ThumbnailHolder onCreateViewHolder(final ViewGroup viewGroup,
                                                        final int viewType) {
            // Inflated with the parent for layout params but not attached, as RecyclerView
            // requires.
            return new ThumbnailHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false), this.thumbSize,
                    this.clickListener);
        }

        /**
         * Holds one thumbnail view and forwards taps and long presses for its current adapter
         * position.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            private ItemClickListener clickListener;
            ImageView thumbnail = null;

            public ThumbnailHolder(final View view, final int thumbSize,
                                   final ItemClickListener clickListener) {
                super(view);
                this.clickListener = clickListener;
                view.setOnClickListener(this);
                // Non-short-circuit OR of two flags. The long-press menu is registered only when
                // at least one of its actions is enabled.
                if (Gallery225031.canSetWallpaper | Gallery225031.canShare) {
                    view.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Forces a square cell of thumbSize by thumbSize pixels.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbSize, thumbSize));
                }
            }

            @Override
            public final void onClick(final View view) {
                if (this.clickListener != null) {
                    // getAdapterPosition can return NO_POSITION (-1); it is passed on to the
                    // listener unchanged.
                    final int adapterPosition = this.getAdapterPosition();
                    this.clickListener.onItemClick(adapterPosition);
                }
            }

            @Override
            public final void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
                // The photo position is stored as each menu item's id, and the group id selects
                // the action (1 for wallpaper, 3 for share). onContextItemSelected decodes both.
                final int adapterPosition = this.getAdapterPosition();
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (Gallery225031.canSetWallpaper) {
                    contextMenu.add(1, adapterPosition, 0, R.string.photo_context_menu_wallpaper);
                }
                if (Gallery225031.canShare) {
                    contextMenu.add(3, adapterPosition, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    // Copies the asset image into the public Pictures folder and returns its file URI.
    private Uri prepareImageUri(final int position, final boolean forWallpaper) {
        final String imagePath = this.getImagePath(position);
        File copy = null;
        if (imagePath != "") {
            final Uri assetUri = Uri.parse(imagePath);
            if (assetUri != null) {
                String fileName = assetUri.getLastPathSegment();
                // The extension is taken from the last dot, for example "sunset.png" gives ".png".
                String extension = fileName.substring(fileName.lastIndexOf("."));
                String baseName = fileName;
                // For a wallpaper the base name is replaced, so "sunset.png" becomes
                // "wallpaper.png", or a numbered variant if that file exists.
                if (forWallpaper) {
                    if (fileName != null && !"".equals(fileName)) {
                        extension = fileName.substring(fileName.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        baseName = "wallpaper";
                        extension = ".jpg";
                    }
                } else if (fileName == null || "".equals(fileName)) {
                    baseName = "image";
                    extension = ".jpg";
                }
                File directory;
                // From API level 8 the public Pictures directory is asked for directly; older
                // versions build the same Pictures path under external storage by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "DJ MUNDUR ALON-ALON MP3");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "DJ MUNDUR ALON-ALON MP3");
                }
                // Creates the folder and any missing parents before a free name is searched for.
                if (!directory.exists()) {
                    directory.mkdirs();
                }
                final String absolutePath = directory.getAbsolutePath();
                String uniqueFileUri = null;
                if (absolutePath != null) {
                    uniqueFileUri = buildUniqueFileUri(absolutePath, baseName, extension);
                }
                Uri fileUri;
                if (uniqueFileUri != null) {
                    fileUri = Uri.parse(uniqueFileUri);
                    if (fileUri != null) {
                        copy = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }
                // The copy is attempted only when a target file was resolved from the unique URI.
                if (copy != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package; otherwise it throws and the catch below runs.
                        copyAssetToFile(this.getResources().getAssets().
                                openFd(imagePath), copy);
                        // Asks the media scanner to index the new file so it can appear in
                        // MediaStore, which setAsWallpaper queries next.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri));
                        return fileUri;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        // A partial copy is not kept, so it is not offered as the wallpaper.
                        copy.delete();
                        return fileUri;
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    // Appends a counter to the name until no file with that name exists.
    private static String buildUniqueFileUri(final String directoryPath, String baseName, final String extension) {
        String fileName = baseName + extension;
        int counter = 0;
        for (File file = new File(directoryPath, fileName); file.exists(); file = new File(directoryPath, fileName)) {
            ++counter;
            fileName = baseName + counter + extension;
        }
        return "file://" + directoryPath + File.separator + fileName;
    }

    /**
     * Streams the asset into the file in 8192-byte chunks through buffered streams. IOException is
     * logged and rethrown to prepareImageUri.
     */
    private static void copyAssetToFile(final AssetFileDescriptor assetFileDescriptor, final File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            final byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFileDescriptor.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            while (true) {
                final int read = in.read(buffer);
                // read returns -1 only at end of stream; each positive count is written as is, so
                // a short final chunk is not padded.
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // Both streams are closed even after a failed copy, and close errors are rethrown just
            // like copy errors. The caller logs them, deletes the partial copy and still returns
            // the target URI.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    private String getImagePath(final int position) {
        // The array is fetched on every call. A position outside its range throws
        // ArrayIndexOutOfBoundsException, and an empty entry yields "".
        final String[] photoFiles = this.getResources().getStringArray(R.array.Gallery225031_photo_files);
        if (photoFiles[position] != "") {
            return "Gallery225031/gallery_992976_245788_225031/" + photoFiles[position];
        }
        return "";
    }

    // Returns appropriate title for the activity screen.
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery225031_activity_title);
    }

    // Returns type of the activity.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    // Returns whether the activity handles a custom window color itself.
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    // Returns an array of strings containing names of this activity's parent activities
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // Returns true if activity is part of the details layout
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Returns true if parent activity is available.
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigation helper with the "material" style key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Reacts to context menu item selection (photo context menu).
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id holds the photo position set in ThumbnailHolder.onCreateContextMenu.
        final int itemId = item.getItemId();
        // getAdapterPosition returns RecyclerView.NO_POSITION when the holder was detached
        // while the menu opened. That item is handed back to the superclass instead of being acted
        // on.
        if (itemId == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        // Group 1 sets the wallpaper and group 3 shares. Group 2 does nothing and, like a disabled
        // action, falls through to return true, which consumes the selection. Any other group goes
        // to the superclass.
        switch (item.getGroupId()) {
            default: {
                return super.onContextItemSelected(item);
            }
            case 1: {
                if (canSetWallpaper) {
                    // Code and position are saved before any dialog, so both the rationale button
                    // and the permission callback can resume the same request.
                    this.pendingRequestCode = 2;
                    this.pendingItemPosition = itemId;
                    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        // True after an earlier denial without "don't ask again"; the explanation
                        // is shown first and the request waits for the OK button.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            final String message = this.getString(R.string.file_save_permission_request);
                            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(final DialogInterface dialogInterface, final int which) {
                                    // The same listener is attached to both buttons, so any
                                    // other button just closes the rationale dialog without
                                    // asking for the permission.
                                    if (which != DialogInterface.BUTTON_POSITIVE) {
                                        return;
                                    }
                                    ActivityCompat.requestPermissions(Gallery225031.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery225031.this.pendingRequestCode);
                                }
                            };
                            new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).create().show();
                            return true;
                        }
                        // Uses the literal 2, the same value as pendingRequestCode, so the result
                        // lands in case 2 of onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                        return true;
                    } else {
                        // Permission is already granted, so the wallpaper flow starts at once.
                        this.setAsWallpaper(this.pendingItemPosition);
                        return true;
                    }
                }
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                if (canShare) {
                    String imagePath = null;
                    Intent chooser = null;
                    if (canShare) {
                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        // The MIME type is always image/jpeg, whatever the file's extension.
                        shareIntent.setType("image/jpeg");
                        imagePath = this.getImagePath(itemId);
                        if (imagePath != "") {
                            // The asset is shared through the app's asset content provider by
                            // appending its asset path, without copying it to storage.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.dj.musik.remix.munduralon.viral.mothere.provider.FileAssetProvider/" + imagePath));
                            chooser = Intent.createChooser(shareIntent, this.getString(R.string.share_using));
                        }
                    }
                    if (chooser != null) {
                        this.startActivity(chooser);
                        return true;
                    }
                    break;
                }
                break;
            }
        }
        return true;
    }

    @Override
    // Create initial activity state.
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(this.wallpaperReceiver, intentFilter);

        // Resolved only once, while still at the -1 sentinel.
        if (themeId == -1) {
            themeId = ColorHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Gallery225031_activity_title);

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        if (recyclerView != null) {
            int thumbnailSize = 0;
            final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // For a 1080x1920 display, min(360, 640) is 360, giving 1080/360 = 3 columns and a
            // size of 360. For 1920x1080, 360 gives 5 columns, rounded up to 6, and the size
            // becomes 1920/6 = 320.
            thumbnailSize = Math.min(defaultDisplay.getWidth() / 3, defaultDisplay.getHeight() / 3);
            this.columnCount = defaultDisplay.getWidth() / thumbnailSize;
            // The double comparison detects a remainder from the integer division, so a partial
            // column rounds up to a full one. The size is then recomputed so the columns fill the
            // width exactly.
            if (this.columnCount < (double) defaultDisplay.getWidth() / thumbnailSize) {
                this.columnCount++;
            }
            thumbnailSize = defaultDisplay.getWidth() / this.columnCount;
                recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                default: {
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 0: {
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                }
                case 1: {
                    // Uses the column count computed above, so the grid matches the thumbnail size
                    // passed to the adapter.
                    this.layoutManager = new GridLayoutManager(this, this.columnCount);
                    break;
                }
            }
                recyclerView.setLayoutManager(this.layoutManager);
            this.adapter = new Gallery225031.GalleryAdapter(this, thumbnailSize, this);
            if (layoutMode == 1) {
                // Spacing of 4 is added only in grid mode.
                recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0f));
            }
                recyclerView.setAdapter(this.adapter);
        }


        final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // Hands the content ad container to AdManager; the same call is repeated in
        // onDelayedAdLoad.
        AdManager.show(this, linearLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
            return super.onCreateOptionsMenu(menu);
    }

        // Reloads the content ad once delayed ads may be shown.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.show(this, linearLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
            return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // Invoked after user responds to permission request.
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
            }
            case 2: {
                // Only a granted first result continues, using the saved position because the
                // callback carries no position. A denial ends silently.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsWallpaper(this.pendingItemPosition);
                    return;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public final void onItemClick(final int position) {

        try {
            final Intent intent = new Intent(this,
                    Class.forName("com.dj.musik.remix.munduralon.viral.mothere.Gallery225031_Content"));
            // An existing content screen above this one is reused rather than stacked again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The content screen reads the tapped position from the "index_position" extra.
            intent.putExtra("index_position", position);
            IntentLauncher.launch(this, intent);
        }  catch (ClassNotFoundException ex) {
            return;
        }

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.photo_index_main);
    }

    private void setAsWallpaper(final int position) {
        if (!Gallery225031.canSetWallpaper) {
            return;
        }

        // Below API level 9, and with the fallback disabled, the asset is written straight to
        // WallpaperManager. The flag is set first so the receiver's toast follows a successful
        // change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperFallback.isEnabled()) {

            final String imagePath = this.getImagePath(position);
            if (imagePath != "") {
                try {
                    this.wallpaperInProgress = true;
                    final InputStream in = this.getResources().getAssets().open(imagePath);
                    try {
                        WallpaperManager.getInstance(this).setStream(in);
                    } finally {
                        in.close();
                    }
                    // The returned title is discarded.
                    this.getActivityTitleForAnalytics();
                } catch (IOException ex) {
                    this.wallpaperInProgress = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }

            return;
        }

        if (!Gallery225031.canSetWallpaper) {
            return;
        }

        final String imagePath = this.getImagePath(position);
        if (imagePath != "") {
            // canSetWallpaper is true here, so the copy is named "wallpaper" plus the original
            // extension.
            final Uri imageUri = this.prepareImageUri(position, Gallery225031.canSetWallpaper);
            final File file = new File(imageUri.getPath());
            final String absolutePath = file.getAbsolutePath();
            // Looks for a MediaStore row whose _data column equals the copied file's path, so an
            // existing entry is reused instead of duplicated.
            final Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_data=? ", new String[] { absolutePath }, null);
            Uri uri;
            if (cursor != null && cursor.moveToFirst()) {
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
            } else if (file.exists()) {
                // With no existing row but the file present, a new row is inserted for that path;
                // if the file is missing there is no URI and nothing is launched.
                final ContentValues contentValues = new ContentValues();
                contentValues.put("_data", absolutePath);
                uri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            } else {
                uri = null;
            }
            if (cursor != null) {
                cursor.close();
            }
            if (uri != null) {
                final Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                intent.setDataAndType(uri, "image/*");
                intent.putExtra("mimeType", "image/*");
                // The receiving app is granted both read and write access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                final Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                // The chooser opens in its own task.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.getActivityTitleForAnalytics();
                try {
                    this.startActivity(chooser);
                } catch (ActivityNotFoundException notFound) {
                    // If the chooser cannot be started, the WallpaperFallback screen is used when
                    // available; otherwise the asset is written directly, as on old platform
                    // versions.
                    if (WallpaperFallback.isAvailable()) {
                        WallpaperFallback.show(this);
                        return;
                    }
                    try {
                        if (imagePath != "") {
                            try {
                                this.wallpaperInProgress = true;
                                final InputStream in = this.getResources().getAssets().open(imagePath);
                                try {
                                    WallpaperManager.getInstance(this).setStream(in);
                                } finally {
                                    in.close();
                                }
                                this.getActivityTitleForAnalytics();
                            } catch (IOException ex) {
                                this.wallpaperInProgress = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (NullPointerException ex) {
                        return;
                    }
                }
            }
        }

    }
}
