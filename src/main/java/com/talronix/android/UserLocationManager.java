/*
 * Keeps the map markers for other users' reported locations and reports the device's own location
 * to the server. updateMarkers and submitUserLocation each rate-limit themselves by time and
 * distance. Each also guards its single in-flight request with an AtomicInteger flag, which is
 * reset to 0 when the request is handled, skipped or throws. A fetched marker list replaces the
 * whole set through clearMarkers and addMarkers, which index each LocationFix by its map marker id
 * so that showMarkerDetail can resolve taps. pendingLocation is set by each submit and then
 * updated with the server's ids; it lets addMarkers leave out the device's own entry.
 */
package com.talronix.android;

import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import app.buoy.ApiClient;
import app.buoy.AppConfig;
import app.buoy.LocationFix;
import app.buoy.Logger;
import app.buoy.ResultCallback;
import app.buoy.SettingsStore;
import app.buoy.UserLocationDetail;

public abstract class UserLocationManager {

    /**
     * Keyed by the value returned from the map marker's getId() call, so a marker tapped on the map
     * can be traced back to its LocationFix.
     */
    static HashMap markers = new HashMap();
    /**
     * Time and position of the last marker refresh and of the last location submit. Each pair
     * drives its own throttle and stays null until the first request, so the first call always
     * goes through.
     */
    static Date lastUpdateTime, lastSubmitTime;
    static Location lastUpdateLocation, lastSubmitLocation;
    /**
     * 0 means idle and 1 means a request is in progress. compareAndSet(0, 1) lets only one caller
     * in, and later callers return at once instead of queueing.
     */
    static AtomicInteger submitting = new AtomicInteger(0);
    static AtomicInteger updatingMarkers = new AtomicInteger(0);

    /**
     * The device's own most recently submitted fix, or null before the first submit.
     */
    static LocationFix pendingLocation = null;
    /**
     * Draws the fix on the map, stores the created map marker on the fix itself, and then indexes
     * the fix. The map marker has to exist before the put, because its getId() value is the key.
     */
    public static void addMarker(LocationFix marker) {
        marker.mapMarker = MapController.map.addMarker(new MarkerOptions()
                .title("uloc")
                .position(new LatLng(marker.latitude, marker.longitude))
                .anchor(0.5f, 0.5f)
                .rotation((float)marker.bearing)
                .flat(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_user_loc)));

