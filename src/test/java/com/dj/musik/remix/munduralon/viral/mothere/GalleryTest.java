/*
 * Drives the gallery screen under Robolectric and checks what the user sees and what leaves the
 * app: thumbnails fetched through the shared ImageCache into a grid whose column count follows the
 * display, a tap that opens the full photo in Gallery225031_Content, and long-press menu entries
 * that save a wallpaper copy or share the photo through the app's asset provider. setUp resets the
 * cache singleton and the media provider before each test. The helpers open the activity, wait out
 * background loads by polling an ImageView's tag, and read assets or saved files back as bytes for
 * exact comparison. Tests that change permissions, storage state or display qualifiers do so
 * before opening the screen they check.
 */
package com.dj.musik.remix.munduralon.viral.mothere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.*;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.view.View.*;
import android.widget.*;
import java.io.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder prefix shared by thumbnails and full photos; cache keys in cached() and the
     * expected share URI are both built by prepending it to a file name.
     */
    private static final String DIR = "Gallery225031/gallery_992976_245788_225031/";
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts with an empty cache.
        ReflectionHelpers.setStaticField(ImageCache.class, "instance", null);
        // Robolectric's fake MediaProvider follows scoped storage and refuses the "_data" column
        // this app writes; without it the resolver records the insert as the legacy provider took it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    private static Gallery225031 openGallery() {
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs posted layout work, so the grid has its child cells before a test reads them.
        Gallery225031 gallery = Robolectric.buildActivity(Gallery225031.class).setup().get();
        ShadowLooper.idleMainLooper();
        return gallery;
    }

    private static RecyclerView grid(Gallery225031 gallery) {
        return (RecyclerView) gallery.findViewById(R.id.recycler);
    }

    private static void awaitLoad(ImageView view) throws InterruptedException {
        // Polls at most 500 times with a 10 ms sleep, about five seconds, letting background
        // decoding finish and post its result; a null tag is taken as the sign the load is done.
        // If it never clears, the assertion fails with "still loading" instead of the test reading
        // a placeholder.
        for (int i = 0; i < 500 && view.getTag() != null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNull("still loading", view.getTag());
    }

    // Long-presses a cell and picks an entry of its context menu (0 wallpaper, 1 share).
    private static void longPress(Gallery225031 gallery, int position, int entry) {
        // findViewByPosition gives null for a position that is not laid out; all three photos are
        // on screen here, so positions 0 to 2 are safe to press.
        grid(gallery).getLayoutManager().findViewByPosition(position).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        // Runs the work the menu click posted (permission request, file copy, chooser) before the
        // caller asserts on it.
        ShadowLooper.idleMainLooper();
    }

    private Drawable cached(String name) {
        // The result is compared by identity with what the screen shows, so these checks rely on
        // the cache handing back the very drawable it gave the screen rather than a new decode.
        return ImageCache.getInstance(app).getBitmap(DIR + name, new ImageLoadTask(new ImageView(app), DIR + name));
    }

    private byte[] asset(String name) throws Exception {
        return read(app.getAssets().open(DIR + name));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until -1 and writes each chunk with its own count n, since a read may fill only
        // part of the buffer.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static File saved(String name) {
        // Wallpaper copies are expected in a named subfolder of the public Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DJ MUNDUR ALON-ALON MP3/" + name);
    }

    private static Intent chosen(Intent chooser) {
        // The screen starts a chooser; this checks that and unwraps EXTRA_INTENT, the intent the
        // chosen app would get.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void gridShowsEachThumbnailThroughTheCache() throws Exception {
        Gallery225031 gallery = openGallery();
        RecyclerView grid = grid(gallery);
        // Three photos, all laid out at the default qualifiers, so every cell is a child of the
        // grid.
        assertEquals(3, grid.getChildCount());
        for (int i = 0; i < 3; i++) {
            View cell = grid.getChildAt(i);
            ImageView thumbnail = (ImageView) cell.findViewById(R.id.thumbnail);
            awaitLoad(thumbnail);
            BitmapDrawable shown = (BitmapDrawable) thumbnail.getDrawable();
            // File names count from 1 while positions count from 0: cell 0 shows thumb_1.jpg.
            assertSame(cached("thumb_" + (i + 1) + ".jpg"), shown);
            assertEquals(96, shown.getBitmap().getWidth());
            // 4 dp of spacing: 2 px on each side of every cell at mdpi.
            assertEquals(2, grid.getLayoutManager().getLeftDecorationWidth(cell));
            assertEquals(2, grid.getLayoutManager().getBottomDecorationHeight(cell));
        }
        // A second bind finds the image in the cache and shows it at once.
        ImageView first = (ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail);
        Drawable before = first.getDrawable();
        // Clears the drawable so the check below can only pass if the rebind sets it again.
        first.setImageDrawable(null);
        grid.getAdapter().onBindViewHolder((Gallery225031.GalleryAdapter.ThumbnailHolder) grid.getChildViewHolder(grid.getChildAt(0)), 0);
        assertSame(before, first.getDrawable());
        // A null tag straight after binding shows no load was started for a cached image.
        assertNull(first.getTag());
    }

    @Test
    public void columnCountFollowsTheDisplay() {
        // 320x470 px: a third of the short side is 106, 320/106 leaves a remainder, so 4 columns of 80.
        assertColumns(4, 80, 4);
        // 1920x1080: 5.33 columns of 360 round up to 6 of 320.
        RuntimeEnvironment.setQualifiers("w640dp-h360dp-xxhdpi");
        // At xxhdpi 4 dp is 12 px, the gap checked between neighbouring cells; at the default mdpi
        // it is 4 px, 2 on each cell.
        assertColumns(6, 320, 12);
        // 1080x1920: exactly 3 columns of 360.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi");
        assertColumns(3, 360, 12);
    }

    // Neighbouring cells are a whole gap apart and each cell ends inside its own column.
    private static void assertColumns(int columns, int size, int gap) {
        // A new gallery on every call, so the qualifiers set just before take effect.
        RecyclerView grid = grid(openGallery());
        assertEquals(columns, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(size, grid.getChildAt(0).findViewById(R.id.thumbnail).getLayoutParams().width);
        for (int i = 0; i < 3; i++) {
            // Integer division gives each column's right edge; for 4 columns in 320 px, cells 0 to
            // 2 must end by 80, 160 and 240. A cell may be narrower than its column but may not
            // spill into the next.
            assertTrue(grid.getChildAt(i).getRight() <= grid.getWidth() * (i + 1) / columns);
        }
        // The gap is the right decoration of cell 0 plus the left decoration of cell 1.
        assertEquals(gap, grid.getChildAt(1).getLeft() - grid.getChildAt(0).getRight());
    }

    @Test
    public void tapOpensThePhotoOnItsOwnScreen() throws Exception {
        Gallery225031 gallery = openGallery();
        // Position 1 is the second photo, so the content screen is expected to show photo_2.jpg.
        grid(gallery).getChildAt(1).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery225031_Content.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index_position", -1));

        // Built from the very intent the gallery started, so index_position is read as the app
        // reads it.
        Gallery225031_Content content = Robolectric.buildActivity(Gallery225031_Content.class, intent).setup().get();
        ImageView photo = (ImageView) content.findViewById(R.id.photo);
        awaitLoad(photo);
        BitmapDrawable shown = (BitmapDrawable) photo.getDrawable();
        assertSame(cached("photo_2.jpg"), shown);
        assertEquals(480, shown.getBitmap().getWidth());
        assertEquals(640, shown.getBitmap().getHeight());
        // Keeps its 3:4 shape inside the 320x414 left under the toolbar.
        assertEquals(311, photo.getWidth());
        assertEquals(414, photo.getHeight());
    }

    @Test
    public void setAsWallpaperSavesACopyAndOffersIt() throws Exception {
        // With the permission granted before opening, the long-press goes straight to copying
        // without a request.
        shadowOf(app).grantPermissions(WRITE);
        Gallery225031 gallery = openGallery();
        longPress(gallery, 0, 0);

        // The first copy keeps the plain name wallpaper.jpg.
        File copy = saved("wallpaper.jpg");
        assertArrayEquals(asset("photo_1.jpg"), read(new FileInputStream(copy)));
        // The copy is registered with the media store through the "_data" column; the provider
        // change in setUp is what lets this insert be recorded.
        assertEquals(copy.getAbsolutePath(), shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues().get("_data"));
        // The copy is offered as ATTACH_DATA inside a chooser, pointing at a media-store content
        // URI and not at the file path.
        Intent attach = chosen(shadowOf(gallery).getNextStartedActivity());
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
    }

    @Test
    public void wallpaperCopiesGetUniqueNames() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        Gallery225031 gallery = openGallery();
        longPress(gallery, 0, 0);
        // Each save into the same folder gets the next number suffix counting from 1, so the third
        // copy is wallpaper2.jpg; positions 0 to 2 map to photo_1 to photo_3.
        longPress(gallery, 1, 0);
        longPress(gallery, 2, 0);
        assertArrayEquals(asset("photo_1.jpg"), read(new FileInputStream(saved("wallpaper.jpg"))));
        assertArrayEquals(asset("photo_2.jpg"), read(new FileInputStream(saved("wallpaper1.jpg"))));
        assertArrayEquals(asset("photo_3.jpg"), read(new FileInputStream(saved("wallpaper2.jpg"))));
    }

    // Robolectric's own WallpaperManager shadow names a class SDK 35 lacks; this one keeps what is set.
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * Static so the test can read the bitmap after the screen's call; it is not reset between
         * tests.
         */
        static Bitmap wallpaper;

        @Implementation
        protected int setStream(InputStream stream, Rect hint, boolean backup, int which) {
            // Decodes the stream the app passes to WallpaperManager so its pixel size can be
            // checked.
            wallpaper = BitmapFactory.decodeStream(stream);
            return 1;
        }
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void withNoAppForTheChooserTheWallpaperIsSetDirectly() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so the
        // chooser path can fail as it would on a device.
        shadowOf(app).checkActivities(true);
        Gallery225031 gallery = openGallery();

        // Shared storage gone: the picker cannot list the copy, so WallpaperManager takes the photo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        longPress(gallery, 2, 0);
        // photo_3 is 600 px wide: the full photo, not the 96 px thumbnail, is what gets set.
        assertEquals(600, WallpaperShadow.wallpaper.getWidth());
        // No toast yet: the success message waits for the wallpaper-changed broadcast.
        assertEquals(0, ShadowToast.shownToastCount());
        // The shadow sends no broadcast of its own, so the test sends it and idles to deliver it.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        // A later change made by another app brings no second toast.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        ShadowLooper.idleMainLooper();
        // The count stays at 1: only the first change after the screen's own set brings the toast.
        assertEquals(1, ShadowToast.shownToastCount());

        // Storage mounted and a wallpaper picker installed: the picker opens instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ComponentName picker = new ComponentName("picker", "picker.Pick");
        // An activity with a DEFAULT-category filter for SET_WALLPAPER lets intent resolution find
        // a picker.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        longPress(gallery, 0, 0);
        // With a picker installed, SET_WALLPAPER is started directly, not wrapped in a chooser.
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutStoragePermissionItIsAskedFirst() {
        Gallery225031 gallery = openGallery();
        longPress(gallery, 0, 0);
        // The request uses code 2, the code the result callbacks below must pass back.
        assertArrayEquals(new String[]{WRITE}, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Robolectric records the permission request as a started activity; taking it here also
        // empties the queue, so the null check after the denial sees only what the denial started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());
        // Refused: nothing happens. Granted: the wallpaper goes on.
        gallery.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
        shadowOf(app).grantPermissions(WRITE);
        // The grant is also recorded on the app, matching what a real grant would leave behind.
        gallery.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen(shadowOf(gallery).getNextStartedActivity()).getAction());

        // Once refused, the rationale comes first: Cancel asks nothing, OK asks again.
        shadowOf(app).denyPermissions(WRITE);
        // Denied with the rationale flag set, the next long-press shows the explanation dialog
        // before any request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        // A new screen, so its last requested permission starts as null.
        Gallery225031 second = openGallery();
        longPress(second, 1, 0);
        answerRationale(AlertDialog.BUTTON_NEGATIVE);
        // Still null: Cancel closed the rationale without asking.
        assertNull(shadowOf(second).getLastRequestedPermission());
        longPress(second, 1, 0);
        answerRationale(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(second).getLastRequestedPermission().requestCode);
    }

    private static void answerRationale(int button) {
        // The rationale is a support-library AlertDialog, so it is fetched through ShadowDialog;
        // longPress uses ShadowAlertDialog for the framework list dialog.
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shareHandsOutThePhotoThroughTheAssetProvider() throws Exception {
        // No storage permission is granted: sharing reads the asset through the app's own
        // provider.
        Gallery225031 gallery = openGallery();
        longPress(gallery, 1, 1);
        Intent send = chosen(shadowOf(gallery).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // After the provider authority, the URI path is the asset path itself.
        assertEquals("content://com.dj.musik.remix.munduralon.viral.mothere.provider.FileAssetProvider/" + DIR + "photo_2.jpg", stream.toString());
        assertEquals("image/jpeg", app.getContentResolver().getType(stream));
        byte[] photo = asset("photo_2.jpg");
        assertArrayEquals(photo, read(app.getContentResolver().openInputStream(stream)));
        // A query with a null projection still yields display name and size, the OpenableColumns a
        // receiving app reads.
        Cursor info = app.getContentResolver().query(stream, null, null, null, null);
        assertTrue(info.moveToFirst());
        assertEquals("photo_2.jpg", info.getString(info.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(photo.length, info.getLong(info.getColumnIndex(OpenableColumns.SIZE)));
    }

    @Test
    public void aspectRatioImageViewMeasuring() {
        // A 600x400 drawable, a 3:2 ratio, used by every case below.
        ShapeDrawable landscape = new ShapeDrawable();
        landscape.setIntrinsicWidth(600);
        landscape.setIntrinsicHeight(400);
        // Fit width: the height follows the ratio.
        assertMeasured(view("fitWidth", null, landscape), 300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST, 300, 200);
        // Fit height: the width follows the ratio.
        assertMeasured(view("fitHeight", null, landscape), 1000, MeasureSpec.AT_MOST, 200, MeasureSpec.EXACTLY, 300, 200);
        // Both: fits inside both bounds, padding kept around the content.
        AspectRatioImageView both = view("fitWidth|fitHeight", null, landscape);
        both.setPadding(10, 10, 10, 10);
        // Content room is 280x80 after padding; 80 high gives 120 wide at 3:2, which fits, so
        // 140x100 with padding.
        assertMeasured(both, 300, MeasureSpec.EXACTLY, 100, MeasureSpec.EXACTLY, 140, 100);
        // Capped by the named ancestor: 400 * 0.5 - 20 padding leaves 180 wide, so 120 high.
        AspectRatioImageView capped = view("fitWidth", "0.5", landscape);
        capped.setPadding(10, 10, 10, 10);
        // The exact 1000 spec stays the measured width; only the height follows the capped 180:
        // 120 plus 20 padding is 140. With a 100 spec, 80 content width gives 53 high, 73 with
        // padding.
        assertMeasured(capped, 1000, MeasureSpec.EXACTLY, 2000, MeasureSpec.AT_MOST, 1000, 140);
        // The cap only shrinks: a narrower spec wins.
        assertMeasured(capped, 100, MeasureSpec.EXACTLY, 2000, MeasureSpec.AT_MOST, 100, 73);
        // In a window with no ancestor of that id, there is no cap.
        ((View) capped.getParent()).setId(View.NO_ID);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView((View) capped.getParent());
        // No cap: 980 content width gives 653 high at 3:2, plus 20 padding is 673.
        assertMeasured(capped, 1000, MeasureSpec.EXACTLY, 2000, MeasureSpec.AT_MOST, 1000, 673);
    }

    private AspectRatioImageView view(String mode, String widthRatio, ShapeDrawable drawable) {
        // widthRatio and parentViewId are always added together, pointing the cap at the frame
        // built below.
        org.robolectric.android.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, mode);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentViewId, "@id/photo_frame");
        }
        AspectRatioImageView view = new AspectRatioImageView(app, attrs.build());
        view.setImageDrawable(drawable);
        // The frame's layout params make it 400 wide, the width the 0.5 ratio is applied to.
        FrameLayout frame = new FrameLayout(app);
        frame.setId(R.id.photo_frame);
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        frame.addView(view);
        return view;
    }

    private static void assertMeasured(View view, int width, int widthMode, int height, int heightMode, int expectedWidth, int expectedHeight) {
        view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
        assertEquals(expectedWidth, view.getMeasuredWidth());
        assertEquals(expectedHeight, view.getMeasuredHeight());
    }
}
