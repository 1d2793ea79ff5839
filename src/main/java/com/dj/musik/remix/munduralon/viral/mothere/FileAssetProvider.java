/*
 * Serves files packaged in the app's assets through content URIs, read-only. A URI's path without
 * its leading slash is used as the asset path. openAssetFile opens that path as a file descriptor,
 * and query reuses it to report the name and byte length. Every URI gets the same JPEG type, and
 * insert, delete and update always throw.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands out the app's packaged assets for the share intent: the path after the authority is the
 * asset path, e.g. content://&lt;authority&gt;/Gallery225031/.../photo_1.jpg.
 */
public class FileAssetProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * For example, "/Gallery225031/a.jpg" becomes "Gallery225031/a.jpg", since asset paths have no
     * leading slash. The result is null when the URI has no path.
     */
    private static String getAssetPath(final Uri uri) {
        String path = uri.getPath();
        if (path != null && path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
        final String path = getAssetPath(uri);
        // A missing or empty path is reported as not found rather than passed to openFd.
        if (path == null || path.length() == 0) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // openFd only works for assets stored uncompressed in the package. A compressed one
            // throws IOException, which is reported here as FileNotFoundException.
            return getContext().getAssets().openFd(path);
        } catch (IOException ex) {
            throw new FileNotFoundException(uri + ": " + ex.getMessage());
        }
    }

    @Override
    public String getType(final Uri uri) {
        return "image/jpeg";
    }

    // Receivers of the share ask for the name and size of what they were handed.
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final AssetFileDescriptor descriptor;
        try {
            // The mode is ignored by openAssetFile. The descriptor is opened only to read its
            // length and is then closed. A missing asset yields null instead of a cursor.
            descriptor = openAssetFile(uri, "r");
        } catch (FileNotFoundException ex) {
            return null;
        }
        final long size = descriptor.getLength();
        try {
            descriptor.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Projection, selection and sort order are ignored, so the cursor always has both columns
        // and one row.
        final MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        cursor.addRow(new Object[]{uri.getLastPathSegment(), size});
        return cursor;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        throw new UnsupportedOperationException("Assets are read-only");
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Assets are read-only");
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException("Assets are read-only");
    }
}
