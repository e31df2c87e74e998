/*
 * Exercises the gallery grid (Gallary) and the photo pager (Photo_Activity) on real files written
 * into Pictures/<folder_name> under an external storage root redirected on the host. capture
 * writes the files with spaced modification times and reloads the GalleryManager singleton, which
 * the grid, the pager and the camera screens read, so positions in a test follow from its file
 * names and their order. Helpers find the current pager page, dispatch touches, measure the shown
 * photo and run the delete dialog. setUp resets the storage root and FileProvider's root cache
 * before each test, and closeWindows removes every window after it.
 */
package com.evsania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import gallery.GalleryManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Issue 6: the gallery grid and photo pager on files in the capture folder. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The capture folder, Pictures/<folder_name> under the public external storage.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            app.getString(R.string.folder_name));
    private final GalleryManager gallery = GalleryManager.getInstance();

    /** As on a phone, Pictures/ lies in the external storage; FileProvider forgets older roots. */
    @Before
    public void setUp() throws Exception {
        // Two parents up from the folder is the storage root: for <root>/Pictures/<name> this sets
        // <root>.
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().getParentFile().toPath());
        // sCache is a private static field read by reflection, so its name must match
        // FileProvider's own; emptying it makes the provider resolve its paths against the root
        // just set.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Files, oldest first, loaded as the camera screens do. */
    private File[] capture(String... names) throws Exception {
        // Each file holds the single byte 1, which the share and play checks read back through a
        // content URI.
        folder.mkdirs();
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new File(folder, names[i]);
            Files.write(files[i].toPath(), new byte[]{1});
            // Modification times are one minute apart by index, so each later name is newer than
            // every name before it.
            files[i].setLastModified(1600000000000L + 60000L * i);
        }
        // The manager is reloaded only after every file is written and dated.
        gallery.loadItems();
        return files;
    }

    /** Newest first: c.jpg, d.mp4, b.png, a.jpg; the newest file is no capture. */
    private File[] fourCaptures() throws Exception {
        // The returned array keeps argument order, not list order: files[0] is a.jpg at position 3
        // and files[1] is b.png at position 2.
        return capture("a.jpg", "b.png", "d.mp4", "c.jpg", "notes.txt");
    }

    private static void loaded(View view) throws Exception {
        // Polls up to 500 rounds of 10 ms, five seconds, for the asynchronous image load, idling
        // the main looper each round so its result lands.
        for (int i = 0; i < 500 && ((ImageView) view).getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(((ImageView) view).getDrawable());
    }

    private static View cell(Activity activity, int position, int id) {
        RecyclerView grid = activity.findViewById(R.id.recView);
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // only bound positions can be read.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String title(Activity activity) {
        return text(activity.findViewById(R.id.txtTitle));
    }

    private Photo_Activity pager(int position) {
        // The "pos" extra picks the page the pager opens on.
        Intent intent = new Intent(app, Photo_Activity.class).putExtra("pos", position);
        return Robolectric.buildActivity(Photo_Activity.class, intent).setup().get();
    }

    /** A late image load would lay out an old screen over the next test's list: the windows go. */
    @After
    public void closeWindows() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            // Each root is removed immediately, so no pending layout of an earlier screen reaches
            // the next test.
            windows.removeView(windows.getRootView(name), true);
        }
    }

    private static View page(Activity activity) {
        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        for (int i = 0; ; i++) {
            // The current page is the child whose left edge equals the pager's scroll offset; the
            // loop has no bound and needs such a child to exist.
            if (viewPager.getChildAt(i).getLeft() == viewPager.getScrollX()) {
                return viewPager.getChildAt(i);
            }
        }
    }

    /** A pointer at each x, all at y = 200. */
    private static void touch(View view, int action, float... x) {
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[x.length];
        for (int i = 0; i < x.length; i++) {
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x[i];
            at[i].y = 200;
        }
        long now = SystemClock.uptimeMillis();
        // Pointer ids are 0 and 1, so at most two x values fit. Down and event time share one
        // uptime, and a 20 ms sleep follows each event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x.length, new int[]{0, 1}, at, 0, 1, 1, 0, 0, 0, 0));
        SystemClock.sleep(20);
    }

    private static RectF shown(ImageView photo) {
        RectF rect = new RectF(photo.getDrawable().getBounds());
        // The drawable's bounds mapped through the image matrix give the photo's rectangle on
        // screen: its width shows the zoom and its left edge the pan.
        photo.getImageMatrix().mapRect(rect);
        return rect;
    }

    /** Delete, the dialog's words, the answer; the pager settles. */
    private static void delete(Activity activity, String kind, int button) {
        activity.findViewById(R.id.btnDelete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both the dialog's title and its message name the kind of item, photo or video.
        assertEquals("Delete " + kind, text(dialog.findViewById(androidx.appcompat.R.id.alertTitle)));
        assertEquals("Are you sure you want to delete this " + kind + "?", text(dialog.findViewById(android.R.id.message)));
        dialog.getButton(button).performClick();
        // The host draws nothing: the frames ending the pager's scroll run here.
        ViewPager viewPager = activity.findViewById(R.id.viewPager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        viewPager.computeScroll();
        viewPager.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gridShowsTheCapturesFollowsChangesAndOpensThePager() throws Exception {
        fourCaptures();
        ActivityController<Gallary> controller = Robolectric.buildActivity(Gallary.class).setup();
        Gallary activity = controller.get();
        RecyclerView grid = activity.findViewById(R.id.recView);
        // notes.txt gets no cell, which leaves four.
        assertEquals(4, grid.getChildCount());
        for (int i = 0; i < 4; i++) {
            // Only position 1, d.mp4, shows the video icon and the length.
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, cell(activity, i, R.id.iconVideo).getVisibility());
            assertEquals(i == 1 ? View.VISIBLE : View.GONE, cell(activity, i, R.id.txtLength).getVisibility());
        }
        loaded(cell(activity, 0, R.id.img));
        // No duration is registered for d.mp4 in this test, and its length reads 00:00.
        assertEquals("00:00", text(cell(activity, 1, R.id.txtLength)));
        // Tapping the third cell opens the pager for a result with pos 2.
        cell(activity, 2, R.id.img).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Photo_Activity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.intent.getIntExtra("pos", -1));
        assertFalse(gallery.changed);
        File shot = new File(folder, "e.jpg");
        // addFile registers e.jpg without it ever being written, sets changed and makes it the
        // latest path as a file URI. Pausing and resuming the grid then brings it to five cells
        // and clears the flag.
        gallery.addFile(shot);
        assertTrue(gallery.changed);
        assertEquals("file://" + shot.getPath(), gallery.getLatestPath());
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(gallery.changed);
        assertEquals(5, grid.getChildCount());
    }

    @Test
    public void videoRowsShowTheirLength() throws Exception {
        // long.mp4 is newer, at position 0. 3725000 ms is 1 h 2 min 5 s, shown as 01:02:05, and
        // 65000 ms is 1 min 5 s, shown as 01:05.
        File[] files = capture("short.mp4", "long.mp4");
        for (int i = 0; i < 2; i++) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse("file://" + files[i])),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, i == 0 ? "65000" : "3725000");
        }
        Gallary activity = Robolectric.buildActivity(Gallary.class).setup().get();
        assertEquals("01:02:05", text(cell(activity, 0, R.id.txtLength)));
        assertEquals("01:05", text(cell(activity, 1, R.id.txtLength)));
    }

    @Test
    public void pagerTitleTapAndBack() throws Exception {
        fourCaptures();
        Photo_Activity activity = pager(2);
        // The title is position plus one over the count: pos 2 of four gives 3/4.
        assertEquals("3/4", title(activity));
        View bar = activity.findViewById(R.id.layBar);
        // A tap, down then up at one point, hides the bar, and a second tap brings it back.
        for (int visibility : new int[]{View.GONE, View.VISIBLE}) {
            touch(page(activity), MotionEvent.ACTION_DOWN, 50);
            touch(page(activity), MotionEvent.ACTION_UP, 50);
            assertEquals(visibility, bar.getVisibility());
        }
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(3, false);
        assertEquals("4/4", title(activity));
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("newPosition", -1));
    }

    @Test
    public void photoPageZoomsAndPansWithinThePhoto() throws Exception {
        fourCaptures();
        Photo_Activity activity = pager(0);
        ImageView photo = (ImageView) page(activity);
        loaded(photo);
        float fitted = shown(photo).width();
        // Two fingers start 200 px apart at 60 and 260 and spread through 300 to 400 px, doubling
        // their distance; the photo must end wider than 1.2 times its fitted width.
        touch(photo, MotionEvent.ACTION_DOWN, 60);
        touch(photo, MotionEvent.ACTION_POINTER_2_DOWN, 60, 260);
        touch(photo, MotionEvent.ACTION_MOVE, 10, 310);
        touch(photo, MotionEvent.ACTION_MOVE, -40, 360);
        touch(photo, MotionEvent.ACTION_POINTER_2_UP, -40, 360);
        assertTrue(shown(photo).width() > fitted * 1.2f);
        // A long drag right stops at the photo's left edge.
        touch(photo, MotionEvent.ACTION_MOVE, 2000);
        touch(photo, MotionEvent.ACTION_UP, 2000);
        assertEquals(0f, shown(photo).left, 0.5f);
        // A pinch is no tap.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layBar).getVisibility());
    }

    @Test
    public void shareAndPlayHandOutContentUris() throws Exception {
        fourCaptures();
        // Page 1 is d.mp4, so the first share is a video; after moving to page 0, c.jpg, the
        // second is an image.
        Photo_Activity activity = pager(1);
        for (String type : new String[]{"video/*", "image/*"}) {
            activity.findViewById(R.id.btnShare).performClick();
            // The started intent wraps the send intent in EXTRA_INTENT; reading one byte through
            // its stream URI shows the URI resolves to the captured file.
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(type, send.getType());
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals(1, activity.getContentResolver().openInputStream(uri).read());
            ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(0, false);
        }
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        ViewGroup page = (ViewGroup) page(activity);
        page.getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(1, activity.getContentResolver().openInputStream(play.getData()).read());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, play.getFlags());
        // A click on the video page itself leaves the bar shown.
        page.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layBar).getVisibility());
    }

    @Test
    public void deletingAPhotoRemovesItAndShowsTheNextOne() throws Exception {
        File[] files = fourCaptures();
        Photo_Activity activity = pager(2);
        // Page 2 is b.png, so confirming removes files[1] from disk.
        delete(activity, "photo", AlertDialog.BUTTON_POSITIVE);
        assertFalse(files[1].exists());
        // The host's MediaStore deletes by id only: the call is checked.
        ShadowContentResolver.DeleteStatement row = shadowOf(activity.getContentResolver()).getDeleteStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
        // The delete targets the external images table, with the absolute path as its only
        // selection argument.
        assertArrayEquals(new String[]{files[1].getAbsolutePath()}, row.getSelectionArgs());
        assertEquals(3, gallery.getCount());
        assertTrue(gallery.changed);
        // a.jpg moves up to position 2, and the pager stays there, now showing 3/3.
        assertEquals(files[0].getPath(), gallery.getItemPath(2));
        assertEquals("3/3", title(activity));
    }

    @Test
    public void deletingTheLastMovesBackAndTheOnlyOneCloses() throws Exception {
        // v.mp4 is older, at position 1, and p.jpg is at position 0, so the pager opens on the
        // video.
        File[] files = capture("v.mp4", "p.jpg");
        Photo_Activity activity = pager(1);
        delete(activity, "video", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(files[0].exists());
        // Cancelling kept the file. Confirming now deletes the last page, and the pager steps back
        // to page 0, showing 1/1.
        delete(activity, "video", AlertDialog.BUTTON_POSITIVE);
        assertFalse(files[0].exists());
        assertEquals("1/1", title(activity));
        // Deleting the only item left empties the gallery and finishes the pager.
        delete(activity, "photo", AlertDialog.BUTTON_POSITIVE);
        assertFalse(files[1].exists());
        assertEquals(0, gallery.getCount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void galleryButtonOpensTheGalleryAndThePagerOnTop() throws Exception {
        // Unlike the other gallery tests, this one opens a camera screen, which needs the phone
        // host and the camera grant.
        TestHost.phone();
        TestHost.grant(Manifest.permission.CAMERA);
        capture("a.jpg");
        Activity camera = Robolectric.buildActivity(MainActivityw.class).setup().get();
        // With one capture, the gallery button starts two screens: the first read is the pager on
        // pos 0, the second the gallery. Joining the two class names checks both in one assertion.
        camera.findViewById(R.id.imgGallery).performClick();
        Intent photo = shadowOf(camera).getNextStartedActivity();
        assertEquals(0, photo.getIntExtra("pos", -1));
        assertEquals(Photo_Activity.class.getName() + Gallary.class.getName(),
                photo.getComponent().getClassName() + shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        // With the folder empty, only the gallery opens.
        new File(folder, "a.jpg").delete();
        camera = Robolectric.buildActivity(MainActivity.class).setup().get();
        // By the time the new screen is set up, the manager has no latest path.
        assertNull(gallery.getLatestPath());
        camera.findViewById(R.id.imgGallery).performClick();
        assertEquals(Gallary.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(camera).getNextStartedActivity());
    }
}
