package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track and the rules for moving through it (shuffle
 * and repeat). Lists are made with {@link PlaylistBuilder} and saved and loaded with
 * {@link PlaylistFileTask}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only TRACK_COMPLETED replays a track under ONE_TRACK. A MANUAL skip moves exactly as under
     * ALL_TRACKS.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * AUTOMATIC: filled from the app's track arrays.
     */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * A play request waiting for its list to be loaded (set by AudioService).
     */
    static volatile String pendingPlaylistId;
    /**
     * -1 means no track was asked for. clearPending() resets both fields.
     */
    static volatile int pendingTrackIndex = -1;

    static void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
    }

    public String id;
    public String name;
    /** Assets folder the packaged tracks live in. */
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    // Carried over when the list is expanded and saved with it. settings holds the folder and
    // source as JSON, so an expanded list keeps the folder its packaged tracks live in.
    public String info;
    public String settings;
    public String options;
    public String metadata;

    /**
     * Its size never changes after construction. build() and readPlaylist() hand in their own
     * lists and nothing here adds or removes, so a valid currentIndex stays valid.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 (no current track) or a valid index into items.
     */
    private int currentIndex = -1;
    /** Play order in SHUFFLE mode, made by shuffle(). */
    private int[] shuffleOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /**
     * True when the track arrays describe a list the playlist manager can fill: both arrays
     * exist, hold the same (non-zero) number of entries, and every type is a known word.
     */
    static boolean isBuiltIn(Context context, int typesRes, int filesRes) {
        String[] types;
        String[] files;
        try {
            Resources resources = context.getResources();
            types = resources.getStringArray(typesRes);
            files = resources.getStringArray(filesRes);
        } catch (Resources.NotFoundException e) {
            // A missing array id means no built-in list rather than an error.
            return false;
        }
        // Equal lengths keep each file paired with its own type. An empty list is not built in.
        if (files.length == 0 || types.length != files.length)
            return false;
        for (String type : types) {
            // One unknown word rejects the whole list, though addTracks() would fall back for it.
            if (AudioItem.Source.fromType(type) == null)
                return false;
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * A track is playable when it is in the list and has a file name or address.
     */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // An empty url counts as unplayable, like a null one.
        return item != null && item.url != null && item.url.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        // With three tracks, both 3 and -2 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the next track in play order. With no current track it starts at the first.
     * A completed track is played again under ONE_TRACK; past the last track the list wraps
     * unless repeat is OFF.
     *
     * @return false when playback should stop (empty list, or OFF past the last track)
     */
    public boolean advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0)
            return false;
        // In SHUFFLE this makes a new order first when none exists yet.
        int[] order = playOrder();
        if (currentIndex == -1) {
            // In SHUFFLE this is a random track, since no current track was pinned first.
            currentIndex = order[0];
            return true;
        }
        // A finished track under ONE_TRACK keeps its index, so it plays again.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // currentIndex is valid and order holds every index, so positionOf never gives -1 here.
        int position = positionOf(order, currentIndex) + 1;
        // Example: order {2, 0, 1} with current 1 gives position 3. OFF returns false and keeps 1;
        // any other mode, including ONE_TRACK on a manual skip, wraps to track 2.
        if (position >= count) {
            if (repeatMode == RepeatMode.OFF)
                return false;
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first track it wraps to the last
     * unless repeat is OFF, in which case it stays on the first.
     *
     * @return false only when the list is empty
     */
    public boolean previous() {
        int count = items.size();
        if (count == 0)
            return false;
        int[] order = playOrder();
        if (currentIndex == -1) {
            currentIndex = order[0];
            return true;
        }
        int position = positionOf(order, currentIndex) - 1;
        // Example: order {2, 0, 1} with current 2 gives -1. OFF keeps 2 and still returns true;
        // otherwise it moves to track 1.
        if (position < 0)
            position = repeatMode == RepeatMode.OFF ? 0 : count - 1;
        currentIndex = order[position];
        return true;
    }

    /**
     * Makes a new random play order; the current track (if any) comes first in it.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        // Each call gives a new order from the default random source.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // remove(Object) removes the value currentIndex; remove(int) would drop whatever sits
            // at that position.
            order.remove(Integer.valueOf(currentIndex));
            // Pinned first so switching to SHUFFLE keeps the current track. Example: four tracks,
            // current 2, shuffled {3, 2, 0, 1} becomes {2, 3, 0, 1}.
            order.add(0, currentIndex);
        }
        shuffleOrder = new int[order.size()];
        for (int i = 0; i < shuffleOrder.length; i++)
            shuffleOrder[i] = order.get(i);
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Rebuilt only when missing or of another length. Otherwise the kept order is reused,
            // so SHUFFLE steps follow one fixed sequence.
            if (shuffleOrder == null || shuffleOrder.length != items.size())
                shuffle();
            return shuffleOrder;
        }
        // Sequential order is the identity, so a position equals its index.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        return order;
    }

    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins; -1 when none.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        // A null url finds nothing, and tracks with a null url never match.
        if (url != null) {
            for (int i = 0; i < items.size(); i++) {
                if (url.equals(items.get(i).url))
                    return i;
            }
        }
        return -1;
    }

    /**
     * Same list: the same id (its items may differ).
     */
    public boolean sameAs(Playlist other) {
        // A null id matches nothing, not even the same list.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Same list holding the same tracks in the same order.
     */
    public boolean matches(Playlist other) {
        if (!sameAs(other) || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Same state in every field: tracks, current track, play order, modes and carried fields.
     */
    public boolean isIdenticalTo(Playlist other) {
        // Needed because sameAs() is false for a list with a null id, even against itself.
        if (other == this)
            return true;
        // matches() first guarantees equal sizes, so the loop below can index other.items.
        if (!matches(other) || currentIndex != other.currentIndex || shuffleMode != other.shuffleMode
                || repeatMode != other.repeatMode || playerState != other.playerState || source != other.source
                || !Arrays.equals(shuffleOrder, other.shuffleOrder))
            return false;
        // Arrays.equals compares element by element, with null equal to null.
        String[] mine = {name, folder, info, settings, options, metadata};
        String[] theirs = {other.name, other.folder, other.info, other.settings, other.options, other.metadata};
        if (!Arrays.equals(mine, theirs))
            return false;
        for (int i = 0; i < items.size(); i++) {
            AudioItem a = items.get(i);
            AudioItem b = other.items.get(i);
            if (!Arrays.equals(new String[]{a.description, a.artist, a.album, a.year},
                    new String[]{b.description, b.artist, b.album, b.year}))
                return false;
        }
        return true;
    }

    /**
     * Makes a list: {@code (Context)} with path/source/modes/id and withTracks() builds one from
     * the track arrays; {@code (id, name)} with the carried fields and addTracks() is how a
     * playlist manager expands a list. build() returns null once cancelled.
     */
    static class PlaylistBuilder {
        public String path;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String id;
        public String name;
        public String info;
        public String settings;
        public String options;
        public String metadata;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /**
         * The id starts as the class name of the context (the screen that owns the list).
         */
        PlaylistBuilder(Context context) {
            // So a screen's list gets the same id each time it is built.
            id = context.getClass().getName();
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        PlaylistBuilder withTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per file; a missing title or description is empty, and a missing or
         * unknown type makes an http(s) address a URL track and anything else an asset.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            // A cancel from another thread stops between tracks; build() then returns null anyway.
            for (int i = 0; i < files.length && !cancelled; i++) {
                String file = files[i];
                AudioItem.Source itemSource = AudioItem.Source.fromType(element(types, i));
                if (itemSource == null)
                    itemSource = file.startsWith("http://") || file.startsWith("https://") ? AudioItem.Source.URL : AudioItem.Source.ASSET;
                String title = element(titles, i);
                String description = element(descriptions, i);
                // Empty strings stand in for a missing title or description, so neither is null
                // here.
                items.add(new AudioItem(file, title != null ? title : "", description != null ? description : "", itemSource));
            }
            return this;
        }

        private static String element(String[] array, int index) {
            // Arrays may be null or shorter than files; missing entries read as null.
            return array != null && index < array.length ? array[index] : null;
        }

        Playlist build() {
            // Marks started even without addTracks(), so isPending() is false afterwards.
            started = true;
            if (cancelled)
                return null;
            // Explicit path and source win; settings only fill what is still null.
            String listFolder = path;
            PlaylistSource listSource = source;
            if (settings != null) {
                try {
                    JSONObject carried = new JSONObject(settings);
                    if (listFolder == null)
                        listFolder = carried.optString("folder", null);
                    if (listSource == null && carried.has("source"))
                        listSource = PlaylistSource.valueOf(carried.getString("source"));
                } catch (JSONException e) {
                    // Unreadable settings: falls back to path and source alone, and source then to
                    // AUTOMATIC.
                    e.printStackTrace();
                }
            }
            // A copy, so tracks added to the builder later do not reach this list.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = listFolder;
            playlist.source = listSource != null ? listSource : PlaylistSource.AUTOMATIC;
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            playlist.info = info;
            // Example: folder "music" and AUTOMATIC give {"folder":"music","source":"AUTOMATIC"}.
            // A null folder is left out, since put() with null removes the key.
            playlist.settings = settings != null ? settings : settingsOf(listFolder, playlist.source);
            playlist.options = options;
            playlist.metadata = metadata;
            finished = true;
            return playlist;
        }

        private static String settingsOf(String folder, PlaylistSource source) {
            try {
                return new JSONObject().put("folder", folder).put("source", source.name()).toString();
            } catch (JSONException e) {
                // JSONException comes from a null name or a non-finite number, and neither occurs
                // here.
                throw new IllegalStateException(e);
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        /**
         * Neither addTracks() nor build() has run, and no cancel came.
         */
        boolean isPending() {
            return !started && !cancelled;
        }

        /**
         * Started, but build() has not finished. A cancel overrides both this and isPending().
         */
        boolean isRunning() {
            return started && !finished && !cancelled;
        }
    }

    /**
     * Saves a list as JSON in app storage and reads it back: readHeader() reads the file and
     * its timestamp, readPlaylist() then makes the list. Setting state to CANCELLED stops a read.
     */
    static class PlaylistFileTask {

        enum TaskState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a cancel set on another thread is seen by the thread reading or writing.
         */
        volatile TaskState state = TaskState.PENDING;

        /** When the file was written (ms since the epoch). */
        long timestamp;

        private final Playlist playlist;
        private JSONObject content;

        PlaylistFileTask() {
            this(null);
        }

        PlaylistFileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        boolean hasFailed() {
            return state == TaskState.FAILED;
        }

        boolean isPending() {
            return state == TaskState.PENDING;
        }

        boolean isRunning() {
            return state == TaskState.RUNNING;
        }

        // A cancel from another thread is never overwritten.
        private void setState(TaskState newState) {
            if (state != TaskState.CANCELLED)
                state = newState;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a playlist
         */
        void readHeader(Context context, String name) throws IOException {
            // Cancelled before the start: returns silently with content null, so readPlaylist()
            // then throws.
            if (isCancelled())
                return;
            setState(TaskState.RUNNING);
            try {
                // A missing file throws FileNotFoundException, caught below as IOException, which
                // marks FAILED.
                InputStream in = context.openFileInput(name);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The whole file is held in memory before parsing.
                    while ((n = in.read(buffer)) != -1)
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // UTF-8, matching write().
                content = new JSONObject(bytes.toString("UTF-8"));
                if (!content.has("items"))
                    throw new JSONException("no items");
                // A missing or non-numeric timestamp is a JSONException, so such a file is not a
                // playlist.
                timestamp = content.getLong("timestamp");
                setState(TaskState.DONE);
            } catch (JSONException e) {
                setState(TaskState.FAILED);
                throw new IOException(name + " is not a playlist", e);
            } catch (IOException e) {
                setState(TaskState.FAILED);
                throw e;
            }
        }

        /**
         * Makes the list from the file read by readHeader().
         *
         * @throws InterruptedIOException when cancelled while reading the tracks
         */
        Playlist readPlaylist(Context context) throws IOException {
            // content is kept, so readPlaylist() may be called more than once after one
            // readHeader().
            if (content == null)
                throw new IOException("no playlist file has been read");
            setState(TaskState.RUNNING);
            try {
                JSONArray array = content.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    // Checked per track. InterruptedIOException is not caught below, so the state
                    // stays CANCELLED.
                    if (isCancelled())
                        throw new InterruptedIOException("cancelled");
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                // Modes, player state and current track are not stored. A loaded list starts
                // SEQUENTIAL, OFF and Stopped, with no current track.
                Playlist loaded = new Playlist(items);
                loaded.id = content.optString("id", null);
                loaded.name = content.optString("name", null);
                loaded.folder = content.optString("folder", null);
                // A missing source means AUTOMATIC.
                loaded.source = PlaylistSource.valueOf(content.optString("source", PlaylistSource.AUTOMATIC.name()));
                loaded.info = content.optString("info", null);
                loaded.settings = content.optString("settings", null);
                loaded.options = content.optString("options", null);
                loaded.metadata = content.optString("metadata", null);
                setState(TaskState.DONE);
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                setState(TaskState.FAILED);
                throw new IOException("not a playlist", e);
            }
        }

        /**
         * Writes the list given to the constructor, stamped with the current time.
         */
        void write(Context context, String name) throws IOException {
            // Only for a task made with a playlist; the no-argument constructor is for reading.
            setState(TaskState.RUNNING);
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("url", item.url)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("source", item.source.name())
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year));
                }
                // Stored in the file, so readHeader() later gets this same value.
                timestamp = System.currentTimeMillis();
                // put() with a null value drops the key, so null fields are absent and read back
                // as null.
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("folder", playlist.folder)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("info", playlist.info)
                        .put("settings", playlist.settings)
                        .put("options", playlist.options)
                        .put("metadata", playlist.metadata)
                        .put("items", array);
                // MODE_PRIVATE replaces an existing file of that name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(TaskState.DONE);
            } catch (JSONException e) {
                setState(TaskState.FAILED);
                // JSON errors are reported as IOException, like file errors.
                throw new IOException(e);
            } catch (IOException e) {
                setState(TaskState.FAILED);
                throw e;
            }
        }
    }
}
