/*
 * Drives both camera screens through Robolectric against the host's cameras and checks what they
 * change. The checks cover the shared Camera.Parameters, the GPUImage filter chain read by
 * reflection, the selected state of buttons and the activities they start. Each test opens a
 * screen with setup(), so the screen has resumed and opened its camera. It then clicks, touches or
 * feeds sensor and permission results, and reads the outcome back. Most tests loop over both
 * screens, so a check must hold for each, and they branch on the class where the screens differ.
 */
package com.evsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import camera.CameraController;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

/** The camera screens (MainActivityw and MainActivity) on the host's back and front cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraScreensTest {
    /**
     * Both screens are driven with the same view ids throughout, so a test only branches where a
     * control exists on one of them.
     */
    private static final Class<?>[] SCREENS = {MainActivityw.class, MainActivity.class};

    @Before
    public void phone() {
        // Runs before every test, so each starts from this setup; a test that needs otherwise
        // undoes part of it, as denyPermissions and clearCameraInfo do below.
        TestHost.phone();
        TestHost.grant(Manifest.permission.CAMERA);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<Activity> open(Class<?> screen) {
        // The unchecked cast lets one helper open either screen.
        return Robolectric.buildActivity((Class<Activity>) screen).setup();
    }

    private static Camera camera(Activity activity) {
        // The private cameraController field is read by name, so renaming it breaks these tests at
        // run time, not at compile time; after pause the camera read here is expected to be null.
        return ((CameraController) ReflectionHelpers.getField(activity, "cameraController")).getCamera();
    }

    /** The host keeps one Parameters object for each camera id. */
    private static Camera.Parameters params(int id) {
        // Because the host keeps one Parameters object per id, changes made to this returned
        // object are the ones a screen later sees. This is how zoomable and the
        // shadowOf(params(..)) calls set a camera up before a screen opens it.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        camera.release();
        return parameters;
    }

    /** Zoom ratios 1x, 2x and 4x on this camera, at its first step. */
    private static void zoomable(int id) {
        Camera.Parameters parameters = params(id);
        parameters.set("zoom-supported", "true");
        // max-zoom 2 gives steps 0 to 2, each matched to one entry of zoom-ratios, given in
        // hundredths.
        parameters.set("max-zoom", "2");
        parameters.set("zoom-ratios", "100,200,400");
        // Starting at step 0 means any later step was set by the screen.
        parameters.setZoom(0);
    }

    private static void dragRoller(Activity activity, float x) {
        View roller = activity.findViewById(R.id.roll);
        // One DOWN at x 0 and then MOVE events from it, so each MOVE's x is the whole drag
        // distance; the zoom test sends more MOVEs that continue this same drag.
        roller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        roller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
    }

    private static GPUImageView preview(Activity activity) {
        // Assumes the GPUImageView is the first child of layRoot.
        return (GPUImageView) ((ViewGroup) activity.findViewById(R.id.layRoot)).getChildAt(0);
    }

    /** 0 transform, 1 tint, 2 saturation, 3 exposure, 4 contrast. */
    private static <T> T filterField(Activity activity, int index, String field) {
        // Assumes the preview's filter is a GPUImageFilterGroup in the order listed above; the
        // field names are private to GPUImage and are read by reflection.
        List<GPUImageFilter> filters = ((GPUImageFilterGroup) preview(activity).getFilter()).getFilters();
        return ReflectionHelpers.getField(filters.get(index), field);
    }

    /** GPUImage keeps a mirrored camera image as a flip of the (turned) texture's other axis. */
    private static boolean mirrored(Activity activity) {
        Object renderer = ReflectionHelpers.getField(preview(activity).getGPUImage(), "mRenderer");
        // GPUImageView doesn't expose the flip, so the renderer's own method is called by
        // reflection.
        return ReflectionHelpers.callInstanceMethod(renderer, "isFlippedVertically");
    }

    /** Touches an upright bar at this fraction of its height, counted from the bottom. */
    private static void touch(View bar, float fraction) {
        // Laying the bar out 40 by 1000 px makes the touch point predictable: fraction 0.4 gives y
        // = 1000 × (1 − 0.4) = 600, which is 400 px above the bottom.
        bar.layout(0, 0, 40, 1000);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 1000 * (1 - fraction), 0));
    }

    private static void click(Activity activity, int id) {
        // performClick runs the click listener directly, without touch events.
        activity.findViewById(id).performClick();
    }

    @Test
    public void cameraOpensOnResumeAndIsFreedOnPause() {
        // With both focus modes offered, the screens must choose continuous-picture.
        shadowOf(params(0)).setSupportedFocusModes("auto", "continuous-picture");
        for (Class<?> screen : SCREENS) {
            ActivityController<Activity> controller = open(screen);
            Camera camera = camera(controller.get());
            assertNotNull(camera);
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());
            assertEquals("continuous-picture", params(0).getFocusMode());
            assertFalse(mirrored(controller.get()));

            // Pausing must release the camera and drop the controller's reference to it; resuming
            // must open a new one.
            controller.pause();
            assertTrue(shadowOf(camera).isReleased());
            assertNull(camera(controller.get()));
            controller.resume();
            assertNotNull(camera(controller.get()));
        }
    }

    @Test
    public void withoutCameraPermissionThePermissionsScreenOpens() {
        // Revokes the camera grant made in phone(), so each screen must start PermissionsActivity
        // and finish itself.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void tintButtonsSetTheTintFilter() {
        int[] buttons = {R.id.btnRed, R.id.btnGreen, R.id.btnYellow};
        // RGBA in 0 to 1; the yellow's green, 210/255 ≈ 0.824, is checked to within 0.001.
        float[][] colors = {{1, 0, 0, 1}, {0, 1, 0, 1}, {1, 210 / 255f, 0, 1}};
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            for (int i = 0; i < buttons.length; i++) {
                click(activity, buttons[i]);
                assertEquals(1f, (float) filterField(activity, 1, "mIntensity"), 0);
                float[] color = filterField(activity, 1, "mColor");
                for (int c = 0; c < 4; c++) {
                    assertEquals(colors[i][c], color[c], 0.001);
                }
                // Exactly one tint button may be selected at a time.
                for (int other : buttons) {
                    assertEquals(other == buttons[i], activity.findViewById(other).isSelected());
                }
            }
            click(activity, R.id.btnNoColor);
            // No colour switches the tint off through zero intensity, not through a colour.
            assertEquals(0f, (float) filterField(activity, 1, "mIntensity"), 0);
            assertTrue(activity.findViewById(R.id.btnNoColor).isSelected());
        }
    }

    @Test
    public void whiteBalanceButtonsSetTheCamera() {
        int[] buttons = {R.id.btnDaylight, R.id.btnFluorescent, R.id.btnIncandescent, R.id.btnCloudy, R.id.btnAuto};
        // cloudy-daylight is the Camera.Parameters mode the cloudy button must set.
        String[] modes = {"daylight", "fluorescent", "incandescent", "cloudy-daylight", "auto"};
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            for (int i = 0; i < buttons.length; i++) {
                click(activity, buttons[i]);
                // Camera 0 is the one the screens open first, as the first test checks.
                assertEquals(modes[i], params(0).getWhiteBalance());
                for (int other : buttons) {
                    assertEquals(other == buttons[i], activity.findViewById(other).isSelected());
                }
            }
        }
    }

    @Test
    public void zoomTakesCameraStepsThenScalesTheGpuImage() {
        zoomable(0);

        MainActivityw withBar = (MainActivityw) open(MainActivityw.class).get();
        SeekBar bar = withBar.findViewById(R.id.seekbar_zoom);
        // Progress 3 moves the camera to step 1 and leaves the preview's scale at 1.
        bar.setProgress(3);
        assertEquals(1, params(0).getZoom());
        assertEquals(1f, ((float[]) filterField(withBar, 0, "transform"))[0], 0);
        // Progress 10 goes past the camera's last step, so the camera stays at step 2 and the
        // preview's transform takes a scale of 2.5.
        bar.setProgress(10);
        assertEquals(2, params(0).getZoom());
        assertEquals(2.5f, ((float[]) filterField(withBar, 0, "transform"))[0], 0.001);
        // The label is compared exactly, leading space included, so any change in its formatting
        // fails here.
        assertEquals(" 10.0", ((TextView) withBar.findViewById(R.id.txtZoom)).getText().toString());

        // MainActivity zooms by dragging the roller, 100 px a step, up to 45.
        params(0).setZoom(0);
        Activity withRoller = open(MainActivity.class).get();
        dragRoller(withRoller, 200);
        View roller = withRoller.findViewById(R.id.roll);
        assertEquals(1, params(0).getZoom());
        assertEquals(1f, ((float[]) filterField(withRoller, 0, "transform"))[0], 0);
        // Continues the drag from the same DOWN, so this is a 900 px drag.
        roller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 900, 0, 0));
        assertEquals(2, params(0).getZoom());
        assertEquals(2.5f, ((float[]) filterField(withRoller, 0, "transform"))[0], 0.001);
        // 9000 px would be 90 steps of 100 px, so the value stops at 45, shown with three
        // decimals.
        roller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 9000, 0, 0));
        assertEquals("45.000", ((TextView) withRoller.findViewById(R.id.txtZoom)).getText().toString());
    }

    @Test
    public void exposureAndSaturationBarsSetTheFilters() {
        for (Class<?> screen : SCREENS) {
            ActivityController<Activity> controller = open(screen);
            Activity activity = controller.get();
            // 0.4 up the exposure bar must give exposure 2, which MainActivityw also shows as 40
            // in its label.
            touch(activity.findViewById(R.id.exposureSeekBar), 0.4f);
            assertEquals(2f, (float) filterField(activity, 3, "mExposure"), 0.001);
            if (screen == MainActivityw.class) {
                assertEquals("40", ((TextView) activity.findViewById(R.id.brightnessvalue)).getText().toString());
            } else {
                touch(activity.findViewById(R.id.saturationSeekBar), 0.75f);
                // 0.75 up the saturation bar must give saturation 1.5.
                assertEquals(1.5f, (float) filterField(activity, 2, "mSaturation"), 0.001);
                // MainActivity must keep both filter values across a pause and resume.
                controller.pause().resume();
                assertEquals(1.5f, (float) filterField(activity, 2, "mSaturation"), 0.001);
                assertEquals(2f, (float) filterField(activity, 3, "mExposure"), 0.001);
            }
        }
    }

    @Test
    public void flashButtonTogglesTheTorchOrSaysThereIsNone() {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        for (Class<?> screen : SCREENS) {
            // Set at the top of each pass, because the end of the pass turns the feature off.
            shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
            ActivityController<Activity> controller = open(screen);
            click(controller.get(), R.id.btnFlash);
            assertEquals("torch", params(0).getFlashMode());
            assertTrue(controller.get().findViewById(R.id.btnFlash).isSelected());
            click(controller.get(), R.id.btnFlash);
            assertEquals("off", params(0).getFlashMode());
            // Turns the torch back on, so the next check shows that pausing turns it off.
            click(controller.get(), R.id.btnFlash);
            controller.pause();
            assertEquals("off", params(0).getFlashMode());

            shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
            click(open(screen).get(), R.id.btnFlash);
            // The toast text is compared literally.
            assertEquals("Sorry, your device doesn't support flash light!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void focusFollowsMovementOrATapWhenAutoFocusIsOff() throws InterruptedException {
        // Only auto focus and a single focus area are offered, so continuous focus isn't available
        // and a tap can set one area.
        shadowOf(params(0)).setSupportedFocusModes("auto");
        shadowOf(params(0)).setMaxNumFocusAreas(1);
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            // Auto-focus is on at first: a move of the device asks for focus once it rests a second.
            Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
            for (float x : new float[]{0, 2}) {
                ((SensorEventListener) activity).onSensorChanged(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[]{x, 0, 9.8f}).build());
            }
            // A real wait longer than the one-second rest; idle() then runs whatever the screen
            // posted to the main looper during it.
            Thread.sleep(1600);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(camera(activity)).hasRequestedAutoFocus());

            // Turns auto-focus off, which the button shows by becoming unselected.
            click(activity, R.id.focusButton);
            assertFalse(activity.findViewById(R.id.focusButton).isSelected());
            GPUImageView view = preview(activity);
            // In a 1000 by 2000 view, the tap at (500, 1000) falls on its centre.
            view.layout(0, 0, 1000, 2000);
            MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
            MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
            coords.x = 500;
            coords.y = 1000;
            coords.touchMajor = 100;
            coords.touchMinor = 100;
            // Camera areas span −1000 to 1000 across the view. A touch 100 px wide spans 100 ×
            // 2000/1000 = 200 units, and one 100 px high spans 100 × 2000/2000 = 100 units.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                    new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords},
                    0, 0, 1, 1, 0, 0, 0, 0));
            assertEquals("auto", params(0).getFocusMode());
            // The touch ellipse is centred on the tap: the middle of the view is (0, 0).
            assertEquals(new Rect(-100, -50, 100, 50), params(0).getFocusAreas().get(0).rect);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.imgFocus).getVisibility());
        }
    }

    @Test
    public void switchOpensTheOtherCameraMirroredWhenItFacesTheUser() {
        // Camera 1 offers only auto, so that is the mode it must be given.
        shadowOf(params(1)).setSupportedFocusModes("auto");
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            Camera back = camera(activity);
            click(activity, R.id.btnSwitchCamera);
            assertTrue(shadowOf(back).isReleased());
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            assertEquals("auto", params(1).getFocusMode());
            // Camera 1 must be shown mirrored, and switching back to camera 0 must undo the
            // mirroring.
            assertTrue(mirrored(activity));
            click(activity, R.id.btnSwitchCamera);
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());
            assertFalse(mirrored(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSwitchCamera).getVisibility());
        }

        // With only a back camera left, the switch button must be INVISIBLE.
        ShadowCamera.clearCameraInfo();
        TestHost.camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        for (Class<?> screen : SCREENS) {
            assertEquals(View.INVISIBLE, open(screen).get().findViewById(R.id.btnSwitchCamera).getVisibility());
        }
    }

    @Test
    public void settingsComeBackAfterPause() {
        // Camera 1 gets zoom steps because the zoom is set after switching to it.
        zoomable(1);
        for (Class<?> screen : SCREENS) {
            // Saved settings are cleared on each pass, so one screen's values don't carry over to
            // the other; commit() writes before returning.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
            ActivityController<Activity> controller = open(screen);
            Activity before = controller.get();
            click(before, R.id.btnRed);
            click(before, R.id.btnSwitchCamera);
            click(before, R.id.btnIncandescent);
            touch(before.findViewById(R.id.exposureSeekBar), 0.6f);
            if (screen == MainActivityw.class) {
                ((SeekBar) before.findViewById(R.id.seekbar_zoom)).setProgress(10);
            } else {
                dragRoller(before, 900);
            }
            assertEquals(2, params(1).getZoom());
            // The activity is fully destroyed, so what comes back must come from saved settings
            // and not from the old instance.
            controller.pause().stop().destroy();
            // A device reopens a camera with its defaults.
            params(1).setZoom(0);
            params(1).setWhiteBalance("auto");

            Activity activity = open(screen).get();
            // The new screen must reopen camera 1, the one last used.
            assertEquals(1, ShadowCamera.getLastOpenedCameraId());
            assertTrue(activity.findViewById(R.id.btnRed).isSelected());
            assertEquals(1f, (float) filterField(activity, 1, "mIntensity"), 0);
            assertTrue(activity.findViewById(R.id.btnIncandescent).isSelected());
            assertEquals("incandescent", params(1).getWhiteBalance());
            assertEquals(2, params(1).getZoom());
            if (screen == MainActivityw.class) {
                // 0.6 up the bar must come back as exposure 3, just as 0.4 gave 2 earlier.
                assertEquals(3f, (float) filterField(activity, 3, "mExposure"), 0.001);
            }
        }
    }

    @Test
    public void uiButtonShowsTheTargetOrOpensTheStartScreen() {
        Activity withTarget = open(MainActivityw.class).get();
        View target = withTarget.findViewById(R.id.target);
        // Compares with the starting visibility, not a fixed value, so the check holds whatever
        // state the target starts in.
        int before = target.getVisibility();
        click(withTarget, R.id.ui);
        assertTrue(target.getVisibility() != before);
        click(withTarget, R.id.ui);
        assertEquals(before, target.getVisibility());

        Activity main = open(MainActivity.class).get();
        // On MainActivity the same button opens the start screen instead.
        click(main, R.id.ui);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void infoPanelAfterARefusalOpensSettingsAndBackHidesItFirst() {
        for (Class<?> screen : SCREENS) {
            Activity activity = open(screen).get();
            View panel = activity.findViewById(R.id.layInfo);
            String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // A denied storage result for request code 100 must show the info panel with the
            // capture-permission text.
            activity.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals(View.VISIBLE, panel.getVisibility());
            assertEquals(activity.getString(R.string.capture_permission),
                    ((TextView) activity.findViewById(R.id.txtInfo)).getText().toString());
            ((ViewGroup) panel).getChildAt(1).performClick();
            Intent settings = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:com.evsania", settings.getDataString());
            assertEquals(View.GONE, panel.getVisibility());

            // Sends a result for code 200 with empty arrays. The first back then leaves the panel
            // hidden and keeps the screen open, and only the second back finishes it.
            activity.onRequestPermissionsResult(200, storage, new int[0]);
            activity.onBackPressed();
            assertEquals(View.GONE, panel.getVisibility());
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
        }
    }
}
