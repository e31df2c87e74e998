/*
 * Drives the capture and record buttons of both camera screens under Robolectric and checks button
 * states, the duration counter, media sounds, the gallery entry and the MediaStore insert. phone()
 * prepares the host, grants the camera and routes every paused AsyncTask into saves instead of
 * running it. A picture therefore counts as taken once its save task is queued, and lastSave reads
 * where it would be written. Each test loops over SCREENS and reads sound counts after the loop,
 * so the counts add up over both screens.
 */
package com.evsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaActionSound;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import camera.CameraController;
import gallery.GalleryManager;

/** Photo capture and video recording on both camera screens. */
@RunWith(RobolectricTestRunner.class)
public class CaptureRecordTest {
    /**
     * Every test runs through both screens, which is why each sound count expected after a loop is
     * two.
     */
    private static final Class<?>[] SCREENS = {MainActivityw.class, MainActivity.class};
    /**
     * A record click needs both of these, so a refused record click requests two permissions.
     */
    private static final String[] ALL = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    /** GPUImage's save tasks, held here: its capture waits for a GL thread the host lacks. */
    private final List<Runnable> saves = new ArrayList<>();

    @Before
    public void phone() {
        TestHost.phone();
        TestHost.grant(Manifest.permission.CAMERA);
        // Queued tasks are never run, so saves grows by exactly one per picture. It keeps its
        // contents across the screens of a loop unless a test clears it.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                saves.add(task);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> build(Class<?> screen) {
        return Robolectric.buildActivity((Class<Activity>) screen).setup();
    }

    private static Activity open(Class<?> screen) {
        return build(screen).get();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Folder and file name of the last picture handed to the GPU view's save. */
    private String lastSave() {
        // this$0 is the outer instance of the queued task, which holds the folder and file names;
        // saves must not be empty, or get(-1) throws.
        Object task = ReflectionHelpers.getField(saves.get(saves.size() - 1), "this$0");
        return ReflectionHelpers.getField(task, "mFolderName") + "/" + ReflectionHelpers.getField(task, "mFileName");
    }

    @Test
    public void recordButtonRecordsWithACounterAndHandsTheVideoToTheGallery() throws InterruptedException {
        TestHost.grant(ALL);
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            int[] locked = {R.id.imgGallery, R.id.btnSwitchCamera};
            click(activity, R.id.btnRecord);
            assertTrue(activity.findViewById(R.id.btnRecord).isSelected());
            for (int id : locked) {
                assertFalse(activity.findViewById(id).isEnabled());
            }
            // A real sleep past one second, then idling the main looper, runs the pending counter
            // update; spaces are stripped before the compare.
            Thread.sleep(1500);
            shadowOf(Looper.getMainLooper()).idle();
            TextView duration = activity.findViewById(R.id.txtDuration);
            assertEquals("00:00:01", duration.getText().toString().replace(" ", ""));

            click(activity, R.id.btnRecord);
            assertFalse(activity.findViewById(R.id.btnRecord).isSelected());
            for (int id : locked) {
                assertTrue(activity.findViewById(id).isEnabled());
            }
            assertEquals("00:00:00", duration.getText().toString());
            // Position 0 of the gallery is the video just stopped, an .mp4 under
            // Pictures/<folder_name>/.
            String video = GalleryManager.getInstance().getItemPath(0);
            assertTrue(video, video.endsWith(".mp4") && video.contains("/Pictures/" + activity.getString(R.string.folder_name) + "/"));
            // One insert into the external video table carries the path as _data; clearing the
            // list below lets the next screen read its own insert at index 0.
            ShadowContentResolver.InsertStatement row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
            assertEquals(video, row.getContentValues().getAsString("_data"));
            assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row.getUri());
            shadowOf(activity.getContentResolver()).getInsertStatements().clear();
        }
        assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING));
        assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.STOP_VIDEO_RECORDING));
    }

    @Test
    public void captureFocusesThenSavesThePreviewUnderTheFolderWithATimestamp() {
        TestHost.grant(ALL);
        // Camera 0 gets auto focus as its supported mode before any screen opens, then is released
        // so the screen can open it.
        Camera back = Camera.open(0);
        shadowOf(back.getParameters()).setSupportedFocusModes("auto");
        back.release();
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen);
            // saves is not cleared between screens, so the count is a baseline: on the second
            // screen it starts at one.
            int before = saves.size();
            click(activity, R.id.btnCapture);
            assertEquals("the picture waits for the auto-focus", before, saves.size());
            // The camera is reached through the screen's cameraController field; a successful
            // auto-focus callback is what releases the picture to the save.
            Camera camera = ((CameraController) ReflectionHelpers.getField(activity, "cameraController")).getCamera();
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
            assertEquals(before + 1, saves.size());
            // The expected name is the folder, eight digits, an underscore, six digits and .jpg.
            assertTrue(lastSave(), lastSave().matches(activity.getString(R.string.folder_name) + "/\\d{8}_\\d{6}\\.jpg"));
        }
        assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void captureAndRecordAskForPermissionsFirstAndRetryAfterAGrant() {
        for (Class<?> screen : SCREENS) {
            // Only the camera is granted here, so capture asks with code 100 and record with code
            // 200.
            ActivityController<Activity> controller = build(screen);
            Activity activity = controller.get();
            ShadowActivity shadow = shadowOf(activity);
            click(activity, R.id.btnCapture);
            assertEquals(100, shadow.getLastRequestedPermission().requestCode);
            click(activity, R.id.btnRecord);
            assertEquals(200, shadow.getLastRequestedPermission().requestCode);
            assertEquals(2, shadow.getLastRequestedPermission().requestedPermissions.length);
            assertEquals(0, saves.size());
            assertFalse(activity.findViewById(R.id.btnRecord).isSelected());

            TestHost.grant(ALL);
            int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
            // The permission dialog pauses the screen.
            controller.pause();
            // Both results arrive while paused, record's first; after resuming and a second of
            // idling, the retried record is running and one picture is queued.
            activity.onRequestPermissionsResult(200, ALL, granted);
            activity.onRequestPermissionsResult(100, ALL, granted);
            controller.resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(activity.findViewById(R.id.btnRecord).isSelected());
            // While recording the photo is taken at once.
            assertEquals(1, saves.size());
            // Each round stops recording, clears saves and denies ALL again, so the next screen
            // starts as this one did.
            click(activity, R.id.btnRecord);
            saves.clear();
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ALL);
        }
        // Each screen: the start sound for the click that asks, the stop sound for the one that stops.
        assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.START_VIDEO_RECORDING));
        assertEquals(2, ShadowMediaActionSound.getPlayCount(MediaActionSound.STOP_VIDEO_RECORDING));
    }
}
