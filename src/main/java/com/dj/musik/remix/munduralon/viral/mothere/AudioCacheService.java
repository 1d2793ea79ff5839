/*
 * Keeps a registry of audio cache maps keyed by cache file name and holds one of them as the
 * current cache. It drives downloads, loads and saves by starting FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater with intents, and deletes files through
 * FileDeleteTask. Results come back as local broadcasts to four inner receivers, registered in
 * onCreate and unregistered in onDestroy, which update item states in the current map and
 * re-broadcast AudioCache events to the rest of the app. Shared fields tie these steps together:
 * pendingUrls and activeDownloads decide when the foreground download notification ends,
 * savingFile and loadingFile hold the name of the save or load in flight, and lastChangeTime
 * against lastSaveTime decides whether a save is due. The registry is static, so maps outlive a
 * service instance, and selectCache can switch back to a map without loading it again.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service is both bound and started. onBind hands out a ServiceBinder around this instance,
 * and onStartCommand maps AudioCache actions onto the same public methods. Those methods and the
 * receivers work on the same fields, so the order of calls and replies decides which map is
 * current and which file name is in flight.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * The same id serves startForeground in download and notify in the PROGRESS handler, so
     * progress updates replace the foreground notification instead of adding a second one.
     */
    private static final int NOTIFY_AUDIO_DOWNLOAD = R.id.audio_download_notification;

    // keep track of pending download urls
    private Set<String> pendingUrls;
    /**
     * download adds one for each request it sends. DOWNLOADED, CANCELLED and ERROR replies take
     * one away, under the counting rule of the receiver that handles them. The count is clamped at
     * 0, and reaching 0 runs saveCacheIfChanged and stopForeground(true).
     */
    private int activeDownloads;

    /**
     * Name of the cache file whose save is running, or "" when none is. saveCacheFile drops a
     * second save of the same name instead of queueing it. Only a saver reply carrying this exact
     * name clears the field.
     */
    private String savingFile;
    /**
     * Name of the file that loadFile last started and whose reply is still outstanding, or "".
     * loadFile ignores a repeat request for this name. Loads started by mergeCacheFile do not set
     * it.
     */
    private String loadingFile;

    /**
     * "" means no cache file has been chosen yet. selectCache treats that as the first selection
     * and keeps the in-memory entries instead of saving them under a name.
     */
    private String currentFile = "";
    /**
     * A file name waiting to be loaded after the running save. Each saver reply for savingFile
     * loads it and resets it to "", and loadFile resets it when it starts that name itself.
     */
    private String queuedFile = "";

    /**
     * Passed to every map that becomes current. A successful deletion goes out as a DELETED
     * broadcast with the source and the file path. A failed one goes out as an ERROR broadcast
     * with the source in FILE and a formatted unable_to_delete_file message.
     */
    private AudioCacheMap.ItemDeleteListener mapListener = new AudioCacheMap.ItemDeleteListener() {
        @Override
        public void onItemDeleted(String from, String to, boolean deleted) {
            if (deleted) {
                broadcastDeleted(from, to);
            } else {
                broadcastFileError(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * The map in use; the public accessors and the downloader and loader receivers all work on
     * this field. selectCache and a merge load replace it, and onDestroy sets it to null, after
     * which the accessors return neutral values.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Every outgoing event and every receiver registration goes through this
     * LocalBroadcastManager, so the events stay inside the app's process. It is set first in
     * onCreate, before anything can broadcast.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private long lastChangeTime;
    /**
     * A change counts as unsaved while lastChangeTime is later than lastSaveTime. Both start at 0,
     * so a fresh instance has nothing unsaved. lastSaveTime takes the time a save started, not the
     * time its reply arrived.
     */
    private long lastSaveTime;
    // When the save in flight started; a SAVED reply stamps this as lastSaveTime.
    private long saveStartTime;
    /**
     * Receives each status change after the STATUS_CHANGE broadcast has been sent; when null, the
     * call is skipped.
     */
    private StatusListener externalListener;

    /**
     * Maps cache file names to maps. It is created as a ConcurrentHashMap on the first putCache
     * and is null until then. Being static, it is shared by every instance of this service and
     * keeps its maps after onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // -----------------------------------------------------------------------------------------
    // public api
    // -----------------------------------------------------------------------------------------
    public final void selectCache(String filename) {
        // Empty names are ignored, and a null name throws. A name that is already current changes
        // nothing. On the first selection (currentFile empty), the named map becomes current and
        // takes in the entries gathered so far, but only if that map is already registered.
        // Otherwise the current map is registered under its old name and a save of it starts
        // before the switch, and the new map is taken without merging.
        if ( filename.length() > 0 ) {
            if ( this.cache != null ) {
                if ( filename.equals(this.currentFile) ) return;
                if ( this.currentFile == null || this.currentFile.length() <= 0 ) {
                    setCurrentCache(filename, true);
                    return;
                }
                // Registering the outgoing map lets a later selectCache of that name reuse it
                // instead of loading the file again. saveCacheFile registers it too, but only when
                // no save of that name is already running.
                putCache(this.currentFile, this.cache);
                saveCache(this.currentFile);
            }
            // Also reached when cache is null, as it is after onDestroy; then nothing is saved and
            // the new map is taken as it is.
            setCurrentCache(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set. The LOADED reply
     * lets the loaded map take in the current map's entries and makes it the current cache under
     * currentFile. It then deletes the merged file and drops its registry entry. Names that are
     * empty, already flagged by markNotFound, or equal to currentFile are skipped, and a null name
     * throws on isEmpty.
     */
    public final void mergeCacheFile( String filename ) {
        if ( ! filename.isEmpty() &&
                notFound( filename ) == false &&
                ! filename.equals( this.currentFile ) ) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME", filename);
            loadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    /**
     * These accessors pass straight through to the current map. While cache is null, as after
     * onDestroy, they do nothing or return CacheItem.empty(), false or "".
     */
    public final void setDownloaded(String fromUri, boolean isDownloaded) {
        if ( this.cache != null ) {
            this.cache.setDownloaded(fromUri, isDownloaded);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if ( this.cache != null ) {
            this.cache.setProgress(fromUri, progress);
        }
    }

    public final void setItemState(String fromUri, CacheItem.CacheState state) {
        if ( this.cache != null ) {
            this.cache.setState(fromUri, state);
        }
    }

    public final CacheItem getCacheItem(String fromUri) {
        if ( this.cache != null ) {
            return this.cache.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean containsItem(String fromUri) {
        if ( this.cache != null ) {
            return this.cache.contains(fromUri);
        } else {
            return false;
        }
    }

    public final boolean isInCache(String fromUri) {
        if ( this.cache != null ) {
            return this.cache.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final String getCachePath(String fromUri) {
        if ( this.cache != null ) {
            return this.cache.getPath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * A null map removes the entry for the name, and a null or empty name is ignored. The registry
     * is created on first use, so getCache can see null before the first call.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (cache != null) {
                    AudioCacheService.cacheMaps.put(filename, cache);
                } else {
                    AudioCacheService.cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache( String filename ) {
        if ( filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null ) {
            return AudioCacheService.cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * The map is registered under the name before AudioCacheSaver starts, because the intent
     * carries only the file name. For example, SAVE_CACHE with FILENAME "b" while "a" is current
     * registers the current map under "b" as well as "a". An empty name, a null map, or the name
     * already held in savingFile does nothing.
     */
    private void saveCacheFile( String filename, AudioCacheMap cacheMap ) {
        if ( filename != null && filename.length() > 0 && cacheMap != null &&
                ! filename.equals(this.savingFile)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cacheMap);
            saveIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME", filename);
            this.savingFile = filename;
            // The start time, not the finish time, becomes lastSaveTime when SAVED arrives, so
            // changes made while the save runs still count as unsaved afterwards.
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat starts a foreground service on Android O and later, and a plain
            // service before that.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    // true if the cache file was marked as not found before
    private boolean notFound( String filename ) {
        // Reads the "notfound_" flag for the name from the private "AudioCacheService"
        // preferences; null or empty names read as false. This class only ever sets the flag, so a
        // flagged name stays skipped by mergeCacheFile.
        if ( filename != null && filename.length() > 0 ) {
            SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if ( sp != null ) return sp.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Static and taking a context so the loader receiver can call it with AudioCacheService.this.
     * apply() writes the flag to disk in the background, but the in-memory preferences see it at
     * once.
     */
    private static void markNotFound( Context context, String filename) {
        if ( filename != null && filename.length() > 0 ) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if ( sp != null ) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // downloads
    // -----------------------------------------------------------------------------------------
    public final boolean downloadFile(String fromUri) {
        // A plain download: no overwrite, no autoplay and no PendingIntent.
        return this.download( fromUri, false, false, null );
    }

    /**
     * Returns true when the url is already pending, when a cached file for it still exists, or
     * when the request went to FileDownloader. Returns false when cache is null, the url is null
     * or empty, or ConnectivityChecker reports no connection. The pending check runs first, so a
     * pending url returns true even while cache is null.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // don't try to download url's already in the pending list -
        if ( isPending(fromUri) ) {
            return true;
        }

        if (this.cache != null) {

            if ( fromUri == null || fromUri.length() <= 0 ) return false;

            // With overwrite false, a cached entry whose file has gone from disk falls through and
            // is downloaded again under a freshly created path.
            if ( overwrite == false && this.cache.isCached(fromUri) ) {
                String filePath = this.cache.getPath(fromUri);
                File cacheFile = new File(filePath);
                if ( cacheFile.exists() == true ) {
                    // The item is set READY and ALREADY_IN_CACHE is broadcast with the stored
                    // path. No notification starts, and activeDownloads is not touched.
                    this.cache.setState( fromUri, CacheItem.CacheState.READY );
                    Intent intent = new Intent();
                    intent.setAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TO_PATH", filePath);
                    this.broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            if (ConnectivityChecker.isAvailable()) {
                // create notification and update status message
                NotificationCompat.Builder builder = getNotificationBuilder();
                // The content text starts empty; PROGRESS broadcasts later fill in the file name
                // and the bar on the same builder.
                Notification notification = builder.setContentText("").build();
                // Counted before startForeground and before the request goes out, so each request
                // sent here adds one that a later DOWNLOADED, CANCELLED or ERROR reply is expected
                // to take away. All downloads share the one notification id.
                this.activeDownloads++;
                startForeground(NOTIFY_AUDIO_DOWNLOAD, notification);

                this.cache.setState(fromUri, CacheItem.CacheState.QUEUED);
                (new File(this.cache.getDirectory())).mkdirs();
                // The new path is stored in the map first and then read back for TO_PATH, so the
                // map and the downloader agree on the target file.
                final String path = this.cache.createPath(fromUri);
                this.cache.setPath(fromUri, path);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TO_PATH", this.cache.getPath(fromUri));
                downloadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that is current now. When the result
                // arrives, FileDownloaderReceiver compares this tag with currentFile to tell
                // whether the cache was switched in the meantime.
                downloadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                downloadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.OVERWRITE", overwrite);

                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(downloadIntent);
                // remember that url was sent to download service and is pending
                addPendingUrl(fromUri);

                return true;
            }
        }

        // error
        return false;

    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The CANCEL request goes to FileDownloader
     * with the url, a timestamp and the current file name. The item's state changes only when the
     * downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String fromUri) {
        if ( this.cache != null && fromUri != null && fromUri.length() > 0 ) {
            CacheItem.CacheState state = this.cache.getState(fromUri);
            if ( state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING ) {
                Intent intent = new Intent( "com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI", fromUri);
                intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Needs a non-null cache, a non-empty url, a connection as reported by ConnectivityChecker,
     * and an item the map reports as cached; otherwise it returns false. It returns true once a
     * FileDeleteTask is started, and also when the file is already missing or the stored path is
     * empty.
     */
    public final boolean deleteCachedFile( final String fromUri ) {
        if ( this.cache == null || fromUri == null || fromUri.length() <= 0 ) return false;
        if ( ConnectivityChecker.isAvailable() && this.cache.isCached(fromUri) ) {
            final String path = this.cache.getPath(fromUri);
            if ( path != null && path.length() > 0 ) {
                File cacheFile = new File(path);
                if ( cacheFile.exists() == true ) {
                    // On success the item is marked not downloaded, set READY, and a DELETED
                    // broadcast goes out. On failure an ERROR broadcast carries the url and an
                    // unable_to_delete_file message with the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastFileError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }
                // The file was already gone, so the entry is reset at once and no DELETED
                // broadcast is sent.
                this.cache.setDownloaded(fromUri, false);
                this.cache.setState(fromUri, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    // -----------------------------------------------------------------------------------------
    // internal helpers
    // -----------------------------------------------------------------------------------------
    private void setCurrentCache( final String filename, final boolean attemptMerge) {
        // With no map registered, a fresh empty map is registered and made current while loadFile
        // fetches the file. The LOADED reply calls this again with attemptMerge true. If the
        // registry then holds a different map, the entries gathered in the interim map are merged
        // into it.
        AudioCacheMap map = getCache(filename);
        if ( map == null ) {
            this.cache = new AudioCacheMap( this.mapListener );
            this.cache.statusListener = this.statusListener;
            putCache(filename, this.cache);
            loadFile(filename);
        } else {
            // A map from the registry may carry no listeners, since onDestroy detaches them, or
            // the listeners of an earlier instance. So both listeners are set on every map that
            // becomes current.
            map.deleteListener = this.mapListener;
            map.statusListener = this.statusListener;
            // Merging is skipped on a plain switch, because selectCache has already saved the
            // previous map under its own name.
            if ( attemptMerge && this.cache != null && map != this.cache ) {
                map.merge(this.cache);
            }
            this.cache = map;
        }
        this.currentFile = filename;
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strict, so a change stamped in the same millisecond as the save start
        // counts as saved. Example: lastChangeTime 1500 and lastSaveTime 1500 give false.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Built once and reused, so settings made for one build, such as content text and progress,
     * carry over to the next. The channel id matches the channel created in onCreate on Android O
     * and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            String channelId = "audio_cache";
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Every map that becomes current reports here. Each change marks the cache as changed and
     * broadcasts STATUS_CHANGE, with the state's enum name in STATUS and the url in FILE. It then
     * calls externalListener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.STATUS", state.name());
            intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(intent);
            if ( externalListener != null ) externalListener.onStatusChanged(fromUri, state);
        }
    };

    // saves the current cache map under the given file name
    private void saveCache(String filename) {
        // Always saves the map that is current, whatever name is passed. A name other than
        // currentFile also registers that map under the new name.
        this.saveCacheFile( filename, this.cache );
    }

    // keep track of urls sent to download service
    private void addPendingUrl(String fromUri) {
        // Created on demand. The result handlers set it back to null once it is empty, so null and
        // empty both mean nothing is pending.
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(fromUri);
    }

    // is the url currently sent to download service?
    final boolean isPending(String url) {
        // A null url or a missing set reads as not pending.
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    // starts loading a cache file unless it is already being loaded
    final void loadFile(String filename) {
        // Null or empty names are ignored. loadingFile is set before the service starts, so a
        // second request for the same name is dropped until a LOADED, CANCELLED, FILE_NOT_FOUND or
        // ERROR reply for it clears the field.
        if (filename != null && filename.length() > 0) {
            if (filename.equals(this.loadingFile))
                return; // already loading
            // start loader task
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME", filename);
            this.loadingFile = filename;
            startService(loadIntent);
            if ( filename.equals( this.queuedFile ) ) {
                this.queuedFile = "";
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // audio cache saver slots
    // -----------------------------------------------------------------------------------------
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Each reply counts only when its file name equals savingFile; replies for any other save
         * are ignored. All three replies clear savingFile and then load queuedFile if one is
         * waiting.
         */
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME");
                if ( filename != null && filename.equals(savingFile) ) {
                    // Example: a change at 1000 ms, a save started at 1500, and another change at
                    // 1600. This reply leaves lastSaveTime at 1500, so hasUnsavedChanges still
                    // returns true and the next saveCacheIfChanged writes the 1600 change.
                    lastSaveTime = saveStartTime;
                    Intent intent = new Intent();
                    intent.setAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intent);
                    // Cleared after the SAVED broadcast, so a save of the same name can start
                    // again.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME");
                if ( filename != null && filename.equals(savingFile) ) {
                    // lastSaveTime stays as it was, so the changes remain unsaved and the next
                    // saveCacheIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

            } else if ("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME");
                if ( filename != null && filename.equals(savingFile) ) {
                    // The generic error carries an empty FILE extra, so listeners cannot tell
                    // which file failed.
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

            }

        }
    }

    // -----------------------------------------------------------------------------------------
    // audio cache loader slots
    // -----------------------------------------------------------------------------------------
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Two kinds of load share these actions: normal loads from loadFile and merge loads from
         * mergeCacheFile. The MERGE_AND_DELETE extra tells them apart.
         */
        @Override
        public void onReceive(Context c, Intent i) {
            String action = i.getAction();

            if ("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME");
                boolean merged = false;
                if ( filename != null && filename.length() > 0 ) {
                    // Merge load: the current file itself is never merged. If the registry holds
                    // no map under the merged name, nothing changes and no LOADED broadcast goes
                    // out.
                    if ( i.getBooleanExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.MERGE_AND_DELETE", false) == true ) {
                        if ( filename != null && filename.length() > 0 && ! filename.equals(currentFile) ) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                if ( map != null ) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;
                                    if (map != cache) {
                                        if ( cache != null ) {
                                            // The loaded map takes in the current map's entries.
                                            // It then replaces the current map and is registered
                                            // under currentFile, so the merged content is saved
                                            // under the current name.
                                            map.merge(cache);
                                        }
                                    }
                                    cache = map;
                                    putCache(currentFile, cache);
                                }
                                // the merged cache file is no longer needed
                                final File mergedFile = getFileStreamPath(filename);
                                final String mergedPath = mergedFile.getAbsolutePath();
                                if ( mergedFile.exists() == true ) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) { }
                                    });
                                    task.execute(mergedPath);
                                }
                                // Flagging the name keeps mergeCacheFile from requesting this file
                                // again. Dropping the registry entry stops getCache from returning
                                // the merged map under the old name.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if ( merged ) {
                            // Stamping a change makes hasUnsavedChanges true, so the next
                            // saveCacheIfChanged writes the merged content under currentFile. The
                            // LOADED broadcast carries the merged file's name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Normal load: only a reply for currentFile adopts the registered map and
                        // announces LOADED. Replies for other names only clear a matching
                        // loadingFile.
                        if (filename.equals(currentFile)) {
                            setCurrentCache(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }
                            // The stamp makes the loaded map count as unsaved. The next download
                            // end, or a SAVE_CACHE with ONLY_IF_CHANGED, then writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            // a load for a cache switched away from still ends here
                            loadingFile = "";
                        }
                    }
                }
                return;
            }

            if ("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME");
                // A cancelled load leaves the current map in place, which may be the empty interim
                // map.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                return;
            }

            if ("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME");
                // A missing merge file is flagged, so mergeCacheFile skips it from now on.
                // loadingFile is not touched, since merge loads never set it.
                if (i.getBooleanExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.MERGE_AND_DELETE", false) == true) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // A missing file for a normal load leaves the empty interim map current and
                // registered, and reports a generic error.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
                return;
            }

            if ("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = i.getStringExtra( "com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME" );
                // Errors from merge loads are dropped without a broadcast; only a normal load
                // matching loadingFile reports one.
                if (i.getBooleanExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.MERGE_AND_DELETE", false) == false) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                return;
            }

        }
    }

    // -----------------------------------------------------------------------------------------
    // file downloader slots - handling download status update broadcasts
    // -----------------------------------------------------------------------------------------
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {

            String action = i.getAction();
            String cacheFileName = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUDIO_CACHE_FILENAME");
            // A reply is handled when it is tagged with the current cache file, or when the
            // current map already knows the url. DOWNLOADED replies tagged with another file are
            // also forwarded to the updater.
            boolean isBelongToCurrent = (cacheFileName != null && cacheFileName.equals(currentFile));

            if ( "com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String fromUri = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    // A result for a url tagged with another cache file is ignored unless the
                    // current map has that url.
                    if ( isBelongToCurrent == false && cache.contains(fromUri) == false) {
                        return;
                    }
                    String toPath = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TO_PATH");
                    cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // The url becomes pending here too, so download calls return early while it
                    // runs even if this instance's download did not send it. activeDownloads is
                    // not changed.
                    addPendingUrl(fromUri);
                    Intent intent = new Intent();
                    intent.setAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                }
            }

            if ( "com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String fromUri = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isBelongToCurrent || cache.contains(fromUri) ) {
                        String toPath = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TO_PATH");
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        if ( i.getBooleanExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUTOPLAY", false) == true ) {
                            PendingIntent autoplayIntent = i.getParcelableExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUTOPLAY_INTENT");
                            if ( autoplayIntent != null ) {
                                try {
                                    // A PendingIntent cancelled by its owner throws
                                    // CanceledException, which is ignored; the download is still
                                    // recorded.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }
                        // Read before the url leaves pendingUrls, since isPending would then
                        // return false and this result would not be counted off.
                        boolean countedActive = isBelongToCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads that were pending or tagged with the current file are
                        // counted off. When none remain, saveCacheIfChanged saves the current map
                        // if it changed, and stopForeground(true) removes the notification.
                        if (countedActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Both blocks may run. A download tagged "a" whose url is also in the current
                    // map "b" is marked downloaded in "b", and AudioCacheUpdater is still asked to
                    // record it in "a".
                    if ( ! isBelongToCurrent ) {
                        // the download belongs to another cache file - let the updater store it there
                        String toPath = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TO_PATH");

                        // Without a tag or a target path there is nothing for the updater to
                        // record.
                        if ( cacheFileName == null || cacheFileName.isEmpty() ||
                             toPath == null || toPath.isEmpty() ) return;

                        Intent intent = new Intent("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            getApplicationContext(), AudioCacheUpdater.class);

                        // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                        // copied onto the updater request before KEY and PATH are set.
                        if ( i != null ) intent.putExtras(i.getExtras());
                        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.KEY", fromUri);
                        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, intent);
                    }
                }
                return;
            }

            // PROGRESS only updates the notification; the map's state is not touched.
            if ("com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 ) {
                    if ( isBelongToCurrent == false && cache.contains(fromUri) == false) {
                        return;
                    }
                    long progress =
                            i.getLongExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.PROGRESS_BYTES", 0);
                    long total =
                            i.getLongExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TOTAL_BYTES", 0);
                    // strip out leading directories from path
                    String path = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TO_PATH");
                    if (path == null) {
                        path = "";
                    } else {
                        // Keeps the part after the last '/', or after the last '\\' if there is no
                        // '/'. For example, "/music/a/song.mp3" becomes "song.mp3"; a name with
                        // neither separator is kept whole.
                        int start = path.lastIndexOf('/');
                        if (start < 0)
                            start = path.lastIndexOf('\\');
                        if (start >= 0) {
                            path = path.substring(start + 1);
                        }
                    }
                    // The byte counts are cast to int for setProgress. A missing TOTAL_BYTES reads
                    // as 0, and setProgress(0, 0, false) shows no bar, so only the file name
                    // appears.
                    Notification notification = getNotificationBuilder().setContentText(path)
                            .setProgress((int) total, (int) progress, false).build();
                    // update notification status text - this will show the progress bar
                    notificationManager.notify(NOTIFY_AUDIO_DOWNLOAD, notification);
                }
                return;
            }

            if ( "com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String fromUri = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isBelongToCurrent == false && cache.contains(fromUri) == false) {
                        return;
                    }
                    // Every accepted reply sets the state to CANCELLED, but the counter drops only
                    // for urls that were pending or tagged with the current file.
                    cache.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if ( isBelongToCurrent || isPending(fromUri) ) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ( "com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.ERROR".equals(action) ) {
                String fromUri = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isBelongToCurrent == false && cache.contains(fromUri) == false) {
                        return;
                    }
                    cache.setState(fromUri, CacheItem.CacheState.ERROR);
                    // A non-empty ERROR_MESSAGE from the downloader is passed on in the FILE extra
                    // of the AudioCache ERROR broadcast. Without one, the generic error with an
                    // empty FILE is sent.
                    String errmsg = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.ERROR_MESSAGE");
                    if (errmsg != null && errmsg.length() > 0) {
                        Intent intent = new Intent();
                        intent.setAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILE", errmsg);
                        broadcastManager.sendBroadcast(intent);
                    } else {
                        broadcastError();
                    }
                    // Same counting rule as CANCELLED: downloads that were pending or tagged with
                    // the current file leave pendingUrls and reduce activeDownloads.
                    if ( isBelongToCurrent || isPending(fromUri) ) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

        }
    }

    // -----------------------------------------------------------------------------------------
    // file updater slots - handling download status update broadcasts
    // -----------------------------------------------------------------------------------------
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles replies from AudioCacheUpdater, which receives only downloads tagged with
         * another cache file. These replies never change the current map, and only urls still
         * pending reduce the download count.
         */
        @Override
        public void onReceive(Context c, Intent i) {

            String action = i.getAction();

            if ( "com.dj.musik.remix.munduralon.viral.mothere.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String fromUri = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    String toPath = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.PATH");
                    if ( i.getBooleanExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUTOPLAY", false) == true ) {
                        PendingIntent autoplayIntent = i.getParcelableExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUTOPLAY_INTENT");
                        if ( autoplayIntent != null ) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // Example: a download is tagged "a" while "b" is current and does not hold the
                    // url. The DOWNLOADED handler skips counting and forwards it, so the url is
                    // still pending here, and this reply removes it and lowers activeDownloads. If
                    // "b" held the url, it was counted off there, and this reply only broadcasts
                    // DOWNLOADED.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
                return;
            }

            if ( "com.dj.musik.remix.munduralon.viral.mothere.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String fromUri = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    // A cancelled update only settles the count; no state change or broadcast
                    // follows.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ( "com.dj.musik.remix.munduralon.viral.mothere.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String fromUri = i.getStringExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    // A failed update, like a cancelled one, only settles the count for a pending
                    // url and sends nothing.
                    if (isPending(fromUri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

        }
    }

    // -----------------------------------------------------------------------------------------
    // broadcasts
    // -----------------------------------------------------------------------------------------
    private void saveCacheIfChanged() {
        // Saves under currentFile. saveCacheFile ignores an empty name, so nothing is written
        // before the first selectCache.
        if ( hasUnsavedChanges() ) {
            saveCache(this.currentFile);
        }
    }

    /**
     * Every AudioCache event goes out through the LocalBroadcastManager with CATEGORY_DEFAULT.
     * Cache file names travel in FILENAME, items in FROM_URI and TO_PATH, and errors in FILE and
     * ERROR_MESSAGE.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled( String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Here the url goes in FILE and the message in ERROR_MESSAGE; the downloader error path puts
     * its message in FILE instead.
     */
    final void broadcastFileError(String fromUri, String errmsg) {
        Intent intent = new Intent();
        intent.setAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.ERROR_MESSAGE", errmsg);
        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fromUri, final String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction( "com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.DOWNLOADED" );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( "com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI", fromUri );
        broadcast.putExtra( "com.dj.musik.remix.munduralon.viral.mothere.extra.TO_PATH", filePath );
        broadcastManager.sendBroadcast( broadcast );
    }

    final void broadcastDeleted(final String fromUri, final String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI", fromUri);
        intent.putExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    // -----------------------------------------------------------------------------------------
    // service lifecycle
    // -----------------------------------------------------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager comes first because every later step can broadcast.
        // ConnectivityChecker is set up before download and deleteCachedFile query it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, a notification posted to a channel that does not exist is not
        // shown. The "audio_cache" channel used by getNotificationBuilder is therefore created
        // here, silent and hidden on the lock screen.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // notification channel (required for oreo)
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A map set before onCreate is kept unless it is the AudioCacheMap.EMPTY value. Either way
        // it gets the status listener here, while the delete listener comes from the constructor.
        if ( this.cache == null || this.cache == AudioCacheMap.EMPTY ) {
            this.cache = new AudioCacheMap( this.mapListener );
        }
        this.cache.statusListener = this.statusListener;

        if ( this.downloaderReceiver == null ) {
            // Each filter lists the actions its onReceive handles, plus CATEGORY_DEFAULT, which
            // every broadcast this class sends also carries.
            IntentFilter intentFilter = new IntentFilter("com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // The receiver starts listening with no save in flight.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dj.musik.remix.munduralon.viral.mothere.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no broadcast can modify the cache during the final
     * save. Listeners are then detached from every map that holds them, because the maps live on
     * in the static registry after this service is gone.
     */
    @Override
    public void onDestroy()
    {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // The final save still starts AudioCacheSaver, but its reply is not handled because the
        // saver receiver is already unregistered.
        this.saveCacheIfChanged();

        if ( this.cache != null ) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        // From here on, the public accessors return their neutral values.
        this.cache = null;
        if ( AudioCacheService.cacheMaps != null ) {
            for ( AudioCacheMap map : AudioCacheService.cacheMaps.values() ) {
                // Listeners are compared by identity, so only this instance's listeners are
                // detached; maps that hold another instance's listeners keep them.
                if ( map.statusListener == this.statusListener ) map.statusListener = null;
                if ( map.deleteListener == this.mapListener ) map.deleteListener = null;
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null; a missing action throws here. Every branch
        // returns START_NOT_STICKY, so after killing the service the system does not recreate it
        // unless new start requests are waiting.
        String action = intent.getAction();

        if ( action.equals( "com.dj.musik.remix.munduralon.viral.mothere.AudioCache.action.START" ) ) {
            // START only brings the service up; onCreate has already done the setup.
            return START_NOT_STICKY;
        }

        if ( action.equals( "com.dj.musik.remix.munduralon.viral.mothere.AudioCache.action.SAVE_CACHE" ) ) {
            String filename = intent.getStringExtra( "com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME" );
            // A missing name falls back to currentFile. If both are empty, saveCacheFile does
            // nothing.
            if (( filename == null || filename.length() == 0 ) && this.currentFile != null && this.currentFile.length() > 0 ) {
                filename = this.currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last confirmed save.
            if ( ! onlyIfChanged || this.hasUnsavedChanges() ) {
                saveCache(filename);
            }
            return START_NOT_STICKY;
        }

        if ( action.equals( "com.dj.musik.remix.munduralon.viral.mothere.AudioCache.action.LOAD_CACHE" ) ) {
            String filename = intent.getStringExtra( "com.dj.musik.remix.munduralon.viral.mothere.extra.FILENAME" );
            if (( filename == null || filename.length() == 0 ) && this.currentFile != null && this.currentFile.length() > 0 ) {
                filename = this.currentFile;
            }
            // A name other than currentFile is loaded but not selected: its LOADED reply only
            // clears loadingFile.
            this.loadFile(filename);
            return START_NOT_STICKY;
        }

        if ( action.equals( "com.dj.musik.remix.munduralon.viral.mothere.AudioCache.action.SET_ITEM" ) ) {
            // SET_ITEM is accepted and does nothing.
            return START_NOT_STICKY;
        }

        if ( action.equals( "com.dj.musik.remix.munduralon.viral.mothere.AudioCache.action.DOWNLOAD" ) ) {
            final String fromUri = intent.getStringExtra( "com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI" );
            // Runs download with the intent's extras; its boolean result is dropped.
            this.download( fromUri,
                    intent.getBooleanExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.AUTOPLAY_INTENT") );
            return START_NOT_STICKY;
        }

        if ( action.equals( "com.dj.musik.remix.munduralon.viral.mothere.AudioCache.action.DELETE" ) ) {
            final String fromUri = intent.getStringExtra( "com.dj.musik.remix.munduralon.viral.mothere.extra.FROM_URI" );
            this.deleteCachedFile(fromUri);
            return START_NOT_STICKY;
        }

        // Unknown actions are ignored.
        return START_NOT_STICKY;

    }

}
