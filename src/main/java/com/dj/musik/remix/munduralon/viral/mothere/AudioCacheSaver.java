package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Foreground intent service that writes the cache map registered in AudioCacheService under the
 * FILENAME extra to the app's file of that name, and answers with a SAVED, CANCELLED or ERROR
 * broadcast carrying the file name.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME";
    private static final String BROADCAST_BASE = "com.dj.musik.remix.munduralon.viral.mothere.AudioCacheSaver.broadcast.";
    private static final int NOTIFY_ID = 0x5a7e;

    /**
     * Volatile because onHandleIntent sets it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile CacheTask cacheTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notification a cache service started with startForegroundService shows while it works
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for each request before the base class queues it, so the service stays in the
        // foreground while requests are pending.
        startForeground(NOTIFY_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save still running on the worker thread sees this cancel and either skips its write or
        // is reported as CANCELLED.
        if (cacheTask != null) cacheTask.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Stays ERROR when no map is registered under the name or when saving throws.
        String result = "ERROR";
        if (map != null) {
            cacheTask = new CacheTask();
            try {
                map.save(this, fileName, cacheTask);
                result = cacheTask.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is the base plus the result word, so a listener registers for each outcome,
        // and the file name lets it match the reply to its request.
        Intent broadcast = new Intent(BROADCAST_BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcast);
    }
}
