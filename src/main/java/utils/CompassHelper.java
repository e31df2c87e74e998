/*
 * Listens to the orientation sensors between start and stop, and on each reading redraws the
 * compass views from the new heading. The views are set through the setters, and update skips any
 * that are null. Sun and moon placement needs setLocation first. Their azimuths are cached for a
 * minute in sunAzimuth, moonAzimuth and azimuthTime, and place then positions them around the dial
 * relative to the current heading.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.util.Locale;

/**
 * Turns the compass dial against the device's heading from the rotation vector sensor, or from the
 * accelerometer with the magnetic field where there is none, and shows the heading in degrees and
 * as a compass point. Once a location is set, the sun and moon icons and their dividers are turned
 * to the sun's and the moon's azimuth now, relative to the heading.
 */
public class CompassHelper {
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    private final SensorManager sensorManager;
    /**
     * A 3x3 rotation matrix stored row by row, filled by either sensor path.
     */
    private final float[] rotation = new float[9];
    /**
     * Azimuth, pitch and roll in radians; only the azimuth is used.
     */
    private final float[] orientation = new float[3];
    /**
     * The latest accelerometer and magnetic readings for the fallback path, each null until its
     * sensor has reported once. They are cloned because the event's array may be reused.
     */
    private float[] gravity;
    private float[] geomagnetic;
    /**
     * Degrees clockwise from north, from 0 up to but not including 360.
     */
    private float heading;
    private ImageView compassView;
    private TextView headingView;
    private TextView symbolsView;
    private View sunView;
    private View moonView;
    private View sunDivider;
    private View moonDivider;
    private Location location;
    private float sunAzimuth;
    private float moonAzimuth;
    private long azimuthTime;

    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int type = event.sensor.getType();
            if (type == Sensor.TYPE_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(CompassHelper.this.rotation, event.values);
            } else {
                if (type == Sensor.TYPE_ACCELEROMETER) {
                    CompassHelper.this.gravity = event.values.clone();
                } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                    CompassHelper.this.geomagnetic = event.values.clone();
                }
                // Both readings are needed. getRotationMatrix returns false when they cannot give
                // a matrix, as in free fall, and the old heading then stays.
                if (CompassHelper.this.gravity == null || CompassHelper.this.geomagnetic == null
                        || !SensorManager.getRotationMatrix(CompassHelper.this.rotation, null, CompassHelper.this.gravity, CompassHelper.this.geomagnetic)) {
                    return;
                }
            }
            SensorManager.getOrientation(CompassHelper.this.rotation, CompassHelper.this.orientation);
            // The azimuth arrives as -180..180 degrees. Adding 360 and taking the remainder maps
            // -90 to 270 and leaves 45 at 45.
            CompassHelper.this.heading = ((float) Math.toDegrees(CompassHelper.this.orientation[0]) + 360.0F) % 360.0F;
            CompassHelper.this.update();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public CompassHelper(Activity activity) {
        this.sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setCompassView(ImageView compassView) {
        this.compassView = compassView;
    }

    public void setHeadingViews(TextView headingView, TextView symbolsView) {
        this.headingView = headingView;
        this.symbolsView = symbolsView;
    }

    public void setSunView(View sunView) {
        this.sunView = sunView;
    }

    public void setMoonView(View moonView) {
        this.moonView = moonView;
    }

    public void setDividers(View sunDivider, View moonDivider) {
        this.sunDivider = sunDivider;
        this.moonDivider = moonDivider;
    }

    public void setLocation(Location location) {
        this.location = location;
        // Setting this to zero makes update work out the azimuths for the new place at once.
        this.azimuthTime = 0L;
        this.update();
    }

    public void start() {
        Sensor vector = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (vector != null) {
            this.sensorManager.registerListener(this.listener, vector, SensorManager.SENSOR_DELAY_UI);
        } else {
            this.sensorManager.registerListener(this.listener, this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            this.sensorManager.registerListener(this.listener, this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        // Unregisters every sensor this listener holds, whichever path start took.
        this.sensorManager.unregisterListener(this.listener);
    }

    private void update() {
        if (this.compassView != null) {
            this.compassView.setRotation(-this.heading);
        }
        if (this.headingView != null) {
            // Rounding can give 360, as it does for 359.6, and the remainder shows that as 0.
            int degrees = Math.round(this.heading) % 360;
            this.headingView.setText(String.format(Locale.US, "%d°", degrees));
            // Each point covers 45 degrees centred on it. 100 / 45 rounds to 2, which is E; 350 /
            // 45 rounds to 8, which the remainder turns back to 0, N.
            this.symbolsView.setText(POINTS[Math.round(this.heading / 45.0F) % 8]);
        }
        if (this.location == null) {
            return;
        }
        // The sun and the moon move slowly: their azimuths are worked out again once a minute.
        DateTime now = DateTime.now(DateTimeZone.UTC);
        // Using the absolute difference also forces a recompute when the clock has been set back.
        if (Math.abs(now.getMillis() - this.azimuthTime) > 60000L) {
            // SunMoonCalc is given the UTC date and time and the position in radians, with
            // longitude before latitude.
            SunMoonCalc calc = new SunMoonCalc(now.getYear(), now.getMonthOfYear(), now.getDayOfMonth(), now.getHourOfDay(),
                    now.getMinuteOfHour(), now.getSecondOfMinute(), Math.toRadians(this.location.getLongitude()), Math.toRadians(this.location.getLatitude()));
            calc.calculate();
            this.sunAzimuth = (float) Math.toDegrees(calc.sun.azimuth);
            this.moonAzimuth = (float) Math.toDegrees(calc.moon.azimuth);
            this.azimuthTime = now.getMillis();
        }
        // Angles are relative to the heading. With the sun at 90 and the device facing 30, the sun
        // icon sits 60 degrees clockwise from the top of the dial, which is itself turned by
        // -heading.
        this.place(this.sunView, this.sunAzimuth - this.heading);
        this.place(this.sunDivider, this.sunAzimuth - this.heading);
        this.place(this.moonView, this.moonAzimuth - this.heading);
        this.place(this.moonDivider, this.moonAzimuth - this.heading);
    }

    /**
     * Puts the view, a sibling of the dial, inside the dial's rim at the angle clockwise from its
     * top, turned to point outward: a line as long as the dial's radius runs from its centre.
     */
    private void place(View view, float degrees) {
        if (view == null || this.compassView == null) {
            return;
        }
        double angle = Math.toRadians(degrees);
        // The radius keeps the view's height inside the dial: a 300-pixel dial and a 40-pixel-tall
        // view give a radius of 130.
        float radius = (this.compassView.getWidth() - view.getHeight()) / 2.0F;
        float x = this.compassView.getLeft() + this.compassView.getWidth() / 2.0F + radius * (float) Math.sin(angle);
        float y = this.compassView.getTop() + this.compassView.getHeight() / 2.0F - radius * (float) Math.cos(angle);
        // The translation moves the view's centre from where layout placed it to the point found
        // above, both measured in the parent's coordinates.
        view.setTranslationX(x - view.getLeft() - view.getWidth() / 2.0F);
        view.setTranslationY(y - view.getTop() - view.getHeight() / 2.0F);
        view.setRotation(degrees);
    }
}
