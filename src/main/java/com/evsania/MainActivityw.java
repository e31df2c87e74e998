/*
 * Runs a full-screen camera screen whose preview is a GPUImageView fed by CameraController and
 * drawn through a filter group of transform, colour tint, saturation, exposure and contrast
 * stages; the last stage also writes video files. onCreate binds the views and restores zoom,
 * scale, focus mode, effect, white balance and exposure from Prefs. onResume rebuilds the preview
 * view, starts the camera and reapplies the stored effect, exposure, white balance and zoom, while
 * onPause tears the same pieces down and writes the settings back. Taps and accelerometer motion
 * mark a pending focus, and a half-second timer turns it into a camera autofocus once more than a
 * second passes without new activity. Clicks go through onClick to capture, recording, flash,
 * white balance, tint, compass and sun-and-moon handlers, and a location fix from the fused
 * provider feeds the compass and the sun and moon rise, transit and set times.
 */
package com.evsania;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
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
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.Group;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.evsania.adhelper.Pasa_N_Ac;
import com.evsania.widgets.VerticalSeekBar;
import com.nostra13.universalimageloader.core.ImageLoader;

import filters.ContrastFilter;
import filters.ExposureFilter;
import filters.SaturationFilter;
import filters.TransformFilter;

import camera.CameraController;

import gallery.GalleryManager;

import helpers.LocationExecutors;
import helpers.LocationFailureListener;
import helpers.LocationSuccessListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import utils.ColorTintFilter;
import utils.CompassHelper;
import utils.Prefs;
import utils.SunMoonCalc;

/**
 * The activity registers itself as click listener for most buttons and as accelerometer listener;
 * its own SeekBar callbacks are empty, because the exposure and zoom bars get anonymous listeners
 * in onCreate instead.
 */
