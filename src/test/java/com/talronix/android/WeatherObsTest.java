/*
 * Tests the weather observation header and its detail view. start launches, sends a GPS position
 * at 40N 95W, waits until WxObsManager.checking falls back to 0, and clears lastCheckTime so the
 * test's first check is not throttled by the start's. pan moves the camera and waits the same way,
 * and tapping wxObsBtn opens the detail whose texts and backgrounds are compared. fetches detects
 * a fetch by whether checkForObs replaced lastCheckTime, which lets one test cover the time and
 * distance throttle and the in-flight guard.
 */
package com.talronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import app.buoy.AppConfig;
import app.buoy.SettingsStore;
import app.buoy.WeatherConditions;

/** Job 5: camera idle -> WxObsManager.checkForObs -> header -> obsButtonClick -> ObsDetailFragment. */
@RunWith(RobolectricTestRunner.class)
public class WeatherObsTest {

    /** Launches with the check free, at a fix at 40N 95W, and waits for the checks the start makes. */
    private static MainActivity start() {
        // A flag left set by an earlier test would block the check this start makes.
        WxObsManager.checking.set(0);
        MainActivity activity = TestDevice.launch();
        SettingsStore.wxobsEnabled = true;
        // The Fahrenheit and mile expectations depend on this; the first test sets it back at its
        // end.
        SettingsStore.useMetric = false;
        TestDevice.fix(40.0, -95.0, 0f, 0f);
        TestDevice.idleUntil(() -> WxObsManager.checking.get() == 0, 20000);
        WxObsManager.lastCheckTime = null;
        return activity;
    }

