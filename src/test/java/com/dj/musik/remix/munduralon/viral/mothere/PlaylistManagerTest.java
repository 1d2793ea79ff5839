/*
 * Exercises the two playlist manager services, Audio617798_PlaylistManager and
 * Audio550588_PlaylistManager, and records each of their local broadcasts as a short string such
 * as "PLAYLIST_NOT_LOADED NOT_FOUND". send() runs LOAD, EXPAND and SAVE intents synchronously
 * through onHandleIntent and CANCEL through onStartCommand, then returns only the broadcasts that
 * call produced. open() binds the audio and cache services, starts Audio617798 and pumps each
 * playlist intent the screen starts into the matching manager, so whole screen lifecycles are
 * checked as broadcast sequences. Each test starts with no current playlist in either manager;
 * tearDown closes screens still open and unregisters the receiver.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playlist managers' jobs, driven with the intents the audio screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Ends with a dot so names are built by appending; intent() strips it to get the package name.
     */
    private static final String PKG = "com.dj.musik.remix.munduralon.viral.mothere.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * Name of the saved JSON file in the app's files directory; FOLDER is the asset path the lists
     * point at.
     */
    private static final String FILE = "Audio617798_playlist.json";
    private static final String FOLDER = "Audio617798/playlist_992976_245788_617798";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; tests compare whole lists, so order and repeats both count.
     */
    private final List<String> heard = new ArrayList<String>();
    private Audio617798_PlaylistManager m617798;
    private Audio550588_PlaylistManager m550588;
    private final List<ActivityController<Audio617798>> screens = new ArrayList<ActivityController<Audio617798>>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Keeps the text after the last dot and appends the STATUS extra when present, so an
            // action ending in "broadcast.PLAYLIST_NOT_LOADED" with status STALE becomes
            // "PLAYLIST_NOT_LOADED STALE".
            heard.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void setUp() {
        // The current playlist is static and outlives a test, so both are cleared first.
        Audio617798_PlaylistManager.setCurrentPlaylist(null);
        Audio550588_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String manager : new String[]{"Audio617798", "Audio550588"})
            for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
                filter.addAction(PKG + manager + ".PlaylistManager.broadcast." + b);
        // A broadcast carrying the default category still matches; one with no categories matches
        // either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Instances are built and created directly; send() calls their handlers instead of
        // starting them.
        m617798 = Robolectric.buildService(Audio617798_PlaylistManager.class).create().get();
        m550588 = Robolectric.buildService(Audio550588_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        // receivers of screens left open would answer the next test's broadcasts
        for (ActivityController<Audio617798> screen : new ArrayList<ActivityController<Audio617798>>(screens))
            close(screen);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Intent intent(String manager, String action) {
        // The class name, such as the package plus "Audio550588_PlaylistManager", is also how
        // send() picks the instance.
        return new Intent(PKG + manager + ".PlaylistManager.action." + action)
                .setClassName(PKG.substring(0, PKG.length() - 1), PKG + manager + "_PlaylistManager");
    }

    private static Intent load(String manager, long maxAge) {
        // Age limit in milliseconds; the tests pass 86400000 (one day) or 0.
        return intent(manager, "LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The screen's expandPlaylist(): an empty list with the folder, then EXPAND and save. */
    private Intent expand(String manager) {
        // The id is the Audio617798 one for both managers, so both expansions are checked against
        // the same arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = FOLDER;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.id = PKG + "Audio617798";
        if (manager.equals("Audio617798"))
            Audio617798_PlaylistManager.setCurrentPlaylist(builder.build());
        else
            Audio550588_PlaylistManager.setCurrentPlaylist(builder.build());
        // SAVE_AFTER_EXPANDING is why a successful expand reports EXPANDED and then SAVED.
        return intent(manager, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio617798_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio617798_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio617798_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio617798_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent in the manager it names, as its worker thread would, and returns what it broadcast. */
    private List<String> send(Intent intent) {
        // Remembers the list's size so only this call's broadcasts are returned.
        int before = heard.size();
        boolean first = intent.getComponent().getClassName().endsWith("Audio617798_PlaylistManager");
        // CANCEL is passed to onStartCommand, taking effect as it arrives; the cancel tests show
        // the next job then reports it.
        if (intent.getAction().endsWith("CANCEL")) {
            if (first)
                m617798.onStartCommand(intent, 0, 1);
            else
                m550588.onStartCommand(intent, 0, 1);
        } else if (first)
            m617798.onHandleIntent(intent);
        else
            m550588.onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so idling is needed before
        // counting.
        ShadowLooper.idleMainLooper();
        // Copied because subList is a view on heard, which keeps growing.
        return new ArrayList<String>(heard.subList(before, heard.size()));
    }

    /** Opens the audio screen with its services bound, as the app starts it. */
    private ActivityController<Audio617798> open() {
        // Robolectric hands back these binders only for bind intents equal to the registered ones,
        // so the action and component must match what the screen binds with.
        bind(new Intent(PKG + "audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        ActivityController<Audio617798> screen = Robolectric.buildActivity(Audio617798.class).setup();
        screens.add(screen);
        // Runs the LOAD, EXPAND or SAVE intents the screen started on creation.
        pump();
        return screen;
    }

    private void close(ActivityController<Audio617798> screen) {
        // Pumped after stop so the save the screen starts there runs before destroy.
        screen.pause().stop();
        pump();
        screen.destroy();
        screens.remove(screen);
    }

    private void bind(Intent intent, Class<? extends Service> cls) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.buildService(cls).create().get().onBind(intent));
    }

    /** Hands each intent the screen started to its playlist manager. */
    private void pump() {
        // At most 20 rounds, each idling and taking one started service intent; services other
        // than the playlist managers are taken but not run.
        for (int round = 0; round < 20; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
                return;
            if (intent.getComponent().getClassName().endsWith("_PlaylistManager"))
                send(intent);
        }
    }

    private static List<String> list(String... items) {
        List<String> list = new ArrayList<String>();
        for (String item : items)
            list.add(item);
        return list;
    }

    /**
     * Expected content of the two track arrays: two asset-backed items in FOLDER under the
     * Audio617798 id.
     */
    private void assertFilledFromArrays(Playlist p) {
        assertEquals(2, p.size());
        assertEquals(FOLDER, p.folder);
        assertEquals(PKG + "Audio617798", p.id);
        assertEquals("morning_tone.wav", p.getItem(0).url);
        assertEquals("Evening Tone", p.getItem(1).title);
        assertEquals("A short falling tone", p.getItem(1).description);
        assertTrue(p.getItem(0).isAsset() && p.getItem(1).isAsset());
    }

    private String status(String manager) {
        // Compared as strings through name().
        return (manager.equals("Audio617798") ? Audio617798_PlaylistManager.readStatus(app) : Audio550588_PlaylistManager.readStatus(app)).name();
    }

    private void writeFile(String text) throws Exception {
        // MODE_PRIVATE replaces the file, letting tests age or corrupt the saved list.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void screenWithNoSavedListExpandsShowsAndSavesIt() {
        // No file yet: NOT_FOUND, then the screen expands from the arrays and saves.
        Audio617798 screen = open().get();
        assertEquals(list("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertFilledFromArrays(Audio617798_PlaylistManager.getCurrentPlaylist());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void screenReopenedLoadsAFreshListAndRefillsAStaleOne() throws Exception {
        close(open());
        heard.clear();
        ActivityController<Audio617798> screen = open();
        assertEquals(list("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertFilledFromArrays(Audio617798_PlaylistManager.getCurrentPlaylist());
        close(screen);

        File file = new File(app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        long now = System.currentTimeMillis();
        // 90000000 ms is 25 hours back and 3600000 ms one hour ahead; both come back STALE, so the
        // limit the screen uses is under 25 hours and a future timestamp is not taken as fresh.
        for (long timestamp : new long[]{now - 90000000L, now + 3600000L}) {
            writeFile(json.put("timestamp", timestamp).toString());
            heard.clear();
            close(open());
            // The second SAVED comes from closing the screen.
            assertEquals(list("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_SAVED"), heard);
            // the load intent the download path hands AudioService has no age limit
            writeFile(json.toString());
            assertEquals(list("PLAYLIST_LOADED"), send(Audio617798_PlaylistManager.createLoadIntent(app, FILE)));
        }
        // Not JSON, JSON without items, and an item with only a url: each ends as
        // PLAYLIST_NOT_LOADED with ERROR_LOADING, not as an ERROR broadcast.
        for (String text : new String[]{"not json", "{\"timestamp\": 1}", "{\"timestamp\": 1, \"items\": [{\"url\": \"a\"}]}"}) {
            writeFile(text);
            assertEquals(text, list("PLAYLIST_NOT_LOADED ERROR_LOADING"), send(Audio617798_PlaylistManager.createLoadIntent(app, FILE)));
        }
    }

    @Test
    public void refreshRefillsUnderASpinnerAndStopAndRestartSaveAndReload() {
        ActivityController<Audio617798> controller = open();
        Audio617798 screen = controller.get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        heard.clear();
        // The refresh item is handled and carries a spinner as its action view until the pumped
        // expansion ends.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(MenuItemCompat.getActionView(refresh));
        pump();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);

        heard.clear();
        controller.pause().stop();
        pump();
        assertEquals(list("PLAYLIST_SAVED"), heard);
        // Restarting after stop brings SAVED, then LOADED and SAVED.
        controller.restart().resume();
        pump();
        assertEquals(list("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
    }

    @Test
    public void audio550588ManagerAnswersLoadExpandSaveAndCancel() {
        String m = "Audio550588";
        assertEquals(list("PLAYLIST_NOT_LOADED NOT_FOUND"), send(Audio550588_PlaylistManager.createLoadIntent(app, FILE)));
        assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand(m)));
        assertFilledFromArrays(Audio550588_PlaylistManager.getCurrentPlaylist());
        assertEquals(list("PLAYLIST_SAVED"), send(intent(m, "SAVE").putExtra(EXTRA + "FILENAME", FILE)));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        Audio550588_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(list("PLAYLIST_LOADED"), send(load(m, 86400000L)));
        assertFilledFromArrays(Audio550588_PlaylistManager.getCurrentPlaylist());
        // Both busy flags are false once the load is done.
        assertFalse(Audio550588_PlaylistManager.isLoadingOrExpanding(app) || Audio550588_PlaylistManager.isSavingOrExpanding(app));
        // A cancel with nothing running broadcasts nothing, yet the next LOAD reports
        // CANCELLED_LOADING as an ERROR and the status is kept.
        assertEquals(list(), send(intent(m, "CANCEL")));
        assertEquals(list("ERROR CANCELLED_LOADING"), send(load(m, 0L)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio550588_PlaylistManager.readStatus(app));
    }

    @Test
    public void expandWaitingBehindCancelReportsOnlyTheCancel() {
        for (String m : new String[]{"Audio617798", "Audio550588"}) {
            send(intent(m, "CANCEL"));
            // The cancel sent while idle is held for the next job: the expand reports only
            // CANCELLED_EXPANDING, with no EXPANDED or SAVED.
            assertEquals(m, list("ERROR CANCELLED_EXPANDING"), send(expand(m)));
            assertEquals(m, "CANCELLED_EXPANDING", status(m));
        }
    }

    @Test
    public void expandedListGoesToThePlayerWaitingForIt() {
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        for (String m : new String[]{"Audio617798", "Audio550588"}) {
            // Set again each round, since a successful expand clears the id after handing the list
            // to the waiting player.
            Playlist.pendingPlaylistId = PKG + "Audio617798";
            Playlist.pendingTrackIndex = 1;
            send(expand(m));
            assertNull(m, Playlist.pendingPlaylistId);
            assertEquals(m, 2, player.getPlaylist().size());
        }
        player.onDestroy();
    }

    @Test
    public void errorPathsInBothManagers() {
        for (String m : new String[]{"Audio617798", "Audio550588"}) {
            // An empty file name fails as an ERROR broadcast, unlike bad file contents, which come
            // as PLAYLIST_NOT_LOADED.
            assertEquals(m, list("ERROR ERROR_LOADING"), send(intent(m, "LOAD").putExtra(EXTRA + "FILENAME", "")));
            // EXPAND without the array extras fails with ERROR_EXPANDING.
            assertEquals(m, list("ERROR ERROR_EXPANDING"), send(intent(m, "EXPAND")));
            // Expands first so SAVE has a current playlist; the failure then comes from the empty
            // name.
            send(expand(m));
            assertEquals(m, list("ERROR ERROR_SAVING"), send(intent(m, "SAVE").putExtra(EXTRA + "FILENAME", "")));
            send(intent(m, "CANCEL"));
            assertEquals(m, list("ERROR CANCELLED_EXPANDING"), send(expand(m)));
            assertEquals(m, "CANCELLED_EXPANDING", status(m));
            // The same cancel still turns the following LOAD into CANCELLED_LOADING.
            assertEquals(m, list("ERROR CANCELLED_LOADING"), send(load(m, 86400000L)));
        }
    }
}
