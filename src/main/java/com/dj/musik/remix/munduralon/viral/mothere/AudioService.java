package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Bound and started service that plays a playlist with MediaPlayer. Packaged tracks are read from
 * the assets under the playlist folder, other tracks from their URL. Every change is told to the
 * screens with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Constant names are broadcast as text (EXTRA_STATE carries state.name()) and copied into the
     * list, so renaming one changes what receivers read.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.dj.musik.remix.munduralon.viral.mothere.";

    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // The running service, so a playlist manager can hand over a list it has loaded.
    private static volatile AudioService instance;

    /** Track a START without a TRACK_INDEX plays. */
    public int startIndex;

    // When set, a list handed over by onPlaylistLoaded starts playing; a screen that gives its own
    // list clears it.
    private boolean autoStart;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    private boolean prepared;
    private AudioItem currentItem;
    // Title from a PLAY intent whose list is still being loaded.
    private String pendingTitle;

    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler(Looper.getMainLooper());
        // Lets handOver reach the running service. Only the newest onCreate is kept.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it still points here, so a newer service created before this one is
        // destroyed keeps its place.
        if (instance == this)
            instance = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as an unknown action and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START.equals(action) || ACTION_PLAY.equals(action))
            startPlayback(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stopPlayback();
        else if (ACTION_PREV.equals(action)) {
            // PREV does nothing when the list has no earlier track. NEXT stops playback when the
            // list will not advance.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (playlist.advance(Playlist.AdvanceReason.MANUAL))
                    play(playlist.getCurrentIndex());
                else
                    stopPlayback();
            }
        }
        // After the process is killed the service is not restarted. A screen has to send START
        // again.
        return START_NOT_STICKY;
    }

    public String getStartAction() {
        return ACTION_START;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // A copy of the same list handed over while one of its tracks is loaded (a list read back
    // from its file has no current track) is pointed at that track, so Play resumes it.
    public void setPlaylist(Playlist playlist) {
        // Only a list that sameAs() calls the held one, arriving while a track is loaded and not
        // already on it, is repointed. An index of -1 leaves the list as it came.
        if (playlist != null && hasTrack() && playlist.sameAs(this.playlist) && !AudioItem.isSameItem(playlist.getCurrentItem(), currentItem)) {
            int index = playlist.indexOf(currentItem);
            if (index != -1)
                playlist.setCurrentIndex(index);
        }
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The service's own copy only answers while no list is held. A list handed over later is
        // not given it.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean isActive() {
        return state == PlayerState.Playing || state == PlayerState.Preparing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** True while a track that is not packaged with the app is loaded. */
    public boolean isStreaming() {
        return hasTrack() && currentItem != null && !currentItem.isAsset();
    }

    public boolean hasTrack() {
        return player != null && state != PlayerState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its URL when it has none), the awaited title, or the no-track text. */
    public String getTrackTitle() {
        if (hasTrack() && currentItem != null) {
            if (currentItem.title != null && currentItem.title.length() > 0)
                return currentItem.title;
            if (currentItem.url != null)
                return currentItem.url;
        }
        // The awaited title shows only while Playlist.pendingPlaylistId is set. Clearing the wait
        // hides it without resetting pendingTitle.
        if (pendingTitle != null && Playlist.pendingPlaylistId != null)
            return pendingTitle;
        return getString(R.string.no_track);
    }

    /** Duration in ms of the prepared track, -1 before it is prepared. */
    public int getDuration() {
        // MediaPlayer has no valid duration or position before it is prepared, hence -1.
        return player != null && prepared ? player.getDuration() : -1;
    }

    /** Position in ms in the prepared track, -1 before it is prepared. */
    public int getPosition() {
        return player != null && prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // Ignored until prepared. The broadcast carries the requested position, not one read back
        // from the player.
        if (player != null && prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** Called by a playlist manager (on its worker thread) once it has loaded a list. */
    static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager once it has expanded a list. */
    static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist);
    }

    // Plays the awaited track when the list that a PLAY intent waits for arrives. A list that
    // cannot play that track (for example one not expanded yet) leaves the wait as it is.
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service == null || playlist == null)
            return;
        // Callers may be on a worker thread. Posting keeps the pending fields, the list and the
        // player on the main thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Read when the task runs, not when it was posted, so a newer PLAY that replaced
                // the wait wins.
                String id = Playlist.pendingPlaylistId;
                int index = Playlist.pendingTrackIndex;
                if (id == null || !id.equals(playlist.id) || !playlist.isPlayable(index))
                    return;
                // The wait is cleared before playing, so a later hand-over of the same list does
                // not start it again.
                Playlist.clearPending();
                service.pendingTitle = null;
                service.setPlaylist(playlist);
                if (service.autoStart) {
                    // Cleared first, so an expanded copy arriving afterwards only replaces the
                    // list.
                    service.autoStart = false;
                    service.play(index);
                }
            }
        });
    }

    // START and PLAY: a PLAY for a list this service does not hold waits for that list and asks
    // for it to be loaded; otherwise the paused track resumes or the given track starts.
    private void startPlayback(Intent intent) {
        // A missing TRACK_INDEX means startIndex. A negative index means the list's current track,
        // or track 0 when it has none.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // This service does not hold the list yet. The index and title wait until handOver
        // delivers it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist.pendingPlaylistId = playlistId;
            Playlist.pendingTrackIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            autoStart = true;
            // Without a load intent the wait stays until some manager hands the list over on its
            // own.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The wait ends, so getTrackTitle stops showing pendingTitle even though it is
                    // still set.
                    Playlist.clearPending();
                    sendError(getString(R.string.error_unable_to_play, pendingTitle != null ? pendingTitle : playlistId));
                }
            }
            return;
        }
        if (playlist == null)
            return;
        if (index < 0)
            index = playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
        // Resumes in place only when paused on the same item. Any other track, or the same one
        // after a stop, starts over.
        if (state == PlayerState.Paused && player != null && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlayerState.Playing);
        } else
            play(index);
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        // releasePlayer resets prepared, so position and duration read -1 until the new track is
        // prepared.
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        // A new player per track. Every callback checks mp == player, so a released player's late
        // callbacks are dropped.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.url;
                // A packaged track lives under the list's folder. For example, folder "music" and
                // url "a.mp3" give "music/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0)
                    path = playlist.folder + "/" + path;
                // openFd only opens assets stored uncompressed. A compressed track throws here and
                // fails the track.
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // Closing the descriptor is allowed as soon as setDataSource returns.
                    afd.close();
                }
            } else
                player.setDataSource(item.url);
            // Must come before sendNowPlayingText. getTrackTitle needs hasTrack(), which is false
            // while the state is still Stopped.
            setState(PlayerState.Preparing);
            broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
            sendNowPlayingText(getTrackTitle());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failTrack();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player)
            return;
        prepared = true;
        mp.start();
        setState(PlayerState.Playing);
    }

    // Moves on as the list's repeat and shuffle modes say; stops when the list says so.
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // The list decides from TRACK_COMPLETED, with its repeat and shuffle modes, whether
        // another track follows.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED))
            play(playlist.getCurrentIndex());
        else
            stopPlayback();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player)
            failTrack();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void failTrack() {
        // The track's URL stands in for an empty title. With no item the message gets an empty
        // name.
        String name = currentItem != null ? (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url) : "";
        stopPlayback();
        sendError(getString(R.string.error_unable_to_play, name));
    }

    private void pause() {
        // Only a playing track pauses. A pause while Preparing is ignored and the track starts
        // when ready.
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stopPlayback() {
        releasePlayer();
        setState(PlayerState.Stopped);
        sendNowPlayingText("");
        // Ends the started service. A bound screen still keeps it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlayerState state) {
        this.state = state;
        // The list carries the state too, so whoever holds it can read it.
        if (playlist != null)
            playlist.playerState = state;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }
}
