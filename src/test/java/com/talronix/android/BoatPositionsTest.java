/*
 * Exercises the boats layer through the main activity. Camera moves and marker taps drive
 * UserLocationManager's fetches and detail panel, while simulated GPS fixes drive the sharing
 * posts, whose results are read back from the stub server with ApiClient. Tests wait for the
 * submitting and updatingMarkers counters to reach zero rather than for a fixed time. Before each
 * test the static settings and manager state are reset, so ids, times and counters from an earlier
 * test do not carry over.
 */
package com.talronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import app.buoy.ApiClient;
import app.buoy.AppConfig;
import app.buoy.LocationFix;
import app.buoy.SettingsStore;

/** Boats (job 8): other boats' markers and their detail; sharing the own position. */
@RunWith(RobolectricTestRunner.class)
public class BoatPositionsTest {
    MainActivity activity;

    @Before
    public void reset() {
        SettingsStore.lastLat = 40;
        SettingsStore.lastLng = -95;
        SettingsStore.route = "";
        SettingsStore.showBoats = true;
        SettingsStore.shareLocation = false;
        // Empty ids mean no boat has been posted yet, so the first post creates one and saves the
        // ids it gets back.
        SettingsStore.userLocUniqueId = "";
        SettingsStore.userLocRowKey = "";
        UserLocationManager.pendingLocation = null;
        // Clearing the times lets the first fetch and post of a test run with no earlier one to
        // measure against.
        UserLocationManager.lastUpdateTime = null;
        UserLocationManager.lastSubmitTime = null;
        UserLocationManager.updatingMarkers.set(0);
        UserLocationManager.submitting.set(0);
    }

    @After
    public void stopSharing() {
        // Sharing is switched off after each test so that no later fix posts a position.
        SettingsStore.shareLocation = false;
        UserLocationManager.pendingLocation = null;
    }

    @Test
    public void boatTapShowsItsDetail() throws Exception {
        activity = TestDevice.launch();
        TestDevice.look(40, -95, 9);
        TestDevice.idleUntil(() -> boatAt(40.03, -94.98) != null, 20000);

        TimeZone zone = TimeZone.getDefault();
        // The time text is formatted in the default zone, so UTC is set only around the tap and
        // restored in finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            tap(boatAt(40.03, -94.98));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("Stub Runner", text(R.id.userLocName));
        assertEquals("40\u00B0 1' 47\" N, 94\u00B0 58' 48\" W", text(R.id.userLocPos));
        // The numbers fit a distance from the reset position 40, -95. Here 0.03° of latitude is
        // 1.8 NM, and 0.02° of longitude times cos 40° ≈ 0.766 is about 0.92 NM. That gives √(1.8²
        // + 0.92²) ≈ 2.02 NM at atan2(0.92, 1.8) ≈ 27°, which falls in NNE.
        assertEquals("2.02 NM, NNE at 27\u00B0", text(R.id.userLocDistance));
        assertEquals("7.0 kn", text(R.id.userLocSpeed));
        assertEquals("ENE at 75\u00B0", text(R.id.userLocCourse));
        assertEquals("May 1 at 7:40 PM UTC", text(R.id.userLocTime));
        // the system re-creates the screen: the open detail is shown again
        TestDevice.controller.recreate();
        // recreate builds a new activity instance, so the field is refreshed before the texts are
        // read again.
        activity = TestDevice.controller.get();
        TestDevice.idleUntil(() -> activity.findViewById(R.id.loadingPanel) == null, 20000);
        assertEquals("Stub Runner", text(R.id.userLocName));
        StartUpTest.settle();
    }

    /** Fixes while sharing post the position; the ids kept make the next post update the same boat. */
    @Test
    public void sharingPostsTheOwnPositionAndUpdatesIt() {
        // Sharing is on before launch so that the first fix is posted.
        SettingsStore.shareLocation = true;
        activity = TestDevice.launch();
        long time = fix(40.01, -95.02);
        // A non-empty row key shows that the server answered the first post and its ids were
        // saved.
        TestDevice.idleUntil(() -> UserLocationManager.submitting.get() == 0 && !SettingsStore.userLocRowKey.isEmpty(), 20000);
        String id = SettingsStore.userLocUniqueId;
        assertEquals(40.01, ownBoat(id).latitude, 1e-6);
        // The server keeps the fix's own time, not the time it was posted.
        assertEquals(time, ownBoat(id).time);

        // 2.2 km further, within SubmitLocThrottleSeconds: posted again, the same boat moves
        fix(40.03, -95.02);
        // 0.02° of latitude is about 2.2 km, far enough to post again even within the throttle.
        TestDevice.idleUntil(() -> UserLocationManager.submitting.get() == 0, 20000);
        assertEquals(id, SettingsStore.userLocUniqueId);
        assertEquals(40.03, ownBoat(id).latitude, 1e-6);

        // 33 m further: not posted
        fix(40.0303, -95.02);
        TestDevice.idleUntil(() -> UserLocationManager.submitting.get() == 0, 20000);
        // 0.0003° is about 33 m, too little to post, so the server still holds 40.03.
        assertEquals(40.03, ownBoat(id).latitude, 1e-6);

        // the own boat is not shown among the others
        TestDevice.look(40.03, -95.02, 9);
        TestDevice.idleUntil(() -> UserLocationManager.updatingMarkers.get() == 0, 20000);
        assertNotNull(boatAt(40.03, -94.98));
        assertNull(boatAt(40.03, -95.02));

        // turning sharing on in the settings posts at once
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The tap posts the last fix, 40.0303, even though the distance rule held it back.
        TestDevice.tap(settings.findViewById(R.id.third_settings_ic_share_loc));
        TestDevice.idleUntil(() -> UserLocationManager.submitting.get() == 0, 20000);
        assertEquals(40.0303, ownBoat(id).latitude, 1e-6);

        // a post that fails keeps the saved ids
        AppConfig.tilesHost = "offline.invalid";
        TestDevice.tap(settings.findViewById(R.id.third_settings_ic_share_loc));
        TestDevice.idleUntil(() -> UserLocationManager.submitting.get() == 0, 20000);
        AppConfig.tilesHost = "stub.test";
        assertEquals(id, SettingsStore.userLocUniqueId);
    }

