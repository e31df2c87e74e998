/*
 * Keeps one android.hardware.Camera open at a time and feeds it to a GPUImage preview, so
 * setPreviewView must come before startCamera. startCamera frees any open camera, opens cameraId
 * with continuous or auto focus, and hands the camera to the view with a rotation and mirroring
 * worked out from the display. switchCamera steps cameraId to the next index and reopens.
 * saveSettings and loadSettings carry cameraId between runs through Prefs, and the two sounds do
 * not depend on the camera's state.
 */
package camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.media.MediaActionSound;
import android.view.Surface;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import utils.Prefs;

/**
 * Opens the device camera into the GPU preview of the camera screens, switches between the
 * cameras, frees the camera and plays the capture and recording sounds.
 */
public class CameraController {
    /**
     * Read once at construction; valid camera ids run from 0 to cameraCount - 1.
     */
    public int cameraCount;

    private final Activity activity;
    private final MediaActionSound sound = new MediaActionSound();
    private GPUImageView previewView;
    private Camera camera;
    private int cameraId;

    public CameraController(Activity activity) {
        this.activity = activity;
        cameraCount = Camera.getNumberOfCameras();
        // The first back camera is used first, else camera 0.
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Counting down means the last match, the lowest back-facing id, wins: with back cameras
        // at ids 0 and 2 the loop settles on 0. If no camera faces back, cameraId keeps its
        // default of 0.
        for (int id = cameraCount - 1; id >= 0; id--) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = id;
            }
        }
    }

    public void setPreviewView(GPUImageView previewView) {
        this.previewView = previewView;
    }

    public void startCamera() {
        // A camera must be released before it can be opened again, so a second call would fail
        // without this step.
        release();
        camera = Camera.open(cameraId);

        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);

        // The image is turned by the camera's mounting against the display's rotation, and the
        // front camera is mirrored.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A back camera with orientation 90 on a display at ROTATION_90 gives (90 - 90 + 360) %
        // 360 = 0. A front camera with orientation 270 at ROTATION_90 gives (270 + 90) % 360 = 0;
        // the front case adds because its mirrored image turns the other way.
        int rotation = front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
        previewView.getGPUImage().setUpCamera(camera, rotation, front, false);
    }

    public Camera getCamera() {
        return camera;
    }

    public void switchCamera() {
        release();
        // Ids wrap round, so with two cameras id 1 goes back to 0.
        cameraId = (cameraId + 1) % cameraCount;
        startCamera();
    }

    public void release() {
        if (camera != null) {
            // The preview callback is cleared first so that no frame is delivered to a released
            // camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void saveSettings(Context context) {
        Prefs.putInt(context, "currentCamera", cameraId);
    }

    public void loadSettings(Context context) {
        // The current id is the default. A stored id outside 0..cameraCount - 1, such as one saved
        // when more cameras were present, is ignored.
        int id = Prefs.getInt(context, "currentCamera", cameraId);
        if (id >= 0 && id < cameraCount) {
            cameraId = id;
        }
    }

    public void onCaptureClicked() {
        sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    /** The stop sound when the click stops the screen's recording, else the start sound. */
    public void onRecordClicked(boolean recording) {
        sound.play(recording ? MediaActionSound.STOP_VIDEO_RECORDING : MediaActionSound.START_VIDEO_RECORDING);
    }
}
