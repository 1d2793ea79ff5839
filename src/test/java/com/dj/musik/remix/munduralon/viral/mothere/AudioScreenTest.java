/*
 * Robolectric tests drive the audio screen through its real startup and check the rows, menus,
 * share texts, the current-track jump and the track info dialogs. bindServices attaches live
 * AudioService and AudioCacheService instances to the screen's bind requests. open builds the
 * activity, then repeats step until the list adapter has rows; step runs the playlist manager's
 * intents and records every other started intent. Track info tests hold the AsyncTask work in a
 * list so the progress dialog can be seen before the work runs. Live-stream tests serve a status
 * page from a local HttpServer whose body is the page field.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio screen as the app starts it, on the shipped two-track list.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * Asset folder of the packaged list, used to open the same track descriptor that keys the
	 * metadata shadow in the track info test.
	 */
	private static final String FOLDER = "Audio617798/playlist_992976_245788_617798/";
	private Application app;
	/**
	 * One service instance per class name, so the binder handed to the screen and the service that
	 * later receives intents are the same object.
	 */
	private final Map<String, Service> services = new HashMap<>();
	/**
	 * Intents that step did not hand to the playlist manager, in start order; tests read the last
	 * one as the play request.
	 */
	private final List<Intent> started = new ArrayList<>();
	private ActivityController<? extends Audio617798> controller;
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Written by the test thread and read by the HttpServer handler thread, hence volatile; the
	 * handler reads it on each request, so a test can change it between requests.
	 */
	private volatile String page;

	@Before
	public void bindServices() {
		app = RuntimeEnvironment.getApplication();
		// Shaped like the screen's own bind request for the player (START action, AudioService
		// component), so that request receives this service's binder.
		bind(new Intent("com.dj.musik.remix.munduralon.viral.mothere.audio.action.START", null, app, AudioService.class));
		bind(new Intent(app, AudioCacheService.class));
	}

	// Also closes the screen, so its receivers leave the shared LocalBroadcastManager.
	@After
	public void stopServersAndScreen() {
		// A delay of 0 stops each server at once without waiting for open exchanges.
		for (HttpServer server : servers)
			server.stop(0);
		// Null when a test failed before open; otherwise the full pause, stop, destroy runs the
		// screen's teardown.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	private void bind(Intent intent) {
		// The service is created on first use, and its onBind result becomes the binder
		// Robolectric returns for this intent's component.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(intent.getComponent().getClassName()).onBind(intent));
	}

	private Service service(String name) {
		if (!services.containsKey(name)) {
			try {
				// Created reflectively from the class name that a started intent carries;
				// asSubclass fails if the class is not a Service.
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get());
			} catch (ClassNotFoundException e) {
				// An unknown class name fails the test instead of being skipped.
				throw new AssertionError(e);
			}
		}
		return services.get(name);
	}

	private Audio617798 open(Class<? extends Audio617798> cls) throws Exception {
		controller = Robolectric.buildActivity(cls).setup();
		// Up to 100 steps of about 30 ms each, so roughly 3 s of waiting for the playlist; if it
		// never loads, open still returns and later count assertions fail.
		for (int i = 0; i < 100 && adapter().getItemCount() == 0; i++)
			step();
		return controller.get();
	}

	private PlaylistAdapter adapter() {
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// Before any adapter is attached this returns an empty stand-alone adapter, so
		// getItemCount is 0 and the loop in open keeps waiting.
		return list.getAdapter() != null ? (PlaylistAdapter) list.getAdapter() : new PlaylistAdapter(app, null, null, null, 0);
	}

	// Hands the playlist manager what the screen sent it and keeps the other intents.
	private void step() throws Exception {
		ShadowLooper.idleMainLooper();
		Intent intent;
		// Drains every started intent; playlist manager intents run right away through
		// onStartCommand, and the rest are kept for tests to inspect.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			if (name.endsWith("PlaylistManager"))
				service(name).onStartCommand(intent, 0, 1);
			else
				started.add(intent);
		}
		// The pause gives any work off the main thread time to post its results, which the second
		// idle then runs.
		Thread.sleep(30);
		ShadowLooper.idleMainLooper();
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		// A 1080 by 1920 exact layout makes the RecyclerView create row views; with the list at
		// its top, child index equals adapter position.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.getChildAt(position);
	}

	private static TextView text(View parent, int id) {
		return (TextView) parent.findViewById(id);
	}

	private AlertDialog longPress(int position) {
		// performLongClick returns true only when a listener took it, and the menu it opens is
		// then the latest dialog.
		assertTrue(row(position).performLongClick());
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private List<String> items(AlertDialog menu) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			out.add(menu.getListView().getAdapter().getItem(i).toString());
		return out;
	}

	private void pick(int position, String label) {
		AlertDialog menu = longPress(position);
		ListView list = menu.getListView();
		// The label's index in the menu picks the item, so tests name items by text, not by
		// position.
		shadowOf(list).performItemClick(items(menu).indexOf(label));
		ShadowLooper.idleMainLooper();
	}

	private String sharedText() {
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	// Opens Track info: a progress dialog shows while the info is read, then it is removed and the
	// info dialog (null when none) shows. Robolectric's removeDialog forgets a dialog without
	// closing it, and its showDialog prepares a dialog only when it creates it.
	private Dialog trackInfo(int position) throws Exception {
		List<Runnable> background = new ArrayList<>();
		// AsyncTasks now queue into background instead of running, so the progress dialog is
		// visible before any info is read.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// Only dialogs shown after this count are searched for the progress dialog.
		int before = ShadowDialog.getShownDialogs().size();
		pick(position, "Track info");
		boolean progress = false;
		for (Dialog d : ShadowDialog.getShownDialogs().subList(before, ShadowDialog.getShownDialogs().size()))
			progress |= d instanceof ProgressDialog;
		assertTrue(progress);
		for (Runnable task : background)
			task.run();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(controller.get()).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		// The long-press menu and the progress dialog are not support AlertDialogs, so when no
		// info dialog appeared the result is null.
		return info instanceof android.support.v7.app.AlertDialog ? info : null;
	}

	@Test
	public void opensWithToolbarTitleRowsAndToolbarColouredControls() throws Exception {
		Audio617798 activity = open(Audio617798.class);
		ActionBar bar = activity.getSupportActionBar();
		assertEquals("Audio", bar.getTitle());
		// The up flag masked out must be 0, so the screen shows no back arrow.
		assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		View controls = activity.findViewById(R.id.music_controls);
		// The control bar background is the opaque colour 0xFF3F51B5, and the title over it is
		// opaque white.
		assertEquals(0xFF3F51B5, ((ColorDrawable) controls.getBackground()).getColor());
		assertEquals(0xFFFFFFFF, text(controls, R.id.track_title).getCurrentTextColor());
		assertEquals(2, adapter().getItemCount());
		assertEquals("Morning Tone", text(row(0), R.id.title).getText().toString());
		assertEquals("A short rising tone", text(row(0), R.id.description).getText().toString());
		assertEquals("Evening Tone", text(row(1), R.id.title).getText().toString());
	}

	@Test
	public void audio550588OpensAsTheSameScreen() throws Exception {
		// The Audio550588 activity must give the same title and rows, checked on the second row's
		// description.
		Audio617798 activity = open(Audio550588.class);
		assertEquals("Audio", activity.getSupportActionBar().getTitle());
		assertEquals("A short falling tone", text(row(1), R.id.description).getText().toString());
	}

	@Test
	public void tapPlaysTheTrackAndMarksItCurrent() throws Exception {
		open(Audio617798.class);
		started.clear();
		row(1).performClick();
		step();
		// step appends in start order, so the last recorded intent is the play request the tap
		// caused.
		Intent play = started.get(started.size() - 1);
		assertEquals("com.dj.musik.remix.munduralon.viral.mothere.audio.action.START", play.getAction());
		assertEquals(1, play.getIntExtra("com.dj.musik.remix.munduralon.viral.mothere.extra.TRACK_INDEX", -1));
		assertEquals(Typeface.BOLD, text(row(1), R.id.title).getTypeface().getStyle());
		// A row's typeface can be null, so the check accepts either null or non-bold for the row
		// not playing.
		assertFalse(text(row(0), R.id.title).getTypeface() != null && text(row(0), R.id.title).getTypeface().isBold());
	}

	@Test
	public void longPressMenuOffersRingtoneOnlyWithAPhone() throws Exception {
		open(Audio617798.class);
		AlertDialog menu = longPress(0);
		assertEquals("Morning Tone", shadowOf(menu).getTitle().toString());
		assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]", items(menu).toString());
		menu.dismiss();
		// With no phone the ringtone entry is dropped and the other four keep their order.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertEquals("[Track info, Set as notification sound, Set as alarm sound, Share]", items(longPress(1)).toString());
	}

	@Test
	public void shareFromContextMenuLeavesOutEmptyParts() throws Exception {
		open(Audio617798.class);
		pick(0, "Share");
		// Artist, year and album are empty on the shipped track, so no parentheses follow the
		// title. Setting artist Ann and year 1999 gives "(Ann, 1999)". Adding album Dusk puts it
		// first, and source URL appends the address after a space.
		assertEquals("Listening to Morning Tone", sharedText());
		AudioItem item = adapter().getItem(1);
		item.artist = "Ann";
		item.year = "1999";
		pick(1, "Share");
		assertEquals("Listening to Evening Tone (Ann, 1999)", sharedText());
		item.album = "Dusk";
		item.source = AudioItem.Source.URL;
		item.url = "http://localhost/evening.mp3";
		pick(1, "Share");
		assertEquals("Listening to Evening Tone (Dusk, Ann, 1999) http://localhost/evening.mp3", sharedText());
	}

	@Test
	public void optionsShareUsesCurrentTrackElseLabel() throws Exception {
		Audio617798 activity = open(Audio617798.class);
		shadowOf(activity).clickMenuItem(R.id.share);
		// With no current track, the text falls back to the label "Musik Remix".
		assertEquals("Listening to Musik Remix", sharedText());
		row(1).performClick();
		step();
		shadowOf(activity).clickMenuItem(R.id.share);
		assertEquals("Listening to Evening Tone", sharedText());
	}

	// The list is laid out 10 px tall, so only the row it scrolls to is the first one seen.
	private int goToCurrentTrack() {
		// Resetting toasts first means any toast read afterwards came from this menu click.
		ShadowToast.reset();
		shadowOf(controller.get()).clickMenuItem(R.id.goto_current_track);
		RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 10);
		return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
	}

	@Test
	public void goToCurrentTrackScrollsToThePlayingRowElseToasts() throws Exception {
		// Every data source is a 10 s track that prepares in 0 ms, so the player can be playing
		// right after one idle.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		open(Audio617798.class);
		assertEquals(0, goToCurrentTrack());
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		row(1).performClick();
		step();
		AudioService player = (AudioService) service(AudioService.class.getName());
		// step only recorded the play intent; handing it to the bound service makes the player
		// really start track 1.
		player.onStartCommand(started.get(started.size() - 1), 0, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, goToCurrentTrack());
		assertEquals(0, ShadowToast.shownToastCount());
		// getStopAction supplies the stop intent's action, after which nothing counts as playing
		// again.
		player.onStartCommand(new Intent(player.getStopAction(), null, app, AudioService.class), 0, 1);
		ShadowLooper.idleMainLooper();
		goToCurrentTrack();
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfPackagedTrackHidesEmptyPartsAndKeepsScrollOnRotation() throws Exception {
		// Each descriptor becomes the key "asset@" plus its offset, so the key built here equals
		// the one from the screen's own open of the asset, and the metadata is found.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "morning_tone.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		open(Audio617798.class);
		StringBuilder longText = new StringBuilder("Rising");
		// Eighty one lines make the description taller than the scroll view, so a scroll of 120 px
		// can take effect.
		for (int i = 0; i < 80; i++)
			longText.append("\nline ").append(i);
		adapter().getItem(0).description = longText.toString();

		Dialog info = trackInfo(0);
		assertEquals("Sunrise", text(info.getWindow().getDecorView(), R.id.title_text).getText().toString());
		assertEquals("Ann", text(info.getWindow().getDecorView(), R.id.artist_text).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("2001", text(info.getWindow().getDecorView(), R.id.year_text).getText().toString());
		assertEquals(longText.toString(), text(info.getWindow().getDecorView(), R.id.description_text).getText().toString());

		// The scroll is set before recreating so the restored dialog can be checked for the same
		// offset.
		info.findViewById(R.id.scrollview).scrollTo(0, 120);
		controller.recreate();
		step();
		// Robolectric does not bring back managed dialogs after a rotation; the platform does.
		controller.get().showDialog(Audio617798.TRACK_INFO_DIALOG_ID);
		ShadowLooper.idleMainLooper();
		Dialog restored = ShadowDialog.getLatestDialog();
		// A new dialog object after recreation, filled with the same info and scroll position.
		assertNotSame(info, restored);
		assertEquals("Sunrise", text(restored.getWindow().getDecorView(), R.id.title_text).getText().toString());
		assertEquals(120, restored.findViewById(R.id.scrollview).getScrollY());
	}

	@Test
	public void nothingReadableClosesProgressAndToasts() throws Exception {
		open(Audio617798.class);
		// The shipped track has no metadata, so nothing is readable; a missing file gives the same
		// toast.
		assertNull(trackInfo(0));
		assertEquals("No track info is available", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		adapter().getItem(1).url = "missing.wav";
		assertNull(trackInfo(1));
		assertEquals("No track info is available", ShadowToast.getTextOfLatestToast());
	}

	// A stream server on this machine whose status page is the page field.
	private String serve(AtomicInteger requests) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			requests.incrementAndGet();
			byte[] body = page.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		servers.add(server);
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void liveStreamStatusPageFillsStreamDetails() throws Exception {
		open(Audio617798.class);
		AudioItem item = adapter().getItem(0);
		item.source = AudioItem.Source.LIVE;
		item.url = serve(new AtomicInteger());
		// Read from the expected text: 5 listeners, status 1 for Online, peak 9, max 100, 4
		// unique, 128 kbps, then the song, with &amp; unescaped.
		page = "<html><body>5,1,9,100,4,128,Song &amp; Artist</body></html>";
		Dialog info = trackInfo(0);
		assertEquals("Morning Tone\n\nSong & Artist", text(info.getWindow().getDecorView(), R.id.title_text).getText().toString());
		assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 100\nBitrate: 128 kbps", text(info.getWindow().getDecorView(), R.id.shoutcast_text).getText().toString());
		// Status 0 reads as Offline, and an empty song leaves the title as the track name alone.
		page = "<html><body>0,0,9,100,0,64,</body></html>";
		controller.get().removeDialog(Audio617798.TRACK_INFO_DIALOG_ID); // so Robolectric prepares it again
		info = trackInfo(0);
		assertEquals("Morning Tone", text(info.getWindow().getDecorView(), R.id.title_text).getText().toString());
		assertTrue(text(info.getWindow().getDecorView(), R.id.shoutcast_text).getText().toString().startsWith("Offline\nListeners: 0 (0 unique)"));
	}

	@Test
	public void unreadableStatusPageIsRememberedAndTrackShowsWithoutStreamDetails() throws Exception {
		open(Audio617798.class);
		AudioItem item = adapter().getItem(0);
		item.source = AudioItem.Source.LIVE;
		AtomicInteger requests = new AtomicInteger();
		item.url = serve(requests);
		// A page without the comma-separated fields cannot be read.
		page = "<html><body>Server is busy</body></html>";
		Dialog info = trackInfo(0);
		assertEquals("Morning Tone", text(info.getWindow().getDecorView(), R.id.title_text).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals(item.url, controller.get().lastBadStreamUrl);
		trackInfo(0);
		// The second track info request skips the remembered bad address, so the server still saw
		// only one request.
		assertEquals(1, requests.get());
	}
}
