/*
 * Drives the map options screen from a running MainActivity and checks two things: each radio
 * choice changes the map or its panels at once, and the choices are written to the default
 * SharedPreferences and restored on the next launch. start() and after() both reset the shared
 * static state in SettingsStore, RouteManager, BuoyManager and ObstructionManager, because those
 * fields carry over from one test to the next. start() also waits until buoy and wreck markers are
 * on the map, so every test begins from a loaded map.
 */
package app.buoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.talronix.android.MainActivity;
import com.talronix.android.MapController;
import com.talronix.android.MapOptionsActivity;
import com.talronix.android.R;
import com.talronix.android.TestDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 11: the options screen's map settings, applied at once and kept. */
@RunWith(RobolectricTestRunner.class)
public class MapOptionsTest {
    /**
     * Tapping each of these ids moves one setting away from its first-start value (satellite_type
     * turns the map type from 1 to 2). The second test expects these same buttons to show checked
     * after a restart.
     */
    static final int[] OFF = {R.id.satellite_type, R.id.legends_disabled, R.id.zoom_control_disabled,
            R.id.toggle_dash_off, R.id.disable_wx_observations, R.id.hide_buoys, R.id.hide_obstructions, R.id.hide_boats};

    /** The settings as at a first start. */
    private static void defaults() {
        // GoogleMap uses 1 for the normal map type and 2 for satellite, and the assertions below
        // compare against 2.
        SettingsStore.mapType = 1;
        SettingsStore.autoTiltMap = SettingsStore.keepMapNorthUp = false;
        SettingsStore.showLegends = SettingsStore.showZoomControls = SettingsStore.showDash = SettingsStore.wxobsEnabled = true;
        SettingsStore.showBuoys = SettingsStore.showObstructions = SettingsStore.showBoats = true;
    }

    /** Defaults, then a fix: the map opens at zoom 9 over buoys and wrecks. */
    private static MainActivity start() {
        // Draining before the reset stops a fetch left over from an earlier test from adding
        // markers after the fields below are cleared.
        drain();
        defaults();
        // Clearing the route, setting the last-update times to null and freeing the busy counters
        // lets both layers load from scratch, and the wait below needs both to load.
        RouteManager.routeLine = null;
        RouteManager.waypoints.clear();
        BuoyManager.lastUpdate = ObstructionManager.lastUpdate = null;
        BuoyManager.updateInProgress.set(0);
        ObstructionManager.updating.set(0);
        MainActivity main = TestDevice.launch();
        TestDevice.fix(40.05, -95.05, 0, 0);
        // Markers are told apart only by title, so this waits until at least one "buoy" and one
        // "wrk" marker exist.
        TestDevice.idleUntil(() -> count("buoy") > 0 && count("wrk") > 0, 20000);
        return main;
    }

    /** Lets the fetches still under way end, so none reaches the next test, and puts the defaults back. */
    @After
    public void after() {
        drain();
        defaults();
    }

    private static void drain() {
        // Keeps the looper idling until one second of wall-clock time has passed, so queued
        // callbacks and fetch results get delivered.
        long end = System.currentTimeMillis() + 1000;
        TestDevice.idleUntil(() -> System.currentTimeMillis() > end, 5000);
    }

    private static int count(String kind) {
        int n = 0;
        // Only an exact title match counts, so a null title never counts.
        for (Marker m : MapController.map.getMarkers())
            n += kind.equals(m.getTitle()) ? 1 : 0;
        return n;
    }

    private static ActivityController<MapOptionsActivity> openOptions(MainActivity main) {
        // The first child of the button bar opens the options screen.
        TestDevice.tap(((ViewGroup) main.findViewById(R.id.buttonBar)).getChildAt(0));
        // Robolectric records an activity started for result but does not launch it, so the screen
        // is built from the recorded intent and taken through create, start and resume by setup().
        return Robolectric.buildActivity(MapOptionsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
    }

    private static int shown(MainActivity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void eachOptionIsAppliedAtOnceAndSavedOnPause() {
        MainActivity main = start();
        ActivityController<MapOptionsActivity> screen = openOptions(main);
        for (int id : OFF)
            TestDevice.tap(screen.get().findViewById(id));
        // Enabling auto tilt and keep-north-up is expected to leave the camera at tilt 80 and zoom
        // 18, as asserted below.
        TestDevice.tap(screen.get().findViewById(R.id.auto_tilt_map));
        TestDevice.tap(screen.get().findViewById(R.id.keep_north_up_enabled));
        assertEquals(2, MapController.map.getMapType());
        for (int id : new int[] {R.id.infoPanelBottom, R.id.zoomControlsGroup, R.id.infoPanelTop, R.id.weather_condition})
            assertEquals(View.GONE, shown(main, id));
        // With buoys, obstructions and boats hidden, no marker of any of the three titles may
        // remain.
        assertEquals(0, count("buoy") + count("wrk") + count("uloc"));
        assertEquals(80, MapController.tilt);
        assertEquals(18, MapController.zoomLevel);

        // Back on: buoys load at once (zoom 9), the legend shows the layer's.
        TestDevice.tap(screen.get().findViewById(R.id.show_buoys));
        // Turning legends back on while buoys are shown is what makes the legend text below the
        // buoy layer's.
        TestDevice.tap(screen.get().findViewById(R.id.legends_enabled));
        TestDevice.idleUntil(() -> count("buoy") > 0, 20000);
        assertEquals(View.VISIBLE, shown(main, R.id.infoPanelBottom));
        assertEquals("Depths in meters", ((TextView) main.findViewById(R.id.legendText)).getText().toString());

        // Preferences are checked only after pause, which is when the screen stores them.
        screen.pause();
        SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(main);
        // The default passed in differs from the expected value, so a key that was never written
        // fails the check.
        assertEquals(2, saved.getInt("s_mapType", 0));
        // A default of true means a missing key reads as true and fails against the expected
        // false.
        for (String key : new String[] {"s_showZoomControls", "s_showDash", "s_wxobsEnabled", "s_showObstructions", "s_showBoats"})
            assertEquals(key, false, saved.getBoolean(key, true));
        for (String key : new String[] {"s_showLegends", "s_showBuoys", "s_autoTiltMap", "s_keepMapNorthUp"})
            assertEquals(key, true, saved.getBoolean(key, false));
    }

    @Test
    public void savedOptionsAreAppliedAtTheNextStartAndShownChecked() {
        MainActivity main = start();
        ActivityController<MapOptionsActivity> screen = openOptions(main);
        for (int id : OFF)
            TestDevice.tap(screen.get().findViewById(id));
        // Both activities are fully destroyed so the next launch builds a new MainActivity.
        screen.pause().stop().destroy();
        TestDevice.controller.pause().stop().destroy();

        // The next start: the app's statics are new, the preferences are kept.
        defaults();
        main = TestDevice.launch();
        assertEquals(2, MapController.map.getMapType());
        // In this test the weather observation button is the view checked as hidden.
        for (int id : new int[] {R.id.infoPanelBottom, R.id.zoomControlsGroup, R.id.infoPanelTop, R.id.wxObsBtn})
            assertEquals(View.GONE, shown(main, id));
        MapOptionsActivity options = openOptions(main).get();
        for (int id : OFF)
            assertTrue(((RadioButton) options.findViewById(id)).isChecked());
    }
}