    /** The user pans the map there; the map stand-in then calls the camera-idle listener. */
    private static void pan(double lat, double lng) {
        TestDevice.look(lat, lng, 9);
        TestDevice.idleUntil(() -> WxObsManager.checking.get() == 0, 20000);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(Activity activity, int id) {
        // The drawable resource the view's background was created from, compared with R.drawable
        // ids.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void headerAndDetailShowTheNearestObservation() {
        MainActivity main = start();
        pan(40.0, -95.0);
        assertEquals(R.drawable.ic_weather_rain, background(main, R.id.wx_obs_button));
        assertEquals("71°F", text(main, R.id.wx_obs_temp_desc));

        TestDevice.tap(main.findViewById(R.id.wxObsBtn));
        assertEquals("Rain Light", text(main, R.id.wx_obs_shortdesc));
        assertEquals(R.drawable.ic_weather_rain, background(main, R.id.wx_obs_image));
        assertEquals("71°F", text(main, R.id.wx_obs_temp));
        assertEquals("71°F", text(main, R.id.wx_obs_temp_hi));
        assertEquals("-", text(main, R.id.wx_obs_temp_hx));
        assertEquals("59%", text(main, R.id.wx_obs_humidity));
        assertEquals("10 mi", text(main, R.id.wx_obs_vis));
        // Wind and gust stay in knots under both unit settings.
        assertEquals("S (190°) at 13 kn", text(main, R.id.wx_obs_wind));
        assertEquals(View.VISIBLE, main.findViewById(R.id.wx_obs_gust_container).getVisibility());
        assertEquals("21 kn", text(main, R.id.wx_obs_gust));
        String footer = text(main, R.id.wx_obs_footer);
        assertTrue(footer, footer.startsWith("Updated ") && footer.endsWith(" by KSTB\nreporting station (8.4 mi away)"));

        // The metric setting, chosen on the settings screen, switches the units.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        TestDevice.tap(settings.get().findViewById(R.id.second_settings_ic_use_metric_bt));
        settings.pause();
        assertEquals("21°C", text(main, R.id.wx_obs_temp_desc));
        TestDevice.tap(main.findViewById(R.id.wxObsBtn));
        assertEquals("21°C", text(main, R.id.wx_obs_temp));
        assertEquals("21°C", text(main, R.id.wx_obs_temp_hi));
        assertEquals("16 km", text(main, R.id.wx_obs_vis));
        assertEquals("S (190°) at 13 kn", text(main, R.id.wx_obs_wind));
        // Distance follows the unit setting too, as 8.4 mi before and 13.6 km now.
        assertTrue(text(main, R.id.wx_obs_footer).endsWith("(13.6 km away)"));

        // No station near: the null observation shows the unknown icon, and a tap only a toast.
        pan(30.0, -80.0);
        // Panning where no station is near leaves obsData null.
        assertNull(WxObsManager.obsData);
        assertEquals(R.drawable.ic_wx_obs_unknown, background(main, R.id.wx_obs_button));
        assertEquals("", text(main, R.id.wx_obs_temp_desc));
        TestDevice.tap(main.findViewById(R.id.wxObsBtn));
        assertEquals("Weather Station data is currently unavailable.", ShadowToast.getTextOfLatestToast());
        SettingsStore.useMetric = false;
    }

    /** Returns whether checkForObs fetched (it records the time of each fetch it starts). */
    private static boolean fetches(double lat, double lng, boolean force) {
        Date before = WxObsManager.lastCheckTime;
        WxObsManager.checkForObs(lat, lng, force);
        TestDevice.idleUntil(() -> WxObsManager.checking.get() == 0, 20000);
        // A reference comparison: any new Date assigned counts as a fetch, even one with the same
        // time.
        return WxObsManager.lastCheckTime != before;
    }

    @Test
    public void checkForObsSkipsTooSoonAndTooCloseUnlessForced() {
        start();
        // A 60 s throttle and a 5000 m minimum distance. Moving from 40.0 to 40.02 latitude is
        // about 2.2 km, and from 40.02 to 40.12 about 11 km, so distance is measured from the last
        // fetch's place.
        AppConfig.alertsThrottleSec = 60;
        AppConfig.alertsMinDistanceMeters = 5000;
        assertTrue(fetches(40.0, -95.0, false));
        // Too soon and 2.2 km away: skipped, and the flag is free again.
        assertEquals(false, fetches(40.02, -95.0, false));
        assertTrue(fetches(40.02, -95.0, true));
        // 11 km away is far enough.
        assertTrue(fetches(40.12, -95.0, false));
        // Once the last fetch is older than the throttle time, the same place is fetched again.
        WxObsManager.lastCheckTime = new Date(System.currentTimeMillis() - 61000);
        assertTrue(fetches(40.12, -95.0, false));
        // While a fetch runs, even a forced one returns at once.
        WxObsManager.checking.set(1);
        Date last = WxObsManager.lastCheckTime;
        WxObsManager.checkForObs(30.0, -80.0, true);
        assertSame(last, WxObsManager.lastCheckTime);
        WxObsManager.checking.set(0);
    }

    @Test
    public void missingReadingsShowDashesCalmAndTheWindChill() {
        MainActivity main = start();
        // Only a time and a wind chill are set, so every other reading is missing.
        WeatherConditions obs = new WeatherConditions();
        obs.time = new Date();
        obs.windChillF = 30.2;
        WxObsManager.obsData = obs;
        // Called directly, so the header is drawn from this object without a fetch.
        WxObsManager.updateObsView();
        assertEquals("", text(main, R.id.wx_obs_temp_desc));
        assertEquals(R.drawable.ic_weather_sunny, background(main, R.id.wx_obs_button));

        TestDevice.tap(main.findViewById(R.id.wxObsBtn));
        assertEquals("Sunny", text(main, R.id.wx_obs_shortdesc));
        assertEquals("-", text(main, R.id.wx_obs_temp));
        // The wind chill of 30.2 is shown rounded to 30°F.
        assertEquals("30°F", text(main, R.id.wx_obs_temp_hi));
        assertEquals("-", text(main, R.id.wx_obs_temp_hx));
        assertEquals("-", text(main, R.id.wx_obs_humidity));
        assertEquals("-", text(main, R.id.wx_obs_vis));
        // No wind reading shows "Calm", and the gust row is hidden entirely.
        assertEquals("Calm", text(main, R.id.wx_obs_wind));
        assertEquals(View.GONE, main.findViewById(R.id.wx_obs_gust_container).getVisibility());
    }
}
