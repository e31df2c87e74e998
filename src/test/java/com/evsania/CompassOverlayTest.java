/*
 * Checks MainActivityw's compass and sun-and-moon overlay against sensors, location providers and
 * a clock all faked on the host. setUp grants the camera, keeps the sensor and location managers
 * for the helpers, and fixes Joda-Time's clock and default zone so rise and set times are
 * predictable. tearDown restores the system clock and the zone saved in zone. Sensors are added
 * before the screen is set up, or between a pause and a resume, so each is present when the screen
 * resumes.
 */
package com.evsania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CompassOverlayTest {
    /**
     * Both location permissions are asked together; a result of -1,
     * PackageManager.PERMISSION_DENIED, for each refuses them.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Six views, each showing a local time over a GMT time; the overlay test checks every one of
     * them.
     */
    private static final int[] TIMES = {R.id.txtSunRise, R.id.txtSunTop, R.id.txtSunSet, R.id.txtMoonRise, R.id.txtMoonTop, R.id.txtMoonSet};
    private final DateTimeZone zone = DateTimeZone.getDefault();
    private SensorManager sensors;
    private LocationManager locations;

    @Before
    public void setUp() {
        TestHost.phone();
        TestHost.grant(Manifest.permission.CAMERA);
        Context context = RuntimeEnvironment.getApplication();
        this.sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Midsummer noon in London, where the sun rose at 03:43 UTC, 04:43 BST.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 6, 21, 12, 0, DateTimeZone.UTC).getMillis());
        // With London as the default zone, every LOC time on this fixed day is one hour ahead of
        // GMT.
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/London"));
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        DateTimeZone.setDefault(this.zone);
    }

    private Sensor sensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(this.sensors).addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Each event carries the given values with a fixed timestamp of 1 and goes only to the
        // listeners of that sensor.
        shadowOf(this.sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1L).build(), sensor);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Location london() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5074);
        location.setLongitude(-0.1278);
        // The fix's time comes from the system clock, which the Joda-Time clock fixed in setUp
        // does not change.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headingFollowsTheSensors() {
        Sensor accelerometer = this.sensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = this.sensor(Sensor.TYPE_MAGNETIC_FIELD);
        ActivityController<MainActivityw> controller = Robolectric.buildActivity(MainActivityw.class).setup();
        MainActivityw activity = controller.get();
        // Lying flat, with north 123 degrees anticlockwise from the top of the phone.
        this.send(accelerometer, 0.0F, 0.0F, 9.81F);
        this.send(magnetometer, -25.16F, -16.34F, -40.0F);
        assertEquals("123°", text(activity, R.id.txtHeading));
        assertEquals("SE", text(activity, R.id.txtHeadingSymbols));
        assertEquals(-123.0F, activity.findViewById(R.id.imgCompass).getRotation(), 0.5F);

        // Where there is a rotation vector sensor, it alone is heard: a turn of 90 degrees to the left.
        controller.pause();
        Sensor rotation = this.sensor(Sensor.TYPE_ROTATION_VECTOR);
        controller.resume();
        this.send(rotation, 0.0F, 0.0F, 0.70710677F, 0.70710677F);
        this.send(magnetometer, -25.16F, -16.34F, -40.0F);
        assertEquals("270°", text(activity, R.id.txtHeading));
        assertEquals("W", text(activity, R.id.txtHeadingSymbols));
    }

    @Test
    public void sunMoonOverlayShowsTheDayAtTheGivenLocation() {
        TestHost.grant(LOCATION);
        // A last known GPS fix in London lets the overlay fill in at once, with no prompt to turn
        // location on.
        shadowOf(this.locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(this.locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, london());
        MainActivityw activity = Robolectric.buildActivity(MainActivityw.class).setup().get();
        activity.findViewById(R.id.sunmoon).performClick();
        idle();

        assertEquals("04:43 LOC\n03:43 GMT", text(activity, R.id.txtSunRise));
        assertEquals("21:21 LOC\n20:21 GMT", text(activity, R.id.txtSunSet));
        for (int id : TIMES) {
            // Splitting "04:43 LOC\n03:43 GMT" on space, newline and colon gives 04, 43, LOC, 03,
            // 43, GMT: local hour at 0, GMT hour at 3, minutes at 1 and 4. The modulo covers
            // midnight, where 23 GMT plus one is 0 local.
            String[] times = text(activity, id).split("[ \n:]");
            assertEquals((Integer.parseInt(times[3]) + 1) % 24, Integer.parseInt(times[0]));
            assertEquals(times[4], times[1]);
        }
        // Heading north, the sun stands just east of south on the dial, the moon low in the north-north-east.
        assertEquals(178.8F, activity.findViewById(R.id.icSun).getRotation(), 0.5F);
        assertEquals(15.5F, activity.findViewById(R.id.icMoon).getRotation(), 1.0F);
        assertEquals(View.GONE, activity.findViewById(R.id.btnEnableLocationServices).getVisibility());
    }

    @Test
    public void refusedLocationLeavesTheOverlayOff() {
        MainActivityw activity = Robolectric.buildActivity(MainActivityw.class).setup().get();
        activity.findViewById(R.id.sunmoon).performClick();
        // Without location granted, tapping the overlay requests the permissions with code 102
        // instead of turning it on.
        assertEquals(102, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Both answers are refusals, so the overlay button stays unselected and its layout stays
        // gone.
        activity.onRequestPermissionsResult(102, LOCATION, new int[]{-1, -1});
        idle();
        assertFalse(activity.findViewById(R.id.sunmoon).isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.laySunMoon).getVisibility());
    }

    @Test
    public void locationOffOpensItsSettingsThenWaitsForTheFirstFix() {
        TestHost.grant(LOCATION);
        // With both providers off, tapping the overlay starts the location settings for a result
        // with code 104.
        shadowOf(this.locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(this.locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivityw activity = Robolectric.buildActivity(MainActivityw.class).setup().get();
        activity.findViewById(R.id.sunmoon).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertEquals(104, settings.requestCode);
        // Turned down, it opens again from the "Turn on location" prompt; the tint stays chosen.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        activity.findViewById(R.id.btnEnableLocationServicesOrbit).performClick();
        idle();
        settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(104, settings.requestCode);
        assertTrue(activity.findViewById(R.id.btnNoColor).isSelected());

        // The user turns location on and comes back; with no last location, updates are asked for.
        shadowOf(this.locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        // While the first fix is awaited, the enable-location button stays visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnEnableLocationServices).getVisibility());
        // The simulated fix reaches the listeners the screen registered, and the overlay fills in
        // from it.
        shadowOf(this.locations).simulateLocation(london());
        idle();
        assertEquals("04:43 LOC\n03:43 GMT", text(activity, R.id.txtSunRise));
    }
}
