package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by the URL each file was downloaded from. It is
 * changed on the main thread and saved by the saver and updater on their worker threads, so every
 * access holds the map's lock; the listeners are called outside it.
 */
public class AudioCacheMap {
    public interface ItemDeleteListener {
        void onItemDeleted(String from, String to, boolean deleted);
    }

    /**
     * One shared instance with no delete listener. Anything put into it is seen by every holder.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    ItemDeleteListener deleteListener;
    StatusListener statusListener;
    /**
     * Insertion order is kept, so save writes entries in the order they were first added, and load
     * and merge keep that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(ItemDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    // true when the file of the url was downloaded completely
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.complete;
    }

    // a copy of the entry, so it keeps its values while the map changes
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String fromUri, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            // An unchanged state does not call the listener.
            if (item.state == state) return;
            item.state = state;
        }
        // The listener runs after the lock is released, so a slow listener does not hold up saving
        // on the worker threads.
        changed(fromUri, state);
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            // Marking an unknown url not downloaded creates no entry. Marking it downloaded does.
            if (item == null && !downloaded) return;
            item = obtain(fromUri);
            if (item.complete == downloaded) return;
            item.complete = downloaded;
            // The listener gets the entry's current state, which this call does not change.
            state = item.state;
        }
        changed(fromUri, state);
    }

    // the playback progress kept for an entry; a url without an entry is left alone
    public void setProgress(String fromUri, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(fromUri);
            if (item == null || item.progress == progress) return;
            item.progress = progress;
            state = item.state;
        }
        changed(fromUri, state);
    }

    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.filePath : "";
    }

    public synchronized void setPath(String fromUri, String path) {
        obtain(fromUri).filePath = path;
    }

    // the file a url is downloaded to: the cache directory, a hash of the whole url and its file name
    public String createPath(String fromUri) {
        // hashCode may be negative and toHexString prints it unsigned: -1 gives "ffffffff". So
        // ".../song.mp3" becomes "<hex>_song.mp3", and two urls ending in the same file name get
        // different files unless their hashes are equal.
        return new File(getDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + URLUtil.guessFileName(fromUri, null, null)).getAbsolutePath();
    }

    public String getDirectory() {
        // A fixed folder on external storage, not the app's private files.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dj.musik.remix.munduralon.viral.mothere/files/audio").getAbsolutePath();
    }

    /**
     * Takes in the entries of another map. On a url both hold, the other map's entry wins unless
     * only this map's entry is downloaded. The file of the entry that loses is deleted when it is
     * not the file that is kept, and the delete listener is told.
     */
    public void merge(AudioCacheMap other) {
        // The other map is copied under its own lock, and this lock is taken only afterwards. Two
        // maps merging into each other never hold both locks at once.
        Map<String, CacheItem> others = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) others.put(e.getKey(), e.getValue().copy());
        }
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : others.entrySet()) {
                CacheItem kept = e.getValue();
                CacheItem lost = items.get(e.getKey());
                // Example: if this entry is downloaded and the other's is not, this entry stays
                // and the other's file is the one deleted.
                if (lost != null && lost.complete && !kept.complete) {
                    lost = kept;
                    kept = items.get(e.getKey());
                }
                items.put(e.getKey(), kept);
                // A file is deleted only when it has a path, differs from the kept entry's path
                // and exists.
                if (lost != null && lost.filePath.length() > 0 && !lost.filePath.equals(kept.filePath) && new File(lost.filePath).exists())
                    dropped.add(new String[]{e.getKey(), lost.filePath});
            }
        }
        // Deleting files and calling the listener happen outside the lock.
        for (String[] d : dropped) {
            boolean deleted = new File(d[1]).delete();
            if (deleteListener != null) deleteListener.onItemDeleted(d[0], d[1], deleted);
        }
    }

    /**
     * Adds the entries saved in the app's file of that name. Nothing is added when the task is
     * cancelled; FileNotFoundException when there is no such file.
     */
    public void load(Context context, String name, CacheTask task) throws IOException {
        InputStream in = context.openFileInput(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                // A cancel returns before anything is added, so the entries parsed so far are
                // dropped.
                if (task.isCancelled()) return;
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.complete = o.getBoolean("complete");
                // An unknown state name throws IllegalArgumentException, and a missing key throws
                // JSONException. Both become the IOException below, and nothing is added.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.filePath = o.getString("path");
                item.progress = o.getInt("progress");
                loaded.put(o.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("bad cache file " + name, e);
        }
        synchronized (this) {
            // A loaded entry replaces any current entry with the same url.
            items.putAll(loaded);
        }
    }

    /**
     * Writes all entries to the app's file of that name, unless the task is cancelled first. The
     * lock is held through the write, so of two saves of one map the later one holds the later
     * entries.
     */
    public synchronized void save(Context context, String name, CacheTask task) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                array.put(new JSONObject().put("url", e.getKey()).put("complete", item.complete)
                        .put("state", item.state.name()).put("path", item.filePath).put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        // Cancel is checked before the file is opened, so a cancelled save leaves the old file as
        // it was. openFileOutput replaces its contents.
        if (task.isCancelled()) return;
        OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    private void changed(String fromUri, CacheItem.CacheState state) {
        // Read once, so the check and the call use the same listener.
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(fromUri, state);
    }
}
