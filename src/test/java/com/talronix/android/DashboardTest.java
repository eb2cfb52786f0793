/*
 * Drives the main activity with simulated fixes, sensor events and taps, and asserts the dashboard
 * texts and the map camera. It then checks the GeoUtils rules those texts rest on. Each test that
 * launches first calls StartUpTest.freshProcess. Compass readings pass through a throttle keyed on
 * MainActivity.lastRotationTime, which the tests set directly to put a reading inside or outside
 * its window.
 */
package com.talronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

import app.buoy.GeoUtils;
import app.buoy.SettingsStore;

/** Jobs 2 (position dashboard) and 3 (map controls), and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    static void at(LatLng p, double lat, double lng) {
        // Positions are compared to 1e-4°, about 11 m of latitude.
        assertEquals(lat, p.latitude, 1e-4);
        assertEquals(lng, p.longitude, 1e-4);
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void fixFillsDashboardAndTravelModeFollowsIt() throws Exception {
        StartUpTest.freshProcess();
        MainActivity a = StartUpTest.launch();
        TestDevice.fix(40.5, -95.25, 5f, 89.6f);
        at(StartUpTest.ownMarker().getPosition(), 40.5, -95.25);
        // 40.5 gives 30' and 95.25 gives 15'; the west longitude is printed without its sign and
        // tagged W.
        assertEquals("40° 30' 0\" N, 95° 15' 0\" W (5m)", text(a, R.id.headingText));
        // 9.7 kn matches the fix's 5 taken as m/s, at about 1.944 kn per m/s.
        assertEquals("SOG: 9.7 kn", text(a, R.id.coordinatesText));
        // The bearing of 89.6 is rounded to the nearest degree.
        assertEquals("BRG: 90°", text(a, R.id.dateText));
        // the first fix centres the map
        at(MapController.map.getCameraPosition().target, 40.5, -95.25);
        // The first fix sets zoom 9 as well as the centre.
        assertEquals(9f, MapController.map.getCameraPosition().zoom, 0);

        View travel = a.findViewById(R.id.followMeButton);
        TestDevice.tap(travel);
        assertTrue(SettingsStore.followMe);
        // Turning travel mode on zooms to 14.
        assertEquals(14f, MapController.map.getCameraPosition().zoom, 0);
        TestDevice.fix(-33.75, 151.5, 0f, 200f);
        assertEquals("33° 45' 0\" S, 151° 30' 0\" E (5m)", text(a, R.id.headingText));
        CameraPosition cam = MapController.map.getCameraPosition();
        at(cam.target, -33.75, 151.5);
        // In travel mode the camera follows each fix and turns to its bearing.
        assertEquals(200f, cam.bearing, 0);

        TestDevice.tap(travel);
        assertFalse(SettingsStore.followMe);
        assertEquals("Travel mode is now OFF", ShadowToast.getTextOfLatestToast());
        TestDevice.fix(-34, 151, 0f, 0f);
        // With travel mode off, the camera stays on the last position it followed.
        at(MapController.map.getCameraPosition().target, -33.75, 151.5);
        StartUpTest.settle();
    }

    /** Magnetometer values for a phone held upright, its back facing the given bearing. */
    static float[] field(double bearing) {
        // With gravity sent along y, as the compass test does, the horizontal part of the field
        // lies in x and z, so the bearing rotates that pair; y is a constant downward part.
        double r = Math.toRadians(bearing);
        return new float[] {(float) (-20 * Math.sin(r)), -40f, (float) (-20 * Math.cos(r))};
    }

    static void send(MainActivity a, android.hardware.Sensor s, float[] v) {
        SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
        // The built event goes to the listeners registered with the sensor manager; idling then
        // runs whatever they posted.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).build());
        TestDevice.idle();
    }

    static float turn(MainActivity a, String end) {
        Animation anim = a.compassImage.getAnimation();
        // Reads the animation's start or end angle by its private field name, mFromDegrees or
        // mToDegrees.
        return (float) ReflectionHelpers.getField(anim, end);
    }

    @Test
    public void compassFillsHeadingThrottledAndTurnsTheShortWayPastNorth() throws Exception {
        StartUpTest.freshProcess();
        // Clearing the lock and the time lets the first magnetometer reading through the throttle.
        MainActivity.rotationLock.set(0);
        MainActivity.lastRotationTime = null;
        MainActivity a = StartUpTest.launch();
        send(a, a.accelerometer, new float[] {0, 9.81f, 0});
        // Gravity alone gives no heading; a magnetometer reading is needed too.
        assertEquals("HDG: -", text(a, R.id.degreesText));
        send(a, a.magnetometer, field(20));
        assertEquals("HDG: 20°", text(a, R.id.degreesText));
        assertEquals(20f, turn(a, "mToDegrees"), 0.5f);
        // a reading within 500 ms of the last update is dropped
        MainActivity.lastRotationTime = new Date();
        // Setting the time to now puts this reading inside the 500 ms window, so the text keeps
        // 20°.
        send(a, a.magnetometer, field(340));
        assertEquals("HDG: 20°", text(a, R.id.degreesText));
        // past north, both ways, the dial does not spin the long way round
        for (int h : new int[] {340, 20}) {
            // The epoch puts the last update far enough back that each reading is accepted.
            MainActivity.lastRotationTime = new Date(0);
            send(a, a.magnetometer, field(h));
            assertEquals("HDG: " + h + "°", text(a, R.id.degreesText));
            // From 20 to 340 the dial turns 40° through north rather than 320° the other way, and
            // the same holds back from 340 to 20.
            assertTrue(Math.abs(turn(a, "mToDegrees") - turn(a, "mFromDegrees")) < 180);
        }
    }

    @Test
    public void zoomLocateMeAndLegendsToggle() throws Exception {
        StartUpTest.freshProcess();
        MainActivity a = StartUpTest.launch();
        ViewGroup zoom = a.findViewById(R.id.zoomControlsGroup);
        TestDevice.tap(zoom.getChildAt(0));
        assertEquals(6f, MapController.map.getCameraPosition().zoom, 0);
        TestDevice.tap(zoom.getChildAt(1));
        TestDevice.tap(zoom.getChildAt(1));
        // Two zoom-out taps take the zoom from 6 to 4, one level each.
        assertEquals(4f, MapController.map.getCameraPosition().zoom, 0);

        View locate = ((ViewGroup) a.findViewById(R.id.buttonBar)).getChildAt(2);
        TestDevice.tap(locate);
        // With no fix yet, the button says it is locating and centres on the saved position 40,
        // -95.
        assertEquals("Locating position...", ShadowToast.getTextOfLatestToast());
        at(MapController.map.getCameraPosition().target, 40, -95);
        // after a manual zoom the first fix leaves the camera where it is
        TestDevice.fix(41, -94, 0f, 0f);
        at(MapController.map.getCameraPosition().target, 40, -95);
        TestDevice.tap(locate);
        // A second tap moves to the fix at zoom 11 and turns the bearing back to north.
        at(MapController.map.getCameraPosition().target, 41, -94);
        assertEquals(11f, MapController.map.getCameraPosition().zoom, 0);
        assertEquals(0f, MapController.map.getCameraPosition().bearing, 0);

        View frame = a.findViewById(R.id.legendsFrame);
        TestDevice.tap(a.findViewById(R.id.infoPanelBottomRow));
        // The bottom row toggles the legends; the first tap hides them.
        assertEquals(View.GONE, frame.getVisibility());
        TestDevice.tap(a.findViewById(R.id.infoPanelBottomRow));
        assertEquals(View.VISIBLE, frame.getVisibility());
        StartUpTest.settle();
    }

    @Test
    public void geoUtilsRules() {
        // bearing and distance across the antimeridian take the short way
        assertEquals(90, GeoUtils.bearing(new LatLng(0, 179), new LatLng(0, -179)), 1e-9);
        // From -179 to 179 the short way is 2° west, bearing 270, not 358° east.
        assertEquals(270, GeoUtils.bearing(new LatLng(0, -179), new LatLng(0, 179)), 1e-9);
        assertEquals(180, GeoUtils.bearing(new LatLng(1, 5), new LatLng(0, 5)), 1e-9);
        // One degree here is 111195.08 m, which matches a sphere of about 6371 km radius; across
        // the antimeridian the two points are 2° apart.
        assertEquals(2 * 111195.08, GeoUtils.distance(new LatLng(0, 179), new LatLng(0, -179)), 0.1);
        assertEquals(111195.08, GeoUtils.distance(new LatLng(40, -95), new LatLng(41, -95)), 0.1);
        // compass points: N spans 348.75..11.25, out-of-range values are "Var"
        String[] names = {"N", "N", "NNE", "ENE", "E", "NNW", "N", "N", "Var", "Var"};
        // There are sixteen points of 22.5° each, with N centred on 0. A boundary such as 11.25
        // belongs to the point after it, and 360 still counts as N.
        double[] at = {0, 11.24, 11.25, 78.7, 78.75, 348.7, 348.75, 360, 360.1, -0.1};
        for (int i = 0; i < at.length; i++)
            assertEquals("at " + at[i], names[i], GeoUtils.compassPoint(at[i]));
        assertEquals("Var", GeoUtils.compassPoint(Double.NaN));
        // The sign is dropped, and 0.25° becomes 15'.
        assertEquals("95° 15' 0\"", GeoUtils.formatDms(-95.25f));
        assertEquals("0° 0' 0\"", GeoUtils.formatDms(0f));
        assertEquals("12° 15' 0\"", GeoUtils.formatDms(12.25f));
    }
}
