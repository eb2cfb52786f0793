/*
 * Robolectric tests that drive the map end to end. A camera move through TestDevice makes
 * BuoyManager and ObstructionManager fetch from the stub server and add markers titled "buoy" or
 * "wrk". Tapping a marker opens a detail fragment whose text views are then checked. start resets
 * the shared static settings and both managers' update times and in-progress counters before each
 * launch, so one test's fetch throttling cannot leak into the next. settle waits until neither
 * manager has an update running, markers and markerAt find markers by title and position, and tap
 * calls the map's click listener directly.
 */
package app.buoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.talronix.android.MainActivity;
import com.talronix.android.MapController;
import com.talronix.android.MapOptionsActivity;
import com.talronix.android.R;
import com.talronix.android.TestDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Buoys (job 6) and wrecks/obstructions (job 7): camera idle -> markers -> tap -> detail. */
@RunWith(RobolectricTestRunner.class)
public class BuoyWreckMarkersTest {
    MainActivity activity;

    @Before
    public void start() {
        // The stored user location is the same 40, -95 the camera looks at, so the distances in
        // the details are measured from there.
        SettingsStore.lastLat = 40;
        SettingsStore.lastLng = -95;
        SettingsStore.route = "";
        SettingsStore.showBuoys = true;
        SettingsStore.showObstructions = true;
        // A null lastUpdate and zero counters let the first camera move fetch at once, whatever an
        // earlier test left behind.
        BuoyManager.lastUpdate = null;
        BuoyManager.updateInProgress.set(0);
        ObstructionManager.lastUpdate = null;
        ObstructionManager.updating.set(0);
        activity = TestDevice.launch();
    }

    @After
    public void units() {
        // useMetric is static and outlives a test, so it is reset after each one, even one that
        // failed partway.
        SettingsStore.useMetric = false;
    }

    @Test
    public void buoyTapShowsItsReportInTheUnitsOfTheSetting() {
        SettingsStore.useMetric = false;
        TestDevice.look(40, -95, 5);
        // the user zooms in to 6, where buoys start to show
        TestDevice.tap(((ViewGroup) activity.findViewById(R.id.zoomControlsGroup)).getChildAt(0));
        // Waits, with a limit of 20000, until both stub stations have markers, rather than relying
        // on a fixed delay.
        TestDevice.idleUntil(() -> markers("buoy").size() == 2, 20000);

        // Positions are matched within 1e-6 degrees, so the coordinates must be exactly those the
        // stub reports.
        tap(markerAt("buoy", 40.05, -95.08));
        assertEquals("Station STB01", text(R.id.bdStationId));
        assertTrue(text(R.id.bdDesc).startsWith("Stub Lake North\nDistance: "));
        assertEquals("Report Time: 2024-05-01 19:40 UTC", text(R.id.bdReportTime));
        // With useMetric false, the Fahrenheit readings show with one decimal and a degree sign.
        assertEquals("70.5\u00B0F", text(R.id.bdAirTemperature));
        assertEquals("53.8\u00B0F", text(R.id.bdDewPoint));
        assertEquals("64.2\u00B0F", text(R.id.bdWaterTemperature));
        // The tendency is added in parentheses only when it is reported; STB02 below shows the
        // pressure alone.
        assertEquals("1012.4mb (-1.2mb)", text(R.id.bdPressure));
        // Wind reads compass point, degrees and speed, then a gust clause that STB02 lacks.
        assertEquals("S (190\u00B0) at 14 kn. Gusts at 19 kn.", text(R.id.bdWind));
        assertEquals("0.6m", text(R.id.bdWaveHeight));
        assertEquals("S (185\u00B0)", text(R.id.bdWaveDirection));
        assertEquals("4.0s", text(R.id.bdDominantPeriod));
        assertEquals("3.1s", text(R.id.bdAveragePeriod));

        // metric, and a station whose missing readings ("MM") show as "-"
        SettingsStore.useMetric = true;
        // The unit setting is read when a detail is built, so this tap shows Celsius without
        // reopening the map.
        tap(markerAt("buoy", 39.93, -94.9));
        assertEquals("Station STB02", text(R.id.bdStationId));
        assertEquals("20.8\u00B0C", text(R.id.bdAirTemperature));
        assertEquals("-", text(R.id.bdDewPoint));
        assertEquals("18.3\u00B0C", text(R.id.bdWaterTemperature));
        assertEquals("1012.9mb", text(R.id.bdPressure));
        assertEquals("SSW (205\u00B0) at 12 kn.", text(R.id.bdWind));
        assertEquals("-", text(R.id.bdWaveHeight));
        assertEquals("-", text(R.id.bdWaveDirection));
        assertEquals("-", text(R.id.bdDominantPeriod));
        assertEquals("-", text(R.id.bdAveragePeriod));

        // Back closes each detail in turn
        back();
        // Detail fragments stack, so the first pop reveals STB01 again and the second leaves no
        // buoy detail view.
        assertEquals("Station STB01", text(R.id.bdStationId));
        back();
        assertNull(activity.findViewById(R.id.bdStationId));
    }

