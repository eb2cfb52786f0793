/*
 * Keeps the obstruction markers on the map in step with the visible area. refresh throttles
 * requests by time and distance moved, then asks ApiClient for obstructions inside
 * MapController.visibleBounds. In the callback it replaces all markers with the new set. Markers
 * live in a static map from marker id to ObstructionData, which onMarkerClick uses to open the
 * detail fragment. The updating flag allows one refresh in flight; it is released when the
 * callback runs or when refresh ends without fetching.
 */
package app.buoy;

import android.app.Fragment;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.talronix.android.AppHelper;
import com.talronix.android.MapController;
import com.talronix.android.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public abstract class ObstructionManager {
    /**
     * Position and time of the last refresh that was not skipped; both are set before the fetch,
     * whether it succeeds or not.
     */
    static Location lastLocation;
    static Date lastUpdate;
    /**
     * 0 idle, 1 while a refresh or its fetch is pending.
     */
    static AtomicInteger updating = new AtomicInteger(0);
    /**
     * Marker id to ObstructionData; replaced with a new map on clear.
     */
    static HashMap markers = new HashMap();

    public static void addMarker(ObstructionData obstruction) {
        // The marker is stored on the record and its id used as the key, so clicks and clearing
        // can find both.
        obstruction.marker = MapController.map.addMarker(new MarkerOptions().title("wrk")
                .position(new LatLng(obstruction.latitude, obstruction.longitude))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_wrecks))
        );
        markers.put(obstruction.marker.getId(), obstruction);
    }

    public static void onMarkerClick(Marker marker) {
        ObstructionData obstruction = (ObstructionData)markers.get(marker.getId());
        // Clicks on markers not added here, such as route markers, find no entry and are ignored.
        if(obstruction == null) {
            return;
        }
        Fragment fragment = ObstructionDetailFragment.newInstance(obstruction);
        AppHelper.replaceFragment(fragment, R.id.fragmentContainer);
    }

    private static void showMarkers(Vector obstructions) {
        // Old markers are removed first, so the map shows only the latest result.
        ObstructionManager.clearMarkers();
        List<ObstructionData> list = obstructions;
        for(ObstructionData obstruction: list) {
            ObstructionManager.addMarker(obstruction);
        }
    }

    public static void refresh(double lat, double lng, boolean forceRefresh) {
        try {
            if (!updating.compareAndSet(0, 1)) return;
            Location location = new Location("");
            location.setLatitude(lat);
            location.setLongitude(lng);
            if (lastUpdate != null && lastLocation != null) {
                Date oldest = new Date();
                // Example: with minUpdateAgeSec 60, oldest is one minute ago; a call within that
                // minute and under minMoveMeters from the last spot is skipped unless forced.
                oldest.setTime(oldest.getTime() - (AppConfig.minUpdateAgeSec * 1000));
                float distance = lastLocation.distanceTo(location);
                if (!forceRefresh && oldest.before(lastUpdate) && distance < AppConfig.minMoveMeters) {
                    updating.compareAndSet(1, 0);
                    return;
                }
            }
            lastUpdate = new Date();
            lastLocation = location;

            LatLngBounds bounds = MapController.visibleBounds;
            if (bounds != null) {
                // Passed to fetchWrecks in the order north, west, south, east.
                double north = bounds.northeast.latitude;
                double south = bounds.southwest.latitude;
                double west  = bounds.southwest.longitude;
                double east  = bounds.northeast.longitude;
                new ApiClient(new ResultCallback() {
                        public void onResult(Object result) { handleResult((Vector)result); }

                        public void handleResult(Vector obstructions) {
                            // A null result leaves the current markers in place.
                            if(obstructions != null) {
                                ObstructionManager.showMarkers(obstructions);
                            }
                            updating.compareAndSet(1, 0);
                        }
                }).fetchWrecks(north, west, south, east);
            } else {
                updating.compareAndSet(1, 0);
            }

        } catch (Exception e) {
            updating.compareAndSet(1, 0);
            Logger.logError("ObstructionManager UpdateMarkers error: "+e.getMessage());
        }

    }

    public static void clearMarkers() {
        if(markers.size() > 0) {
            Iterator it = markers.keySet().iterator();
            while (it.hasNext()) {
                String key = (String)it.next();
                ObstructionData obstruction = (ObstructionData)markers.get(key);
                // Each marker is taken off the map before the whole map is replaced.
                obstruction.marker.remove();
            }
            markers = new HashMap();
        }
    }



}
