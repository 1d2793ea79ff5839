package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Intent service that sets a packaged track as the ringtone, notification sound or alarm sound.
 * The track is copied from the assets to the shared folder for that type, added to MediaStore
 * and made that type's default.
 *
 * @see IntentService
 */
public class SetRingtoneService extends IntentService
{
    private static final String NAME_PREFIX = "com.dj.musik.remix.munduralon.viral.mothere.SetRingtoneService.";

    /**
     * The track (a Parcelable {@link AudioItem}); its url is the file name in the playlist folder
     */
    static final String EXTRA_AUDIO_ITEM = SetRingtoneService.NAME_PREFIX + "AUDIO_ITEM";

    /**
     * The playlist folder in the assets
     */
    static final String EXTRA_AUDIO_FOLDER = SetRingtoneService.NAME_PREFIX + "AUDIO_FOLDER";

    /**
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     */
    static final String EXTRA_RINGTONE_TYPE = SetRingtoneService.NAME_PREFIX + "RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = SetRingtoneService.NAME_PREFIX + "RINGTONE_SET";

    static final String BROADCAST_ERROR = SetRingtoneService.NAME_PREFIX + "ERROR";

    private LocalBroadcastManager broadcaster;

    /**
     * Class constructor
     */
    public SetRingtoneService()
    {
        // Worker thread name only; intents are handled one at a time on that thread, in arrival
        // order.
        super("SetRingtoneService");    // name for worker thread
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Local broadcasts reach only receivers registered in this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system on a worker thread. Sends {@link #BROADCAST_RINGTONE_SET} once the
     * track is the default for its type, or {@link #BROADCAST_ERROR} when it cannot be read or
     * stored. Both carry a copy of the request's extras.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Stays null on every failure path, and that selects BROADCAST_ERROR below.
        Uri ringtoneUri = null;

        // A null intent still gets an error broadcast, just without extras.
        if (intent != null)
        {
            AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // -1 when the extra is missing; getDirectoryType maps it, like any unknown type, to
            // null, so nothing is written.
            int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            String directoryType = getDirectoryType(ringtoneType);

            if (audioItem != null && directoryType != null)
            {
                try
                {
                    // The url's last segment becomes the stored file name, e.g. "pack/bell.mp3"
                    // gives "bell.mp3".
                    String assetPath = folder + "/" + audioItem.url;
                    // From Android 10 on, the shared folder is written through MediaStore; below
                    // that, the file is copied by path and then registered.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        ringtoneUri = insertTrack(assetPath, audioItem.title, ringtoneType, directoryType);
                    }
                    else
                    {
                        ringtoneUri = addToMediaStore(copyTrack(assetPath, directoryType), audioItem.title, ringtoneType);
                    }
                    // The default is set only once MediaStore holds an entry; a null uri leads to
                    // the error broadcast.
                    if (ringtoneUri != null)
                    {
                        // Changing the system default needs the app to be allowed to write system
                        // settings.
                        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
                    }
                }
                catch (IOException e)
                {
                    // A read or write failure leaves ringtoneUri null, so the error broadcast
                    // follows; any partial file or entry has already been removed.
                    e.printStackTrace();
                }
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ringtoneUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category on an intent must be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to hear this.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null)
        {
            // The request's extras go back so a receiver can tell which track and type this
            // answers.
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The shared folder for a RingtoneManager type; null for any other type.
     */
    private static String getDirectoryType(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Android 10 and later: MediaStore makes the file in the shared folder (relative path) and
     * the track is written through the new entry, which stays pending until it is complete.
     * An entry whose copy fails is removed again.
     *
     * @return the new entry's uri, or null when MediaStore refused it
     */
    private Uri insertTrack(String assetPath, String title, int ringtoneType, String directoryType) throws IOException
    {
        // Only the last path segment names the stored file.
        String fileName = new File(assetPath).getName();
        // Opened before the insert, so a missing asset fails before any MediaStore entry exists.
        InputStream in = getAssets().open(assetPath);

        ContentValues values = describeTrack(fileName, title, ringtoneType);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        // E.g. Environment.DIRECTORY_RINGTONES gives "Ringtones/".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
        // While pending, the entry stays hidden from other apps until IS_PENDING is cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        ContentResolver resolver = getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
        {
            // Nothing was inserted, so only the asset stream needs closing.
            in.close();
            return null;
        }
        try
        {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null)
            {
                // Thrown into the catch below so the empty entry is deleted.
                throw new IOException("Cannot write " + uri);
            }
            // copy closes both streams, on success and on failure.
            copy(in, out);
        }
        catch (IOException e)
        {
            // Covers the case where openOutputStream failed before copy could close the input.
            in.close();
            // Removes the pending entry so a failed copy leaves no half-written track.
            resolver.delete(uri, null, null);
            throw e;
        }

        // Only IS_PENDING goes into the update; the other columns were stored by the insert.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        resolver.update(uri, values, null, null);
        return uri;
    }

    /**
     * Before Android 10: copies the asset to the shared folder, keeping its file name. A copy
     * that fails part way is deleted.
     */
    private File copyTrack(String assetPath, String directoryType) throws IOException
    {
        // Reached only below Android 10, where this public directory is written by path.
        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // mkdirs also creates missing parents; an existing directory skips the call.
        if (!directory.isDirectory() && !directory.mkdirs())
        {
            throw new IOException("Cannot create " + directory);
        }

        // A file with the same name is overwritten, so setting a track twice reuses one file.
        File file = new File(directory, new File(assetPath).getName());
        InputStream in = getAssets().open(assetPath);
        try
        {
            copy(in, new FileOutputStream(file));
        }
        catch (IOException e)
        {
            // Covers the case where the FileOutputStream could not be opened and copy never ran.
            in.close();
            // Drops a partial copy so a failure leaves no half-written file.
            file.delete();
            throw e;
        }
        return file;
    }

    /**
     * Before Android 10: adds the copied file to MediaStore by its path. An older entry for the
     * same path is removed first, so setting a track again leaves one entry.
     *
     * @return the new entry's uri, or null when MediaStore refused it
     */
    private Uri addToMediaStore(File file, String title, int ringtoneType)
    {
        String path = file.getAbsolutePath();

        ContentValues values = describeTrack(file.getName(), title, ringtoneType);
        // DATA ties the entry to the file path and is the column the delete below matches on.
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());

        ContentResolver resolver = getContentResolver();
        // Picks the audio table that holds files at this path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // The earlier entry for this path goes first; if there is none, nothing is deleted.
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        return resolver.insert(contentUri, values);
    }

    /**
     * Title (MediaStore takes it from the file name when the track has none), MIME type and the
     * flag of the given type only.
     */
    private static ContentValues describeTrack(String fileName, String title, int ringtoneType)
    {
        ContentValues values = new ContentValues();
        // A null or empty title leaves TITLE unset.
        if (title != null && title.length() > 0)
        {
            values.put(MediaStore.MediaColumns.TITLE, title);
        }
        // With no dot there is no extension and no MIME type is stored; e.g. "Bell.MP3" looks up
        // "mp3".
        int dot = fileName.lastIndexOf('.');
        // Locale.US keeps the lowercasing of "I" the same in every device language.
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.US));
        if (mimeType != null)
        {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one flag is true, because unknown types never get this far.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        // Keeps the track out of music listings.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    /**
     * Copies everything and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            // Only count bytes are written, so a short last read is not padded.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            try
            {
                // The nested finally closes in even when closing out throws.
                out.close();
            }
            finally
            {
                in.close();
            }
        }
    }
}