    /**
     * A record with missing keys is shown; a list with a failing record changes nothing; zoom < 6
     * clears; a fetch within minUpdateAgeSec and minMoveMeters is skipped unless forced.
     */
    @Test
    public void boatListRules() {
        activity = TestDevice.launch();
        try {
            // A record with only an id and a position still makes a marker; its detail shows an
            // empty name and a speed of zero.
            answer("[{\"unique_id\":\"x1\",\"lat\":40.01,\"lng\":-95.01}]");
            TestDevice.look(40, -95, 9);
            settle();
            assertEquals(1, boats().size());
            tap(boatAt(40.01, -95.01));
            assertEquals("", text(R.id.userLocName));
            assertEquals("0.0 kn", text(R.id.userLocSpeed));

            // The second record's latitude is not a number, so the whole list is dropped and the
            // marker from the first answer stays.
            answer("[{\"unique_id\":\"x2\",\"lat\":40.02,\"lng\":-95.02},{\"unique_id\":\"x3\",\"lat\":\"north\"}]");
            TestDevice.look(40.01, -95, 9);
            settle();
            assertEquals(1, boats().size());
            assertNotNull(boatAt(40.01, -95.01));
        } finally {
            // Clearing the answer in finally puts the stub's own answers back even when an assert
            // fails.
            TestDevice.answer(null);
        }
        // Zoom 5 is below 6, so the boats are cleared without waiting for a fetch.
        TestDevice.look(40.01, -95, 5);
        assertEquals(0, boats().size());
        // This move from 40.01 is about 220 m and comes soon after the last fetch, so the fetch is
        // skipped and the map stays empty.
        TestDevice.look(40.012, -95, 9);
        settle();
        assertEquals(0, boats().size());

        MapOptionsActivity options = Robolectric.buildActivity(MapOptionsActivity.class).setup().get();
        // Tapping the option forces a fetch past those limits, which brings back the stub's boat.
        TestDevice.tap(options.findViewById(R.id.show_boats));
        TestDevice.idleUntil(() -> boatAt(40.03, -94.98) != null, 20000);
    }

    /** The own boat as the stub server lists it, seen through the app's boats query. */
    private static LocationFix ownBoat(String id) {
        // The callback collects what the client delivers; the first item is the fetched list.
        List<Object> got = new ArrayList<>();
        // Queries a one-degree box around the test area, so every position used here falls inside
        // it.
        new ApiClient(got::add).fetchUserLocations(40.5, -95.5, 39.5, -94.5);
        TestDevice.idleUntil(() -> !got.isEmpty(), 20000);
        LocationFix own = null;
        for (Object o : (List<?>) got.get(0)) {
            if (id.equals(((LocationFix) o).uniqueId)) {
                // A second match would mean a post created a new boat instead of updating the
                // saved one.
                assertNull("one boat per device", own);
                own = (LocationFix) o;
            }
        }
        assertNotNull(own);
        return own;
    }

    /** A GPS fix 4 s after the previous one: the app asks for GPS fixes at most every 3 s. */
    private static long fix(double lat, double lng) {
        // Advancing the main looper's clock 4 s puts each fix more than 3 s after the previous
        // one, matching the rate the app requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        // Both clocks are read now so the fix is current; the wall time is returned for comparison
        // with the server's record.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // simulateLocation hands the fix to the listeners registered with the location manager.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        TestDevice.idle();
        return location.getTime();
    }

    private static void settle() {
        TestDevice.idleUntil(() -> UserLocationManager.updatingMarkers.get() == 0, 20000);
    }

    private static List<Marker> boats() {
        List<Marker> found = new ArrayList<>();
        // Boats are told apart from other markers by their uloc title.
        for (Marker m : MapController.map.getMarkers())
            if (m.getTitle().equals("uloc"))
                found.add(m);
        return found;
    }

    private static Marker boatAt(double lat, double lng) {
        for (Marker m : boats())
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6)
                return m;
        return null;
    }

    private static void tap(Marker marker) {
        // Calls the click listener directly, as a tap on the marker would, then idles so the
        // detail fills.
        MapController.map.getOnMarkerClickListener().onMarkerClick(marker);
        TestDevice.idle();
    }

    /** A text of the boat detail, in the container UserLocationManager opens it in. */
    private String text(int id) {
        return ((TextView) activity.findViewById(2131230858).findViewById(id)).getText().toString();
    }

    /** Answers the app's boats query with the given body, as a server would. */
    private static void answer(String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Any path other than the boats query gets null.
        TestDevice.answer(path -> path.startsWith("/api2/marinewayslocations/") ? bytes : null);
    }
}
