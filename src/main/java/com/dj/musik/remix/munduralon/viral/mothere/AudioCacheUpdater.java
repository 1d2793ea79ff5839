package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground intent service that records a finished download (KEY = url, PATH = file) in the cache
 * file named by AUDIO_CACHE_FILENAME when that is not the current cache: the map registered under
 * that name, else the one saved in the file (or a new one), is updated and saved. It answers with
 * a SAVED, CANCELLED or ERROR broadcast carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.dj.musik.remix.munduralon.viral.mothere.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_BASE = "com.dj.musik.remix.munduralon.viral.mothere.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_BASE = "com.dj.musik.remix.munduralon.viral.mothere.extra.";
    private static final int NOTIFY_ID = 0x5a7f;

    private volatile CacheTask cacheTask;
    private LocalBroadcastManager broadcaster;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFY_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (cacheTask != null) cacheTask.cancel();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This extra is AUDIO_CACHE_FILENAME, not the saver's FILENAME, though both share the
        // extra prefix.
        String fileName = intent.getStringExtra(EXTRA_BASE + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_BASE + "KEY");
        String path = intent.getStringExtra(EXTRA_BASE + "PATH");
        String result = "ERROR";
        // A wrong action or any null or empty extra reports ERROR and touches no file.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction()) && fileName != null && fileName.length() > 0 &&
                key != null && key.length() > 0 && path != null && path.length() > 0) {
            // A new task for each intent. onDestroy cancels the latest one.
            cacheTask = new CacheTask();
            try {
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                // An unregistered cache is read from its file into a map with no listeners.
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        // A malformed file throws IOException, so ERROR is sent and the file is
                        // not written over.
                        map.load(this, fileName, cacheTask);
                    } catch (FileNotFoundException e) {
                        // no file yet: it is started with this entry
                    }
                }
                // setDownloaded and setState each tell the map's status listener when one is set.
                // A map read from the file has none.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                map.save(this, fileName, cacheTask);
                result = cacheTask.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(BROADCAST_BASE + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, so a receiver can match the reply by KEY and file name.
        if (intent.getExtras() != null) broadcast.putExtras(intent.getExtras());
        broadcaster.sendBroadcast(broadcast);
    }
}
