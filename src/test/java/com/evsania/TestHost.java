package com.evsania;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.hardware.Camera;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

/** Gives the Robolectric host what the app needs from a phone. */
public final class TestHost {
    private TestHost() {
    }

    /**
     * OpenGL ES 2.0 (GPUImageView refuses to start without it), a back and a front camera, and
     * Pictures/ inside the external storage directory (the FileProvider's root).
     */
    public static void phone() {
        gl();
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        camera(Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static void gl() {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
    }

    /** Adds a camera facing this way, with the next id. */
    public static void camera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(Camera.getNumberOfCameras(), info);
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
}
