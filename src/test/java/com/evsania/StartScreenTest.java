/*
 * Drives the start screen (SplashActivity), the camera-permission screen (PermissionsActivity) and
 * Main2Activity under Robolectric. The tests check which runtime permissions each screen asks for,
 * what it shows or starts for each answer, and when it finishes. The host application starts with
 * no permission granted, so each test grants permissions through TestHost before building an
 * activity or delivering a result. Results are passed straight to onRequestPermissionsResult, and
 * started activities, toasts and dialogs are read back from Robolectric's shadows.
 */
package com.evsania;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import gallery.GalleryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 3: the start screen, the permissions screen and Main2Activity. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    /**
     * The tests pick entries by index, so this order matters: ALL[1] is the camera, and ALL[0] and
     * ALL[2] are the two the start screen asks for when only the camera is held.
     */
    private static final String[] ALL = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO};
    private static final int OK = PackageManager.PERMISSION_GRANTED;
    private static final int NO = PackageManager.PERMISSION_DENIED;

    private static String next(Activity activity) {
        // getNextStartedActivity takes the intent off the recorded queue, so a second call sees
        // the one after it; when nothing was started it returns null and this line throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startAsksForTheMissingOnesAndARefusalNamesTheLastRefusedAndCloses() {
        // The camera is granted before setup, so only storage and audio are missing and the
        // request must leave the camera out.
        TestHost.grant(Manifest.permission.CAMERA);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        // Only the missing ones are asked for.
        assertArrayEquals(new String[]{ALL[0], ALL[2]}, asked.requestedPermissions);
        // Storage and audio are both refused, yet the toast names audio (index 2), so the message
        // reports the last refusal in the array, not the first.
        splash.onRequestPermissionsResult(1, ALL, new int[]{NO, OK, NO});
        assertEquals("Required permission '" + ALL[2] + "' not granted, exiting", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withAllGrantedNextOpensTheCameraScreen() {
        TestHost.grant(ALL);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertFalse(splash.isFinishing());
        splash.findViewById(R.id.next).performClick();
        assertEquals(MainActivityw.class.getName(), next(splash));
        assertFalse(splash.isFinishing());
    }

    @Test
    public void grantedOnAskingStaysAndNextWithoutTheCameraOpensThePermissionsScreen() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The two are granted after setup but before the result arrives, so the host agrees with
        // the reported OKs. The camera stays denied, and that is what sends the next click to
        // PermissionsActivity instead of MainActivityw.
        TestHost.grant(ALL[0], ALL[2]);
        splash.onRequestPermissionsResult(1, new String[]{ALL[0], ALL[2]}, new int[]{OK, OK});
        assertFalse(splash.isFinishing());
        assertNull(ShadowToast.getLatestToast());
        splash.findViewById(R.id.next).performClick();
        assertEquals(PermissionsActivity.class.getName(), next(splash));
    }

    @Test
    public void purchaseAnswersUnpaid() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        splash.findViewById(R.id.inapp).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Purchase not completed"));
    }

    @Test
    public void backAsksFirstNoStaysYesCloses() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        splash.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure want to exit", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any work the button click posted before the dialog and
        // finishing checks are made.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(splash.isFinishing());
        splash.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }

    @Test
    public void permissionsScreenAsksOnceAndOpensTheCameraScreenWhenGranted() {
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity activity = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        // assertSame passes only if the pause and resume recorded no newer permission request.
        controller.pause().resume();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // GalleryManager is a static singleton, so its flag is reset here; the later check can
        // then pass only if this grant sets it.
        GalleryManager.getInstance().changed = false;
        TestHost.grant(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(100, asked.requestedPermissions, new int[]{OK});
        assertTrue(GalleryManager.getInstance().changed);
        assertEquals(MainActivity.class.getName(), next(activity));
        assertTrue(activity.isFinishing());
        // A later resume starts nothing more.
        shadowOf(activity).clearNextStartedActivities();
        controller.pause().resume();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedCameraShowsThePanelWhoseButtonOpensTheAppSettings() {
        PermissionsActivity activity = Robolectric.setupActivity(PermissionsActivity.class);
        ViewGroup panel = activity.findViewById(R.id.layInfo);
        assertEquals(View.GONE, panel.getVisibility());
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{NO});
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Index 1 is the panel's button, so this depends on the child order of layInfo.
        panel.getChildAt(1).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
    }

    @Test
    public void main2ShowsItsLayout() {
        Activity activity = Robolectric.setupActivity(Main2Activity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The class is compared exactly, so a FrameLayout subclass as the layout's root would
        // fail.
        assertEquals(FrameLayout.class, content.getChildAt(0).getClass());
    }
}
