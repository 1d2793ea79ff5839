package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Main class for managing (loading, expanding and saving) a playlist in a background thread.
 *
 * @see IntentService
 */
public class Audio617798_PlaylistManager extends IntentService
{

    /**
     * The prefix used in the names of the intent actions and broadcasts
     * associated with or used by this class.
     */
    private static final String NAME_PREFIX = "com.dj.musik.remix.munduralon.viral.mothere.Audio617798.PlaylistManager.";

    /**
     * The prefix used in the names of the intent extras used by this class.
     */
    private static final String EXTRA_PREFIX = "com.dj.musik.remix.munduralon.viral.mothere.PlaylistManager.extra.";

    static final String EXTRA_FILENAME = Audio617798_PlaylistManager.EXTRA_PREFIX + "FILENAME";

    static final String EXTRA_FILES_RES_ID = Audio617798_PlaylistManager.EXTRA_PREFIX + "FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID = Audio617798_PlaylistManager.EXTRA_PREFIX + "TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID = Audio617798_PlaylistManager.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID = Audio617798_PlaylistManager.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    static final String EXTRA_SAVE_AFTER_EXPANDING = Audio617798_PlaylistManager.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    static final String EXTRA_MAX_AGE_MILLISECS = Audio617798_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    static final String EXTRA_PLAYLIST_ID = Audio617798_PlaylistManager.EXTRA_PREFIX + "PLAYLIST_ID";

    static final String ACTION_LOAD = Audio617798_PlaylistManager.NAME_PREFIX + "action.LOAD";

    static final String ACTION_SAVE = Audio617798_PlaylistManager.NAME_PREFIX + "action.SAVE";

    static final String ACTION_EXPAND = Audio617798_PlaylistManager.NAME_PREFIX + "action.EXPAND";

    static final String ACTION_CANCEL = Audio617798_PlaylistManager.NAME_PREFIX + "action.CANCEL";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 24 /*hours*/ * 60 /*mins*/ * 60 /*secs*/ * 1000 /*millisecs*/;

    private static final String BROADCAST_PREFIX = Audio617798_PlaylistManager.NAME_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED = Audio617798_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio617798_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String BROADCAST_PLAYLIST_SAVED = Audio617798_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_EXPANDED = Audio617798_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    static final String BROADCAST_ERROR = Audio617798_PlaylistManager.BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_STATUS = Audio617798_PlaylistManager.EXTRA_PREFIX + "STATUS";

    private static final String SHARED_PREFERENCES_PLAYLIST_MANAGER = "com.dj.musik.remix.munduralon.viral.mothere.Audio617798.PlaylistManager";

    private static final String SHARED_PREFERENCES_STATUS = "STATUS";

