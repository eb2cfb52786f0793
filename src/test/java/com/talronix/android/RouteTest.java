/*
 * Plans routes by feeding map clicks, marker drags and marker clicks to the listeners
 * MapController set on the map. It reads the result back from the markers, titled waypt for
 * waypoints and leginfo for leg labels, and from the map's single polyline. The route detail
 * screen is built from the intent the main activity starts. RouteManager and MapController keep
 * static state, so start clears it and turns the other map layers off before each launch, and
 * restore turns the layers back on.
 */
package com.talronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.buoy.RouteManager;
import app.buoy.SettingsStore;

/** Job 9: the route planned on the map, its legs, the route detail screen, saving and loading. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /**
     * Lets fetches of an earlier test end first; without buoys, wrecks, boats and weather no fetch
     * outlives a test that opens at zoom 12.
     */
    private static MainActivity start() {
        long end = System.currentTimeMillis() + 1000;
        // Idles about one second of wall clock, capped at 5000, so late callbacks from an earlier
        // test's fetches land before the statics are reset.
        TestDevice.idleUntil(() -> System.currentTimeMillis() > end, 5000);
        markersAndWeather(false);
        RouteManager.routeLine = null;
        RouteManager.waypoints.clear();
        RouteManager.legs.clear();
        SettingsStore.route = "";
        SettingsStore.defaultLayerApplied = false;
        // With no last redraw time, the first drag step is drawn at once.
        MapController.lastDragRedraw = null;
        MapController.s_markerDragLock.set(0);
        return TestDevice.launch();
    }

    @After
    public void restore() {
        markersAndWeather(true);
    }

    private static void markersAndWeather(boolean on) {
        SettingsStore.showBuoys = SettingsStore.showObstructions = SettingsStore.showBoats = SettingsStore.wxobsEnabled = on;
    }

    private static void tapMap(double lat, double lng) {
        // Calls the click listener directly, as a tap on the map would, then idles so that any
        // toast and redraw happen.
        MapController.map.getOnMapClickListener().onMapClick(new LatLng(lat, lng));
        TestDevice.idle();
    }

    private static List<Marker> markers(String kind) {
        List<Marker> found = new ArrayList<>();
        for (Marker m : MapController.map.getMarkers())
            if (kind.equals(m.getTitle()))
                found.add(m);
        return found;
    }

    /** "lat,lng" of each point, in order. */
    private static String points(List<?> items) {
        StringBuilder s = new StringBuilder();
        for (Object o : items) {
            // Accepts both markers and plain points, so one text format compares waypoints,
            // polyline points and camera targets.
            LatLng p = o instanceof Marker ? ((Marker) o).getPosition() : (LatLng) o;
            s.append(String.format("%.3f,%.3f ", p.latitude, p.longitude));
        }
        return s.toString().trim();
    }

    private static String line() {
        // The route must be drawn as exactly one polyline; more or none fails here.
        assertEquals(1, MapController.map.getPolylines().size());
        return points(MapController.map.getPolylines().get(0).getPoints());
    }

    private static RouteDetailActivity openRouteDetail(MainActivity main) {
        TestDevice.tap(((ViewGroup) main.findViewById(R.id.buttonBar)).getChildAt(1));
        // The tap starts the detail screen for a result, and the test builds that screen from the
        // captured intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RouteDetailActivity.class, intent).setup().get();
    }

    private static String row(RouteDetailActivity detail, int position, int textId) {
        ListView list = detail.findViewById(R.id.route_list);
        // Passing no recycled view builds a fresh row for that position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(textId)).getText().toString();
    }

    @Test
    public void mapTapsMakeARouteThatDragsRemovalsAndTheDetailScreenFollow() {
        MainActivity main = start();
        tapMap(40, -95);
        tapMap(41, -95);
        tapMap(41, -94);
        assertEquals("Waypoint Added", ShadowToast.getTextOfLatestToast());
        List<Marker> waypoints = markers("waypt");
        assertEquals("40.000,-95.000 41.000,-95.000 41.000,-94.000", points(waypoints));
        // Leg labels sit at great-circle midpoints. On one meridian that is 40.5, -95, while along
        // the 41° parallel the path bulges poleward to 41.001.
        assertEquals("40.500,-95.000 41.001,-94.500", points(markers("leginfo")));
        assertEquals("40.000,-95.000 41.000,-95.000 41.000,-94.000", line());

        // The user drags the second waypoint west.
        Marker second = waypoints.get(1);
        second.setPosition(new LatLng(41, -96));
        MapController.map.getOnMarkerDragListener().onMarkerDragEnd(second);
        assertEquals("40.000,-95.000 41.000,-96.000 41.000,-94.000", line());
        // After the drag, the first midpoint moves to 40.501, -95.496, and the second leg now
        // spans 2°, so it bulges further, to 41.004.
        assertEquals("40.501,-95.496 41.004,-95.000", points(markers("leginfo")));

        // Tapping the first waypoint removes it; the rest are renumbered from 1.
        MapController.map.getOnMarkerClickListener().onMarkerClick(waypoints.get(0));
        // Idling lets the removal toast show before it is read.
        TestDevice.idle();
        assertEquals("Waypoint Removed", ShadowToast.getTextOfLatestToast());
        assertEquals("41.000,-96.000 41.000,-94.000", points(markers("waypt")));
        assertEquals(1, markers("leginfo").size());

        RouteDetailActivity detail = openRouteDetail(main);
        // One degree is 60.04 NM here (111195.08 m over 1852 m), so 2° along 41° comes to about 2
        // × 60.04 × cos 41° ≈ 90.6 NM. Following the parallel, the bearing is exactly east.
        assertEquals("Total Distance: 90.62 NM", ((TextView) detail.findViewById(R.id.total_distance)).getText().toString());
        assertEquals("Leg 1: 90.62 NM bearing 90.00°", row(detail, 0, R.id.legText));
        assertEquals(1, ((ListView) detail.findViewById(R.id.route_list)).getAdapter().getCount());

        // "Clear route" empties the map and the screen, and saves the empty route.
        TestDevice.tap(((ViewGroup) ((ViewGroup) detail.findViewById(R.id.route_detail)).getChildAt(0)).getChildAt(1));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.no_route_layout).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.route_detail).getVisibility());
        assertEquals(0, markers("waypt").size() + markers("leginfo").size() + MapController.map.getPolylines().size());
        // The cleared route is saved as an empty string rather than removed.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(main).getString("s_route", null));
    }

    @Test
    public void legsShowGreatCircleDistanceRhumbBearingAndTheirTotal() {
        MainActivity main = start();
        tapMap(40, -95);
        tapMap(41, -95);   // due north
        tapMap(40, -96);   // south-west: atan2 is negative
        tapMap(45, 179.5); // west the short way, across the antimeridian
        tapMap(45, -179.5); // east across the antimeridian
        RouteDetailActivity detail = openRouteDetail(main);
        // One degree of latitude due north is 60.04 NM.
        assertEquals("Leg 1: 60.04 NM bearing 0.00°", row(detail, 0, R.id.legText));
        assertEquals("Start: 40° 0' 0\" N, 95° 0' 0\" W", row(detail, 0, R.id.startText));
        assertEquals("End:  41° 0' 0\" N, 95° 0' 0\" W", row(detail, 0, R.id.endText));
        // From 41, -95 to 40, -96 the raw angle is about -142.75°, and adding 360 brings it to
        // 217.25.
        assertEquals("Leg 2: 75.43 NM bearing 217.25°", row(detail, 1, R.id.legText));
        assertEquals("Leg 3: 3576.81 NM bearing 274.59°", row(detail, 2, R.id.legText));
        // One degree of longitude at 45° is 60.04 × cos 45° ≈ 42.45 NM, travelled east across the
        // antimeridian.
        assertEquals("Leg 4: 42.45 NM bearing 90.00°", row(detail, 3, R.id.legText));
        assertEquals("Start: 45° 0' 0\" N, 179° 30' 0\" E", row(detail, 3, R.id.startText));
        assertEquals("End:  45° 0' 0\" N, 179° 30' 0\" W", row(detail, 3, R.id.endText));
        // The total is the sum of the legs: 60.04 + 75.43 + 3576.81 + 42.45 = 3754.73.
        assertEquals("Total Distance: 3754.73 NM", ((TextView) detail.findViewById(R.id.total_distance)).getText().toString());
    }

    @Test
    public void dragStepsAreThrottledAndRemovingTheLastWaypointsEmptiesTheRoute() throws Exception {
        start();
        tapMap(40, -95);
        tapMap(41, -95);
        GoogleMap.OnMarkerDragListener drag = MapController.map.getOnMarkerDragListener();
        Marker second = markers("waypt").get(1);
        second.setPosition(new LatLng(41, -96));
        // There has been no redraw yet, so this first step is drawn.
        drag.onMarkerDrag(second);
        assertEquals("40.000,-95.000 41.000,-96.000", line());
        // A step within 250 ms of the last redraw is skipped ...
        second.setPosition(new LatLng(42, -96));
        drag.onMarkerDrag(second);
        assertEquals("40.000,-95.000 41.000,-96.000", line());
        // ... and a later one is drawn again.
        Thread.sleep(300);
        // The 300 ms wait passes the 250 ms window, so the held position 42, -96 is drawn now.
        drag.onMarkerDrag(second);
        assertEquals("40.000,-95.000 42.000,-96.000", line());

        MapController.map.getOnMarkerClickListener().onMarkerClick(markers("waypt").get(1));
        // With one waypoint left, the line holds just that point and no leg remains.
        assertEquals("40.000,-95.000", line());
        assertEquals(0, markers("leginfo").size());
        MapController.map.getOnMarkerClickListener().onMarkerClick(markers("waypt").get(0));
        assertEquals(0, markers("waypt").size() + MapController.map.getPolylines().size());
        // Removing the last waypoint drops the polyline and clears the static reference to it.
        assertNull(RouteManager.routeLine);
    }

    @Test
    public void theRouteIsSavedOnPauseAndLoadedAtTheNextStart() {
        MainActivity main = start();
        tapMap(40, -95);
        tapMap(41, -94);
        // Pausing saves the route as lng,lat pairs joined by a bar, longitude first.
        TestDevice.controller.pause().stop().destroy();
        assertEquals("-95.0,40.0|-94.0,41.0", PreferenceManager.getDefaultSharedPreferences(main).getString("s_route", null));

        // The next start: the app's statics are new, the preferences are kept.
        RouteManager.routeLine = null;
        RouteManager.waypoints.clear();
        RouteManager.legs.clear();
        SettingsStore.route = "";
        SettingsStore.defaultLayerApplied = false;
        // The launch reads the route back from preferences and redraws the waypoints, the line and
        // the single leg label.
        TestDevice.launch();
        assertEquals("40.000,-95.000 41.000,-94.000", points(markers("waypt")));
        assertEquals("40.000,-95.000 41.000,-94.000", line());
        assertEquals(1, markers("leginfo").size());
        // The map opens on the route's first point at zoom 12.
        assertEquals("40.000,-95.000", points(List.of(MapController.map.getCameraPosition().target)));
        assertEquals(12f, MapController.map.getCameraPosition().zoom, 0f);
    }
}