        markers.put(marker.mapMarker.getId(), marker);
    }

    // shows the details of the user location that belongs to a map marker
    public static void showMarkerDetail(Marker mapMarker) {
        LocationFix marker = (LocationFix) markers.get(mapMarker.getId());
        if (marker == null) {
            return;
        }
        AppHelper.replaceFragment(UserLocationDetail.create(marker), R.id.fragmentContainer);
    }

    private static void addMarkers(Vector markerList) {
        // Clears first, so the map shows exactly the latest response instead of accumulating
        // markers from earlier fetches.
        clearMarkers();
        Iterator markerIterator = markerList.iterator();

        // iterate through all markers in the response and add them to the map
        while(markerIterator.hasNext()) {
            LocationFix marker = (LocationFix) markerIterator.next();
            // The comparison uses uniqueId, which the submit callback copies onto pendingLocation
            // from the server's reply.
            if (pendingLocation != null && pendingLocation.uniqueId.equals(marker.uniqueId)) {
                continue;   //  don't re-add the device's own current location
            }
            UserLocationManager.addMarker(marker);
        }
    }

    /**
     * ne_lat and ne_lon serve only as the throttle position; the request itself uses
     * MapController.visibleBounds and overwrites both.
     */
    public static void updateMarkers(double ne_lat, double ne_lon, boolean force) {
        try {
            if (!updatingMarkers.compareAndSet(0, 1)) {
                return;
            }

            Location newLoc = new Location("");
            newLoc.setLatitude(ne_lat);
            newLoc.setLongitude(ne_lon);

            if (lastUpdateTime != null && lastUpdateLocation != null) {
                Date minAgeAllowed = new Date();
                // Example: with minUpdateAgeSec at 30, minAgeAllowed is now minus 30000 ms; a last
                // update 10 s ago falls after it, so before() is true and the call may be skipped.
                minAgeAllowed.setTime(minAgeAllowed.getTime() - (AppConfig.minUpdateAgeSec * 1000));

                float moved = lastUpdateLocation.distanceTo(newLoc);

                // Skipped only when the call is not forced, the last update is still within that
                // age, and the position moved less than minMoveMeters; a stale time or enough
                // movement lets the fetch proceed.
                if (!force && minAgeAllowed.before(lastUpdateTime) && moved < AppConfig.minMoveMeters) {
                    updatingMarkers.compareAndSet(1, 0);
                    return;
                }
            }

            // Recorded before the fetch, so a fetch that later fails still counts toward the
            // throttle.
            lastUpdateTime = new Date();
            lastUpdateLocation = newLoc;

            LatLngBounds geoBounds = MapController.visibleBounds;

            if (geoBounds != null) {
                ne_lat = geoBounds.northeast.latitude;
                double sw_lat = geoBounds.southwest.latitude;

                double sw_lon = geoBounds.southwest.longitude;
                ne_lon = geoBounds.northeast.longitude;

                // Bounds are passed as north latitude, west longitude, south latitude, east
                // longitude. The busy flag is cleared in the callback, even when the list is null,
                // so it stays set for as long as the request is in flight.
                new ApiClient(new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        handleResult((Vector)result);
                    }

                    public void handleResult(Vector markerList) {
                        if (markerList != null) {
                            addMarkers(markerList);
                        }

                        updatingMarkers.compareAndSet(1, 0);
                    }
                }).fetchUserLocations(ne_lat, sw_lon, sw_lat, ne_lon);
            }
            else {
                // Without visible bounds nothing is fetched, but the time and position were
                // already recorded above.
                updatingMarkers.compareAndSet(1, 0);
            }
        }
        catch (Exception e) {
            updatingMarkers.compareAndSet(1, 0);
            Logger.logError("UserLocationManager UpdateMarkers error: " + e.getMessage());
        }
    }

    /**
     * Finds the entry by the fix's uniqueId, not by the map key, using a linear scan that stops at
     * the first match. The removal waits until after the loop because changing the map while
     * iterating its keySet would throw ConcurrentModificationException.
     */
    public static void removeMarker(String uniqueId) {
        if (markers.size() > 0) {
            String removeKey = "";
            for (String key : (Set<String>) markers.keySet()) {
                LocationFix marker = (LocationFix) markers.get(key);
                if (marker.uniqueId.equals(uniqueId)) {
                    removeKey = key;
                    break;
                }
            }

            if (!removeKey.isEmpty()) {
                ((LocationFix) markers.get(removeKey)).mapMarker.remove();
                markers.remove(removeKey);
            }
        }
    }

    public static void clearMarkers() {
        if (markers.size() > 0) {
            for (String key : (Set<String>) markers.keySet()) {
                LocationFix marker = (LocationFix) markers.get(key);
                marker.mapMarker.remove();
            }

            // Replaces the whole map instead of removing entries inside the loop, which would
            // break the iteration.
            markers = new HashMap();
        }
    }

    /**
     * Uses the same throttle pattern as updateMarkers, but with submitLocThrottleSec as the age
     * window and its own flag.
     */
    static void submitUserLocation(boolean force) {
        // The flag is taken before the try, so each later return or caught exception must reset it
        // to 0.
        if (!submitting.compareAndSet(0, 1)) {
            return;
        }

        try {
            Location newLoc = new Location("");
            // Only the coordinates are copied, for the distance check.
            newLoc.setLatitude(MapController.location.getLatitude());
            newLoc.setLongitude(MapController.location.getLongitude());

            if (lastSubmitTime != null && lastSubmitLocation != null) {
                Date minAgeAllowed = new Date();
                minAgeAllowed.setTime(minAgeAllowed.getTime() - (AppConfig.submitLocThrottleSec * 1000));

                float moved = lastSubmitLocation.distanceTo(newLoc);

                if (!force && minAgeAllowed.before(lastSubmitTime) && moved < AppConfig.minMoveMeters) {
                    submitting.compareAndSet(1, 0);
                    return;
                }
            }

            lastSubmitTime = new Date();
            lastSubmitLocation = newLoc;

            LocationFix markerInfo = new LocationFix();
            markerInfo.uniqueId = SettingsStore.userLocUniqueId;
            markerInfo.rowKey = SettingsStore.userLocRowKey;
            markerInfo.latitude = MapController.location.getLatitude();
            markerInfo.longitude = MapController.location.getLongitude();
            markerInfo.speed = MapController.location.getSpeed();
            markerInfo.altitude = MapController.location.getAltitude();
            markerInfo.bearing = MapController.location.getBearing();
            markerInfo.time = MapController.location.getTime();
            // A fix time of 0 is replaced with the current time.
            if (markerInfo.time == 0) {
                markerInfo.time = System.currentTimeMillis();
            }

            // Set before the post, so addMarkers can skip the device's own fix while the reply is
            // still outstanding; at this point it carries the ids saved from the previous reply.
            pendingLocation = markerInfo;

            new ApiClient(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    handleResult((String [])result);
                }

                // Expects the server to return at least two IDs, uniqueId then rowKey. These are
                // persisted for reuse on later submits; a failed post, which brings no id, keeps
                // the saved ones.
                public void handleResult (String [] savedIds) {
                    if (savedIds[0] != null) {
                        SettingsStore.userLocUniqueId = savedIds[0];
                        SettingsStore.userLocRowKey = savedIds[1];
                    }

                    // The new ids are copied onto the pending fix, which addMarkers compares
                    // against the uniqueId of every fetched marker.
                    if (pendingLocation != null) {
                        pendingLocation.uniqueId = SettingsStore.userLocUniqueId;
                        pendingLocation.rowKey = SettingsStore.userLocRowKey;
                    }

                    submitting.compareAndSet(1, 0);
                }
            }).submitUserLocation(markerInfo);
        }
        catch (Exception e) {
            submitting.compareAndSet(1, 0);
            Logger.logError("UserLocationManager submitUserLocation error: " + e.getMessage());
        }
    }
}