public class MainActivityw extends AppCompatActivity implements View.OnClickListener, SensorEventListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Assigned once in the static block at the end of the class, as a 24-hour "HH:mm" pattern used
     * for every sun and moon time label.
     */
    public static final DateTimeFormatter TIME_FORMAT;

    TextView brightnessValueText;
    /**
     * The per-second task currently scheduled on durationTimer, or null when no recording clock is
     * running; resetDuration uses the null to do nothing.
     */
    private TimerTask durationTask;
    private ImageView imgCompass;
    /**
     * Non-null only between startFocusTimer and stopFocusTimer, which lets onResume call
     * startFocusTimer repeatedly without stacking timers.
     */
    private Timer autoFocusTimer;
    ImageView target;
    private Timer durationTimer;
    private ImageView daylightButton;
    private TextView durationText;
    private ImageView flashButton;
    private TextView infoText;
    private ImageView fluorescentButton;
    private TextView zoomText;
    private ImageView imgEffectGreen;
    private ImageView incandescentButton;
    private View animOverlay;
    private ImageView imgEffectNone;
    private ImageView compassToggleButton;
    private ImageView recordButton;
    private Group compassGroup;
    private ImageView imgEffectRed;
    private ImageView sunDivider;
    private ImageView imgSwitchCamera;
    private ImageView moonDivider;
    private ImageView imgEffectYellow;
    private ImageView sunMoonButton;
    private CameraController cameraController;
    /**
     * Whether the sun and moon panel is shown; read from Prefs in onCreate, flipped by
     * toggleSunMoon and written back by saveSettings.
     */
    private boolean showSunMoon;
    private CompassHelper compassHelper;
    private boolean showCompass;
    /**
     * Colour effect index: 0 none, 1 red, 2 green, 3 yellow; applyColorEffect and
     * updateEffectButtons ignore any other value, leaving the tint as it was and no effect button
     * selected.
     */
    private int effectIndex;
    private Group sunMoonGroup;
    /**
     * White balance index: 1 auto, 2 daylight, 3 fluorescent, 4 incandescent, 5 cloudy-daylight,
     * defaulting to 1 when nothing is stored; other values select no button and set no camera
     * mode.
     */
    private int whiteBalanceIndex;
    private ExposureFilter exposureFilter;
    private VerticalSeekBar exposureSeekBar;
    private ImageView focusButton;
    /**
     * Set in onCreate from the system feature for a camera flash; when false the flash button only
     * shows a toast.
     */
    private boolean hasFlash;
    private ImageView focusImage;
    private ImageView galleryButton;
    private ImageView thumbnailImage;
    /**
     * Mirrors the torch state and changes only after the camera accepts the new flash mode, so a
     * failed setParameters leaves it as it was.
     */
    private boolean flashOn;
    private boolean recording;
    /**
     * Wall-clock millis of the last markUserActivity; the focus timer compares it against now to
     * wait for one quiet second.
     */
    private long lastTouchTime;
    private View infoLayout;
    private RelativeLayout rootLayout;
    private Sensor accelerometer;
    private GPUImageView gpuImageView;
    /**
     * False until the first accelerometer event, which then seeds the last values so that first
     * event yields zero deltas instead of a jump from 0.
     */
    private boolean hasSensorValues;
    /**
     * The ContrastFilter sits last in the filter group and also receives the startRecording and
     * stopRecording calls for the video file.
     */
    private ContrastFilter videoRecorder;
    private SensorManager sensorManager;
    private TextView enableLocationOrbitText;
    private ColorTintFilter tintFilter;
    private TextView enableLocationText;
    private OrientationEventListener orientationListener;
    /**
     * Null until a fix arrives; once set, startLocationUpdates only hides the location prompts and
     * requestLocation does nothing.
     */
    private Location mCurrentLocation;
    /**
     * Set by markUserActivity and cleared by triggerAutoFocus only after it has started an
     * autofocus in auto or macro mode.
     */
    private boolean focusPending;
    private FusedLocationProviderClient fusedLocationClient;
    private File videoFile;
    /**
     * When true, accelerometer motion schedules autofocus; when false, the preview's touch
     * listener focuses on the tapped area instead.
     */
    private boolean autoFocusEnabled;
    private VerticalSeekBar zoomSeekBar;
    private ImageView autoButton;
    private TransformFilter transformFilter;
    private ImageView captureButton;
    /**
     * Written by the orientation listener as 0, 90 or 270 from the device angle; an unknown angle
     * leaves the last value.
     */
    private int orientation;
    private ImageView imgWhiteBalanceCloudy;
    /**
     * Screen height and width in pixels from updateScreenSize, passed as the video size to
     * startRecording.
     */
    private int screenHeight;
    ImageView uiToggleButton;
    private int screenWidth;
    /**
     * Uniform scale factor written into the transform filter; stays 1 while the camera's own zoom
     * covers the requested zoom.
     */
    private float scale;
    /**
     * Exposure seek bar progress on a 0 to 100 scale, persisted under "brightbarseek".
     */
    int brightnessProgress;
    /**
     * Requested zoom factor, kept between 1 and 50 by setZoom; updateZoom splits it between camera
     * zoom and digital scale.
     */
    private float zoom;
    private long elapsedSeconds;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity; focusAt and the autofocus callback use it to time the indicator's hide.
     */
    private Handler handler;
    /**
     * Hides the focus indicator; focusAt removes any pending copy first so an old hide cannot
     * remove an indicator for a newer tap.
     */
    private Runnable hideFocusRunnable;
    /**
     * Previous accelerometer reading per axis, compared with each new event to detect motion.
     */
    private float lastSensorX;
    private float lastSensorY;
    private float lastSensorZ;
    /**
     * UI mode toggled between 1 and 2; the constructor starts it at 1 and the toggleUiState call
     * in onCreate moves it to 2 with the button selected.
     */
    int uiState;

    /**
     * Sets the starting values before onCreate runs; onCreate then overwrites zoom, scale and
     * brightness from Prefs.
     */
    public MainActivityw() {
        this.scale = 1.0F;
        this.brightnessProgress = 1;
        this.zoom = 1.0F;
        this.elapsedSeconds = 0L;
        this.handler = new Handler();
        // Created once here so the same instance can be posted and removed with removeCallbacks.
        this.hideFocusRunnable = new Runnable() {
            @Override
            public void run() {
                MainActivityw.this.focusImage.setVisibility(View.GONE);
            }
        };
        this.lastSensorX = 0.0F;
        this.lastSensorY = 0.0F;
        this.lastSensorZ = 0.0F;
        this.uiState = 1;
    }

    /**
     * Returns true only when both storage and audio permissions are granted. Otherwise it asks for
     * both under request code 200 and returns false, and onRequestPermissionsResult retries
     * toggleRecording a second later if all are then granted.
     */
    private boolean hasPermissions() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO"}, 200);
            return false;
        }
    }

    /**
     * With a known location this only hides the two location prompts. Otherwise it builds a
     * high-accuracy request (priority 100, 10 s interval, 5 s fastest) and uses it only to ask the
     * settings client whether the device's location settings allow it. Success and failure go to
     * the listener classes; permissionDenied is handed on to the failure listener.
     */
    private void startLocationUpdates(boolean permissionDenied) {
        if (this.mCurrentLocation != null) {
            this.enableLocationText.setVisibility(View.GONE);
            this.enableLocationOrbitText.setVisibility(View.GONE);
        } else {
            LocationRequest request = LocationRequest.create();
            request.setInterval(10000L);
            request.setFastestInterval(5000L);
            request.setPriority(100);
            // The settings check is asynchronous; the listeners below are tied to this activity,
            // so they are dropped when it stops.
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(this).checkLocationSettings(new LocationSettingsRequest.Builder().addLocationRequest(request).build());
            task.addOnSuccessListener(this, new LocationSuccessListener(this));
            task.addOnFailureListener(this, new LocationFailureListener(this, permissionDenied));
        }
    }

    /**
     * Refreshes the gallery thumbnail with the newest stored path when there is one. With
     * showFlash set, it fades the overlay to full opacity over 200 ms and snaps it back to
     * transparent when the animation ends, which gives a white flash effect.
     */
    private void showCaptureFlash(boolean showFlash) {
        String latestPath = GalleryManager.getInstance().getLatestPath();
        if (latestPath != null) {
            ImageLoader.getInstance().displayImage(latestPath, this.thumbnailImage);
        }

        if (showFlash) {
            this.animOverlay.animate().alpha(1.0F).setDuration(200L).setInterpolator(new AccelerateInterpolator()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    MainActivityw.this.animOverlay.setAlpha(0.0F);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }
            }).start();
        }
    }

    /**
     * May return null before the camera is started or after release, which is why most callers
     * check it or catch the exception.
     */
    private Camera getCamera() {
        return this.cameraController.getCamera();
    }

    /**
     * The ratios are in hundredths, as the Camera API reports them (100 means 1x). It returns the
     * first index whose ratio and the next one bracket zoom, so the camera zoom rounds down.
     * Example with ratios 100, 150, 200: zoom 1.7 gives 1 because 1.5 <= 1.7 <= 2.0, and zoom 2.0
     * also gives 1. Zoom 3 matches no pair and gives the last index, 2, and a one-entry list gives
     * 0 without looping.
     */
    private int findZoomIndex(List<Integer> zoomRatios) {
        for (int i = 0; i < zoomRatios.size() - 1; ++i) {
            double lower = zoomRatios.get(i);
            double upper = zoomRatios.get(i + 1);
            if (lower / 100.0D <= this.zoom && this.zoom <= upper / 100.0D) {
                return i;
            }
        }

        return zoomRatios.size() - 1;
    }

    /**
     * Reads parts as year, month, day, hour, minute and second in that order and treats them as
     * UTC; the array needs at least six entries.
     */
    private DateTime toUtcDateTime(int[] parts) {
        return new DateTime(parts[0], parts[1], parts[2], parts[3], parts[4], parts[5], 0, DateTimeZone.UTC);
    }

    /**
     * Keeps the same instant but moves it into the device's default time zone, giving the "LOC"
     * half of each label.
     */
    private DateTime toLocalDateTime(DateTime dateTime) {
        return new DateTime(dateTime.getMillis());
    }

    /**
     * Builds a path in the public Pictures directory under the folder_name string, creating the
     * folder if needed and returning null if that fails. Type 1 gives a .jpg, type 2 an .mp4, and
     * any other type null. The name is a seconds-resolution timestamp in yyyyMMdd_HHmmss form, so
     * two files of the same type made within one second get the same path.
     */
    private File createOutputFile(int mediaType) {
        File directory = new File(Environment.getExternalStoragePublicDirectory("Pictures"), this.getString(R.string.folder_name));
        if (!directory.exists() && !directory.mkdirs()) {
            Log.d("MyCameraApp", "failed to create directory");
            return null;
        } else {
            String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
            StringBuilder builder;
            File file;
            if (mediaType == 1) {
                builder = new StringBuilder();
                builder.append(directory.getPath());
                builder.append(File.separator);
                builder.append(timeStamp);
                builder.append(".jpg");
                file = new File(builder.toString());
            } else {
                if (mediaType != 2) {
                    return null;
                }

                builder = new StringBuilder();
                builder.append(directory.getPath());
                builder.append(File.separator);
                builder.append(timeStamp);
                builder.append(".mp4");
                file = new File(builder.toString());
            }

            return file;
        }
    }

    /**
     * Acts only when permissionDenied is true and the exception is a ResolvableApiException; it
     * then starts resolution with request code 104. A SendIntentException is dropped.
     */
    public static void handleIntentSenderException(MainActivityw activity, boolean permissionDenied, Exception exception) {
        if (permissionDenied) {
            if (!(exception instanceof ResolvableApiException)) {
                return;
            }

            ResolvableApiException resolvable = (ResolvableApiException) exception;

            try {
                resolvable.startResolutionForResult(activity, 104);
            } catch (IntentSender.SendIntentException e) {
                return;
            }
        }
    }

    /**
     * The focus timer calls triggerAutoFocus only once focusPending is set and more than 1000 ms
     * have passed since this timestamp, so repeated calls keep postponing the autofocus.
     */
    private void markUserActivity() {
        this.focusPending = true;
        this.lastTouchTime = (new Date()).getTime();
    }

    /**
     * If fine location is denied it asks for both location permissions under code 102 and returns
     * without toggling. onRequestPermissionsResult has no branch for 102, so after granting, the
     * panel appears only on the next tap. A denied coarse permission returns silently.
     */
    private void toggleSunMoon() {
        String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, permissions, 102);
            return;
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_DENIED) {
            return;
        }

        // The new state is persisted later by saveSettings, not here.
        this.showSunMoon = !this.showSunMoon;
        this.sunMoonButton.setSelected(this.showSunMoon);
        this.sunMoonGroup.setVisibility(this.showSunMoon ? View.VISIBLE : View.GONE);
        this.sunDivider.setAlpha(this.showSunMoon ? 1.0F : 0.0F);
        this.moonDivider.setAlpha(this.showSunMoon ? 1.0F : 0.0F);
        // Showing the panel starts the location settings check, whose outcome leads to the fix
        // that updateSunMoonTimes needs.
        if (this.showSunMoon) {
            this.startLocationUpdates(true);
        }
    }

    /**
     * Linear map of progress from 0 to 100 onto min to max. Example: progress 40 with 0 and 5
     * gives 5 * 40 / 100 + 0 = 2.0; values above 100 extrapolate past max.
     */
    private float interpolate(int progress, float min, float max) {
        return (max - min) * progress / 100.0F + min;
    }

    /**
     * Acts only when neither location permission is denied and no fix is stored yet. It asks for
     * the last known location first; only if that is null does it start live updates and wait for
     * a fix.
     */
    private void requestLocation() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_DENIED) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_DENIED) {
                return;
            }

            if (this.mCurrentLocation == null) {
                // The Task success listener runs on the main thread, so Looper.myLooper() below
                // returns the main looper for the update callback.
                this.fusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    @SuppressLint("MissingPermission")
                    public void onSuccess(Location lastLocation) {
                        // No cached fix: request updates at a 1 s interval and stop after the
                        // first non-null location.
                        if (lastLocation == null) {
                            LocationRequest request = new LocationRequest();
                            request.setPriority(100);
                            request.setInterval(1000L);
                            request.setFastestInterval(5000L);
                            // Takes the first non-null location in the batch, stores it,
                            // unregisters this callback so updates stop, then refreshes the
                            // compass and the sun and moon times.
                            final LocationCallback callback = new LocationCallback() {
                                @Override
                                public void onLocationResult(LocationResult result) {
                                    if (result != null) {
                                        Iterator<Location> iterator = result.getLocations().iterator();

                                        while (iterator.hasNext()) {
                                            Location location = iterator.next();
                                            if (location != null) {
                                                MainActivityw.this.mCurrentLocation = location;
                                                LocationServices.getFusedLocationProviderClient(MainActivityw.this).removeLocationUpdates(this);
                                                MainActivityw.this.updateCompassLocation();
                                                MainActivityw.this.updateSunMoonTimes();
                                                return;
                                            }
                                        }
                                    }

                                }
                            };
                            MainActivityw.this.fusedLocationClient.requestLocationUpdates(request, callback, Looper.myLooper());
                        } else {
                            // A cached fix is used directly without starting any updates.
                            MainActivityw.this.mCurrentLocation = lastLocation;
                            MainActivityw.this.updateCompassLocation();
                            MainActivityw.this.updateSunMoonTimes();
                        }
                    }
                }).addOnFailureListener(LocationExecutors.INSTANCE);
            }

        }
    }

    /**
     * Writes the fields that onCreate reads back, under the same keys, then lets the controller
     * store its own state. Called from onPause and when the user releases the zoom slider.
     */
    private void saveSettings() {
        Prefs.putFloat(this, "currentZoom", this.zoom);
        Prefs.putFloat(this, "currentScale", this.scale);
        Prefs.putBoolean(this, "autoFocusEnabled", this.autoFocusEnabled);
        Prefs.putInt(this, "currentEffect", this.effectIndex);
        Prefs.putInt(this, "currentWhiteBalance", this.whiteBalanceIndex);
        Prefs.putInt(this, "brightbarseek", this.brightnessProgress);
        Prefs.putBoolean(this, "showSunMoon", this.showSunMoon);
        Prefs.putBoolean(this, "showCompass", this.showCompass);
        this.cameraController.saveSettings(this);
    }

    /**
     * Builds a new filter chain on every onResume: transform, tint, saturation fixed at 1,
     * exposure starting at 0, then contrast, run in that order. The fields are replaced with the
     * new instances so later calls reach the filters that are actually attached. Requires
     * gpuImageView from setupGpuView; the zoom and exposure are pushed in immediately so the new
     * chain matches the current settings.
     */
    private void setupFilters() {
        List<GPUImageFilter> filterList = new LinkedList<>();
        this.transformFilter = new TransformFilter();
        filterList.add(this.transformFilter);
        this.tintFilter = new ColorTintFilter();
        filterList.add(this.tintFilter);
        filterList.add(new SaturationFilter(1.0F));
        this.exposureFilter = new ExposureFilter(0.0F);
        filterList.add(this.exposureFilter);
        this.videoRecorder = new ContrastFilter();
        filterList.add(this.videoRecorder);
        this.gpuImageView.setFilter(new jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup(filterList));
        this.updateZoom();
        this.updateExposure();
    }

    /**
     * Each tint method is a no-op before setupFilters has created tintFilter; the colours are RGBA
     * arrays at full intensity.
     */
    private void applyGreenTint() {
        if (this.tintFilter != null) {
            this.tintFilter.setIntensity(1.0F);
            this.tintFilter.setColor(new float[]{0.0F, 1.0F, 0.0F, 1.0F});
        }

    }

    private void applyRedTint() {
        if (this.tintFilter != null) {
            this.tintFilter.setIntensity(1.0F);
            this.tintFilter.setColor(new float[]{1.0F, 0.0F, 0.0F, 1.0F});
        }

    }

    /**
     * Setting intensity to 0 hides the tint but keeps the last colour in the filter.
     */
    private void clearTint() {
        if (this.tintFilter != null) {
            this.tintFilter.setIntensity(0.0F);
        }

    }

    private void applyYellowTint() {
        if (this.tintFilter != null) {
            this.tintFilter.setIntensity(1.0F);
            this.tintFilter.setColor(new float[]{1.0F, 0.8235294F, 0.0F, 1.0F});
        }

    }

    /**
     * Checks run in order: permissions (which may open a request and return), not already
     * recording, camera present. The button is selected before the file is created and unselected
     * again if no file can be made.
     */
    private void startRecording() {
        if (!this.hasPermissions()) {
            return;
        }
        if (this.recording || this.getCamera() == null) {
            return;
        }

        this.recordButton.setSelected(true);
        this.videoFile = this.createOutputFile(2);
        if (this.videoFile == null) {
            this.recordButton.setSelected(false);
            Toast.makeText(this, "Unable to start recording. Could not create a file.", Toast.LENGTH_LONG).show();
            return;
        }

        // Records at the screen size from updateScreenSize. Gallery, thumbnail and camera switch
        // are disabled here and re-enabled only by stopRecording.
        this.recording = true;
        this.videoRecorder.startRecording(this.videoFile.getAbsolutePath(), this.screenWidth, this.screenHeight);
        this.galleryButton.setEnabled(false);
        this.thumbnailImage.setEnabled(false);
        this.imgSwitchCamera.setEnabled(false);
        this.startDurationTimer();
    }

    /**
     * A single timer polls every 500 ms, starting immediately. The null check prevents a second
     * timer on repeated onResume. The check and triggerAutoFocus run on the UI thread through
     * runOnUiThread, because they touch the camera and views. A cancelled Timer cannot be reused,
     * which is why stopFocusTimer also nulls the field.
     */
    private void startFocusTimer() {
        if (this.autoFocusTimer == null) {
            this.autoFocusTimer = new Timer();
            this.autoFocusTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainActivityw.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long now = (new Date()).getTime();
                            if (MainActivityw.this.focusPending && now - MainActivityw.this.lastTouchTime > 1000L) {
                                MainActivityw.this.triggerAutoFocus();
                            }

                        }
                    });
                }
            }, 0L, 500L);
        }
    }

    /**
     * A no-op when not recording, so onPause can call it unconditionally.
     */
    private void stopRecording() {
        if (!this.recording) {
            return;
        }

        this.recordButton.setSelected(false);
        this.recording = false;
        // Stops the encoder before the file is added to the gallery, so the gallery entry refers
        // to a finished file.
        this.videoRecorder.stopRecording();
        GalleryManager.getInstance().addFile(this.videoFile);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivityw.this.showCaptureFlash(false);
            }
        }, 1000L);
        this.showCaptureFlash(true);
        this.resetDuration();
        this.galleryButton.setEnabled(true);
        this.thumbnailImage.setEnabled(true);
        this.imgSwitchCamera.setEnabled(true);
        // Media store columns for the new video; bucket_id is the hash of the lower-cased full
        // path and the display name is the lower-cased file name.
        ContentValues values = new ContentValues();
        values.put("title", this.getString(R.string.app_name));
        values.put("description", this.getString(R.string.app_name));
        values.put("datetaken", System.currentTimeMillis());
        values.put("bucket_id", this.videoFile.toString().toLowerCase(Locale.US).hashCode());
        values.put("bucket_display_name", this.videoFile.getName().toLowerCase(Locale.US));
        values.put("_data", this.videoFile.getAbsolutePath());
        this.registerMedia(this.videoFile, values);
    }

    /**
     * Cancels the timer and drops it, since a cancelled Timer cannot schedule again and
     * startFocusTimer must create a new one.
     */
    private void stopFocusTimer() {
        if (this.autoFocusTimer != null) {
            this.autoFocusTimer.cancel();
            this.autoFocusTimer = null;
        }

    }

    /**
     * Saves the rendered GPU preview, with all filters applied, at the view's current size into
     * the Pictures folder under folder_name, named by a seconds-resolution timestamp.
     */
    private void takePicture() {
        String timeStamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
        this.gpuImageView.saveToPictures(this.getString(R.string.folder_name), timeStamp + ".jpg", this.gpuImageView.getWidth(), this.gpuImageView.getHeight(), new GPUImageView.OnPictureSavedListener() {
            @Override
            public void onPictureSaved(Uri uri) {
                // The saved Uri is turned back into a file path so the gallery and the media store
                // entry can refer to the file; bucket_id here hashes the Uri string rather than
                // the path.
                String path = MainActivityw.this.getRealPathFromUri(MainActivityw.this.getApplication(), uri);
                GalleryManager.getInstance().addPath(path);
                MainActivityw.this.showCaptureFlash(true);
                ContentValues values = new ContentValues();
                values.put("title", MainActivityw.this.getString(R.string.app_name));
                values.put("description", MainActivityw.this.getString(R.string.app_name));
                values.put("datetaken", System.currentTimeMillis());
                values.put("bucket_id", uri.toString().toLowerCase(Locale.US).hashCode());
                values.put("bucket_display_name", (new File(path)).getName().toLowerCase(Locale.US));
                values.put("_data", (new File(path)).getAbsolutePath());
                MainActivityw.this.registerMedia(new File(path), values);
            }
        });
    }

    private void updateFlashIcon() {
        this.flashButton.setSelected(this.flashOn);
    }

    private void toggleRecording() {
        if (this.recording) {
            this.stopRecording();
        } else {
            this.startRecording();
        }

    }

    /**
     * Does nothing without a camera. It cancels any pending hide, shows the success icon and, if
     * the camera supports focus areas, sets a single area at maximum weight, switches to "auto"
     * focus mode and centres the indicator on the raw touch point.
     */
    private void focusAt(Rect touchRect, Point touchPoint) {
        if (this.getCamera() != null) {
            try {
                this.handler.removeCallbacks(this.hideFocusRunnable);
                this.focusImage.setImageResource(R.drawable.focus_succeed);
                Camera.Parameters parameters = this.getCamera().getParameters();
                if (parameters.getMaxNumFocusAreas() != 0) {
                    // camera focus areas use coordinates from -1000 to 1000
                    Rect focusRect = new Rect();
                    // Integer scaling from view pixels to the camera range. Example with a
                    // 1080-pixel-wide view: left 540 gives 540 * 2000 / 1080 - 1000 = 0, the
                    // centre, and left 0 gives -1000.
                    focusRect.set(touchRect.left * 2000 / this.gpuImageView.getWidth() - 1000, touchRect.top * 2000 / this.gpuImageView.getHeight() - 1000, touchRect.right * 2000 / this.gpuImageView.getWidth() - 1000, touchRect.bottom * 2000 / this.gpuImageView.getHeight() - 1000);
                    ArrayList<Camera.Area> focusAreas = new ArrayList<>();
                    focusAreas.add(new Camera.Area(focusRect, 1000));
                    // Switching to "auto" also makes triggerAutoFocus act, since it focuses only
                    // in auto or macro mode.
                    parameters.setFocusMode("auto");
                    parameters.setFocusAreas(focusAreas);
                    this.getCamera().setParameters(parameters);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Margins place the indicator's top-left corner half its size up and left of
                    // the raw touch point, centring it there.
                    layoutParams.setMargins(touchPoint.x - this.focusImage.getWidth() / 2, touchPoint.y - this.focusImage.getHeight() / 2, 0, 0);
                    this.focusImage.setVisibility(View.VISIBLE);
                    this.focusImage.setLayoutParams(layoutParams);
                }
            } catch (Exception e) {
                // On any camera error the plain focus icon is shown and hidden after one second.
                e.printStackTrace();
                this.focusImage.setImageResource(R.drawable.focus);
                this.handler.postDelayed(this.hideFocusRunnable, 1000L);
            }

            // Marks a pending focus. The focus timer then calls triggerAutoFocus once more than a second
            // passes without further activity, and its callback schedules the hide. On the success
            // path here nothing else hides the indicator.
            this.markUserActivity();
        }
    }

    /**
     * Does nothing unless the torch is on. With no camera the call throws inside the try, the
     * error is printed and flashOn keeps its value.
     */
    private void flashOff() {
        if (this.flashOn) {
            try {
                Camera.Parameters parameters = this.getCamera().getParameters();
                parameters.setFlashMode("off");
                this.getCamera().setParameters(parameters);
                this.flashOn = false;
                this.updateFlashIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Does nothing if the torch is already on. Uses torch mode so the light stays on continuously
     * for both preview and recording.
     */
    private void flashTorch() {
        if (!this.flashOn) {
            try {
                Camera.Parameters parameters = this.getCamera().getParameters();
                parameters.setFlashMode("torch");
                this.getCamera().setParameters(parameters);
                this.flashOn = true;
                this.updateFlashIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Maps effectIndex to a tint: 0 clears, 1 to 3 apply red, green or yellow; any other value
     * changes nothing.
     */
    private void applyColorEffect() {
        int effect = this.effectIndex;
        if (effect != 0) {
            if (effect == 1) {
                this.applyRedTint();
            } else if (effect == 2) {
                this.applyGreenTint();
            } else if (effect == 3) {
                this.applyYellowTint();
            }
        } else {
            this.clearTint();
        }

    }

    /**
     * Maps the seek bar's 0 to 100 progress to exposure 0 to 5; exposureFilter must already exist
     * from setupFilters.
     */
    private void updateExposure() {
        this.exposureFilter.setExposure(this.interpolate(this.exposureSeekBar.getProgress(), 0.0F, 5.0F));
    }

    /**
     * Needs a stored location and returns otherwise. It feeds the current UTC date and time with
     * longitude and latitude in radians to SunMoonCalc and writes each event as local time over
     * GMT.
     */
    private void updateSunMoonTimes() {
        if (this.mCurrentLocation == null) {
            return;
        }

        DateTime now = DateTime.now(DateTimeZone.UTC);
        int year = now.getYear();
        int month = now.getMonthOfYear();
        int day = now.getDayOfMonth();
        int hour = now.getHourOfDay();
        int minute = now.getMinuteOfHour();
        int second = now.getSecondOfMinute();
        double longitude = this.mCurrentLocation.getLongitude();
        double latitude = this.mCurrentLocation.getLatitude();

        try {
            // 0.017453292519943295 is pi / 180, converting degrees to radians; longitude is passed
            // before latitude.
            SunMoonCalc calc = new SunMoonCalc(year, month, day, hour, minute, second, longitude * 0.017453292519943295D, 0.017453292519943295D * latitude);
            calc.calculate();
            int[] sunRise = SunMoonCalc.toDateParts(calc.sun.rise);
            int[] sunTransit = SunMoonCalc.toDateParts(calc.sun.transit);
            int[] sunSet = SunMoonCalc.toDateParts(calc.sun.set);
            int[] moonRise = SunMoonCalc.toDateParts(calc.moon.rise);
            int[] moonTransit = SunMoonCalc.toDateParts(calc.moon.transit);
            int[] moonSet = SunMoonCalc.toDateParts(calc.moon.set);
            TextView sunRiseText = this.findViewById(R.id.txtSunRise);
            TextView sunTopText = this.findViewById(R.id.txtSunTop);
            TextView sunSetText = this.findViewById(R.id.txtSunSet);
            TextView moonRiseText = this.findViewById(R.id.txtMoonRise);
            TextView moonTopText = this.findViewById(R.id.txtMoonTop);
            TextView moonSetText = this.findViewById(R.id.txtMoonSet);

            // Each label has the form "HH:mm LOC" and "HH:mm GMT" on two lines, from the same UTC
            // instant shown in the default zone and in UTC.
            DateTime time = this.toUtcDateTime(sunRise);
            sunRiseText.setText(String.format("%s LOC\n%s GMT", this.toLocalDateTime(time).toString(TIME_FORMAT), time.toString(TIME_FORMAT)));
            time = this.toUtcDateTime(sunSet);
            sunSetText.setText(String.format("%s LOC\n%s GMT", toLocalDateTime(time).toString(TIME_FORMAT), time.toString(TIME_FORMAT)));
            time = this.toUtcDateTime(sunTransit);
            sunTopText.setText(String.format("%s LOC\n%s GMT", toLocalDateTime(time).toString(TIME_FORMAT), time.toString(TIME_FORMAT)));
            time = this.toUtcDateTime(moonRise);
            moonRiseText.setText(String.format("%s LOC\n%s GMT", toLocalDateTime(time).toString(TIME_FORMAT), time.toString(TIME_FORMAT)));
            time = this.toUtcDateTime(moonSet);
            moonSetText.setText(String.format("%s LOC\n%s GMT", toLocalDateTime(time).toString(TIME_FORMAT), time.toString(TIME_FORMAT)));
            time = this.toUtcDateTime(moonTransit);
            moonTopText.setText(String.format("%s LOC\n%s GMT", toLocalDateTime(time).toString(TIME_FORMAT), time.toString(TIME_FORMAT)));
        } catch (Exception e) {
        }

    }

    /**
     * Deselects all four effect buttons, then selects the one matching effectIndex; an index
     * outside 0 to 3 returns with none selected.
     */
    private void updateEffectButtons() {
        ImageView selectedButton;
        this.imgEffectNone.setSelected(false);
        this.imgEffectRed.setSelected(false);
        this.imgEffectGreen.setSelected(false);
        this.imgEffectYellow.setSelected(false);
        int effect = this.effectIndex;
        if (effect != 0) {
            if (effect == 1) {
                selectedButton = this.imgEffectRed;
            } else if (effect == 2) {
                selectedButton = this.imgEffectGreen;
            } else {
                if (effect != 3) {
                    return;
                }

                selectedButton = this.imgEffectYellow;
            }
        } else {
            selectedButton = this.imgEffectNone;
        }

        selectedButton.setSelected(true);
    }

    /**
     * Hides the location prompts and gives the fix to the compass helper; does nothing while no
     * location is stored.
     */
    private void updateCompassLocation() {
        if (this.mCurrentLocation != null) {
            this.enableLocationText.setVisibility(View.GONE);
            this.enableLocationOrbitText.setVisibility(View.GONE);
            this.compassHelper.setLocation(this.mCurrentLocation);
        }

    }

    /**
     * Updates the button selection first, then pushes the matching camera mode. An index outside 1
     * to 5 selects no button and sends the parameters unchanged.
     */
    private void applyWhiteBalance() {
        autoButton.setSelected(false);
        daylightButton.setSelected(false);
        fluorescentButton.setSelected(false);
        incandescentButton.setSelected(false);
        imgWhiteBalanceCloudy.setSelected(false);
        int whiteBalanceIndex = this.whiteBalanceIndex;
        ImageView selectedButton;
        if (whiteBalanceIndex != 1) {
            if (whiteBalanceIndex != 2) {
                if (whiteBalanceIndex != 3) {
                    if (whiteBalanceIndex != 4) {
                        if (whiteBalanceIndex == 5) {
                            selectedButton = this.imgWhiteBalanceCloudy;
                            selectedButton.setSelected(true);
                        }
                    } else {
                        selectedButton = this.incandescentButton;
                        selectedButton.setSelected(true);
                    }
                } else {
                    selectedButton = this.fluorescentButton;
                    selectedButton.setSelected(true);
                }
            } else {
                selectedButton = this.daylightButton;
                selectedButton.setSelected(true);
            }
        } else {
            selectedButton = this.autoButton;
            selectedButton.setSelected(true);
        }

        // Errors from the camera, such as a mode the device rejects, are printed and leave the
        // previous white balance in place.
        try {
            if (this.getCamera() != null) {
                Camera.Parameters parameters = this.getCamera().getParameters();
                if (parameters != null) {
                    switch (this.whiteBalanceIndex) {
                        case 1:
                            parameters.setWhiteBalance("auto");
                            break;
                        case 2:
                            parameters.setWhiteBalance("daylight");
                            break;
                        case 3:
                            parameters.setWhiteBalance("fluorescent");
                            break;
                        case 4:
                            parameters.setWhiteBalance("incandescent");
                            break;
                        case 5:
                            parameters.setWhiteBalance("cloudy-daylight");
                    }

                    this.getCamera().setParameters(parameters);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Splits zoom between the camera's optical or sensor zoom and digital scale. The camera index
     * comes from findZoomIndex, with a single 100 ratio standing in when the camera lists none.
     */
    private void updateZoom() {
        try {
            Camera.Parameters parameters = this.getCamera().getParameters();
            if (parameters.isZoomSupported()) {
                List<Integer> zoomRatios = parameters.getZoomRatios();
                if (zoomRatios == null || zoomRatios.size() == 0) {
                    zoomRatios = new ArrayList<>();
                    zoomRatios.add(100);
                }

                int zoomIndex = this.findZoomIndex(zoomRatios);
                // setParameters is called only when the index actually changes.
                if (parameters.getZoom() != zoomIndex) {
                    parameters.setZoom(zoomIndex);
                    this.getCamera().setParameters(parameters);
                }

                if (zoomIndex < zoomRatios.size() - 1) {
                    this.scale = 1.0F;
                } else {
                    // beyond the camera's maximum zoom the preview is scaled digitally
                    float ratio = zoomRatios.get(zoomIndex);
                    // Example: a top ratio of 400 and zoom 10 give scale 10 / 4.0 = 2.5 on top of
                    // the camera's 4x.
                    this.scale = this.zoom / (ratio / 100.0F);
                }
            }
        } catch (Exception e) {
            // With no camera or no zoom support, scale keeps whatever value it had; after setZoom
            // that equals zoom, so all the zoom is done digitally.
            e.printStackTrace();
        }

        // A uniform scale matrix in all three axes for the transform filter, rebuilt from the
        // identity each time so scales do not accumulate.
        float[] transform = new float[16];
        Matrix.setIdentityM(transform, 0);
        Matrix.scaleM(transform, 0, this.scale, this.scale, this.scale);
        this.transformFilter.setTransform(transform);
        // One decimal place, then every "1" is prefixed with a space; for example 1.0 becomes "
        // 1.0" and 11.0 becomes " 1 1.0".
        this.zoomText.setText(String.format(Locale.US, "%.1f", this.zoom).replace("1", " 1"));
    }

    /**
     * SeekBar.setProgress notifies the listener set in onCreate when the value changes; that
     * listener stores the progress and applies it once exposureFilter exists.
     */
    private void setBrightnessProgress(int progress) {
        this.exposureSeekBar.setProgress(progress);
    }

    /**
     * The slider gets the stored zoom truncated to an int, such as 2.7 to 2. If that changes the
     * slider's progress, its listener calls setZoom with the integer value before updateZoom below
     * runs.
     */
    private void restoreZoom() {
        this.zoom = Prefs.getFloat(this, "currentZoom", 1.0F);
        this.zoomSeekBar.setProgress((int) this.zoom);
        this.updateZoom();
    }

    /**
     * Inserts the values into the videos table for an mp4, else the images table. If the insert
     * throws, the media scanner is asked to index the file instead. Scanner errors are printed and
     * dropped.
     */
    private void registerMedia(File file, ContentValues values) {
        try {
            this.getContentResolver().insert(file.getName().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            try {
                String absolutePath = file.getAbsolutePath();
                MediaScannerConnection.OnScanCompletedListener scanListener = new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                };
                String[] paths = new String[]{absolutePath};
                MediaScannerConnection.scanFile(this, paths, null, scanListener);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

    }

    /**
     * Runs only with a camera and only in "auto" or "macro" focus mode; in any other mode
     * focusPending stays set and the timer retries every 500 ms. The callback shows a success or
     * failure icon and hides it after one second.
     */
    private void triggerAutoFocus() {
        if (this.getCamera() != null) {
            try {
                String focusMode = this.getCamera().getParameters().getFocusMode();
                if (focusMode.equals("auto") || focusMode.equals("macro")) {
                    this.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            MainActivityw.this.focusImage.setImageResource(success ? R.drawable.focus_succeed : R.drawable.focus_failed);
                            MainActivityw.this.handler.postDelayed(MainActivityw.this.hideFocusRunnable, 1000L);
                        }
                    });
                    this.focusPending = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Needs storage permission and a camera; a missing permission opens a request under code 100,
     * whose result retries capture a second later. During recording the shot is taken at once,
     * without refocusing.
     */
    private void capturePhoto() {
        if (!this.hasStoragePermission() || this.getCamera() == null) {
            return;
        }

        if (this.recording) {
            this.takePicture();
        } else {
            try {
                Camera.Parameters parameters = this.getCamera().getParameters();
                // Continuous picture mode is already focusing, so the picture is taken straight
                // away; other modes focus first and shoot in the callback whatever the focus
                // result.
                if (parameters.getFocusMode().equals("continuous-picture")) {
                    this.takePicture();
                } else {
                    this.getCamera().autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            MainActivityw.this.takePicture();
                        }
                    });
                }
            } catch (Exception e) {
                // If reading parameters or starting the focus throws, the picture is still taken
                // without focusing.
                this.takePicture();
            }

        }
    }

    /**
     * Returns true when storage writing is granted; otherwise it asks for it under request code
     * 100 and returns false.
     */
    private boolean hasStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads the "_data" column from the first row the Uri resolves to. The cursor is closed in
     * finally whether or not the read succeeds, and any exception from the query or read
     * propagates to the caller.
     */
    public String getRealPathFromUri(Context context, Uri uri) {
        Cursor cursor = null;

        String path;
        try {
            String[] projection = new String[]{"_data"};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            path = cursor.getString(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }

        return path;
    }

    /**
     * Builds a fresh preview view on each onResume and inserts it at index 0, behind every other
     * child, filling the root layout. onPause removes it again, so the views do not stack up.
     */
    void setupGpuView() {
        this.gpuImageView = new GPUImageView(this);
        this.rootLayout.addView(this.gpuImageView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        this.cameraController.setPreviewView(this.gpuImageView);
        this.gpuImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Tap-to-focus works only while autoFocusEnabled is false. Returning false leaves
                // the event unconsumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN && !MainActivityw.this.autoFocusEnabled) {
                    float rawX = event.getRawX();
                    float rawY = event.getRawY();
                    float x = event.getX();
                    float y = event.getY();
                    float touchMajor = event.getTouchMajor();
                    float touchMinor = event.getTouchMinor();
                    // The focus rectangle spans the touch ellipse's axes in view coordinates.
                    // Example: x 500, y 300, major 40, minor 20 give (480, 290, 520, 310). The raw
                    // screen point only places the indicator.
                    Rect touchRect = new Rect((int) (x - touchMajor / 2.0F), (int) (y - touchMinor / 2.0F), (int) (x + touchMajor / 2.0F), (int) (y + touchMinor / 2.0F));
                    MainActivityw.this.focusAt(touchRect, new Point((int) rawX, (int) rawY));
                }

                return false;
            }
        });
    }

    /**
     * Reads the default display's metrics in pixels; called once in onCreate, so the values are
     * those at creation time.
     */
    public void updateScreenSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.screenWidth = metrics.widthPixels;
        this.screenHeight = metrics.heightPixels;
    }

    /**
     * Both parameters are ignored; a successful settings check simply moves on to fetching a
     * location.
     */
    public void onLocationSettingsSuccess(MainActivityw activity, LocationSettingsResponse response) {
        this.requestLocation();
    }

    /**
     * Replaces any running task with a new one. The Timer thread increments elapsedSeconds every
     * second, first after one second, and posts the text update to the UI thread. durationTimer is
     * created in onCreate and cancelled in onDestroy.
     */
    void startDurationTimer() {
        if (this.durationTask != null) {
            this.durationTask.cancel();
        }

        this.durationTask = new TimerTask() {
            @Override
            public void run() {
                MainActivityw.this.elapsedSeconds++;
                MainActivityw.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example with 3725 s: hours 1, minutes (3725 - 3600) / 60 = 2, seconds 5.
                        // This gives "01:02:05", shown as "0 1:02:05" after the replace. Hours
                        // take at least two digits.
                        long elapsed = MainActivityw.this.elapsedSeconds;
                        long hours = elapsed / 3600L;
                        long minutes = (elapsed - 3600L * hours) / 60L;
                        long seconds = elapsed - (3600L * hours + 60L * minutes);
                        String minutesText;
                        if (minutes < 10L) {
                            minutesText = String.format(Locale.US, "0%d", minutes);
                        } else {
                            minutesText = String.valueOf(minutes);
                        }

                        String secondsText;
                        if (seconds < 10L) {
                            secondsText = String.format(Locale.US, "0%d", seconds);
                        } else {
                            secondsText = String.valueOf(seconds);
                        }

                        String duration = String.format(Locale.US, "%02d:%s:%s", hours, minutesText, secondsText);
                        MainActivityw.this.durationText.setText(duration.replace("1", " 1"));
                    }
                });
            }
        };
        this.durationTimer.schedule(this.durationTask, 1000L, 1000L);
    }

    /**
     * Hides the info panel and opens the system's application-details settings screen for this
     * package.
     */
    public void btnTurnOn_Click(View view) {
        this.infoLayout.setVisibility(View.GONE);
        Intent intent = new Intent();
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        this.startActivity(intent);
    }

    /**
     * Does nothing when no clock task exists. Otherwise it zeroes the counter and text and cancels
     * and drops the task, so the next recording starts from zero.
     */
    void resetDuration() {
        if (this.durationTask == null) {
            return;
        }

        this.elapsedSeconds = 0L;
        this.durationText.setText("00:00:00");
        this.durationTask.cancel();
        this.durationTask = null;
    }

    /**
     * Flips uiState between 1 and 2 and sets the button's selected state to match; the target
     * view's visibility is handled by the button's own click listener in onCreate.
     */
    public void toggleUiState() {
        if (this.uiState == 1) {
            this.uiToggleButton.setSelected(true);
            this.uiState = 2;
        } else {
            this.uiToggleButton.setSelected(false);
            this.uiState = 1;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LocationSettingsStates.fromIntent(data);
        // Only request code 104, the location-settings resolution, with RESULT_OK leads to
        // requestLocation.
        if (requestCode == 104) {
            if (resultCode != RESULT_OK) {
                return;
            }

            this.requestLocation();
        }

    }

    @Override
    public void onBackPressed() {
        // Back first dismisses the info panel when it is showing and leaves the activity only when
        // it is not.
        if (this.infoLayout.getVisibility() == View.VISIBLE) {
            this.infoLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Branches that return stop here. All others fall through to the end, where the clicked
        // view's tag, or the compass group's after the compass branch, is parsed as a white
        // balance index and applied.
        int id = view.getId();

        // Empty on purpose: the auto button relies entirely on the tag parsing at the end.
        if (id == R.id.btnAuto) {
            // the auto button's white balance comes from its tag below
        } else if (id == R.id.btnCapture) {
            // The controller is told about the capture before the photo is taken; a delayed call
            // follows 500 ms later on a new Handler.
            cameraController.onCaptureClicked();
            this.capturePhoto();
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    Pasa_N_Ac.showAd(MainActivityw.this);
                }
            }, 500L);
        } else if (id == R.id.focusButton) {
            // Flips between motion-driven autofocus (selected) and tap-to-focus (unselected).
            this.autoFocusEnabled = !this.autoFocusEnabled;
            this.focusButton.setSelected(this.autoFocusEnabled);
        } else if (id == R.id.imgGallery) {
            // The gallery screen is started first; when items exist, the photo screen at position
            // 0 is started as well and ends up on top of it.
            this.startActivity(new Intent(this, Gallary.class));
            int count = GalleryManager.getInstance().getCount();
            if (count > 0) {
                Intent intent = new Intent(this, Photo_Activity.class);
                intent.putExtra("pos", 0);
                this.startActivity(intent);
                Pasa_N_Ac.showAd(this);
            }
        } else if (id == R.id.btnCloudy) {
            // Cloudy and fluorescent return right after applying, so their tags are not parsed;
            // daylight and incandescent fall through and a numeric tag would override the index
            // set here.
            this.whiteBalanceIndex = 5;
            this.applyWhiteBalance();
            return;
        } else if (id == R.id.btnDaylight) {
            this.whiteBalanceIndex = 2;
            this.applyWhiteBalance();
        } else if (id == R.id.btnFluorescent) {
            this.whiteBalanceIndex = 3;
            this.applyWhiteBalance();
            return;
        } else if (id == R.id.btnIncandescent) {
            this.whiteBalanceIndex = 4;
            this.applyWhiteBalance();
        } else if (id == R.id.btn_compass) {
            this.showCompass = !this.showCompass;
            this.compassToggleButton.setSelected(this.showCompass);
            this.imgCompass.setAlpha(this.showCompass ? 1.0F : 0.0F);
            this.compassGroup.setVisibility((!this.showCompass) ? View.GONE : View.VISIBLE);
            // the tag read below is the compass group's
            view = this.compassGroup;
        } else if (id == R.id.sunmoon) {
            this.toggleSunMoon();
        } else if (id == R.id.btnEnableLocationServices || id == R.id.btnEnableLocationServicesOrbit) {
            // Both location prompts restart the settings check with permissionDenied set, which
            // the failure listener receives.
            this.startLocationUpdates(true);
            return;
        } else if (id == R.id.btnFlash) {
            // On a device with a flash the button toggles the torch; without one it only shows a
            // toast and returns.
            if (this.hasFlash) {
                if (!this.flashOn) {
                    this.flashTorch();
                } else {
                    this.flashOff();
                }
            } else {
                Toast.makeText(Pasa_N_Ac.getAppContext(), "Sorry, your device doesn't support flash light!", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (id == R.id.btnRecord) {
            // The controller receives the recording state from before the toggle.
            cameraController.onRecordClicked(this.recording);
            toggleRecording();
        } else if (id == R.id.btnNoColor) {
            // None and red deselect the other three effect buttons, select the clicked one, apply
            // the tint and return before the tag parsing.
            this.effectIndex = 0;
            this.imgEffectRed.setSelected(false);
            this.imgEffectGreen.setSelected(false);
            this.imgEffectYellow.setSelected(false);
            view.setSelected(true);
            this.applyColorEffect();
            return;
        } else if (id == R.id.btnRed) {
            this.effectIndex = 1;
            this.imgEffectGreen.setSelected(false);
            this.imgEffectNone.setSelected(false);
            this.imgEffectYellow.setSelected(false);
            view.setSelected(true);
            this.applyColorEffect();
            return;
        } else if (id == R.id.btnGreen) {
            // Green updates the same way but does not return, so its tag is also parsed for white
            // balance.
            this.effectIndex = 2;
            this.applyColorEffect();
            this.imgEffectRed.setSelected(false);
            this.imgEffectNone.setSelected(false);
            this.imgEffectYellow.setSelected(false);
            view.setSelected(true);
        } else {
            if (id == R.id.btnSwitchCamera) {
                // The torch is turned off before switching, since flashOn describes the current
                // camera. After the switch zoom and exposure are reapplied for the new camera.
                if (this.getCamera() != null) {
                    if (this.flashOn) {
                        this.flashOff();
                    }

                    this.cameraController.switchCamera();
                    this.updateZoom();
                    this.updateExposure();
                }
                return;
            } else if (id == R.id.btnYellow) {
                // Yellow sets its index and applies the tint, then shares the button-selection
                // block below.
                this.effectIndex = 3;
                this.applyColorEffect();
            }

            // Ids with no branch above also reach this block, including the yellow button. It
            // deselects all four effect buttons and marks the clicked view as selected.
            this.imgEffectNone.setSelected(false);
            this.imgEffectRed.setSelected(false);
            this.imgEffectGreen.setSelected(false);
            this.imgEffectYellow.setSelected(false);
            view.setSelected(true);
        }

        try {
            // A view without a tag gives "null" here, which fails to parse and is ignored along
            // with any other non-numeric tag.
            this.whiteBalanceIndex = Integer.parseInt(String.valueOf(view.getTag()));
            this.applyWhiteBalance();
        } catch (NumberFormatException e) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tablets are held in landscape.
        if (this.getResources().getBoolean(R.bool.isTablet)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Window features must be requested before setContentView, which is why these calls come
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.activity_main);
        this.updateScreenSize();
        this.enableLocationText = this.findViewById(R.id.btnEnableLocationServices);
        this.enableLocationOrbitText = this.findViewById(R.id.btnEnableLocationServicesOrbit);
        this.enableLocationText.setOnClickListener(this);
        this.enableLocationOrbitText.setOnClickListener(this);
        this.compassGroup = this.findViewById(R.id.layCompass);
        this.compassToggleButton = this.findViewById(R.id.btn_compass);
        this.sunDivider = this.findViewById(R.id.divSun);
        this.moonDivider = this.findViewById(R.id.divMoon);
        this.sunMoonButton = this.findViewById(R.id.sunmoon);
        this.sunMoonButton.setOnClickListener(this);
        this.showSunMoon = Prefs.getBoolean(this, "showSunMoon", false);
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        this.brightnessValueText = this.findViewById(R.id.brightnessvalue);
        this.infoLayout = this.findViewById(R.id.layInfo);
        this.infoText = this.findViewById(R.id.txtInfo);
        this.zoomText = this.findViewById(R.id.txtZoom);
        this.focusButton = this.findViewById(R.id.focusButton);
        this.durationText = this.findViewById(R.id.txtDuration);
        this.animOverlay = this.findViewById(R.id.viewAnim);
        this.uiToggleButton = this.findViewById(R.id.ui);
        this.target = this.findViewById(R.id.target);
        // Moves uiState from the constructor's 1 to 2 and selects the button at startup.
        this.toggleUiState();
        this.showCompass = Prefs.getBoolean(this, "showCompass", true);
        this.rootLayout = this.findViewById(R.id.layRoot);
        this.focusImage = this.findViewById(R.id.imgFocus);
        this.flashButton = this.findViewById(R.id.btnFlash);
        this.captureButton = this.findViewById(R.id.btnCapture);
        this.recordButton = this.findViewById(R.id.btnRecord);
        this.galleryButton = this.findViewById(R.id.imgGallery);
        this.thumbnailImage = this.findViewById(R.id.profile_image);
        this.imgEffectNone = this.findViewById(R.id.btnNoColor);
        this.imgEffectRed = this.findViewById(R.id.btnRed);
        this.imgEffectGreen = this.findViewById(R.id.btnGreen);
        this.imgEffectYellow = this.findViewById(R.id.btnYellow);
        this.autoButton = this.findViewById(R.id.btnAuto);
        this.daylightButton = this.findViewById(R.id.btnDaylight);
        this.fluorescentButton = this.findViewById(R.id.btnFluorescent);
        this.incandescentButton = this.findViewById(R.id.btnIncandescent);
        this.imgWhiteBalanceCloudy = this.findViewById(R.id.btnCloudy);
        this.autoButton.setOnClickListener(this);
        this.daylightButton.setOnClickListener(this);
        this.fluorescentButton.setOnClickListener(this);
        this.incandescentButton.setOnClickListener(this);
        this.imgWhiteBalanceCloudy.setOnClickListener(this);
        this.imgEffectNone.setOnClickListener(this);
        this.imgEffectRed.setOnClickListener(this);
        this.imgEffectGreen.setOnClickListener(this);
        this.imgEffectYellow.setOnClickListener(this);
        this.focusButton.setOnClickListener(this);
        this.flashButton.setOnClickListener(this);
        this.captureButton.setOnClickListener(this);
        this.recordButton.setOnClickListener(this);
        this.galleryButton.setOnClickListener(this);
        this.thumbnailImage.setOnClickListener(this);
        // The accelerometer is only looked up here; the activity registers for it in onResume and
        // unregisters in onPause.
        this.sensorManager = (SensorManager) this.getSystemService("sensor");
        this.accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The controller must exist before cameraCount is read below and before onResume starts
        // the camera.
        this.cameraController = new CameraController(this);
        this.imgSwitchCamera = this.findViewById(R.id.btnSwitchCamera);
        this.imgSwitchCamera.setOnClickListener(this);
        this.sunMoonGroup = this.findViewById(R.id.laySunMoon);
        this.imgCompass = this.findViewById(R.id.imgCompass);
        this.compassHelper = new CompassHelper(this);
        this.compassHelper.setCompassView(this.imgCompass);
        this.imgCompass.setAlpha(this.showCompass ? 1.0F : 0.0F);
        this.compassToggleButton.setSelected(this.showCompass);
        this.imgCompass.setAlpha(this.showCompass ? 1.0F : 0.0F);
        this.compassGroup.setVisibility(this.showCompass ? View.VISIBLE : View.GONE);
        this.compassHelper.setHeadingViews(this.findViewById(R.id.txtHeading), this.findViewById(R.id.txtHeadingSymbols));
        this.compassHelper.setSunView(this.findViewById(R.id.icSun));
        this.compassHelper.setMoonView(this.findViewById(R.id.icMoon));
        this.compassHelper.setDividers(this.sunDivider, this.moonDivider);
        this.sunMoonButton.setSelected(this.showSunMoon);
        this.compassToggleButton.setOnClickListener(this);
        this.sunMoonGroup.setVisibility(this.showSunMoon ? View.VISIBLE : View.GONE);
        this.sunDivider.setAlpha(this.showSunMoon ? 1.0F : 0.0F);
        this.moonDivider.setAlpha(this.showSunMoon ? 1.0F : 0.0F);
        // INVISIBLE hides the switch button on single-camera devices while keeping its space in
        // the layout.
        if (this.cameraController.cameraCount < 2) {
            this.imgSwitchCamera.setVisibility(View.INVISIBLE);
        }

        // An unknown angle keeps the last orientation. Ranges: 315 to 44 gives 0, 45 to 134 gives 90, 135
        // to 224 gives 0, and 225 to 314 gives 270.
        this.orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int angle) {
                if (angle != ORIENTATION_UNKNOWN) {
                    if (angle < 315 && angle >= 45) {
                        if (angle >= 45 && angle < 135) {
                            MainActivityw.this.orientation = 90;
                        } else if (angle >= 135 && angle < 225) {
                            MainActivityw.this.orientation = 0;
                        } else if (angle >= 225 && angle < 315) {
                            MainActivityw.this.orientation = 270;
                        }
                    } else {
                        MainActivityw.this.orientation = 0;
                    }

                }
            }
        };
        // toggleUiState already flips uiState, so the assignment after each call writes the same
        // value again; one click changes the mode once and shows or hides the target.
        this.uiToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivityw.this.uiState == 1) {
                    MainActivityw.this.target.setVisibility(View.VISIBLE);
                    MainActivityw.this.toggleUiState();
                    MainActivityw.this.uiState = 2;
                } else if (MainActivityw.this.uiState == 2) {
                    MainActivityw.this.target.setVisibility(View.INVISIBLE);
                    MainActivityw.this.toggleUiState();
                    MainActivityw.this.uiState = 1;
                }

            }
        });
        // Feature checks run on the application context's package manager.
        this.hasFlash = this.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.camera.flash");
        // Recording is hidden below API 18, the level of JELLY_BEAN_MR2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.recordButton.setVisibility(View.GONE);
        }

        // One Timer serves every recording's clock task and lives until onDestroy cancels it.
        this.durationTimer = new Timer();
        this.exposureSeekBar = this.findViewById(R.id.exposureSeekBar);
        this.exposureSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The progress is stored every time, but the exposure and the value label change
                // only once filters exist; during onCreate the filter is still null.
                MainActivityw.this.brightnessProgress = progress;
                if (MainActivityw.this.exposureFilter != null) {
                    MainActivityw.this.exposureFilter.setExposure(MainActivityw.this.interpolate(progress, 0.0F, 5.0F));
                    MainActivityw.this.brightnessValueText.setText(String.valueOf(progress));
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        this.zoomSeekBar = this.findViewById(R.id.seekbar_zoom);
        this.zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is passed straight through as the zoom factor, which setZoom clamps to
                // 1 to 50; releasing the slider writes all settings to Prefs.
                MainActivityw.this.setZoom(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MainActivityw.this.saveSettings();
            }
        });
        // Defaults when nothing is stored: zoom and scale 1, motion autofocus on, no tint, auto
        // white balance, brightness 1.
        this.zoom = Prefs.getFloat(this, "currentZoom", 1.0F);
        this.scale = Prefs.getFloat(this, "currentScale", 1.0F);
        this.autoFocusEnabled = Prefs.getBoolean(this, "autoFocusEnabled", true);
        this.effectIndex = Prefs.getInt(this, "currentEffect", 0);
        this.whiteBalanceIndex = Prefs.getInt(this, "currentWhiteBalance", 1);
        this.brightnessProgress = Prefs.getInt(this, "brightbarseek", 1);
        this.cameraController.loadSettings(this);
        // Moves the exposure slider to the stored value; the filter itself gets it later through
        // setupFilters and updateExposure in onResume.
        this.setBrightnessProgress(this.brightnessProgress);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the Timer thread behind the recording clock; the timer cannot schedule again after
        // this.
        this.durationTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The torch is switched off and recording stopped while the camera is still open, since
        // both calls talk to it and release comes after.
        this.flashOff();
        this.sensorManager.unregisterListener(this);
        this.stopFocusTimer();
        this.compassHelper.stop();
        this.stopRecording();
        this.cameraController.release();
        // The preview view is paused and detached so the next onResume can attach a fresh one from
        // setupGpuView.
        if (this.gpuImageView != null) {
            this.gpuImageView.onPause();
            this.rootLayout.removeView(this.gpuImageView);
        }

        this.orientationListener.disable();
        // Settings are written last, after recording has stopped and the camera has been released.
        this.saveSettings();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array shows the permission notice whatever the request code.
        if (grantResults.length == 0) {
            this.infoText.setText(this.getString(R.string.capture_permission));
            this.infoLayout.setVisibility(View.VISIBLE);
        } else {
            boolean allGranted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            // Code 100 (storage for a photo) retries capturePhoto and code 200 (storage and audio
            // for video) retries toggleRecording, each after one second and only while a preview
            // view exists. Any denial shows the notice, and other codes do nothing.
            if (requestCode != 100) {
                if (requestCode == 200) {
                    if (allGranted) {
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (MainActivityw.this.gpuImageView != null) {
                                    MainActivityw.this.toggleRecording();
                                }

                            }
                        }, 1000L);
                    } else {
                        this.infoText.setText(this.getString(R.string.capture_permission));
                        this.infoLayout.setVisibility(View.VISIBLE);
                    }
                }
            } else if (allGranted) {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MainActivityw.this.gpuImageView != null) {
                            MainActivityw.this.capturePhoto();
                        }

                    }
                }, 1000L);
            } else {
                this.infoText.setText(this.getString(R.string.capture_permission));
                this.infoLayout.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.compassHelper != null) {
            this.compassHelper.start();
        }

        // The focus indicator starts hidden so an indicator left from before the pause is not
        // shown.
        this.focusImage.setVisibility(View.GONE);
        // Without camera permission the activity hands over to PermissionsActivity and finishes
        // instead of opening the camera.
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_DENIED) {
            Intent intent = new Intent(this, PermissionsActivity.class);
            this.startActivity(intent);
            this.finish();
        } else {
            try {
                // Order matters: the preview view must exist before the camera starts, and the
                // filters need both. The remaining calls reapply the stored settings to the new
                // chain. An exception skips the rest of this block, but the timer, sensor and
                // thumbnail steps below still run.
                this.setupGpuView();
                this.cameraController.startCamera();
                this.setupFilters();
                this.applyColorEffect();
                this.updateEffectButtons();
                this.updateExposure();
                this.applyWhiteBalance();
                this.restoreZoom();
            } catch (Exception e) {
                Toast.makeText(this, "Failed to open the camera", Toast.LENGTH_LONG).show();
            }

            // The orientation listener is enabled only on devices that can report orientation.
            if (this.orientationListener.canDetectOrientation()) {
                this.orientationListener.enable();
            }

            this.startFocusTimer();
            this.sensorManager.registerListener(this, this.accelerometer, SensorManager.SENSOR_DELAY_UI);
            this.showCaptureFlash(false);
            // Reloads the gallery's items on each resume.
            GalleryManager.getInstance().loadItems();
        }

    }

    /**
     * Motion counts as activity when any axis changes by more than 0.5 between consecutive events
     * and motion autofocus is on. Example: x going from 0.1 to 0.7 gives a delta of 0.6 and marks
     * activity. Continuous movement keeps postponing the autofocus until the device has been still
     * for over a second.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (!this.hasSensorValues) {
            this.lastSensorX = x;
            this.lastSensorY = y;
            this.lastSensorZ = z;
            this.hasSensorValues = true;
        }

        float deltaX = Math.abs(this.lastSensorX - x);
        float deltaY = Math.abs(this.lastSensorY - y);
        float deltaZ = Math.abs(this.lastSensorZ - z);
        if (this.autoFocusEnabled && (deltaX > 0.5D || deltaY > 0.5D || deltaZ > 0.5D)) {
            this.markUserActivity();
        }

        // The last values are updated on every event, so each event is compared only with the one
        // before it.
        this.lastSensorX = x;
        this.lastSensorY = y;
        this.lastSensorZ = z;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Clamps to 1 through 50, so 0 becomes 1 and 75 becomes 50. Scale first takes the whole zoom
     * as a digital fallback, and updateZoom replaces it when the camera supports zoom.
     */
    public void setZoom(float value) {
        this.zoom = value;
        if (this.zoom > 50.0F) {
            this.zoom = 50.0F;
        } else if (this.zoom < 1.0F) {
            this.zoom = 1.0F;
        }

        this.scale = this.zoom;
        this.updateZoom();
    }

    static {
        // "HH" is the 24-hour clock, so evening times show as 18:30 rather than 6:30.
        TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");
    }
}
