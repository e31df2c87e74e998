/*
 * Runs a live camera screen whose preview is drawn through a GPUImageView filter group that adds
 * zoom scaling, a color tint, saturation and exposure, and whose last filter records video.
 * onCreate binds views, listeners and saved settings. Each onResume builds a fresh preview and
 * filter group, starts the camera, reapplies zoom, white balance, exposure and tint, and starts
 * focus polling and the accelerometer; onPause stops these and then saves settings. Taps and
 * device movement only mark a focus request with a timestamp, and a half-second polling timer
 * carries it out. Photos and videos are added to GalleryManager and registered with the
 * MediaStore.
 */
package com.evsania;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import camera.CameraController;

import com.evsania.adhelper.Pasa_N_Ac;
import com.evsania.widgets.RollerView;
import com.evsania.widgets.VerticalSeekBar;

import utils.ColorTintFilter;
import gallery.GalleryManager;
import utils.Prefs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import filters.ContrastFilter;
import filters.ExposureFilter;
import filters.SaturationFilter;
import filters.TransformFilter;

/**
 * Acts as the click listener for the buttons bound in onCreate, as the seek bar listener that
 * drives saturation, and as the accelerometer listener that requests a refocus on movement.
 */
public class MainActivity extends AppCompatActivity
        implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {

    // camera related
    private File outputFile;

    /**
     * Replaced on every onResume by setupTouchFocus and removed from rootLayout in onPause. It is
     * null until the first resume, which onPause and the permission callbacks check for.
     */
    private GPUImageView gpuImageView;

    /**
     * Read only by showDebugToast; nothing here changes it from 1.
     */
    int displayRotation = 1;
    private RelativeLayout rootLayout;

    private GPUImageView getGPUImageView() {
        return gpuImageView;
    }

    // ui
    private ImageView flashButton;
    private ImageView focusButton;
    private ImageView recordButton;
    private ImageView galleryButton;
    private ImageView switchCameraButton;
    ImageView uiView;

    /**
     * Uniform scale applied by the transform filter on top of the hardware zoom. updateZoom sets
     * it to 1 while a camera zoom step still covers zoomLevel, and to the leftover ratio beyond
     * the largest step.
     */
    private float scaleFactor = 1.0f;
    /**
     * Requested zoom as a multiple, kept in [1, 45] by changeZoom and persisted under currentZoom.
     */
    private float zoomLevel = 1.0f;

    /**
     * Tint choice: 0 none, 1 red, 2 green, 3 yellow, as handled by applyEffect and
     * updateEffectSelection.
     */
    private int effectIndex;
    private ImageView noColorButton;
    private ImageView redButton;
    private ImageView greenButton;
    private ImageView yellowButton;

    /**
     * White balance choice from 1 (auto) to 5 (cloudy daylight); it defaults to 1 when no setting
     * is saved.
     */
    private int whiteBalanceIndex;
    private ImageView autoButton;
    private ImageView daylightButton;
    private ImageView fluorescentButton;
    private ImageView incandescentButton;
    private ImageView cloudyButton;

    /**
     * Tracks whether torch mode was last set successfully; flashOff and flashTorch use it to skip
     * redundant parameter writes.
     */
    private boolean flashOn;
    private boolean hasFlash;

    private CameraController cameraController;

    /**
     * True between a successful startRecording and stopRecording. While set, the capture button
     * grabs a frame directly and the record button stops instead of starting.
     */
    private boolean recording;
    /**
     * Seconds elapsed in the current recording, incremented on the duration timer thread and read
     * on the UI thread to format durationText.
     */
    private long recordSeconds = 0;

    private ImageView captureButton;

    private TextView durationText;

    private View animView;
    /**
     * Set by markFocusRequested and cleared only when triggerAutoFocus actually issues an
     * autofocus call, so a request survives until the camera is in a mode that accepts it.
     */
    private boolean focusPending;
    /**
     * When true, tap-to-focus is ignored and accelerometer movement requests focus instead;
     * toggled by the focus button and persisted.
     */
    private boolean autoFocusEnabled;
    /**
     * Created with the activity on the UI thread, so the delayed hides of the focus image run
     * there.
     */
    private Handler handler = new Handler();
    private ImageView focusImage;

    private View infoLayout;
    private TextView zoomText;
    private TextView infoText;
    /**
     * Time in milliseconds of the most recent focus request, whether from a tap or from movement;
     * polling waits until more than a second has passed since it.
     */
    private long lastTouchTime;

    private OrientationEventListener orientationListener;
    /**
     * Last coarse device orientation in degrees (0, 90 or 270), written by orientationListener.
     */
    private int orientation;

    /**
     * Non-null only while polling is active, which makes startAutoFocusPolling idempotent and lets
     * stopAutoFocusPolling cancel the one running timer.
     */
    private Timer autoFocusTimer;
    private TimerTask durationTask;
    /**
     * One timer for the activity's lifetime, created in onCreate and cancelled in onDestroy; each
     * recording schedules a new task on it.
     */
    private Timer durationTimer;

    private int screenWidth, screenHeight;

    private SensorManager sensorManager;
    private Sensor accelerometer;

    /**
     * Hides the focus indicator. It is posted with a one second delay after a focus result, and
     * removed before a new tap so an old hide cannot cut the new indicator short.
     */
    private final Runnable hideFocusRunnable = new Runnable() {
        @Override
        public void run() {
            focusImage.setVisibility(View.GONE);
        }
    };

    private float lastTouchX; // Store the last X coordinate of the touch point
    private ExposureFilter exposureFilter;
    private SaturationFilter saturationFilter;
    /**
     * Last filter in the group, and the object whose startRecording and stopRecording write the
     * video file.
     */
    private ContrastFilter videoRecorder;
    private TransformFilter transformFilter;
    private ColorTintFilter colorTintFilter;

    /**
     * Previous accelerometer reading, used to measure movement between events; sensorInitialized
     * makes the first event seed these values instead of comparing against zeros.
     */
    private float lastSensorX = 0, lastSensorY = 0, lastSensorZ = 0;
    private boolean sensorInitialized = false;

    /**
     * Creates a new preview view, hands it to the camera controller and installs tap-to-focus on
     * it. It must run before setupFilters, which sets the filter group on this view.
     */
    void setupTouchFocus() {
        gpuImageView = new GPUImageView(this);
        // Index 0 puts the preview behind every other child.
        // onPause removes this view, so each resume adds exactly one.
        rootLayout.addView(this.gpuImageView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        cameraController.setPreviewView(this.getGPUImageView());
        this.getGPUImageView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // focus if tapped
                if(event.getAction() == MotionEvent.ACTION_DOWN && !autoFocusEnabled) {
                    float x = event.getRawX();
                    float y = event.getRawY();
                    float xT = event.getX();
                    float yT = event.getY();
                    float touchMajor = event.getTouchMajor();
                    float touchMinor = event.getTouchMinor();

                    // A rectangle the size of the finger contact, centred on the touch in view
                    // coordinates; focusAt later scales it into the camera's area space.
                    Rect touchRect = new Rect(
                            (int)(xT - touchMajor/2),
                            (int)(yT - touchMinor/2),
                            (int)(xT + touchMajor/2),
                            (int)(yT + touchMinor/2));
                    // Raw screen coordinates are passed separately to position the focus indicator
                    // inside rootLayout.
                    focusAt(touchRect, new Point((int)x,(int)y));
                }
                // Returning false leaves the event unconsumed, so other handling of the preview
                // view still sees it.
                return false;
            }
        });
    }

    /**
     * Reads the display size in pixels; startRecording uses it as the video frame size.
     */
    public void readScreenSize(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
    }

    /**
     * Cancels any earlier task before scheduling, so at most one task increments recordSeconds at
     * a time.
     */
    void startDurationTimer(){
        if (durationTask != null){
            durationTask.cancel();
        }

        durationTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread; the text update is posted to the UI thread because
                // views may only be touched there.
                recordSeconds++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: 3725 seconds gives hour 1, minute 2, second 5, shown as
                        // 01:02:05. Under an hour, the hour field is fixed at 00.
                        long hour = recordSeconds / 3600;
                        long minute = (recordSeconds - 3600 * hour) / 60;
                        long second = recordSeconds - 3600 * hour - 60 * minute;

                        String minuteString = minute < 10 ? String.format(Locale.US,"0%d", minute) : String.valueOf(minute);
                        String secondString = second < 10 ? String.format(Locale.US, "0%d", second) : String.valueOf(second);
                        if (hour == 0) {
                            durationText.setText("00:" + minuteString + ":" + secondString);
                        } else {
                            durationText.setText((hour < 10 ? "0" : "") + hour + ":" + minuteString + ":" + secondString);
                        }
                    }
                });

            }
        };

        // First tick after one second, then one tick each second, so the display reads 00:00:01
        // after the first full second.
        durationTimer.schedule(durationTask, 1000, 1000);
    }

    /**
     * Does nothing when no task is scheduled, so a second stop leaves the counter and label alone.
     */
    void resetDuration(){
        if (durationTask != null){
            recordSeconds = 0;
            durationText.setText("00:00:00");
            durationTask.cancel();
            durationTask = null;
        }
    }

    // UI Effects
    // tint
    private ColorTintFilter getColorTintFilter(){
        return colorTintFilter;
    }

    /**
     * Builds a new filter group for the current preview view, then reapplies zoom and exposure so
     * the fresh filters pick up the current state.
     */
    private void setupFilters(){
        // Filters run in sequence: transform scaling first on the camera frame, then tint,
        // saturation and exposure. The recording filter comes last, so video receives the output
        // of every earlier filter.
        List<GPUImageFilter> filters = new LinkedList<>();
        {
            filters.add(transformFilter = new TransformFilter());   // 变换（缩放）
            filters.add(colorTintFilter = new ColorTintFilter());   // 色调
            filters.add(saturationFilter = new SaturationFilter(1.0f));    // 饱和度
            filters.add(exposureFilter = new ExposureFilter(0.0f));   // 曝光
            filters.add(videoRecorder = new ContrastFilter());
        }
        getGPUImageView().setFilter(new jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup(filters));

        // applyExposure reads both seek bars, so the bars' positions set the new filters' exposure
        // and saturation.
        updateZoom();
        applyExposure();
    }

    private void setGreenTint() {
        getColorTintFilter().setIntensity(1.0f);
        getColorTintFilter().setColor(new float[] { 0.0f, 1.0f, 0.0f, 1.0f });
    }

    private void setRedTint() {
        getColorTintFilter().setIntensity(1.0f);
        getColorTintFilter().setColor(new float[] { 1.0f, 0.0f, 0.0f, 1.0f });
    }

    private void clearTint() {
        getColorTintFilter().setIntensity(0.0f);
    }

    private void setYellowTint() {
        getColorTintFilter().setIntensity(1.0f);
        // The green channel is 210/255, about 0.82, mixed with full red.
        getColorTintFilter().setColor(new float[] { 1f, 1f * 210.0f / 255.0f, 0.0f, 1.0f });
    }

    /**
     * Checks in order for permissions, no recording already running, a live camera, and then a
     * writable output file. Any failed check leaves recording false.
     */
    private void startRecording(){
        // hasRecordPermissions requests any missing permissions itself; the answer arrives in
        // onRequestPermissionsResult under code 200, which retries toggleRecording.
        if (!hasRecordPermissions() || recording){
            return;
        }

        final Camera camera = getCamera();
        if(camera == null) {
            return;
        }

        // Selected before the file is created, so the failure path below must deselect it again.
        recordButton.setSelected(true);

        outputFile = createOutputFile(MEDIA_TYPE_VIDEO, 0);
        if (outputFile == null){
            recordButton.setSelected(false);
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }

        // Gallery and camera switching are disabled until stopRecording, so the output file and
        // the camera stay the same for the whole recording.
        recording = true;
        // Frames are recorded at the screen size read in onCreate, not at the preview view's size.
        videoRecorder.startRecording(outputFile.getAbsolutePath(), screenWidth, screenHeight);
        galleryButton.setEnabled(false);
        switchCameraButton.setEnabled(false);

        startDurationTimer();
    }

    /**
     * Maps a seek bar progress of 0 to 100 onto [min, max]; progress 50 with 0 and 5 gives 2.5.
     */
    private float lerp(int progress, float min, float max) {
        return (max - min) * progress / 100f + min;
    }

    /**
     * Every 500 ms, on the UI thread, fires triggerAutoFocus if a request is pending and more than
     * a second has passed since the last one. A stream of requests, such as continuous movement,
     * keeps postponing focus until the device settles.
     */
    private void startAutoFocusPolling(){
        if (autoFocusTimer == null){
            autoFocusTimer = new Timer();
            autoFocusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Date date = new Date();
                            long timestamp = date.getTime();
                            // focus once a second has passed since the last request
                            if(focusPending && (timestamp - lastTouchTime > 1000)) {
                                triggerAutoFocus();
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Mirrors startRecording: it does nothing when not recording, and otherwise stops the recorder
     * before the file is added to the gallery and registered as media.
     */
    private void stopRecording(){
        if (!recording){
            return;
        }
        recordButton.setSelected(false);

        recording = false;
        videoRecorder.stopRecording();
        GalleryManager.getInstance().addFile(outputFile);

        resetDuration();
        galleryButton.setEnabled(true);
        switchCameraButton.setEnabled(true);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, this.getString(R.string.app_name));
        values.put(MediaStore.Images.Media.DESCRIPTION, this.getString(R.string.app_name));
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // The bucket id is the hash of the lower-cased file path, and the display name is the
        // lower-cased file name.
        values.put(MediaStore.Images.Media.BUCKET_ID, outputFile.toString().toLowerCase(Locale.US).hashCode());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, outputFile.getName().toLowerCase(Locale.US));
        values.put("_data", outputFile.getAbsolutePath());
        registerMedia(outputFile, values);
    }

    /**
     * Timer.cancel ends the timer thread, so the next startAutoFocusPolling builds a new Timer.
     */
    private void stopAutoFocusPolling(){
        if (autoFocusTimer != null){
            autoFocusTimer.cancel();
            autoFocusTimer = null;
        }
    }

    /**
     * Saves the rendered preview, filters included, at the view's current size under a
     * yyyyMMdd_HHmmss name. The listener then resolves the saved content URI to a file path for
     * the gallery and for media registration.
     */
    private void takePhoto() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        getGPUImageView().saveToPictures(getString(R.string.folder_name), timeStamp + ".jpg", getGPUImageView().getWidth(), getGPUImageView().getHeight(), new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Uri uri) {
                // Looks up the file path through the MediaStore data column of the returned URI.
                String path = getPathFromUri(getApplication(),uri);
                GalleryManager.getInstance().addPath(path);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, MainActivity.this.getString(R.string.app_name));
                values.put(MediaStore.Images.Media.DESCRIPTION, MainActivity.this.getString(R.string.app_name));
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.BUCKET_ID, uri.toString().toLowerCase(Locale.US).hashCode());
                values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new File(path).getName().toLowerCase(Locale.US));
                values.put("_data", new File(path).getAbsolutePath());
                registerMedia(new File(path), values);
            }
        });
    }

    private void updateFlashIcon(){
        flashButton.setSelected(flashOn);
    }

    /**
     * Called from the record button and from the delayed retry after record permissions are
     * granted.
     */
    private void toggleRecording() {
        if (recording){
            stopRecording();
        } else {
            startRecording();
        }
    }

    /**
     * Turns a tap into a camera focus area and shows the focus indicator there. In every case the
     * request is recorded, so polling can run the autofocus.
     */
    private void focusAt(Rect touchRect, Point point){
        if (getCamera() == null){
            return;
        }

        try{
            // Drops any pending hide from an earlier focus, so the fresh indicator is not hidden
            // early.
            handler.removeCallbacks(hideFocusRunnable);
            focusImage.setImageResource(R.drawable.focus);
            final Camera.Parameters parameters = getCamera().getParameters();
            // Devices that report no focus areas skip both the area and the indicator, but the
            // request is still marked below.
            if(parameters.getMaxNumFocusAreas() != 0) {
                Rect focusArea = new Rect();
                // Maps view pixels onto the camera's [-1000, 1000] area space with integer math.
                // For a 1000 px wide view, a left edge at 250 gives 250*2000/1000-1000 = -500.
                focusArea.set(touchRect.left * 2000/ getGPUImageView().getWidth() - 1000,
                        touchRect.top * 2000/ getGPUImageView().getHeight() - 1000,
                        touchRect.right * 2000/ getGPUImageView().getWidth() - 1000,
                        touchRect.bottom * 2000/ getGPUImageView().getHeight() - 1000);

                ArrayList<Camera.Area> focusAreas = new ArrayList<>();
                // A single area with the maximum weight of 1000.
                focusAreas.add(new Camera.Area(focusArea, 1000));

                // Forces auto focus mode, which triggerAutoFocus accepts, so the polled autofocus
                // will run for this area.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                parameters.setFocusAreas(focusAreas);
                getCamera().setParameters(parameters);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margins centre the indicator on the raw touch point, using the image's
                // current width and height.
                params.setMargins(point.x-focusImage.getWidth()/2,point.y-focusImage.getHeight()/2,0,0);
                focusImage.setVisibility(View.VISIBLE);
                focusImage.setLayoutParams(params);
            }
        } catch(Exception e) {
            e.printStackTrace();
            focusImage.setImageResource(R.drawable.focus_failed);
            handler.postDelayed(hideFocusRunnable, 1000);
        }
        // Runs after success, after an exception, and when focus areas are unsupported.
        markFocusRequested();
    }

    /**
     * Only records the request; nothing is sent to the camera until the polling timer sees a
     * request more than a second old.
     */
    private void markFocusRequested(){
        // Let the polling timer trigger auto focus
        focusPending = true;
        Date date = new Date();
        lastTouchTime = date.getTime();
    }

    /**
     * The flashOn guard skips the camera when the torch is already off. flashOn changes only after
     * setParameters succeeds, so a failure leaves the state and the icon as they were.
     */
    private void flashOff(){
        if (!flashOn) {
            return;
        }

        try {
            final Camera.Parameters parameters = getCamera().getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            getCamera().setParameters(parameters);
            flashOn = false;

            updateFlashIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as flashOff, for torch mode.
     */
    private void flashTorch(){
        if (flashOn){
            return;
        }

        try {
            final Camera.Parameters parameters = getCamera().getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

            getCamera().setParameters(parameters);
            flashOn = true;

            updateFlashIcon();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Indices outside 0 to 3 leave the tint filter unchanged.
     */
    private void applyEffect() {
        switch (effectIndex) {
            case 0:
                clearTint();
                break;

            case 1:
                setRedTint();
                break;

            case 2:
                setGreenTint();
                break;

            case 3:
                setYellowTint();
                break;
        }
    }

    /**
     * Exposure spans 0 to 5 and saturation 0 to 2 across the seek bar range. This matches the two
     * seek bar listeners, so a resume or camera switch reapplies the bars' current positions.
     */
    private void applyExposure() {
        exposureFilter.setExposure(lerp(exposureSeekBar.getProgress(), 0, 5));
        saturationFilter.setSaturation(lerp(saturationSeekBar.getProgress(), 0, 2));
    }

    /**
     * Deselects all tint buttons, then selects the one for effectIndex, so exactly one is selected
     * for indices 0 to 3.
     */
    private void updateEffectSelection() {
        noColorButton.setSelected(false);
        redButton.setSelected(false);
        greenButton.setSelected(false);
        yellowButton.setSelected(false);

        switch (effectIndex) {
            case 0:
                noColorButton.setSelected(true);
                break;

            case 1:
                redButton.setSelected(true);
                break;

            case 2:
                greenButton.setSelected(true);
                break;

            case 3:
                yellowButton.setSelected(true);
                break;
        }
    }

    /**
     * Updates the button highlight, then the camera's white balance. An index outside 1 to 5
     * selects no button and writes the parameters back unchanged.
     */
    private void updateWhiteBalance(){
        autoButton.setSelected(false);
        daylightButton.setSelected(false);
        fluorescentButton.setSelected(false);
        incandescentButton.setSelected(false);
        cloudyButton.setSelected(false);

        switch (whiteBalanceIndex) {
            case 1:
                autoButton.setSelected(true);
                break;

            case 2:
                daylightButton.setSelected(true);
                break;

            case 3:
                fluorescentButton.setSelected(true);
                break;

            case 4:
                incandescentButton.setSelected(true);
                break;

            case 5:
                cloudyButton.setSelected(true);
                break;
        }

        try {
            if( getCamera() != null ) {
                Camera.Parameters parameters = getCamera().getParameters();
                if( parameters != null ) {
                    switch( whiteBalanceIndex ) {
                        case 1:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
                            break;

                        case 2:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                            break;

                        case 3:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
                            break;

                        case 4:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                            break;

                        case 5:
                            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
                            break;
                    }

                    // Failures here are caught and logged; by then the button highlight has
                    // already changed.
                    getCamera().setParameters(parameters);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private TransformFilter getTransformFilter(){
        return transformFilter;
    }

    /**
     * Splits zoomLevel between the camera's hardware zoom steps and a GPU scale. With ratios 100,
     * 150, 200, a zoomLevel of 1.7 picks step 1 (1.5x) with scale 1, and a zoomLevel of 3 picks
     * the last step (2x) and scales by 3/2 = 1.5.
     */
    private void updateZoom() {
        try {
            Camera.Parameters params = getCamera().getParameters();
            if (params.isZoomSupported()) {
                List<Integer> zoomRatios = params.getZoomRatios();

                // A camera that reports zoom support but lists no ratios is treated as having one
                // 1x step, so the lookup below always has an entry.
                if (zoomRatios == null || zoomRatios.size() == 0){
                    zoomRatios = new ArrayList<Integer>();
                    zoomRatios.add(100);
                }

                int zoomIndex = findZoomIndex(zoomRatios);
                // Parameters are written only when the step changes, which avoids a setParameters
                // call on every drag event.
                if (params.getZoom() != zoomIndex) {
                    params.setZoom(zoomIndex);
                    getCamera().setParameters(params);
                }

                // Below the last step the scale is reset to 1; only beyond the largest hardware
                // ratio does the GPU add the remaining factor.
                if (zoomIndex < zoomRatios.size() - 1) {
                    scaleFactor = 1;
                } else {
                    scaleFactor = zoomLevel / (zoomRatios.get(zoomIndex) / 100.0f);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The matrix is built even when the camera part throws or zoom is unsupported. In that
        // case scaleFactor keeps its earlier value, which changeZoom sets to zoomLevel, so the GPU
        // does the whole zoom.
        final float[] mat = new float[16];
        Matrix.setIdentityM(mat, 0);

        Matrix.scaleM(mat, 0, scaleFactor, scaleFactor, scaleFactor);


        getTransformFilter().setTransform(mat);
        // Shows the requested zoom with three decimals, such as 1.500, however much of it the
        // hardware provides.
        zoomText.setText(String.format(Locale.US, "%.3f", zoomLevel));
    }

    private void registerMedia(File path, ContentValues values){
        boolean result = false;
        try {
            // A video goes into the videos table, a photo into the images table. A failed
            // MediaStore insert falls back to a media scan of the file path.
            getContentResolver().insert(path.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            result = true;
        } catch (Exception ex) {

        }

        // result stays false only when the insert threw. The scan's completion callback is empty,
        // so its outcome is not observed.
        if (!result) {
            try {
                MediaScannerConnection.scanFile(this, new String[] {
                                path.getAbsolutePath() },
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {

                            }
                        });
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Issues one autofocus if the camera is in auto or macro mode. The callback swaps the
     * indicator to the success or failure image and hides it a second later.
     */
    private void triggerAutoFocus() {
        if (getCamera() == null) {
            return;
        }

        try {
            Camera.Parameters parameters = getCamera().getParameters();
            String mode = parameters.getFocusMode();
            // In any other focus mode no call is made and focusPending stays set, so polling
            // retries every 500 ms.
            boolean isValid = mode.equals(Camera.Parameters.FOCUS_MODE_AUTO) || mode.equals(Camera.Parameters.FOCUS_MODE_MACRO);
            if (isValid) {
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        focusImage.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                        handler.postDelayed(hideFocusRunnable, 1000);
                    }
                });

                // Cleared as soon as the call is issued rather than in the callback, so polling
                // does not start another autofocus unless a new request arrives.
                focusPending = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the window, binds views and listeners, and loads persisted state; the camera itself
     * is started only in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets, as flagged by the isTablet resource, are fixed to landscape.
        if(getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Window features must be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_main);

        cameraController = new CameraController(this);
        readScreenSize();

        showDebugToast();

        uiView=findViewById(R.id.ui);
        infoLayout = findViewById(R.id.layInfo);
        infoText = findViewById(R.id.txtInfo);
        zoomText = findViewById(R.id.txtZoom);
        focusButton = findViewById(R.id.focusButton);
        durationText = findViewById(R.id.txtDuration);
        animView = findViewById(R.id.viewAnim);
        rootLayout=findViewById(R.id.layRoot);
        focusImage=findViewById(R.id.imgFocus);
        flashButton=findViewById(R.id.btnFlash);
        captureButton=findViewById(R.id.btnCapture);
        recordButton=findViewById(R.id.btnRecord);
        galleryButton=findViewById(R.id.imgGallery);
        noColorButton=findViewById(R.id.btnNoColor);
        redButton=findViewById(R.id.btnRed);
        greenButton=findViewById(R.id.btnGreen);
        yellowButton=findViewById(R.id.btnYellow);
        autoButton=findViewById(R.id.btnAuto);
        daylightButton=findViewById(R.id.btnDaylight);
        fluorescentButton=findViewById(R.id.btnFluorescent);
        incandescentButton=findViewById(R.id.btnIncandescent);
        cloudyButton=findViewById(R.id.btnCloudy);

        autoButton.setOnClickListener(this);
        daylightButton.setOnClickListener(this);
        fluorescentButton.setOnClickListener(this);
        incandescentButton.setOnClickListener(this);
        cloudyButton.setOnClickListener(this);

        noColorButton.setOnClickListener(this);
        redButton.setOnClickListener(this);
        greenButton.setOnClickListener(this);
        yellowButton.setOnClickListener(this);

        focusButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        captureButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);

        uiView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        // The accelerometer listener is registered in onResume and unregistered in onPause.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        switchCameraButton=findViewById(R.id.btnSwitchCamera);
        switchCameraButton.setOnClickListener(this);
        // On devices with fewer than two cameras, camera switching is hidden rather than disabled.
        if (cameraController.cameraCount < 2){
            switchCameraButton.setVisibility(View.INVISIBLE);
        }

        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // determine our orientation based on sensor response
                if (orientation != ORIENTATION_UNKNOWN) {
                    // Buckets the sensor angle: 45-134 gives 90, 135-224 gives 0, 225-314 gives
                    // 270, and 315-359 or 0-44 gives 0. For example, 100 maps to 90 and 330 maps
                    // to 0.
                    if (orientation < 315 && orientation >= 45) {
                        if (orientation >= 45 && orientation < 135) {
                            MainActivity.this.orientation = 90;
                        } else if (orientation >= 135 && orientation < 225) {
                            MainActivity.this.orientation = 0;
                        } else if (orientation >= 225 && orientation < 315) {
                            MainActivity.this.orientation = 270;
                        }
                    } else {
                        MainActivity.this.orientation = 0;
                    }
                }
            }
        };

        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);

        // Below API 18 the record button is removed from the layout.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
            recordButton.setVisibility(View.GONE);
        }

        // Shared by every recording's duration task; it is cancelled only in onDestroy.
        durationTimer = new Timer();

        final RollerView roll = findViewById(R.id.roll);
        // Dragging the roll view horizontally changes the zoom
        roll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {

                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        lastTouchX = event.getX(); // Store the initial position when the touch starts
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float currentX = event.getX(); // Get the current X coordinate of the touch point
                        float deltaX = currentX - lastTouchX; // Calculate the change in X coordinate
                        lastTouchX = currentX; // Update the last X coordinate for the next movement calculation

                        // Define a threshold for considering slight movements
                        float threshold = 1.0f;

                        // lastTouchX has already been updated, so moves under one pixel are
                        // dropped rather than accumulated.
                        if (Math.abs(deltaX) < threshold) {
                            // The movement is too small, skip the update
                            return false;
                        } else {
                            changeZoom(deltaX);
                            // The roller graphic moves only while zoom is strictly inside its
                            // limits, so it stops turning once changeZoom clamps at 1 or 45.
                            if(zoomLevel > 1 && zoomLevel < 45) {
                                roll.setStep(deltaX);
                                roll.invalidate();
                            }
                        }
                    }
                }
                catch (Exception ex ) {
                    ex.printStackTrace();
                }
                return true; // Return true to indicate that the touch event has been consumed
            }
        });

        saturationSeekBar = findViewById(R.id.saturationSeekBar);
        saturationSeekBar.setOnSeekBarChangeListener(this);
        exposureSeekBar = findViewById(R.id.exposureSeekBar);
        // Exposure has its own listener; the activity's onProgressChanged handles saturation only.
        exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                exposureFilter.setExposure(lerp(progress, 0, 5));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Restores the state written by saveSettings, so the keys must match there.
        zoomLevel = Prefs.getFloat(this, "currentZoom", 1.0f);
        scaleFactor = Prefs.getFloat(this, "currentScale", 1.0f);
        autoFocusEnabled = Prefs.getBoolean(this, "autoFocusEnabled", true);
        effectIndex = Prefs.getInt(this, "currentEffect", 0);
        whiteBalanceIndex = Prefs.getInt(this, "currentWhiteBalance", 1);

        // onResume calls loadSettings again before starting the camera.
        cameraController.loadSettings(this);
    }

    /**
     * Each pixel of horizontal drag changes zoom by 1/100: a 50 px drag to the right adds 0.5,
     * with the result clamped to [1, 45].
     */
    public void changeZoom(float deltaX) {
        // Map the change in X coordinate to the zoom level
        float sensitivity = 100f;
        zoomLevel += deltaX / sensitivity;

        if (zoomLevel > 45) {
            zoomLevel = 45;
        } else if (zoomLevel < 1){
            zoomLevel = 1;
        }
        // scaleFactor starts out equal to zoomLevel; updateZoom replaces it when hardware zoom is
        // available.
        scaleFactor = zoomLevel;
        updateZoom();
    }

    /**
     * Takes a photo once storage permission is held and a camera exists. While recording it grabs
     * the frame at once; otherwise it focuses first, unless the camera is in continuous picture
     * mode.
     */
    private void capture(){
        // check for permissions
        if(!hasStoragePermission() || getCamera() == null){
            return;
        }

        // During recording no autofocus is run, and the filtered frame is saved directly.
        if (recording){
            takePhoto();
            return;
        }

        try {
            final Camera.Parameters parameters = getCamera().getParameters();
            String focusMode = parameters.getFocusMode();
            if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                takePhoto();
            } else {
                getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // The photo is taken whether focus succeeded or not.
                        takePhoto();
                    }
                });
            }
        } catch (Exception exception){
            // Any error while reading parameters or starting focus still takes the photo, without
            // focusing.
            takePhoto();
        }
    }

    /**
     * Reads the data column of the first row for a content URI. The cursor is closed in finally,
     * even when the lookup throws.
     */
    public String getPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The duration timer's thread ends with the screen.
        durationTimer.cancel();
    }

    /**
     * Teardown runs while the camera is still open: the torch is turned off and recording is
     * stopped before the controller releases the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();

        flashOff();
        sensorManager.unregisterListener(this);

        stopAutoFocusPolling();
        stopRecording();
        cameraController.release();

        if (gpuImageView != null) {
            // The GL view is paused before it is detached.
            gpuImageView.onPause();
            rootLayout.removeView(this.gpuImageView);
        }

        // stop the orientation listener
        orientationListener.disable();

        // Settings are saved on every pause, so onCreate and onResume see the latest zoom, focus
        // mode, tint and white balance.
        saveSettings();
    }

    /**
     * Rebuilds everything onPause released. Filters are set up before the camera starts, and zoom,
     * white balance, exposure and tint are applied after it, so they reach the newly opened
     * camera.
     */
    @Override
    protected void onResume() {
        super.onResume();

        cameraController.loadSettings(this);
        focusImage.setVisibility(View.GONE);

        // check if we have had our permissions cancelled
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // If camera permission was revoked while away, the user is sent to PermissionsActivity and
        // this screen closes before any view or camera work.
        if( permissionCheck == PackageManager.PERMISSION_DENIED ){
            startActivity(new Intent(this, PermissionsActivity.class));
            finish();
            return;
        }

        try {
            setupTouchFocus();
            setupFilters();
            showDebugToast();
            updateEffectSelection();

            cameraController.startCamera();

            updateZoom();
            updateWhiteBalance();
            applyExposure();
            applyEffect();

            // start the orientation listener
            if (orientationListener.canDetectOrientation()) {
                orientationListener.enable();
            }

            startAutoFocusPolling();

            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);

            GalleryManager.getInstance().loadItems();
        }
        catch (Exception ex) {
            // Any failure during setup is logged and reported with a toast; the steps after the
            // failing one do not run for this resume.
            Log.e("camera",""+ex.getMessage().toString());
            Toast.makeText(MainActivity.this,"Failed to open the camera", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks uiView selected and shows a short toast containing displayRotation. It is called in
     * onCreate before views are bound, while uiView is still null, and again on every resume.
     */
    public void showDebugToast() {
        if (uiView != null) {
            uiView.setSelected(true);
        }
        Toast.makeText(this,"daf"+displayRotation,Toast.LENGTH_SHORT).show();
    }

    private VerticalSeekBar exposureSeekBar;
    private VerticalSeekBar saturationSeekBar;

    /**
     * Only saturationSeekBar uses this listener. Progress maps to a saturation of 0 to 2, so 50
     * gives 1.0, the filter's starting value.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        saturationFilter.setSaturation(lerp(progress, 0, 2));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Dispatches on the view id. Branches without a return fall through to the tag parse at the
     * end, which sets the white balance from a numeric tag.
     */
    @Override
    public void onClick(final View view) {
        int viewId = view.getId();
        if (viewId == R.id.focusButton) {
            // Only toggles the mode here; it is persisted on pause and decides whether taps or
            // movement drive focus.
            autoFocusEnabled = !autoFocusEnabled;
            if (autoFocusEnabled){
                focusButton.setSelected(true);
            }
            else{
                focusButton.setSelected(false);
            }
        } else if (viewId == R.id.btnFlash) {
            if (hasFlash) {
                if (!flashOn) {
                    flashTorch();
                } else {
                    flashOff();
                }
            } else {
                // Without a flash the user is told so, and the method returns before the tag
                // parse.
                Toast.makeText(Pasa_N_Ac.getAppContext(),"Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (viewId == R.id.btnCapture) {
            // The controller is notified before capture runs.
            cameraController.onCaptureClicked();
            capture();
            // Pasa_N_Ac.showAd runs half a second later on the UI thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    Pasa_N_Ac.showAd(MainActivity.this);
                }
            }, 500);

        } else if (viewId == R.id.btnRecord) {
            // recording is passed with its value from before the toggle.
            cameraController.onRecordClicked(recording);
            toggleRecording();
        } else if (viewId == R.id.imgGallery) {
            // Gallary is always opened; when the gallery already has items, Photo_Activity is also
            // started on top at position 0.
            startActivity(new Intent(this, Gallary.class));

            if (GalleryManager.getInstance().getCount() > 0) {
                Intent intent = new Intent(this, Photo_Activity.class);
                intent.putExtra("pos", 0);
                startActivity(intent);
                Pasa_N_Ac.showAd(this);
            }
        } else if (viewId == R.id.btnSwitchCamera) {
            if( getCamera() != null ) {
                // The flash is turned off on the old camera before the switch, and zoom and
                // exposure are then reapplied for the new one.
                if (flashOn){flashOff();}
                cameraController.switchCamera();
                updateZoom();
                applyExposure();
            }
        } else if (viewId == R.id.btnNoColor) {
            effectIndex = 0;
            redButton.setSelected(false);
            greenButton.setSelected(false);
            yellowButton.setSelected(false);
            view.setSelected(true);
            applyEffect();
            // The no-color and red branches return here; green and yellow continue on to the tag
            // parse.
            return;
        } else if (viewId == R.id.btnRed) {
            effectIndex = 1;
            noColorButton.setSelected(false);
            greenButton.setSelected(false);
            yellowButton.setSelected(false);
            view.setSelected(true);
            applyEffect();
            return;
        } else if (viewId == R.id.btnGreen) {
            effectIndex = 2;
            redButton.setSelected(false);
            noColorButton.setSelected(false);
            yellowButton.setSelected(false);
            view.setSelected(true);
            applyEffect();
        } else if (viewId == R.id.btnYellow) {
            effectIndex = 3;
            noColorButton.setSelected(false);
            redButton.setSelected(false);
            greenButton.setSelected(false);
            view.setSelected(true);
            applyEffect();
        } else if (viewId == R.id.btnCloudy) {
            // Cloudy and fluorescent return after applying. Daylight and incandescent continue to
            // the tag parse, which overrides the index if the button has a numeric tag.
            whiteBalanceIndex = 5;
            updateWhiteBalance();
            return;
        } else if (viewId == R.id.btnDaylight) {
            whiteBalanceIndex = 2;
            updateWhiteBalance();
        } else if (viewId == R.id.btnFluorescent) {
            whiteBalanceIndex = 3;
            updateWhiteBalance();
            return;
        } else if (viewId == R.id.btnIncandescent) {
            whiteBalanceIndex = 4;
            updateWhiteBalance();
        }

        // The auto button has no branch of its own and gets its index only from here.
        // String.valueOf turns a null tag into "null", which fails to parse; the
        // NumberFormatException is ignored and the index keeps its value.
        try {
            whiteBalanceIndex = Integer.parseInt(String.valueOf(view.getTag()));
            updateWhiteBalance();
        } catch (NumberFormatException exception){

        }
    }

    /**
     * Request code 100 comes from hasStoragePermission and 200 from hasRecordPermissions. After a
     * full grant, the blocked action is retried a second later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result means the request was interrupted, so the permission notice is shown.
        if (grantResults.length == 0){
            infoText.setText(getString(R.string.capture_permission));
            infoLayout.setVisibility(View.VISIBLE);

            return;
        }

        // allowed ends up true only if every requested permission was granted.
        boolean allowed = true;
        for (int res : grantResults) {
            allowed = allowed && (res == PackageManager.PERMISSION_GRANTED);
        }

        Handler handler;
        switch(requestCode) {
            case 100:
                if (!allowed) {
                    infoText.setText(getString(R.string.capture_permission));
                    infoLayout.setVisibility(View.VISIBLE);
                } else {
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retries only while a preview view exists, which requires a resume to
                            // have built one.
                            if (gpuImageView != null) {
                                capture();
                            }
                        }
                    }, 1000);
                }
                break;

            case 200:
                if (!allowed) {
                    infoText.setText(getString(R.string.capture_permission));
                    infoLayout.setVisibility(View.VISIBLE);
                } else {
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (gpuImageView != null) {
                                toggleRecording();
                            }
                        }
                    }, 1000);
                }
                break;
        }
    }

    /**
     * Checks storage and audio permissions. If either is missing, both are requested under code
     * 200 and false is returned at once, so the caller stops and the result callback takes over.
     */
    private boolean hasRecordPermissions(){
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permission2 = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (permission != PackageManager.PERMISSION_GRANTED ||
                permission2 != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO },
                    200
            );

            return false;
        }

        return true;
    }

    /**
     * Same pattern for storage alone, under code 100.
     */
    public boolean hasStoragePermission(){
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    100
            );

            return false;
        }

        return true;
    }

    /**
     * Hides the permission notice and opens this app's system settings page, where denied
     * permissions can be granted.
     */
    public void btnTurnOn_Click(View view) {
        infoLayout.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Callers either check the result for null or wrap its use in a try block.
     */
    private Camera getCamera(){
        return cameraController.getCamera();
    }

    /**
     * Returns the first index i where zoomLevel lies between ratios[i]/100 and ratios[i+1]/100,
     * inclusive, and otherwise the last index. With 100, 150, 200, a zoomLevel of 1.5 matches the
     * first pair and gives 0.
     */
    private int findZoomIndex(List<Integer> ratios){
        for (int i = 0; i < ratios.size() - 1; i++) {
            double lower = ratios.get(i) / 100.0;
            double upper = ratios.get(i + 1) / 100.0;

            // Both bounds are inclusive, so a zoomLevel equal to a ratio matches the lower of the
            // two pairs that share it.
            if (lower <= zoomLevel && zoomLevel <= upper) {
                return i;
            }
        }

        return ratios.size() - 1;
    }

    /**
     * Type codes for createOutputFile; any other value makes it return null.
     */
    private static int MEDIA_TYPE_IMAGE = 1;
    private static int MEDIA_TYPE_VIDEO = 2;

    /** Create a File for saving an image or video */
    private File createOutputFile(int type, int index) {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), getString(R.string.app_name));

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // A non-zero index is appended to the one-second timestamp, giving distinct names for
        // files created within the same second.
        if (index != 0){
            timeStamp += index;
        }

        File mediaFile;
        // Images get an IMG_ prefix and .jpg, and videos get VID_ and .mp4; registerMedia relies
        // on the .mp4 ending to choose the video table.
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * The key names must match those read in onCreate.
     */
    private void saveSettings(){
        Prefs.putFloat(this, "currentZoom", zoomLevel);
        Prefs.putFloat(this, "currentScale", scaleFactor);
        Prefs.putBoolean(this, "autoFocusEnabled", autoFocusEnabled);
        Prefs.putInt(this, "currentEffect", effectIndex);
        Prefs.putInt(this, "currentWhiteBalance", whiteBalanceIndex);
        cameraController.saveSettings(this);
    }

    /**
     * Compares each accelerometer reading with the previous one. While auto focus is enabled, it
     * records a focus request when any axis changes by more than 0.5 m/s².
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float ax = event.values[0];
        float ay = event.values[1];
        float az = event.values[2];

        // Initialize the last sensor values if they are not set
        if (!sensorInitialized) {
            // The first event is compared against itself, so it never triggers focus.
            lastSensorX = ax;
            lastSensorY = ay;
            lastSensorZ = az;
            sensorInitialized = true;
        }

        // Calculate the delta between current and last sensor values
        float deltaX = Math.abs(lastSensorX - ax);
        float deltaY = Math.abs(lastSensorY - ay);
        float deltaZ = Math.abs(lastSensorZ - az);

        // Sensitivity threshold
        float threshold = 0.5f;

        // Request a refocus when the device moved noticeably
        if (autoFocusEnabled && (deltaX > threshold || deltaY > threshold || deltaZ > threshold)) {
            // Each movement pushes lastTouchTime forward, so polling focuses only after a second
            // without movement.
            markFocusRequested();
        }

        // Update the last sensor values
        lastSensorX = ax;
        lastSensorY = ay;
        lastSensorZ = az;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Back first dismisses the permission notice if it is visible, and otherwise leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if(infoLayout.getVisibility() == View.VISIBLE) {
            infoLayout.setVisibility(View.GONE);
        }
        else {
            super.onBackPressed();
        }
    }
}
