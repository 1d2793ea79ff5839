/*
 * Drives the audio cache services against a local HTTP server whose answer depends on the request
 * path. setUp clears the process-wide LocalBroadcastManager instance and the cached maps by
 * reflection, marks shared storage mounted, and starts the server. It also registers a receiver
 * that logs every listed broadcast into heard. Tests start work through onStartCommand or helpers
 * and then call runUntil. runUntil routes each started intent to a single instance per service
 * class until a cumulative broadcast count is reached. tearDown opens the slow gate, stops the
 * server and destroys every service kept in services.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes every action name, and X prefixes every extra key the services read.
     */
    static final String P = "com.dj.musik.remix.munduralon.viral.mothere.";
    static final String X = P + "extra.";

    Application app;
    HttpServer server;
    ExecutorService pool;
    String base;
    /**
     * Holds the /slow response halfway. tearDown opens it, so a handler thread is not left waiting
     * its full 5 s.
     */
    final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Every matching local broadcast, in arrival order. count() scans all of it, so counts never
     * reset within a test.
     */
    final List<Intent> heard = new ArrayList<>();
    /**
     * Started intents that runUntil did not route. started() searches them.
     */
    final List<Intent> others = new ArrayList<>();
    final Map<String, Service> services = new HashMap<>();
    /**
     * Keeps rising across routed intents, so each onStartCommand from runUntil gets a new id.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulling the singleton makes getInstance build a fresh manager, so receivers from earlier
        // tests do not hear this test's broadcasts.
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // Without this, a map registered by an earlier test would be found again by name.
        setStatic(AudioCacheService.class, "cacheMaps", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        pool = Executors.newFixedThreadPool(4);
        // Port 0 lets the system pick a free port. base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes("UTF-8");
            // Paths starting with /missing answer 404. .html is served as text/html, .x as
            // audio/x-refused, and anything else as audio/mpeg with the body "audio of " plus the
            // path.
            int code = path.startsWith("/missing") ? 404 : 200;
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".x") ? "audio/x-refused" : "audio/mpeg");
            OutputStream out = ex.getResponseBody();
            try {
                if (path.startsWith("/slow")) {
                    // a whole progress chunk (2 MB), then the rest once the gate opens
                    ex.sendResponseHeaders(200, 3 << 20);
                    out.write(new byte[(2 << 20) + 4096]);
                    out.flush();
                    slowGate.await(5, TimeUnit.SECONDS);
                    out.write(new byte[(1 << 20) - 4096]);
                } else {
                    ex.sendResponseHeaders(code, body.length);
                    out.write(body);
                }
                out.close();
            } catch (Exception e) {
                ex.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // An intent filter matches only if it holds every category the broadcast carries, so the
        // DEFAULT category is added alongside these actions.
        for (String a : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        for (String a : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"})
            filter.addAction(P + "FileDownloader.broadcast." + a);
        for (String a : new String[]{"AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.SAVED"})
            filter.addAction(P + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Opening the gate first lets a held /slow handler finish before the server and its pool
        // go down.
        slowGate.countDown();
        server.stop(0);
        pool.shutdownNow();
        // Services created by service() and those put in by hand under other keys are destroyed
        // alike.
        for (Service s : services.values()) s.onDestroy();
        setStatic(AudioCacheService.class, "cacheMaps", null);
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared on cls itself, so callers must name the class
        // that declares the field.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls.getName());
        // Created lazily, once per key. Only onCreate runs; any start command comes later from the
        // caller.
        if (s == null) services.put(cls.getName(), s = Robolectric.buildService(cls).create().get());
        return cls.cast(s);
    }

    int count(String action) {
        int n = 0;
        for (Intent i : heard) if ((P + action).equals(i.getAction())) n++;
        return n;
    }

    /** Hands each intent the app started to its cache service (others are kept) until done. */
    void runUntil(Callable<Boolean> done) throws Exception {
        // The 10 s deadline turns a broadcast that never comes into a failed assertion instead of
        // a hang.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            // Each pass takes at most one started intent. Loader, saver, updater and downloader
            // intents are delivered, and so are AudioCacheService intents that carry an action. An
            // AudioCacheService intent without an action, or any other intent, is kept in others.
            String name = intent == null || intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (intent == null)
                Thread.sleep(10);
            else if (name.matches(".*(AudioCache(Loader|Saver|Updater)|FileDownloader)") || name.endsWith("AudioCacheService") && intent.getAction() != null)
                service(Class.forName(name).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
            else
                others.add(intent);
        }
    }

    /**
     * n is a total since setUp, not a count of new broadcasts. A third DOWNLOADED in one test is
     * awaited with 3.
     */
    void runUntil(String action, int n) throws Exception {
        runUntil(() -> count(action) >= n);
    }

    Intent cacheIntent(String action, String url) {
        // An explicit component with an action, so runUntil routes it to the cache service.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", url);
    }

    /**
     * selectCache makes the service load the named file. None has been saved yet, so the loader
     * reports FILE_NOT_FOUND, and waiting for it leaves a settled, empty cache.
     */
    AudioCacheService cacheService(String file) throws Exception {
        AudioCacheService cs = service(AudioCacheService.class);
        cs.selectCache(file);
        runUntil("AudioCacheLoader.broadcast.FILE_NOT_FOUND", 1);
        return cs;
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    @Test
    public void downloadIntentFetchesIntoCacheSavesMapAndAutoplays() throws Exception {
        AudioCacheService cs = cacheService("t.dat");
        Intent play = new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName());
        // An immutable pending intent for PLAY. Autoplay fires it, and started() later finds the
        // PLAY intent among the started ones.
        PendingIntent pi = PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
        // Two downloads are queued with start ids 1 and 2. Only the first asks for autoplay.
        cs.onStartCommand(cacheIntent("DOWNLOAD", base + "a.mp3").putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", pi), 0, 1);
        cs.onStartCommand(cacheIntent("DOWNLOAD", base + "b.mp3"), 0, 2);
        runUntil("AudioCacheSaver.broadcast.SAVED", 1);

        // Each url gives exactly one DOWNLOADING and at least one PROGRESS.
        assertEquals(2, count("FileDownloader.broadcast.DOWNLOADING"));
        assertTrue(count("FileDownloader.broadcast.PROGRESS") >= 2);
        assertEquals(2, count("AudioCache.broadcast.DOWNLOADED"));
        for (String name : new String[]{"a.mp3", "b.mp3"}) {
            CacheItem item = cs.getCacheItem(base + name);
            assertTrue(item.complete);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            assertTrue(item.filePath.startsWith(cs.cache.getDirectory()));
            assertEquals("audio of /" + name, read(item.filePath));
        }
        assertTrue(started(P + "audio.action.PLAY"));
        // saved once, after the last download, with both entries
        AudioCacheMap saved = new AudioCacheMap(null);
        // A fresh map reads the file back from disk, so this checks what was written rather than
        // what is in memory.
        saved.load(app, "t.dat", new CacheTask());
        assertTrue(saved.isCached(base + "a.mp3") && saved.isCached(base + "b.mp3"));

        // For a url already cached, download returns true but starts no service and only
        // broadcasts ALREADY_IN_CACHE.
        assertTrue(cs.download(base + "a.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        runUntil("AudioCache.broadcast.ALREADY_IN_CACHE", 1);
        // asked to overwrite, it fetches the file again over the cached one
        String path = cs.getCachePath(base + "a.mp3");
        // Overwriting the file with "old" makes a second fetch visible in its content.
        Files.write(new File(path).toPath(), "old".getBytes("UTF-8"));
        assertTrue(cs.download(base + "a.mp3", true, false, null));
        // A count of 3 is the two earlier DOWNLOADED broadcasts plus this one.
        runUntil("AudioCache.broadcast.DOWNLOADED", 3);
        assertEquals("audio of /a.mp3", read(path));
    }

    @Test
    public void downloaderErrorPathsEndInErrorWithoutAFile() throws Exception {
        AudioCacheService cs = cacheService("e.dat");
        // no connectivity: refused before anything starts
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored at the end of this block for the later downloads in
        // this test.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(cs.download(base + "a.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cs.containsItem(base + "a.mp3"));
        shadowOf(cm).setActiveNetworkInfo(network);

        String html = base + "page.html";
        // The server answers text/html for this path. The run ends in ERROR, the service leaves
        // the foreground and no file is left at the cache path.
        cs.onStartCommand(cacheIntent("DOWNLOAD", html), 0, 1);
        runUntil("FileDownloader.broadcast.ERROR", 1);
        assertEquals(CacheItem.CacheState.ERROR, cs.cache.getState(html));
        assertTrue(shadowOf(cs).isForegroundStopped());
        assertFalse(new File(cs.cache.getPath(html)).exists());

        // a refused type named in the request, and an answer other than 2xx
        FileDownloader fd = service(FileDownloader.class);
        // i shifts the cumulative ERROR count: 2 for the first url and 3 for the second, after the
        // html error.
        int i = 0;
        for (String url : new String[]{base + "r.x", base + "missing.mp3"}) {
            String to = cs.cache.createPath(url);
            fd.onStartCommand(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", to)
                    .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html", "audio/x-refused"))), 0, ++startId);
            runUntil("FileDownloader.broadcast.ERROR", 2 + i++);
            // Neither the target file nor its .part file may remain after a refused download.
            assertFalse(new File(to).exists() || new File(to + ".part").exists());
        }

        // a cancel for another url is not taken for a download, and a request without extras
        // is answered with an error
        fd.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(X + "FROM_URI", base + "other.mp3"), 0, ++startId);
        // A real download after the stray cancel. DOWNLOADED shows the cancel was not applied to
        // it, and ERROR stays at 3.
        fd.onStartCommand(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", base + "a.mp3").putExtra(X + "TO_PATH", cs.cache.createPath(base + "a.mp3")), 0, ++startId);
        runUntil("FileDownloader.broadcast.DOWNLOADED", 1);
        assertEquals(3, count("FileDownloader.broadcast.ERROR"));
        // Kept under its own key so tearDown destroys it too.
        FileDownloader bare = Robolectric.buildService(FileDownloader.class).create().get();
        services.put("bare", bare);
        // A cancel without extras comes first. Then an intent without extras is handled directly,
        // which raises ERROR to 4.
        bare.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 1);
        bare.onHandleIntent(new Intent());
        runUntil("FileDownloader.broadcast.ERROR", 4);
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cs = cacheService("c.dat");
        String url = base + "slow.mp3";
        // downloadFile only queues a FileDownloader intent. It is taken at once so the test can
        // run that service through its own controller.
        assertTrue(cs.downloadFile(url));
        Intent job = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> fd = Robolectric.buildService(FileDownloader.class, job).create().startCommand(0, 1);
        // PROGRESS arrives after the first 2 MB chunk, while the server waits on the gate.
        runUntil("FileDownloader.broadcast.PROGRESS", 1);
        // cancelDownload starts a cancel intent, which is handed by hand to the same downloader
        // instance.
        cs.cancelDownload(url);
        fd.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The downloader is destroyed before the gate opens, so the rest of the body arrives only
        // after cancel and destroy.
        fd.destroy();
        slowGate.countDown();
        runUntil("FileDownloader.broadcast.CANCELLED", 1);
        assertEquals(CacheItem.CacheState.CANCELLED, cs.cache.getState(url));
        String path = cs.getCachePath(url);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
        // A cancelled run reports neither DOWNLOADED nor ERROR.
        assertEquals(0, count("FileDownloader.broadcast.DOWNLOADED") + count("FileDownloader.broadcast.ERROR"));
    }

    /** A loader whose cancel, and the service's end, come while it reads the file. */
    public static class LoaderStoppedWhileReading extends AudioCacheLoader {
        /**
         * Cancels and destroys the loader from inside the load, just as it opens the file, then
         * lets the read go on.
         */
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            onStartCommand(new Intent(ACTION_CANCEL), 0, 2);
            onDestroy();
            return super.openFileInput(name);
        }
    }

    @Test
    public void loadCancelledWhileReadingReportsCancelled() throws Exception {
        // A saved map with one downloaded entry gives the loader a real file to open.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(base + "a.mp3", true);
        map.save(app, "l.dat", new CacheTask());
        LoaderStoppedWhileReading loader = Robolectric.buildService(LoaderStoppedWhileReading.class).create().get();
        // onHandleIntent is called directly, so the load runs on this thread and the cancel lands
        // mid-read.
        loader.onHandleIntent(new Intent().putExtra(AudioCacheLoader.EXTRA_FILENAME, "l.dat"));
        ShadowLooper.idleMainLooper();
        assertEquals(1, count("AudioCacheLoader.broadcast.CANCELLED"));
        // The cancelled load registers no map under the file name.
        assertNull(AudioCacheService.getCache("l.dat"));
        // the cancel, queued behind the load, carries no extras to copy
        loader.onHandleIntent(new Intent(AudioCacheLoader.ACTION_CANCEL));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService cs = cacheService("d.dat");
        String url = base + "a.mp3";
        cs.onStartCommand(cacheIntent("DOWNLOAD", url), 0, 1);
        runUntil("AudioCache.broadcast.DOWNLOADED", 1);
        String path = cs.getCachePath(url);
        assertTrue(new File(path).exists());
        // After DELETED, the file is gone and the url is no longer cached. Its entry stays with
        // state READY, not NONE.
        cs.onStartCommand(cacheIntent("DELETE", url), 0, 2);
        runUntil("AudioCache.broadcast.DELETED", 1);
        assertFalse(new File(path).exists());
        assertFalse(cs.isInCache(url));
        assertEquals(CacheItem.CacheState.READY, cs.cache.getState(url));
    }

    @Test
    public void saveCacheAndLoadCacheRoundTrip() throws Exception {
        AudioCacheService writer = cacheService("rt.dat");
        // Clearing the registry makes the reader load rt.dat itself instead of sharing the
        // writer's map. The reader's FILE_NOT_FOUND is the second one overall.
        setStatic(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService reader = Robolectric.buildService(AudioCacheService.class).create().get();
        reader.selectCache("rt.dat");
        runUntil("AudioCacheLoader.broadcast.FILE_NOT_FOUND", 2);
        // Registered only so tearDown destroys the reader.
        services.put("reader", reader);

        String url = base + "a.mp3";
        writer.cache.setPath(url, "/music/a.mp3");
        writer.setDownloaded(url, true);
        writer.setProgress(url, 4200);
        writer.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
        // a change while the save is in flight still counts as unsaved
        Thread.sleep(5);
        // b is changed just after the save was started, and the second save below, asked only if
        // changed, still writes.
        writer.setItemState(base + "b.mp3", CacheItem.CacheState.QUEUED);
        runUntil("AudioCacheSaver.broadcast.SAVED", 1);
        writer.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 2);
        // A second SAVED shows the ONLY_IF_CHANGED request was not skipped.
        runUntil("AudioCacheSaver.broadcast.SAVED", 2);

        // The reader's map comes only from disk, so path, downloaded flag and progress must all
        // have survived the save.
        reader.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
        runUntil("AudioCache.broadcast.LOADED", 1);
        CacheItem item = reader.getCacheItem(url);
        assertTrue(item.complete);
        assertEquals("/music/a.mp3", item.filePath);
        assertEquals(4200, item.progress);
    }

    @Test
    public void mergeCacheFileMergesAndDeletesItAndRemembersAMissingOne() throws Exception {
        File old = app.getFileStreamPath("old.dat");
        AudioCacheMap older = new AudioCacheMap(null);
        older.setPath(base + "old.mp3", "/music/old.mp3");
        older.setDownloaded(base + "old.mp3", true);
        // The older map is written to old.dat so mergeCacheFile has a real file to merge.
        older.save(app, "old.dat", new CacheTask());
        AudioCacheService cs = cacheService("cur.dat");
        cs.setItemState(base + "new.mp3", CacheItem.CacheState.PAUSED);

        // The merge adds old.mp3 and keeps new.mp3 PAUSED. The service keeps the same map object
        // that is registered under cur.dat.
        cs.mergeCacheFile("old.dat");
        runUntil("AudioCache.broadcast.LOADED", 1);
        assertTrue(cs.isInCache(base + "old.mp3"));
        assertEquals(CacheItem.CacheState.PAUSED, cs.getCacheItem(base + "new.mp3").state);
        assertSame(cs.cache, AudioCacheService.getCache("cur.dat"));
        // The merged file is deleted some time after LOADED, so the test waits for it.
        runUntil(() -> !old.exists());

        // Once a missing file has been reported, merging it again or merging old.dat a second time
        // starts no service.
        cs.mergeCacheFile("gone.dat");
        runUntil("AudioCacheLoader.broadcast.FILE_NOT_FOUND", 2);
        cs.mergeCacheFile("gone.dat");
        cs.mergeCacheFile("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        AudioCacheService cs = cacheService("first.dat");
        String url = base + "a.mp3";
        // The download job is taken before the switch to second.dat, so it finishes while another
        // cache is selected.
        assertTrue(cs.downloadFile(url));
        Intent job = shadowOf(app).getNextStartedService();
        cs.selectCache("second.dat");
        service(FileDownloader.class).onStartCommand(job, 0, 1);
        runUntil("AudioCacheUpdater.broadcast.SAVED", 1);
        runUntil("AudioCache.broadcast.DOWNLOADED", 1);

        // The result goes to first.dat through the updater, not into the now-selected map.
        assertFalse(cs.containsItem(url));
        AudioCacheMap first = new AudioCacheMap(null);
        first.load(app, "first.dat", new CacheTask());
        assertTrue(first.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, first.getState(url));
        assertEquals("audio of /a.mp3", read(first.getPath(url)));
    }

    @Test
    public void mapRules() throws Exception {
        final List<String> told = new ArrayList<>();
        // Records "url deleted" for each dropped entry the merge reports.
        AudioCacheMap map = new AudioCacheMap(new AudioCacheMap.ItemDeleteListener() {
            @Override
            public void onItemDeleted(String from, String to, boolean deleted) {
                told.add(from + " " + deleted);
            }
        });
        map.statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
                told.add(fromUri + " " + state);
            }
        };
        // paths: in the cache directory, one per url even when the file names match
        String a = map.createPath("http://one/x/song.mp3"), b = map.createPath("http://two/x/song.mp3");
        assertTrue(a.startsWith(map.getDirectory() + "/") && a.endsWith("song.mp3") && !a.equals(b));

        // states: only changes are told; a missing url is NONE and not downloaded
        assertEquals(CacheItem.CacheState.NONE, map.getState("u"));
        // Neither setDownloaded(false) nor setProgress adds an entry for an unknown url.
        map.setDownloaded("u", false);
        map.setProgress("u", 5);
        assertFalse(map.contains("u"));
        // The told list traces as follows: the first QUEUED adds the entry and is told, the repeat
        // is not told, setDownloaded(true) is told with state QUEUED, and PLAYING is told.
        map.setState("u", CacheItem.CacheState.QUEUED);
        map.setState("u", CacheItem.CacheState.QUEUED);
        map.setDownloaded("u", true);
        CacheItem before = map.getItem("u");
        map.setState("u", CacheItem.CacheState.PLAYING);
        // The item fetched before the PLAYING change still reads QUEUED, so getItem's result does
        // not follow later changes.
        assertEquals(CacheItem.CacheState.QUEUED, before.state);
        assertEquals(Arrays.asList("u QUEUED", "u QUEUED", "u PLAYING"), told);

        // merge: the other map wins, except over a downloaded entry; the dropped file is deleted
        File mine = new File(app.getFilesDir(), "mine.mp3");
        // A real file at u's old path, so its deletion by the merge can be seen.
        assertTrue(mine.createNewFile());
        map.setPath("u", mine.getPath());
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("u", "/elsewhere/u.mp3");
        other.setDownloaded("u", true);
        other.setState("v", CacheItem.CacheState.ERROR);
        map.setDownloaded("w", true);
        other.setState("w", CacheItem.CacheState.STOPPED);
        told.clear();
        // u takes the other map's downloaded path, its old file is deleted and only "u true" is
        // told, with no state calls. v arrives with ERROR. w stays cached because it was
        // downloaded here.
        map.merge(other);
        assertEquals("/elsewhere/u.mp3", map.getPath("u"));
        assertFalse(mine.exists());
        assertEquals(Arrays.asList("u true"), told);
        assertEquals(CacheItem.CacheState.ERROR, map.getState("v"));
        assertTrue(map.isCached("w"));

        // save/load: a cancelled task writes and adds nothing
        CacheTask cancelled = new CacheTask();
        cancelled.cancel();
        map.save(app, "m.dat", cancelled);
        // A cancelled task leaves no file behind.
        assertFalse(app.getFileStreamPath("m.dat").exists());
        map.save(app, "m.dat", new CacheTask());
        AudioCacheMap copy = new AudioCacheMap(null);
        // Loading with the cancelled task adds no entries.
        copy.load(app, "m.dat", cancelled);
        assertFalse(copy.contains("u"));
        copy.load(app, "m.dat", new CacheTask());
        assertEquals(map.getPath("u"), copy.getPath("u"));
        assertTrue(copy.isCached("w") && copy.contains("v"));
    }

    Audio617798 screen(boolean bound) throws Exception {
        ComponentName cache = new ComponentName(app, AudioCacheService.class), player = new ComponentName(app, AudioService.class);
        // Bound mode registers binders for the cache and player services. Unbound mode declares
        // both unbindable, so the screen has to fall back to intents. Either way one cache service
        // exists.
        if (bound) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class), cache, service(AudioCacheService.class).onBind(null));
            services.put("player", Robolectric.buildService(AudioService.class).create().get());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action.START", null, app, AudioService.class), player, services.get("player").onBind(null));
        } else {
            service(AudioCacheService.class);
            shadowOf(app).declareComponentUnbindable(cache);
            shadowOf(app).declareComponentUnbindable(player);
        }
        ActivityController<Audio617798> c = Robolectric.buildActivity(Audio617798.class).create();
        Field f = Audio617798.class.getDeclaredField("playlist");
        f.setAccessible(true);
        // The playlist is set between create() and start(), before the screen first uses it. Rows
        // 0, 1 and 2 are a.mp3, b.mp3 and slow.mp3.
        f.set(c.get(), new Playlist.PlaylistBuilder("t", "t").addTracks(new String[]{base + "a.mp3", base + "b.mp3", base + "slow.mp3"}, null, null, null).build());
        c.start().postCreate(null).resume().visible();
        ShadowLooper.idleMainLooper();
        return c.get();
    }

    static void pick(Audio617798 a, int group, int position) {
        // The item id carries the row position, and the group id chooses the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        a.onContextItemSelected(item);
    }

    boolean started(String action) {
        // Started intents are drained into others and stay there, so later calls still find them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) others.add(i);
        for (Intent i : others) if (action.equals(i.getAction())) return true;
        return false;
    }

    /** Groups 12, 19, 11 (download, delete, download and play), bound or through intents. */
    void downloadDeletePlay(Audio617798 a) throws Exception {
        AudioCacheService cs = service(AudioCacheService.class);
        pick(a, 12, 0);
        runUntil("AudioCache.broadcast.DOWNLOADED", 1);
        assertTrue(cs.isInCache(base + "a.mp3"));
        pick(a, 19, 0);
        runUntil("AudioCache.broadcast.DELETED", 1);
        assertFalse(cs.isInCache(base + "a.mp3"));
        // Row 1 is b.mp3. Its DOWNLOADED is the second of this test, and the download also starts
        // PLAY.
        pick(a, 11, 1);
        runUntil("AudioCache.broadcast.DOWNLOADED", 2);
        assertTrue(cs.isInCache(base + "b.mp3"));
        assertTrue(started(P + "audio.action.PLAY"));
    }

    @Test
    public void screenContextItemsWorkThroughTheBoundService() throws Exception {
        Audio617798 a = screen(true);
        AudioCacheService cs = service(AudioCacheService.class);
        // A cumulative count: two FILE_NOT_FOUND broadcasts since setUp.
        runUntil("AudioCacheLoader.broadcast.FILE_NOT_FOUND", 2);
        downloadDeletePlay(a);
        cs.setProgress(base + "b.mp3", 5000);
        // Group 18 on b.mp3 clears the progress set just above back to 0.
        pick(a, 18, 1);
        assertEquals(0, cs.getCacheItem(base + "b.mp3").progress);
        // slow.mp3 is queued, then group 13 cancels it, which starts a FileDownloader CANCEL
        // intent.
        pick(a, 12, 2);
        pick(a, 13, 2);
        assertTrue(started(P + "FileDownloader.action.CANCEL"));
    }

    @Test
    public void screenContextItemsSendIntentsWhenNotBound() throws Exception {
        downloadDeletePlay(screen(false));
    }

    @Test
    public void cacheSyncMarksAnEntryWhoseFileIsGoneAsNotDownloaded() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        String url = base + "a.mp3";
        // The entry is marked downloaded although nothing was fetched to its path.
        map.setPath(url, map.createPath(url));
        map.setDownloaded(url, true);
        // Registered under the name the screen's cache service selects, so the service finds this
        // very map.
        AudioCacheService.putCache("audio_cache.dat", map);
        screen(true);
        runUntil(() -> !map.isCached(url));
        // The entry is corrected in place, and the service still holds the same map object.
        assertSame(map, service(AudioCacheService.class).cache);
    }
}