    /**
     * Currently loaded playlist
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    private volatile Playlist.PlaylistFileTask loader;

    private volatile Playlist.PlaylistBuilder expander;

    private volatile boolean cancelled;

    private volatile PlaylistStatus status;

    /**
     * Class constructor
     */
    public Audio617798_PlaylistManager()
    {
        // IntentService runs every queued intent one at a time on this single worker thread, so
        // load, expand and save never overlap inside one instance.
        super("Audio617798_PlaylistManager"); // name for worker thread
        // The status starts as UNKNOWN only in memory; nothing reaches shared preferences until
        // setStatus() is first called.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Creates intent for asynchronously loading a playlist from a file
     * whose name the caller passes in the {@code fileName} parameter.
     *
     * @param context  the context within which the intent will operate;
     *                 pass the local object's {@code this} reference
     * @param fileName the name (without path) of the file to load
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(Audio617798_PlaylistManager.ACTION_LOAD, null, context, Audio617798_PlaylistManager.class);
        intent.putExtra(Audio617798_PlaylistManager.EXTRA_FILENAME, fileName);
        // A max age of 0 turns the age check in loadPlaylist() off, so a playlist loaded through
        // this intent is never rejected as stale. An intent with no max-age extra falls back to
        // DEFAULT_MAX_AGE_MILLISECS instead.
        intent.putExtra(Audio617798_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file using a {@link Playlist.PlaylistFileTask} object.
     * Unless cancelled, the task will stop before completion only in the case
     * of an I/O error or if the playlist is older than the specified maximum age.
     *
     * @param fileName  the name (without path) of the file
     * @param maxAgeMs  max age (in milliseconds) of the file;
     *                  files older than this cause loading to terminate
     * @return the loaded playlist or null
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMs)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileTask();
        if (loader != null)
        {
            try
            {
                // The time is taken before the header is read, so a slow read can't make the
                // playlist look older than it is.
                long currentTimeMillis = System.currentTimeMillis();
                loader.readHeader(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long playlistAge = currentTimeMillis - loader.timestamp;
                    // A negative age means the file's timestamp lies in the future, and that is
                    // treated as stale too. For example, with maxAgeMs = 86,400,000 a file written
                    // 25 hours ago has an age of 90,000,000 and is not loaded.
                    if (maxAgeMs > 0L && (playlistAge < 0L || playlistAge > maxAgeMs))
                    {
                        // The method returns null without broadcasting anything; onHandleIntent()
                        // then sends PLAYLIST_NOT_LOADED carrying this STALE status.
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent() stores
                        // it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException must be caught before IOException, because it is a
                // subclass of it and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Retrieves the last saved playlist manager status from the shared preferences file
     *
     * @param commandContext  the context in which the playlist manager's service commands
     *                        are created; pass a reference returned by <code>this</code> for the
     *                        current context object such as an activity or a service
     * @return  the last saved playlist manager status; {@code PlaylistStatus.UNKNOWN}
     *          if the status could not be read from SharedPreferences
     */
    static PlaylistStatus readStatus(ContextWrapper commandContext)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The status lives in shared preferences so that activities can query it through the
        // static is...() methods without binding to the service.
        SharedPreferences sharedPrefs = commandContext.getSharedPreferences(SHARED_PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            if (sharedPrefs.contains(SHARED_PREFERENCES_STATUS))
            {
                // valueOf() throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant, for example after a constant has been renamed.
                status = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Returns the prefix for playlist manager action names.
     *
     * @return returns {@code NAME_PREFIX}
     */
    public static String getActionPrefix() { return Audio617798_PlaylistManager.NAME_PREFIX; }

    /**
     * Sets the playlist manager's currently loaded playlist
     *
     * @param playlist  the playlist to set as currently loaded
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio617798_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file using a {@link Playlist.PlaylistFileTask} object.
     * This method is called from {@code onHandleIntent()} so it runs in a
     * background thread.
     *
     * @param playlist  the playlist to save
     * @param fileName  the name (without path) of the file
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, a null file name or an empty file name all skip the write and fall
        // through to ERROR_SAVING.
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so a later CANCEL or onDestroy() acts on the save
            // task rather than on an earlier load.
            loader = new Playlist.PlaylistFileTask(playlist);
            if (loader != null)
            {
                try
                {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // The early return keeps the error path below from running after a successful
                    // save.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // This is reached on bad arguments and on an IOException from write(); the error broadcast
        // carries the file name, which may be null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Sets manager's status and stores it in the shared preferences file.
     *
     * @param status    the new status
     */
    private void setStatus(PlaylistStatus status)
    {
        // The in-memory copy is what broadcastError() and the NOT_LOADED broadcast read for
        // EXTRA_STATUS.
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());
                // commit() writes synchronously; that is acceptable here because setStatus() is
                // called from the worker thread. The boolean it returns is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message
     *
     * @param fileName    the name of the file concerned, or null
     * @param playlistId  the id of the playlist concerned, or null
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends whatever status was set last, so callers must call setStatus() before
        // broadcastError().
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist manager's currently loaded playlist
     *
     * @return {@link #currentPlaylist}
     */
    static Playlist getCurrentPlaylist() { return Audio617798_PlaylistManager.currentPlaylist; }

    /**
     * Returns whether the playlist manager is currently expanding a playlist or not.
     *
     * @param commandContext  the context in which the playlist manager's service commands
     *                        are created; pass a reference returned by <code>this</code> for the
     *                        current context object such as an activity or a service
     * @return  true if the playlist manager's status is <code>PlaylistStatus.EXPANDING</code>
     */
    static boolean isExpanding(ContextWrapper commandContext)
    {
        return (Audio617798_PlaylistManager.readStatus(commandContext) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the playlist manager is currently loading or expanding a playlist or not.
     *
     * @param commandContext  the context in which the playlist manager's service commands
     *                        are created; pass a reference returned by <code>this</code> for the
     *                        current context object such as an activity or a service
     * @return  true if the playlist manager's status is <code>PlaylistStatus.LOADING</code> or
     *          <code>PlaylistStatus.EXPANDING</code> else false
     */
    static boolean isLoadingOrExpanding(ContextWrapper commandContext)
    {
        PlaylistStatus status = Audio617798_PlaylistManager.readStatus(commandContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the playlist manager is currently saving or expanding a playlist or not.
     *
     * @param commandContext  the context in which the playlist manager's service commands
     *                        are created; pass a reference returned by <code>this</code> for the
     *                        current context object such as an activity or a service
     * @return  true if the playlist manager's status is <code>PlaylistStatus.SAVING</code> or
     *          <code>PlaylistStatus.EXPANDING</code> else false
     */
    static boolean isSavingOrExpanding(ContextWrapper commandContext)
    {
        PlaylistStatus status = Audio617798_PlaylistManager.readStatus(commandContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called by the system when the service is first created.
     * Initializes the objects that must last for the lifetime of the service.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system when the playlist manager's service instance is destroyed.
     * Cancels playlist loading and playlist expansion if they have already started.
     */
    @Override
    public void onDestroy()
    {
        // The two nested ifs have no braces, so the second runs only when the first holds; when
        // the status is SAVING the write is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null)  // don't cancel if only saving
        if (loader.isPending() || loader.isRunning())
        {
            // Cancelling the loader means setting its state field directly; the expander, by
            // contrast, is cancelled through its cancel() method.
            loader.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
        }
        if (expander != null)
        if (expander.isPending() || expander.isRunning())
        {
            expander.cancel();
        }
        // The order matters: tasks are flagged as cancelled before the superclass tears the
        // service down.
        super.onDestroy(); // runs in UI thread
    }

    /**
     * Called by the system each time a client starts the service with
     * <code>Context::startService(Intent)</code>.
     * <p>
     * If the {@code Intent} parameter specifies the action {@link #ACTION_CANCEL},
     * any running load or expansion is cancelled and the service is stopped.
     *
     * @param    intent    the intent from which the system's {@code startService()}<br/>
     *                     call is generated
     * @param    flags     passed on to the superclass
     * @param    startId   passed on to the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (Audio617798_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // onStartCommand() runs on the main thread while onHandleIntent() runs on the
                // worker, which is why cancelled, loader and expander are volatile.
                this.cancelled = true;
                if (loader != null)
                {
                    loader.state = Playlist.PlaylistFileTask.TaskState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to the superclass below and queued.
                // onHandleIntent() does nothing for it.
                stopSelf();
            }
        }

        // The superclass call is what queues the intent for onHandleIntent().
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intent service thread method for handling actions.
     * Called on a worker thread.
     * <p>
     * Handles intents specifying any of the following actions:<ul>
     * <li>{@link #ACTION_LOAD}</li>
     * <li>{@link #ACTION_SAVE}</li>
     * <li>{@link #ACTION_EXPAND}</li>
     * </ul>
     * <p>
     * GUI thread handlers can use a <code>BroadcastReceiver</code> to react to
     * certain return messages (broadcast intents) such as:<ul>
     * <li>{@link #BROADCAST_PLAYLIST_SAVED}</li>
     * <li>{@link #BROADCAST_PLAYLIST_LOADED}</li>
     * <li>{@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
     * <li>{@link #BROADCAST_PLAYLIST_EXPANDED}</li>
     * <li>{@link #BROADCAST_ERROR}</li>
     * </ul>
     *
     * @param intent The value passed to {@link android.content.Context#startService(Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            //***************************************** LOAD ACTION *********************************************

            if (Audio617798_PlaylistManager.ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(Audio617798_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(Audio617798_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio617798_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // handle cancelled intents
                    if (this.cancelled ||
                        loader != null && loader.isCancelled() ||
                        expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }

                    if (playlist == null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist() see the new playlist.
                            Audio617798_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else
                {
                    // A missing or empty file name is reported as a load error with no file name
                    // attached.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }

            //*************************************** EXPAND ACTION **********************************************

            else if (Audio617798_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist lastPlaylist = Audio617798_PlaylistManager.currentPlaylist;
                if (lastPlaylist != null)
                {
                    String oldPlaylistId = lastPlaylist.id;
                    // A missing resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, which is not caught here.
                    int filesResId = intent.getIntExtra(Audio617798_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio617798_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio617798_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio617798_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(Audio617798_PlaylistManager.EXTRA_FILENAME);
                    // A null file name still passes this test, because only the empty string is
                    // rejected; savePlaylist() then turns it into ERROR_SAVING.
                    boolean saveAfterExpansion = (!"".equals(fileName) && intent.getBooleanExtra(Audio617798_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    }
                    else if (lastPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The builder starts with the old playlist's id and name, and info,
                            // settings, options and metadata are carried over, so the expanded
                            // playlist replaces the old one under the same identity.
                            expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.info = lastPlaylist.info;
                                expander.settings = lastPlaylist.settings;
                                expander.options = lastPlaylist.options;
                                expander.metadata = lastPlaylist.metadata;
                                playlist = expander.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                            }
                        }
                    }

                    // The builder may have been cancelled from the main thread while it was adding
                    // tracks; that is reported against the old playlist's id.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the expanded playlist; currentPlaylist is
                            // replaced only after this call.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio617798_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpansion)
                            {
                                // Saving happens on the same worker thread right after the
                                // EXPANDED broadcast, and it moves the status on to SAVING and
                                // then to SAVED or ERROR_SAVING.
                                savePlaylist(playlist, fileName);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, oldPlaylistId);
                        }
                    }
                }
                else
                {
                    // Expanding needs a playlist that has already been loaded; with none, the
                    // error broadcast carries neither a file name nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            //************************************** SAVE ACTION ************************************************

            else if (Audio617798_PlaylistManager.ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // The file name may be null here; savePlaylist() then reports ERROR_SAVING.
                savePlaylist(Audio617798_PlaylistManager.currentPlaylist, intent.getStringExtra(Audio617798_PlaylistManager.EXTRA_FILENAME));
            }

            //***************************************** CANCEL ACTION ******************************************

            else if (Audio617798_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // cancelling is done in onStartCommand()
            }
        }
    }
}
