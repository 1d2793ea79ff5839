/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the source URI, target path, accept header,
 * rejected MIME types and overwrite flag from the intent extras. downloadFile then resolves the
 * target file, holds a Wi-Fi lock and hands the transfer to DownloadEngine with a ProgressReporter
 * as listener. Cancel requests arrive through onStartCommand on the main thread and set volatile
 * flags on the service and the current reporter, which onProgress polls to stop the engine. Each
 * broadcast starts from the request intent's extras, so receivers can match it to their request.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private static final String BROADCAST_BASE = "com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_BASE + "DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_BASE + "DOWNLOADED";
    private static final String BROADCAST_PROGRESS = BROADCAST_BASE + "PROGRESS";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_CANCELLED = BROADCAST_BASE + "CANCELLED";

    private static final String ACTION_BASE = "com.dj.musik.remix.munduralon.viral.mothere.FileDownloader.action.";

    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

    private static final String EXTRA_BASE = "com.dj.musik.remix.munduralon.viral.mothere.extra.";

    public static final String EXTRA_FROM_URI = EXTRA_BASE + "FROM_URI";
    public static final String EXTRA_TIMESTAMP = EXTRA_BASE + "TIMESTAMP";
    public static final String EXTRA_TO_PATH = EXTRA_BASE + "TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = EXTRA_BASE + "OVERWRITE";

    public static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + "TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

    /**
     * fromUri and timestamp describe the request being handled; they are written on the worker
     * thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set to true by a matching cancel or by onDestroy; read by the reporter during the download
     * and by onHandleIntent after it.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the current download, replaced for each request; null until the first download
     * starts.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * DownloadEngine sets the total size on this listener, asks it for a chunk size and calls
     * onProgress; its own cancelled flag is set from onStartCommand or onDestroy.
     */
    private final class ProgressReporter implements DownloadEngine.DownloadListener {
        private String uri;
        private long totalBytes;
        private Intent sourceIntent;
        volatile boolean cancelled;

        ProgressReporter(String uri, Intent sourceIntent) {
            this.uri = uri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Example: a 100 MB file gives 5 MB chunks, while a 10 MB file gives 0.5 MB, so the 2 MB
         * floor applies; before setTotalBytes is called, totalBytes is 0 and the result is 2 MB.
         */
        @Override
        public final int getChunkSize() {
            //5% of the total size of the file, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 1024*1024*2);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // A cancel that came before this reporter was stored is seen through the service's flag.
            if(!cancelled && !FileDownloader.this.cancelled) broadcastProgress(uri, progressBytes, totalBytes, sourceIntent);
            //Returning true stops the download
            return cancelled || FileDownloader.this.cancelled;
        }
    }

    /**
     * The source extras are copied first, so the URI, progress and total written after them
     * override any same-named keys from the request.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the target file on success, or the existing file when overwrite is false. Returns
     * null on missing arguments or on IOException, after broadcasting the error. Throws
     * IllegalArgumentException when no file name can be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        //If toPath is a directory, the file name is guessed from the source
        if(fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        if(toFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if(fileName == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            toFile = new File(toFile, fileName);
        }
        // An existing file is returned without downloading and without a downloading broadcast;
        // onHandleIntent then reports it as downloaded.
        if(!overwrite && toFile.exists()) return toFile;
        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The lock keeps Wi-Fi active while the worker thread downloads; with reference
            // counting off, the single release in finally frees it.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if(wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    wifiLock.acquire();
                }
                catch(UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String actualPath = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, actualPath, sourceIntent);

            // The reporter is stored in the field before the download starts, so onStartCommand
            // and onDestroy can flag it while the engine runs.
            reporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
            // Blocks the worker thread until the engine finishes or onProgress returns true;
            // toFile is returned in both cases, and onHandleIntent tells them apart through the
            // cancelled flag.
            DownloadEngine.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            // Runs on every exit path, including exceptions that are not caught here, so the lock
            // is never left held.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the absolute path, which for a directory target includes the guessed file name.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the progress, downloading and downloaded broadcasts, this one and the cancelled one
     * also check that the source intent has extras before copying them.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if(sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this manager, and onCreate runs before any intent
        // reaches onStartCommand or onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker thread stops at its next progress callback.
        cancelled = true;
        if(reporter != null) reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is handled in onStartCommand; it is queued here only by the superclass.
        if(ACTION_CANCEL.equals(intent.getAction())) return;
        // Stored in fields before the download, so a cancel arriving meanwhile can be matched
        // against this URI and timestamp.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra means an existing target file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // For example, a request with a URI but no target path is answered with an error broadcast
        // and never reaches downloadFile.
        if(fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel during the download stops it through the reporter, so this reports cancelled
        // instead of downloaded; it is the one report of the cancel.
        if(cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null file here means an IOException or a missing argument, and in the IOException case
        // the error was already broadcast.
        if(downloadedFile != null) broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if(action.equals(ACTION_CANCEL)) {
                    String uri = intent.getStringExtra(EXTRA_FROM_URI);
                    long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    //Cancel this file if its timestamp is later or equal or
                    //if either of the timestamps are 0
                    boolean valid = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
                    // A cancel without a URI stops whatever is running; an empty URI never
                    // matches.
                    if(uri == null || (uri.length() > 0 && uri.equals(fromUri) && valid)) {
                        cancelled = true;
                        if(reporter != null) reporter.cancelled = true;
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
