package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intent service class for loading audio cache maps from files asynchronously
 */
public class AudioCacheLoader extends IntentService
{
    static final String EXTRA_FILENAME = "com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME";

    private static final String BROADCAST_PREFIX = "com.dj.musik.remix.munduralon.viral.mothere.AudioCacheLoader.broadcast.";

    static final String BROADCAST_LOADED = AudioCacheLoader.BROADCAST_PREFIX + "LOADED";

    static final String BROADCAST_FILE_NOT_FOUND = AudioCacheLoader.BROADCAST_PREFIX + "FILE_NOT_FOUND";

    static final String BROADCAST_ERROR = AudioCacheLoader.BROADCAST_PREFIX + "ERROR";

    /**
     * Broadcast sent when the CacheTask has been explicitly cancelled
     */
    static final String BROADCAST_CANCELLED = AudioCacheLoader.BROADCAST_PREFIX + "CANCELLED";

    /**
     * Intent action to stop an in-progress asynchronous load by explicitly
     * cancelling the CacheTask and stopping the service
     */
    static final String ACTION_CANCEL = "com.dj.musik.remix.munduralon.viral.mothere.AudioCacheLoader.action.CANCEL";

    private volatile CacheTask cacheTask;

    /**
     * Our broadcast manager
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Class constructor
     */
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");    // name for worker thread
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
     * Called by the system when the service is destroyed
     * (perhaps as a result of a ACTION_CANCEL intent).
     */
    @Override
    public void onDestroy()
    {
        if (cacheTask != null)
        {
            // cause CacheTask.isCancelled() to return true:
            cacheTask.cancel();
            cacheTask = null;
        }

        super.onDestroy();
    }

    /**
     * Called by the system on a worker thread to handle a request to start the service.
     * <p>
     * GUI thread handlers can use a <code>BroadcastReceiver</code> to react to
     * certain return messages (broadcast intents) such as:<ul>
     * <li>{@link #BROADCAST_LOADED}</li>
     * <li>{@link #BROADCAST_FILE_NOT_FOUND}</li>
     * <li>{@link #BROADCAST_CANCELLED}</li>
     * <li>{@link #BROADCAST_ERROR}</li>
     * </ul>
     * <p>
     * Any broadcasts sent by this method contain a copy of the original intent's extras.
     *
     * @param intent the intent naming the file to load in {@link #EXTRA_FILENAME}
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {

        // A null intent would throw here, before any of the null checks further down.
        String fileName = intent.getStringExtra(EXTRA_FILENAME);

        if (fileName != null && fileName.length() > 0)
        {
            // A fresh token is made for each request; onStartCommand() and onDestroy() cancel
            // whichever token is current, and onDestroy() clears the field, so this load keeps
            // its own reference.
            final CacheTask task = cacheTask = new CacheTask();
            try
            {
                AudioCacheMap cacheMap = new AudioCacheMap(null);
                // The token is passed in so that load() can stop early when it is cancelled from
                // the main thread.
                cacheMap.load(this, fileName, task);
                if (task.isCancelled())
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(AudioCacheLoader.BROADCAST_CANCELLED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null)
                    {
                        Bundle extras = intent.getExtras();
                        // The original extras are copied so receivers can match the broadcast to
                        // their request; the file name is then put in again explicitly.
                        broadcastIntent.putExtras(extras);
                    }

                    broadcastIntent.putExtra(AudioCacheLoader.EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                // The map is published to AudioCacheService only when loading finished without
                // being cancelled.
                AudioCacheService.putCache(fileName, cacheMap);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(AudioCacheLoader.BROADCAST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                {
                    // Loaded and file-not-found broadcasts carry the request's extras, which
                    // include EXTRA_FILENAME.
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (FileNotFoundException e)
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_FILE_NOT_FOUND);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e)
            {
                // An IOException falls through to the shared ERROR broadcast below, as does a null
                // or empty file name.
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent == null || intent.getExtras() == null)
        {
            broadcaster.sendBroadcast(broadcastIntent);
        }
        else
        {
            broadcastIntent.putExtras(intent.getExtras());
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Called by the system each time a client starts the service with
     * Context.startService(Intent).
     * <p>
     * If the {@code Intent} parameter specifies the action {@link #ACTION_CANCEL},
     * the running load is cancelled and the service is stopped.
     *
     * @param    intent    the intent from which the system's {@code startService()}<br/>
     *                   call is generated
     * @param    flags    passed on to the superclass
     * @param    startId    passed on to the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals(ACTION_CANCEL))
                {

                    // cause CacheTask.isCancelled() to return true
                    if (cacheTask != null)
                    {
                        cacheTask.cancel();
                    }
                    // stopSelf() leads to onDestroy(), which cancels the token again and clears
                    // the field.
                    stopSelf();
                }
            }
        }

        // The CANCEL intent is still queued; onHandleIntent() finds no file name in it and sends
        // an ERROR broadcast.
        return super.onStartCommand(intent, flags, startId);
    }
}
