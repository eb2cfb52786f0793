/*
 * Holds the single route being planned as static state. It keeps draggable numbered waypoint
 * markers, one Leg per consecutive pair with a label marker at its midpoint, and a geodesic
 * polyline through all waypoints. Adding waypoints ends in redrawRoute, which discards the old
 * line and leg labels and rebuilds them from the current marker positions. saveRoute and loadRoute
 * write and read the route as lng,lat text joined by |, taken from the polyline's points.
 */
package app.buoy;

import android.graphics.Color;

import com.google.android.gms.maps.model.LatLng;
import com.talronix.android.AppHelper;
import com.talronix.android.MapController;
import com.talronix.android.R;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Vector;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

public abstract class RouteManager {
    /**
     * Null when no route has been drawn; loadRoute checks this so it does not load over an
     * existing route.
     */
    public static Polyline routeLine;
    /**
     * Waypoint Markers in route order; redrawRoute reads the route from their current positions.
     */
    public static Vector waypoints = new Vector();
    /**
     * Leg objects rebuilt on every redraw, with distances in nautical miles.
     */
    public static Vector legs = new Vector();

    public static void clearRoute() {
        if(routeLine != null) {
            routeLine.remove();
            routeLine = null;
        }
        // Markers are removed from the map before the vectors are cleared.
        for(Object o : waypoints) {
            Marker marker = (Marker)o;
            marker.remove();
        }
        waypoints.clear();
        for(Object o : legs) {
            Leg leg = (Leg)o;
            leg.legMarker.remove();
        }
        legs.clear();
    }

    public static void addWaypoint(LatLng location) {
        int icon = R.drawable.ic_outer;
        // Layer bsb4 gets a different icon here, and a blue line instead of red in redrawRoute.
        if (SettingsStore.layer.equals("bsb4")) {
            icon = R.drawable.ic_inner;
        }
        // The label is the 1-based number this waypoint will take, computed before it is added.
        Marker marker = MapController.map.addMarker(new MarkerOptions()
            .position(location)
            .title("waypt")
            .draggable(true)
            .anchor(0.5f, 0.5f) // centered on the location
            .icon(BitmapDescriptorFactory.fromBitmap(GeoUtils.drawTextOnBitmap(icon, String.valueOf(waypoints.size()+1))))
        );
        waypoints.add(marker);
        redrawRoute();
    }

    public static void redrawRoute() {
        if(routeLine != null) {
            routeLine.remove();
        }
        for(Object o : legs) {
            Leg leg = (Leg)o;
            leg.legMarker.remove();
        }

        legs.clear();

        PolylineOptions polyOptions = new PolylineOptions()
            .width(AppHelper.dpToPx(5))
            .color(SettingsStore.layer.equals("bsb4") ? Color.BLUE : Color.RED)
            .geodesic(true);
        int waypointCount = waypoints.size();
        // idx is advanced inside the loop, so each waypoint adds one point and, when a next one
        // exists, one leg. Example: 3 waypoints give 3 line points and legs 1 to 2 and 2 to 3.
        for(int idx = 0; idx < waypointCount; ) {
            LatLng start = ((Marker)waypoints.get(idx)).getPosition();
            polyOptions.add(start);
            if(++idx < waypointCount) {
                LatLng end = ((Marker)waypoints.get(idx)).getPosition();
                Leg leg = new Leg();
                leg.start = start;
                leg.end = end;
                // Metres to nautical miles: 1852 m is 1 NM.
                leg.distance = GeoUtils.distance(start, end) / 1852.0;
                leg.bearing = GeoUtils.bearing(start, end);
                // The label shows the bearing truncated to whole degrees, while Leg keeps the full
                // value.
                String info = String.format("%s NM at %s°", new DecimalFormat("0.00").format(leg.distance), String.valueOf((int)leg.bearing));
                LatLng labelPos = GeoUtils.midpoint(start, end);
                leg.legMarker = MapController.map.addMarker(new MarkerOptions()
                    .position(labelPos)
                    .title("leginfo")
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromBitmap(GeoUtils.createTextBitmap(info)))
                );
                legs.add(leg);
            }
        }
        routeLine = MapController.map.addPolyline(polyOptions);
        // A high z-index draws the line above overlays with a lower z-index.
        routeLine.setZIndex(1000.0f);
    }

    /**
     * Sums leg distances in nautical miles; gives 0 when legs is empty.
     */
    public static double totalDistance() {
        double distance = 0;
        for(Object o : legs) {
            Leg leg = (Leg)o;
            distance += leg.distance;
        }
        return distance;
    }

    public static void loadRoute() {
        if (routeLine == null && SettingsStore.route != null && !SettingsStore.route.isEmpty()) {
            // The stored format is longitude first, matching saveRoute: -70.5,41.2|-70.4,41.3
            // gives a first waypoint at latitude 41.2, longitude -70.5. A malformed point throws
            // from parsing and is not caught here.
            String[] points = SettingsStore.route.split("\\|");
            for (String point : points) {
                String[] pointParts = point.split(",");
                double lat = Double.parseDouble(pointParts[1]);
                double lng = Double.parseDouble(pointParts[0]);
                addWaypoint(new LatLng(lat, lng));
            }
        }
    }

    public static void reloadWaypoints() {
        // Positions are copied first because clearRoute removes the markers and empties the
        // vector.
        Vector<LatLng> positions = new Vector();
        for(Object o : waypoints) {
            Marker marker = (Marker)o;
            positions.add(marker.getPosition());
        }
        clearRoute();
        for(LatLng pos : positions) {
            // Re-adding numbers the waypoints 1..n again and picks the icon for the current layer.
            addWaypoint(pos);
        }
    }

    public static void removeWaypoint(Marker marker) {
        waypoints.remove(marker);
        marker.remove();
        // Removing the last waypoint clears the line and labels; otherwise the rest are rebuilt
        // and renumbered.
        if (waypoints.size() == 0) {
            clearRoute();
        } else {
            reloadWaypoints();
        }
    }

    public static String saveRoute() {
        if(routeLine != null) {
            // The points come from the polyline, so they reflect the waypoint positions as of the
            // last redraw.
            List<LatLng> points = routeLine.getPoints();
            StringBuilder builder = new StringBuilder();
            for (LatLng point: points) {
                if (builder.length() > 0) {
                    builder.append('|');
                }
                builder.append(point.longitude).append(',').append(point.latitude);
            }
            return builder.toString();
        }
        // Empty string when no route is drawn; loadRoute treats an empty string as no route.
        return "";
    }
}