    @Test
    public void wreckTapShowsItsDetail() {
        // Zoom 9 is past the threshold for both kinds, so a single camera move brings buoys and
        // wrecks.
        TestDevice.look(40, -95, 9);
        TestDevice.idleUntil(() -> markers("wrk").size() == 2, 20000);

        tap(markerAt("wrk", 40.02, -95.03));
        assertEquals("Obstruction 10001", text(R.id.obstructionTitle));
        assertEquals("Wrecks - Submerged, dangerous", text(R.id.txtObstructionDescription));
        // Latitude 40.02 is 40 degrees plus 0.02 × 60 = 1.2 minutes, shown as 1' 12".
        assertEquals("40\u00B0 1' 12\" N, 95\u00B0 1' 47\" W", text(R.id.txtObstructionPos));
        // From 40, -95 the wreck is 0.02° north (1.2 NM) and 0.03° × cos 40° ≈ 1.38 NM west. That
        // gives √(1.44 + 1.90) ≈ 1.83 NM on a bearing of 360 − 49 = 311°, which is NW.
        assertEquals("1.83 NM, NW at 311\u00B0", text(R.id.txtObstructionDistance));
        assertEquals("High (Side scan sonar)", text(R.id.txtObstructionDetails));
        assertEquals("4.2 meters", text(R.id.txtObstructionHeight));
        // The depth and year lines show only when their values exist; the second record checks the
        // hidden case.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtObstructionHeight).getVisibility());
        assertEquals("1951", text(R.id.txtObstructionExtra));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtObstructionExtra).getVisibility());
        assertEquals("Sank at its moorings in a storm.", text(R.id.txtObstructionRemarks));

        // a record whose values are null: no depth, no year, no remarks, no source note
        tap(markerAt("wrk", 39.97, -94.96));
        assertEquals("Obstruction 10002", text(R.id.obstructionTitle));
        assertEquals("Medium", text(R.id.txtObstructionDetails));
        assertTrue(activity.findViewById(R.id.txtObstructionHeight).getVisibility() != View.VISIBLE);
        assertTrue(activity.findViewById(R.id.txtObstructionExtra).getVisibility() != View.VISIBLE);
        // With null remarks, the fixed text "Not reported." is shown.
        assertEquals("Not reported.", text(R.id.txtObstructionRemarks));

        back();
        assertEquals("Obstruction 10001", text(R.id.obstructionTitle));
        // the system re-creates the screen: the open detail is shown again
        TestDevice.controller.recreate();
        activity = TestDevice.controller.get();
        // The new activity shows a loading panel until it is ready, and the restored fragment
        // arguments bring back obstruction 10001.
        TestDevice.idleUntil(() -> activity.findViewById(R.id.loadingPanel) == null, 20000);
        assertEquals("Obstruction 10001", text(R.id.obstructionTitle));
        // Lets the fetches started by the rebuilt map finish before Back is pressed and the final
        // check runs.
        settle();
        back();
        assertNull(activity.findViewById(R.id.obstructionTitle));
    }

    /** zoom < 6 clears; a fetch is skipped within minUpdateAgeSec and minMoveMeters unless forced. */
    @Test
    public void fetchesAreThrottledByTimeAndDistanceUnlessForced() {
        TestDevice.look(40, -95, 9);
        TestDevice.idleUntil(() -> markers("buoy").size() == 2 && markers("wrk").size() == 2, 20000);
        TestDevice.look(40, -95, 5);
        // Zooming below 6 removes every buoy and wreck marker at once, with no fetch needed.
        assertEquals(0, markers("buoy").size() + markers("wrk").size());

        // back in at once, 330 m away: both skipped
        TestDevice.look(40.003, -95, 9);
        settle();
        assertEquals(0, markers("buoy").size() + markers("wrk").size());

        // 1.1 km away: both fetched
        TestDevice.look(40.01, -95, 9);
        TestDevice.idleUntil(() -> markers("buoy").size() == 2 && markers("wrk").size() == 2, 20000);

        // same place, but the last fetch is older than minUpdateAgeSec
        TestDevice.look(40.01, -95, 5);
        // Backdating both update times to one second past minUpdateAgeSec lets the time rule allow
        // a fetch without any move.
        Date old = new Date(System.currentTimeMillis() - (AppConfig.minUpdateAgeSec + 1) * 1000L);
        BuoyManager.lastUpdate = old;
        ObstructionManager.lastUpdate = old;
        TestDevice.look(40.01, -95, 9);
        TestDevice.idleUntil(() -> markers("buoy").size() == 2 && markers("wrk").size() == 2, 20000);

        // throttled again; turning buoys on in the map options forces their fetch only
        TestDevice.look(40.01, -95, 5);
        TestDevice.look(40.01, -95, 9);
        settle();
        assertEquals(0, markers("buoy").size() + markers("wrk").size());
        // The options activity is built directly, and tapping show_buoys forces a buoy fetch
        // despite the throttle.
        MapOptionsActivity options = Robolectric.buildActivity(MapOptionsActivity.class).setup().get();
        TestDevice.tap(options.findViewById(R.id.show_buoys));
        TestDevice.idleUntil(() -> markers("buoy").size() == 2, 20000);
        // settle confirms that no wreck fetch started alongside, so the wreck count stays at zero.
        settle();
        assertEquals(0, markers("wrk").size());
    }

    /** Null values and missing keys leave the defaults; a record that fails is dropped, those before it kept. */
    @Test
    public void parsersDropAFailingRecordAndKeepTheOnesBefore() {
        // P1's null ATF and null BuoyInformation must leave the defaults, while P2's text latitude
        // makes that record fail to parse.
        byte[] buoys = ("[{\"Id\":\"P1\",\"Lat\":40.01,\"Lon\":-95.01,\"ATF\":null,\"BuoyInformation\":null},"
                + "{\"Id\":\"P2\",\"Lat\":\"north\",\"Lon\":-95.02}]").getBytes(StandardCharsets.UTF_8);
        // W1's null depth is kept as a default, while W2 fails on its text lng.
        byte[] wrecks = ("[{\"record\":\"W1\",\"lat\":40.01,\"lng\":-95.01,\"depth\":null},"
                + "{\"record\":\"W2\",\"lat\":40.02,\"lng\":\"east\"}]").getBytes(StandardCharsets.UTF_8);
        // Only the buoy and wreck paths get these bodies, and the finally block clears the hook
        // even if the look fails.
        TestDevice.answer(path -> path.startsWith("/api/buoys/") ? buoys : path.startsWith("/api2/wrecks/") ? wrecks : null);
        try {
            TestDevice.look(40, -95, 9);
            settle();
        } finally {
            TestDevice.answer(null);
        }
        assertEquals(1, markers("buoy").size());
        assertEquals(1, markers("wrk").size());
        // markerAt throws AssertionError when no marker matches, so this line alone asserts W1's
        // marker and position.
        markerAt("wrk", 40.01, -95.01);
        tap(markerAt("buoy", 40.01, -95.01));
        assertEquals("Station P1", text(R.id.bdStationId));
        // Without BuoyInformation there is no name line, so the description starts at the
        // distance.
        assertTrue(text(R.id.bdDesc).startsWith("Distance: "));
        assertEquals("-", text(R.id.bdAirTemperature));
        assertEquals("-", text(R.id.bdPressure));
        // The missing wind readings collapse into a single "-".
        assertEquals("-", text(R.id.bdWind));
    }

    private static void settle() {
        // Both counters reach zero only after every fetch started by a camera move has finished.
        TestDevice.idleUntil(() -> BuoyManager.updateInProgress.get() == 0 && ObstructionManager.updating.get() == 0, 20000);
    }

    private static List<Marker> markers(String kind) {
        List<Marker> found = new ArrayList<>();
        // Marker titles carry the kind, so filtering on the title separates buoys from wrecks.
        for (Marker m : MapController.map.getMarkers())
            if (m.getTitle().equals(kind))
                found.add(m);
        return found;
    }

    private static Marker markerAt(String kind, double lat, double lng) {
        for (Marker m : markers(kind))
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6)
                return m;
        throw new AssertionError("no " + kind + " marker at " + lat + ", " + lng);
    }

    /** The device's Back key, as Activity.onBackPressed plays it first: the fragment back stack pops. */
    private void back() {
        // The pop runs synchronously, and idle then lets the revealed fragment's view attach
        // before it is read.
        activity.getFragmentManager().popBackStackImmediate();
        TestDevice.idle();
    }

    private static void tap(Marker marker) {
        // Calling the registered listener directly runs the same code a user tap would, without
        // finding the marker on screen.
        MapController.map.getOnMarkerClickListener().onMarkerClick(marker);
        TestDevice.idle();
    }

    private String text(int id) {
        // Fails with a NullPointerException when the view is absent, so checks for removed views
        // use findViewById with assertNull instead.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
