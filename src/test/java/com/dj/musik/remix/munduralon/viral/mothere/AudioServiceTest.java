/*
 * Robolectric tests of the player service, first through the audio screen and then by calling the
 * service directly. setUp makes every data source a 10 s track that prepares in 100 ms, records
 * the service's local broadcasts as short strings, and creates one AudioService that all helpers
 * share. Screen tests bind that same service to the activity; pump then hands started intents to
 * the service or to a fresh playlist manager and idles the looper. idle advances the clock to
 * reach prepare, position and end-of-track events. tearDown destroys the service, clears the
 * pending playlist and drops the LocalBroadcastManager singleton, so no receiver or pending load
 * reaches the next test.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's jobs from the audio screen on the shipped list, then the service's own rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of the app's actions and extras; broadcasts add "broadcast.", player commands
     * add "audio.action.".
     */
    private static final String P = "com.dj.musik.remix.munduralon.viral.mothere.";

    private Application app;
    private ServiceController<AudioService> controller;
    private Audio617798 screen;
    private ActivityController<Audio617798> screenController;
    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Records the action after the "broadcast." prefix, plus ":" and the value of the
            // first extra key when extras exist. For example, STATE_CHANGED with the state
            // Preparing becomes "STATE_CHANGED:Preparing", and TRACK_CHANGED with no extras stays
            // bare.
            String extra = intent.getExtras() == null ? "" : ":" + intent.getExtras().get(intent.getExtras().keySet().iterator().next());
            events.add(intent.getAction().substring((P + "broadcast.").length()) + extra);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source (the packaged tracks' descriptors too) is a 10 s track that takes
        // 100 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + action);
        // Registered on the application's manager, the same instance the service broadcasts on.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        Playlist.clearPending();
        // The manager is a static singleton, so clearing it stops this test's receivers from
        // outliving the test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due, such
        // as prepare completion after 100 ms.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    // ---- from the audio screen ----

    private Audio617798 openScreen() {
        // The screen binds the player with a START intent and the cache service with a plain one.
        Intent player = new Intent(P + "audio.action.START", null, app, AudioService.class);
        Intent cache = new Intent(app, AudioCacheService.class);
        // The screen gets the controller's own service, so the states the test asserts are those
        // the screen drives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player, player.getComponent(), controller.get().onBind(player));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        screenController = Robolectric.buildActivity(Audio617798.class).setup();
        screen = screenController.get();
        return screen;
    }

    // Hands each intent the app started to its service (the playlist manager does its work at
    // once) and delivers the broadcasts. Robolectric lists bind intents too; those start nothing.
    private void pump() {
        Intent intent;
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String cls = intent.getComponent().getClassName();
            // Plain START intents without a track index are the bind requests that the list also
            // shows, so they are skipped; every other player intent reaches onStartCommand.
            if (cls.equals(AudioService.class.getName()) && (intent.hasExtra(P + "extra.TRACK_INDEX") || !intent.getAction().endsWith("START")))
                controller.get().onStartCommand(intent, 0, 1);
            else if (cls.equals(Audio617798_PlaylistManager.class.getName()))
                Robolectric.buildService(Audio617798_PlaylistManager.class).create().get().onHandleIntent(intent);
            // Idling after each command delivers its broadcasts to the screen before the next
            // intent runs.
            ShadowLooper.idleMainLooper();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private void tapRow(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list must be measured and laid out, or findViewHolderForAdapterPosition finds no
        // holder for the row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService.PlayerState state() {
        return controller.get().getPlayerState();
    }

    @Test
    public void tapRowPlaysItShowingTitleDurationAndTimeAndSeekBarSeeks() {
        openScreen();
        pump();
        tapRow(0);
        // Right after the tap the track is still preparing, yet the title and pause button already
        // show.
        assertEquals(AudioService.PlayerState.Preparing, state());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        idle(100);
        assertEquals(AudioService.PlayerState.Playing, state());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar maximum is the 10000 ms duration, shown as "0:10"; after 2500 ms the time
        // shows "0:02", since seconds are truncated.
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", text(R.id.time_total));
        idle(2500);
        assertEquals("0:02", text(R.id.time_current));

        // fromUser true makes the screen treat this as a seek by the user, moving the player to
        // 7000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(7000, controller.get().getPosition());
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesStopClears() {
        openScreen();
        pump();
        tapRow(1);
        idle(1100);
        click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, state());
        assertTrue(shown(R.id.play));
        // While paused, the current time blinks: hidden after 500 ms and shown again after another
        // 500 ms.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));

        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, state());
        // 1100 ms of idling less the 100 ms prepare leaves 1000 ms played, so resuming shows
        // "0:01".
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(shown(R.id.pause));
        idle(1500);
        assertTrue(shown(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertEquals(AudioService.PlayerState.Stopped, state());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void nextAndPrevGoThroughServiceAndTrackEndsAdvanceUntilTheLast() {
        openScreen();
        // The list is not loaded yet.
        screen.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        pump();

        tapRow(0);
        click(R.id.next);
        idle(100);
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        idle(100);
        assertEquals("Morning Tone", text(R.id.track_title));

        // Morning ends after 10000 ms and Evening starts preparing. Evening then needs 100 ms to
        // prepare plus 10000 ms to play; as the last track it ends in a stop.
        idle(10000);
        assertEquals("Evening Tone", text(R.id.track_title));
        idle(10100);
        assertEquals(AudioService.PlayerState.Stopped, state());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatButtonsAndSubmenusSetTheModesWhichLast() {
        openScreen();
        pump();
        tapRow(0);
        // The repeat button moves to one-track repeat, then on the next click to all-track repeat;
        // the menu items below set modes directly.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, controller.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, controller.get().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, controller.get().getShuffleMode());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, controller.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, controller.get().getShuffleMode());

        // The screen is destroyed and reopened; the menu checks still show the modes set before,
        // so they were kept by the service.
        screenController.pause().stop().destroy();
        pump();
        openScreen();
        pump();
        // The popup only supplies a Menu instance for the screen's options menu callbacks to fill
        // and check.
        PopupMenu popup = new PopupMenu(screen, screen.findViewById(R.id.play));
        screen.onCreateOptionsMenu(popup.getMenu());
        screen.onPrepareOptionsMenu(popup.getMenu());
        assertTrue(popup.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(popup.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackThatCannotBeOpenedShowsErrorAsTitle() throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd("Audio617798/playlist_992976_245788_617798/evening_tone.wav");
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The exception is keyed on the evening track's "asset@" offset, the same key the screen's
        // descriptor maps to under this transform.
        ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + afd.getStartOffset()), new IOException("bad"));
        afd.close();
        openScreen();
        pump();
        tapRow(1);
        assertEquals("Unable to play Evening Tone", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void serviceKeepsListWhileScreenIsAwayAndScreenPicksUpItsState() {
        openScreen();
        pump();
        tapRow(1);
        // 2100 ms less the 100 ms prepare is 2000 ms played, which the reopened screen shows as
        // "0:02" while still paused.
        idle(2100);
        click(R.id.pause);
        screenController.pause().stop().destroy();
        pump();
        assertEquals(1, controller.get().getPlaylist().getCurrentIndex());

        openScreen();
        pump();
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(shown(R.id.play));
        idle(500);
        assertFalse(shown(R.id.time_current));
        click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, state());
        assertEquals(1, controller.get().getPlaylist().getCurrentIndex());
    }

    // ---- the service's own rules ----

    private static Playlist list(String id, String... urls) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "List");
        builder.path = "Audio617798/playlist_992976_245788_617798";
        // The file names are passed for both the first and second arguments, so each track's
        // now-playing text is its file name, as the broadcast test shows.
        return builder.addTracks(urls, urls, null, null).build();
    }

    private AudioService service(String id, String... urls) {
        controller.get().setPlaylist(list(id, urls));
        return controller.get();
    }

    /**
     * Sends a player command straight to the service; actions that take no track pass -1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.get().onStartCommand(intent, 0, 1);
    }

    private List<String> drain() {
        ShadowLooper.idleMainLooper();
        // Returns the broadcasts recorded so far and clears them, so each assertion sees only the
        // events since the last drain.
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    @Test
    public void broadcastsFollowPlayPauseResumeSeekAndStop() {
        AudioService service = service("L", "morning_tone.wav", "evening_tone.wav");
        send("START", 1);
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:evening_tone.wav"), drain());
        // The duration reads -1 while the track is still preparing.
        assertEquals(-1, service.getDuration());
        idle(100);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), drain());
        send("PAUSE", -1);
        // START on the paused track resumes it instead of preparing it again.
        send("START", 1);
        service.seekTo(5000);
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing", "POSITION_CHANGED:5000", "STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), drain());
        // After a stop, the position reads -1 and the now-playing text is empty.
        assertEquals(-1, service.getPosition());
    }

    // Plays from the first track until the service stops (at most 6 tracks); returns what played.
    private List<Integer> playUntilStopped() {
        List<Integer> played = new ArrayList<>();
        send("START", 0);
        // Each round waits 100 ms for the prepare, records the current index and then plays 10000
        // ms to the end. Six rounds cap the repeat modes, which never stop on their own.
        while (played.size() < 6 && state() != AudioService.PlayerState.Stopped) {
            idle(100);
            played.add(controller.get().getPlaylist().getCurrentIndex());
            idle(10000);
        }
        return played;
    }

    @Test
    public void endOfTrackAdvancesAsTheRepeatAndShuffleModesSay() {
        AudioService service = service("L", "http://localhost/a", "http://localhost/b", "http://localhost/c");
        // With repeat off, all three tracks play in order, then the service stops; one-track
        // repeat replays 0, and all-track repeat wraps from 2 to 0.
        assertEquals(Arrays.asList(0, 1, 2), playUntilStopped());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0), playUntilStopped());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Arrays.asList(0, 1, 2, 0, 1, 2), playUntilStopped());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> shuffled = playUntilStopped();
        assertEquals(3, shuffled.size());
        // With shuffle on, each of the three tracks plays once before the stop, in an order the
        // test does not fix.
        assertTrue(shuffled.containsAll(Arrays.asList(0, 1, 2)));
    }

    @Test
    public void trackThatCannotBeOpenedOrFailsWhilePlayingSendsError() {
        // Three failures: missing.wav is not among the assets, "gone" throws when it is opened,
        // and "bad" reports an error 1000 ms into playback.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/gone"), new IOException("gone"));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 100);
        failing.scheduleErrorAtOffset(1000, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/bad"), failing);
        service("L", "missing.wav", "http://localhost/gone", "http://localhost/bad");

        send("START", 0);
        List<String> sent = drain();
        assertEquals("ERROR:Unable to play missing.wav", sent.get(sent.size() - 1));
        assertEquals(AudioService.PlayerState.Stopped, state());
        send("START", 1);
        sent = drain();
        assertEquals("ERROR:Unable to play http://localhost/gone", sent.get(sent.size() - 1));
        send("START", 2);
        // 100 ms to prepare plus 1000 ms of playing reaches the scheduled error on the "bad"
        // track.
        idle(1100);
        sent = drain();
        assertEquals("ERROR:Unable to play http://localhost/bad", sent.get(sent.size() - 1));
        assertEquals(AudioService.PlayerState.Stopped, state());
    }

    @Test
    public void playForAListNotHeldWaitsForItsLoadThenPlays() {
        AudioService service = service("Other", "morning_tone.wav", "evening_tone.wav");
        Intent load = new Intent(P + "Audio617798.PlaylistManager.action.LOAD", null, app, Audio617798_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "Saved");
        play.putExtra(P + "extra.TITLE", "evening");
        // The PLAY intent names a list the service does not hold and carries a PendingIntent that
        // starts the playlist manager's LOAD.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);

        // The service records the awaited list and track, starts the load, shows the given title
        // and stays stopped until the load arrives.
        assertEquals("Saved", Playlist.pendingPlaylistId);
        assertEquals(1, Playlist.pendingTrackIndex);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("evening", service.getTrackTitle());
        assertEquals(AudioService.PlayerState.Stopped, state());

        // Another list does not end the wait; the awaited one is taken over and played.
        AudioService.onPlaylistLoaded(list("Another", "a.wav"));
        idle(0);
        assertEquals("Other", service.getPlaylist().id);
        Playlist saved = list("Saved", "morning_tone.wav", "evening_tone.wav");
        // Only a loaded list whose id matches the pending one is taken over; track 1 then plays
        // after the 100 ms prepare and the pending id is cleared.
        AudioService.onPlaylistLoaded(saved);
        idle(100);
        assertSame(saved, service.getPlaylist());
        assertEquals(1, saved.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, state());
        assertNull(Playlist.pendingPlaylistId);
    }

    @Test
    public void timeFormat() {
        // A negative time shows as 0:00. Hours appear only from an hour up, so 3723000 ms is 1 h,
        // 2 min and 3 s, giving "1:02:03".
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:59", TimeFormat.format(59999));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("59:59", TimeFormat.format(3599000));
        assertEquals("1:02:03", TimeFormat.format(3723000));
    }
}
