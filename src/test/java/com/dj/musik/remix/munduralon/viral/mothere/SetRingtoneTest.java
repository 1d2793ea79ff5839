/*
 * Drives the ringtone, notification and alarm context-menu actions of the Audio617798 screen with
 * Robolectric and checks what each one leads to: the SetRingtoneService intent it starts, a
 * write-settings or storage-permission prompt, or a refusal toast. setUp() mounts storage, grants
 * the storage permission, binds the screen's services and records local broadcasts in heard. Each
 * test calls open(), which sets the controller that tearDown() needs. started() drains the queue
 * of started services, running playlist-manager intents inline and returning the last ringtone
 * intent. run() then executes that intent so that assertDefault() can inspect the resulting
 * MediaStore default.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.google.common.io.ByteStreams;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.app.AppOpsManager.*;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio screen's ringtone, notification and alarm actions. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    /**
     * The broadcast actions and intent extras of the service all start with prefix S.
     */
    private static final String P = "com.dj.musik.remix.munduralon.viral.mothere.";
    private static final String S = P + "SetRingtoneService.";
    /**
     * Asset folder that holds the track files; assertDefault compares its bytes with the stored
     * copy.
     */
    private static final String FOLDER = "Audio617798/playlist_992976_245788_617798";
    private static final String STORAGE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * These four arrays share the type index t: 0 is ringtone, 1 is notification, 2 is alarm, and
     * the context-menu group id for type t is t + 1.
     */
    private static final int[] TYPES = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    private static final String[] FLAGS = {"is_ringtone", "is_notification", "is_alarm"};
    private static final String[] DIRS = {"Ringtones", "Notifications", "Alarms"};
    private static final int[] LABELS = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Received action names with prefix S cut off, for example "RINGTONE_SET".
     */
    private final ArrayList<String> heard = new ArrayList<>();
    private ActivityController<Audio617798> controller;
    private Audio617798 screen;
    private Audio617798_PlaylistManager manager;

    @Before
    public void setUp() {
        // The default state lets every request through; tests deny the permission, unmount storage
        // or block write settings to reach the other branches.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        // Created directly so that started() can feed its intents to this instance's
        // onHandleIntent.
        manager = Robolectric.buildService(Audio617798_PlaylistManager.class).create().get();
        // Makes bindService for each intent connect to the binder of a really created service
        // instance.
        bind(new Intent(P + "audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Leaves only the action suffix so lists of results read plainly.
            heard.add(intent.getAction().substring(S.length()));
        }
    };

    @After
    public void tearDown() {
        // Shuts the screen down in lifecycle order; this throws if a test never called open().
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void bind(Intent i, Class<? extends android.app.Service> c) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, i.getComponent(), Robolectric.buildService(c).create().get().onBind(i));
    }

    private void canWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the write-settings check fail, and MODE_ALLOWED makes it pass.
        shadowOf(app.getSystemService(android.app.AppOpsManager.class))
                .setMode(OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), allowed ? MODE_ALLOWED : MODE_ERRORED);
    }

    private void open() {
        // setup() takes the screen through create, start and resume; started() then runs the
        // playlist work queued while it opened.
        screen = (controller = Robolectric.buildActivity(Audio617798.class).setup()).get();
        started();
    }

    /** Runs the playlist manager's work; returns the ringtone intent. */
    private Intent started() {
        Intent ringtone = null;
        // Posted work is run first so that any service start it makes is in the queue.
        ShadowLooper.idleMainLooper();
        // Loops until the queue is empty; each manager intent is handled inline and the looper
        // idled again, since handling one may start more services; any other services are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().endsWith("PlaylistManager")) {
                manager.onHandleIntent(i);
                ShadowLooper.idleMainLooper();
            } else if (i.getComponent().getClassName().endsWith("SetRingtoneService"))
                ringtone = i;
        }
        // Null when nothing asked for a ringtone, which is how the tests see a request that was
        // refused or held back.
        return ringtone;
    }

    private Intent select(int group, int position) {
        // The item id is the track position and the group id picks the type, as the screen reads
        // them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        return started();
    }

    /** A button; 0 dismisses. */
    private void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Button 0 cancels the dialog, as dismissing it would, rather than pressing a button.
        if (button == 0)
            dialog.cancel();
        else
            dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The system's answer. */
    private void answer(int code, int result) {
        // Checks that the permission request used the expected code, then returns the system's
        // grant or denial for the storage permission through the activity result.
        assertEquals(code, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String track(int res, int position) {
        return app.getResources().getStringArray(res)[position];
    }

    private void assertStarts(Intent intent, int type, int position) {
        assertEquals(type, intent.getIntExtra(S + "RINGTONE_TYPE", -1));
        // The item carried by the intent must be the chosen track's file.
        assertEquals(track(R.array.Audio617798_track_files, position), ((AudioItem) intent.getParcelableExtra(S + "AUDIO_ITEM")).url);
    }

    /** The default is the track's MediaStore entry for this type. */
    private void assertDefault(int t, int position) throws Exception {
        // Checks the title, the relative_path folder for the type, that exactly the flag for type
        // t is 1 while the other two are 0, and that the stored file has the same bytes as the
        // asset.
        Cursor c = app.getContentResolver().query(getActualDefaultRingtoneUri(app, TYPES[t]), null, null, null, null);
        c.moveToFirst();
        assertEquals(track(R.array.Audio617798_track_titles, position), c.getString(c.getColumnIndex("title")));
        assertEquals(DIRS[t] + "/", c.getString(c.getColumnIndex("relative_path")));
        for (int f = 0; f < 3; f++)
            assertEquals(f == t ? 1 : 0, c.getInt(c.getColumnIndex(FLAGS[f])));
        assertArrayEquals(ByteStreams.toByteArray(app.getAssets().open(FOLDER + "/" + track(R.array.Audio617798_track_files, position))),
                Files.readAllBytes(Paths.get(c.getString(c.getColumnIndex("_data")))));
        c.close();
    }

    private void run(Intent intent) {
        // Runs the service synchronously; idling then delivers its local broadcast to the
        // receiver.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setsEachTypeToTheChosenTrack() throws Exception {
        open();
        // Three types with two tracks each, so six successful sets and six RINGTONE_SET
        // broadcasts.
        for (int t = 0; t < 3; t++)
            for (int i = 0; i < 2; i++) {
                Intent intent = select(t + 1, i);
                assertStarts(intent, TYPES[t], i);
                run(intent);
                assertDefault(t, i);
            }
        assertEquals(Collections.nCopies(6, "RINGTONE_SET"), heard);
    }

    @Test
    public void reportsAnUnreadableTrack() {
        open();
        // The chosen item is swapped for an asset that is not in the folder, so the service
        // reports ERROR and the alarm default is still unset.
        run(select(3, 0).putExtra(S + "AUDIO_ITEM", new AudioItem("missing.wav", "", "", AudioItem.Source.ASSET)));
        assertEquals("[ERROR]", heard.toString());
        assertNull(getActualDefaultRingtoneUri(app, TYPES[2]));
    }

    @Test
    public void writeSettingsDialogOpensSettingsOrClearsTheRequest() {
        canWriteSettings(false);
        open();
        // Without write-settings access nothing starts and a dialog shows; its positive button
        // opens the system write-settings screen for this package.
        assertNull(select(2, 1));
        click(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        canWriteSettings(true);
        // Once access is granted and the settings screen returns, the held request (notification,
        // track 1) starts.
        shadowOf(screen).receiveResult(settings.intent, RESULT_OK, null);
        assertStarts(started(), TYPES[1], 1);

        // Positive, negative and dismiss in turn: only the positive button opens settings, and
        // after any of them, even with access granted and a further activity result, the held
        // request is gone and nothing starts.
        for (int button : new int[]{BUTTON_POSITIVE, BUTTON_NEGATIVE, 0}) {
            canWriteSettings(false);
            select(3, 0);
            click(button);
            settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(button == BUTTON_POSITIVE, settings != null);
            if (settings != null)
                shadowOf(screen).receiveResult(settings.intent, RESULT_CANCELED, null);
            canWriteSettings(true);
            screen.onActivityResult(50, RESULT_OK, null);
            assertNull(started());
        }
    }

    @Test
    public void storageRequestUsesTheTypeCodeAndAnswerStartsIt() {
        shadowOf(app).denyPermissions(STORAGE);
        open();
        // The storage request uses the menu group (t + 1) as its request code, and a granted
        // answer starts the held type and track.
        for (int t = 0; t < 3; t++) {
            assertNull(select(t + 1, 1));
            answer(t + 1, PERMISSION_GRANTED);
            assertStarts(started(), TYPES[t], 1);
        }
        // A denied answer starts nothing.
        select(2, 0);
        answer(2, PERMISSION_DENIED);
        assertNull(started());
    }

    @Test
    public void storageRationaleComesBeforeTheRequest() {
        shadowOf(app).denyPermissions(STORAGE);
        // When a rationale is due, the screen shows its dialog first and makes no permission
        // request until the positive button is pressed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        open();
        assertNull(select(3, 1));
        assertNull(shadowOf(screen).getLastRequestedPermission());
        click(BUTTON_POSITIVE);
        answer(3, PERMISSION_GRANTED);
        assertStarts(started(), TYPES[2], 1);
    }

    @Test
    public void refusesALiveStreamNamingTheType() throws Exception {
        // A one-item live list is written before open(), and the test expects the screen to use
        // it, so track 0 is the live stream.
        Playlist live = new Playlist.PlaylistBuilder(P + "Audio617798", "live").addTracks(new String[]{"http://localhost/live"}, null, null, new String[]{"live"}).build();
        new Playlist.PlaylistFileTask(live).write(app, "Audio617798_playlist.json");
        open();
        for (int t = 0; t < 3; t++) {
            assertNull(select(t + 1, 0));
            assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(LABELS[t])), toast());
        }
    }

    @Test
    public void refusesWithoutExternalStorage() {
        open();
        // Storage is unmounted only after open(), so the screen loads normally and the refusal
        // comes at selection time.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (int t = 0; t < 3; t++) {
            assertNull(select(t + 1, 1));
            assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(LABELS[t])), toast());
        }
    }

    @Test
    public void refusesARingtoneWithNoPhone() {
        open();
        // With no phone, only the ringtone is refused, with its own message, while a notification
        // on the same track still starts.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(select(1, 0));
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), toast());
        assertStarts(select(2, 0), TYPES[1], 0);
    }
}
