/*
 * Keeps map markers for the buoys in the visible map area and opens a buoy's detail panel when its
 * marker is tapped. updateMarkers skips refreshes that come too soon after a small move, lets only
 * one refresh run at a time through updateInProgress, and asks ApiClient for buoys inside
 * MapController.visibleBounds; the callback then replaces every marker. markerBuoys maps each
 * marker id to its Buoy so onMarkerClick can find it, and clearMarkers removes all markers and
 * drops that mapping.
 */
package app.buoy;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import com.talronix.android.AppHelper;
import com.talronix.android.MapController;
import com.talronix.android.R;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BuoyManager {
    static Date lastUpdate;
    static Location lastLocation;
    /**
     * 0 when idle, 1 while a refresh runs; every exit from updateMarkers after taking it, or the
     * fetch callback, must set it back to 0, or all later refreshes return at once.
     */
    static AtomicInteger updateInProgress = new AtomicInteger(0);
    static HashMap markerBuoys = new HashMap();

    public static void addMarker(Buoy buoy) {
        Marker marker = MapController.map.addMarker(new MarkerOptions()
            .title("buoy")
            .position(new LatLng(buoy.latitude, buoy.longitude))
            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ob)));

        buoy.marker = marker;
        // Keyed by the map-assigned marker id so onMarkerClick can look the buoy up from the
        // tapped marker.
        markerBuoys.put(marker.getId(), buoy);
    }

    public static void onMarkerClick(Marker marker) {
        Buoy buoy = (Buoy) markerBuoys.get(marker.getId());
        if (buoy == null)
            return;

        AppHelper.replaceFragment(BuoyDetailFragment.newInstance(buoy), R.id.sideMenuContainer);
    }

    private static void replaceBuoys(Vector buoys) {
        clearMarkers();
        for (Object o : buoys) {
            Buoy buoy = (Buoy) o;
            addMarker(buoy);
        }
    }

    public static void updateMarkers(double latitude, double longitude, boolean force)
    {
        try {
            // compareAndSet fails when another refresh already holds the flag, so overlapping
            // calls return without waiting.
            boolean inProgress = !updateInProgress.compareAndSet(0, 1);
            if (inProgress)
                return;

            Location loc = new Location("");
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);

            if (lastUpdate != null && lastLocation != null) {
                Date earliest = new Date();
                // With minUpdateAgeSec 30 and minMoveMeters 500: last update 10 s ago and a 200 m
                // move skips; a 600 m move, an update over 30 s old, or force all go on to
                // refresh.
                earliest.setTime(earliest.getTime() - AppConfig.minUpdateAgeSec * 1000);
                float distance = lastLocation.distanceTo(loc);
                if (force == false && earliest.before(lastUpdate) && distance < AppConfig.minMoveMeters) {
                    updateInProgress.compareAndSet(1, 0);
                    return;
                }
            }

            // Recorded before the fetch, so the throttle counts from this request even if it later
            // returns nothing.
            lastUpdate = new Date();
            lastLocation = loc;

            LatLngBounds bounds = MapController.visibleBounds;
            if (bounds != null) {
                double north = bounds.northeast.latitude;
                double south = bounds.southwest.latitude;
                double west = bounds.southwest.longitude;
                double east = bounds.northeast.longitude;

                ResultCallback callback = new ResultCallback() {
                    @Override
                    public void onResult(Object result) {
                        handleBuoys((Vector) result);
                    }

                    public void handleBuoys(Vector buoys) {
                        if (buoys != null) {
                            replaceBuoys(buoys);
                        }
                        // Released even when the result is null, so a failed fetch does not block
                        // later refreshes.
                        BuoyManager.updateInProgress.compareAndSet(1, 0);
                    }
                };

                ApiClient client = new ApiClient(callback);
                // The flag stays 1 until the callback above runs.
                client.fetchBuoys(north, west, south, east);
            } else {
                // No visible area yet: release the flag and skip, though lastUpdate was already
                // set, so a non-forced call within the age limit near this spot is throttled.
                updateInProgress.compareAndSet(1, 0);
            }
        } catch (Exception ex) {
            updateInProgress.compareAndSet(1, 0);
            Logger.logError("BuoyManager UpdateMarkers error: " + ex.getMessage());
        }
    }

    public static void clearMarkers() {
        if (markerBuoys.size() > 0) {
            for (Object k : markerBuoys.keySet()) {
                String id = (String) k;
                Buoy buoy = (Buoy) markerBuoys.get(id);
                // Each stored buoy got its marker in addMarker, so marker is set here.
                buoy.marker.remove();
            }
            // Replaced after the loop rather than changed during it, which would break the key-set
            // iteration.
            markerBuoys = new HashMap();
        }
    }
}
