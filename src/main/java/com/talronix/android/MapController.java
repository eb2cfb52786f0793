/*
 * Drives the main map screen. requestMap gets the GoogleMap from the map fragment asynchronously,
 * and once it is ready, initMap places the camera, installs the marker, click, camera-idle and
 * location listeners, and starts location updates and the timestamp sync timer. All state lives in
 * static fields shared by these callbacks, so location fixes, camera moves and layer fetches read
 * and write the same camera position, bounds and markers. fetchLayers turns fetched timestamps
 * into one tile overlay each, and only the first overlay is shown. The panel methods toggle the
 * top dashboard and bottom legend and keep the map padding matched to them.
 */
package com.talronix.android;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import app.buoy.ApiClient;
import app.buoy.AlertManager;
import app.buoy.AppConfig;
import app.buoy.BuoyManager;
import app.buoy.ChartTileProvider;
import app.buoy.GeoUtils;
import app.buoy.LocationFix;
import app.buoy.Logger;
import app.buoy.MapInitTimerTask;
import app.buoy.ObstructionManager;
import app.buoy.ResultCallback;
import app.buoy.RouteManager;
import app.buoy.SettingsStore;
import app.buoy.SyncTimerTask;
import app.buoy.TrialFragment;
import app.buoy.WeatherTileProvider;

/**
 * Single-constant enum whose members are all static, so callers use MapController.method()
 * directly and never need the constant.
 */
public enum MapController {
    THIS;

    /**
     * Set only in onMapReady; initMap throws if it is still null, and rebuildTileOverlays returns
     * early while it is null.
     */
    public static GoogleMap map;
    /** The map fragment. Used to reference the map view programmatically. */
    public static MapFragment mapFragment;
    /**
     * The most recent camera position.
     */
    public static CameraPosition cameraPosition;
    /** Used to respond to location updates. */
    public static LocationListener locationListener;
    /** The most recent location fix. */
    public static Location location;

    /** The visible bounds of the current map view. */
    public static LatLngBounds visibleBounds;

    /**
     * We track the last locaton we added - then we can delete this before adding a new one.
     */
    public static Marker locationMarker;

    /**
     * Becomes true once a fix has been handled with no route loaded, or once a route exists.
     * startLocationUpdates reads it to pick a single provider instead of both. stopLocationUpdates
     * does not reset it.
     */
    public static boolean centeredOnFix = false;
    /**
     * False until the first fix after startLocationUpdates. That first fix switches to GPS-only
     * updates and does the one-time recentering. stopLocationUpdates clears it again.
     */
    public static boolean updatesRequested = false;

    /**
     * Timestamps from the last fetchLayers result. Index 0 is the overlay made visible, and it is
     * the entry compared to decide whether a new result replaces this array.
     */
    public static String[] layerNames = null;
    /**
     * Parallel to layerNames. Entries are nulled by clearTileOverlays, and the array is replaced
     * by rebuildTileOverlays.
     */
    public static TileOverlay[] tileOverlays = null;
    /**
     * Periodic SyncTimerTask runner. startUpdateTimer and stopUpdateTimer are the only places that
     * create or cancel it.
     */
    public static Timer updateTimer = null;
    /**
     * Retries map initialisation every 15 seconds until onMapReady stops it.
     */
    public static Timer initTimer = null;

    /** The default map tilt when we first open the map. */
    public static int tilt = 80;
    public static int zoomLevel = 17;
    /**
     * Zoom used for the initial camera and for the first-fix recentering when no route is loaded.
     */
    public static int fallbackZoom = 9;
    /**
     * Zoom used to open the map on the first route point when a route exists.
     */
    public static int routeZoom = 12;

    public static boolean firstFix = true;
    /**
     * The four counters below are non-blocking guards. A handler claims one by moving it from 0 to
     * 1, and a call that finds it at 1 returns at once, dropping the event instead of waiting.
     */
    static AtomicInteger s_locationLock = new AtomicInteger(0);
    static AtomicInteger s_cameraIdleLock = new AtomicInteger(0);
    static AtomicInteger s_mapReadyLock = new AtomicInteger(0);
    static AtomicInteger s_markerDragLock = new AtomicInteger(0);


    /**
     * Time the last drag-driven route redraw finished. onMarkerDrag uses it to throttle redraws to
     * one per 250 ms.
     */
    static Date lastDragRedraw;

    /**
     * Requires map to be set by onMapReady. It sets the camera, padding and panels, registers
     * every map listener, builds the location listener and then starts location updates and the
     * sync timer; each call replaces the existing listeners.
     */
    static void initMap() throws Exception {
        if (map == null) {
            Logger.logError("We need the map to initialize!");
            throw new Exception("Failed to initialize map! Aborting...");
        }

        // Resolved before the route is loaded, so it is the device's last known fix or the stored
        // last position, never a route point.
        LatLng startPosition = lastKnownLatLng();
        map.setMapType(SettingsStore.mapType);
        RouteManager.loadRoute();

        // Camera choice: with the default layer applied, the start position at zoom 5. Otherwise,
        // with a loaded route, the first route point at routeZoom 12. Otherwise, the start
        // position at fallbackZoom 9. In every case the camera uses the configured tilt and faces
        // north.
        if (SettingsStore.defaultLayerApplied == true) {
            cameraPosition = new CameraPosition(startPosition, 5.0f, tilt, 0.0f);
        } else {
            if (RouteManager.routeLine == null) {
                cameraPosition = new CameraPosition(startPosition, fallbackZoom, tilt, 0.0f);
            } else {
                LatLng startLatLng = RouteManager.routeLine.getPoints().get(0);

                cameraPosition = new CameraPosition(startLatLng, routeZoom, tilt, 0.0f);
            }
        }

        // move jumps with no animation, so visibleBounds read further down already reflects this
        // position.
        map.move(CameraUpdateFactory.newCameraPosition(cameraPosition));

        if (SettingsStore.showLegends) {
            showInfoPanel();
            updateInfoPanel(SettingsStore.layer);
        } else
            hideInfoPanel();

        // The top padding of 55 dp keeps map controls clear of the dashboard panel, and the bottom
        // 65 dp is applied either way; showBottomPanel and hideBottomPanel use the same values.
        if (SettingsStore.showDash) {
            map.setPadding(0, AppHelper.dpToPx(55), 0, AppHelper.dpToPx(65));
        } else {
            map.setPadding(0, 0, 0, AppHelper.dpToPx(65));
        }

        // Redraw the route when markers are dragged.
        map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDragStart(Marker mapMarker) {
            }

            @Override
            public void onMarkerDragEnd(Marker mapMarker) {
                // The final redraw always runs on release, even if the last in-drag redraw was
                // skipped by the throttle.
                RouteManager.redrawRoute();
            }

            @Override
            public void onMarkerDrag(Marker mapMarker) {
                // Don't allow multiple threads to enter this status.
                if (!s_markerDragLock.compareAndSet(0, 1))
                    return;

                // Skip the redraw if the last one finished less than 250 ms ago.
                Date cutoff = new Date();
                // Example: if the last redraw ended at t=1000 ms, a drag event at t=1200 gives a
                // cutoff of 950, which is before 1000, so it is skipped. An event at t=1300 gives
                // 1050 and redraws.
                cutoff.setTime(cutoff.getTime() - 250);

                if (lastDragRedraw != null && cutoff.before(lastDragRedraw)) {
                    // The lock must be released on this early exit too, or every later drag event
                    // would return at the guard.
                    s_markerDragLock.compareAndSet(1, 0);
                    return;
                }

                try {
                    RouteManager.redrawRoute();
                } finally {
                    // Stamped in finally, so a redraw that throws still starts a new 250 ms quiet
                    // period.
                    lastDragRedraw = new Date();
                    s_markerDragLock.compareAndSet(1, 0);
                }
            }
        });

        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Any tap on the map that does not hit a marker appends a waypoint.
                RouteManager.addWaypoint(latLng);
                Toast.makeText(AppHelper.activity, "Waypoint Added", Toast.LENGTH_SHORT).show();
            }
        });

        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker mapMarker) {
                // Markers are routed by their title tag. Returning true in every branch consumes
                // the click, so the map's own camera-centering and info-window behaviour never
                // runs, and markers titled "loc" fall to the default branch.
                switch (mapMarker.getTitle())
                {
                    case "buoy":
                        BuoyManager.onMarkerClick(mapMarker);
                        return true;
                    case "waypt":
                        // Tapping an existing waypoint removes it, so a waypoint is added by
                        // tapping the map and removed by tapping its marker.
                        RouteManager.removeWaypoint(mapMarker);
                        Toast.makeText(AppHelper.activity, "Waypoint Removed", Toast.LENGTH_SHORT).show();
                        return true;
                    case "wrk":
                        ObstructionManager.onMarkerClick(mapMarker);
                        return true;
                    case "uloc":
                        UserLocationManager.showMarkerDetail(mapMarker);
                        return true;
                    case "myloc":
                        Toast.makeText(AppHelper.activity, "This is your location!", Toast.LENGTH_SHORT).show();
                        return true;
                    default:
                        return true;
                }
            }
        });

        map.q(false);
        map.k(false);
        map.i(false);

        if (SettingsStore.showZoomControls)
            AppHelper.activity.findViewById(R.id.zoomControlsGroup).setVisibility(View.VISIBLE);
        else
            AppHelper.activity.findViewById(R.id.zoomControlsGroup).setVisibility(View.GONE);

        // Initial bounds for later marker refreshes; onCameraIdle keeps this up to date
        // afterwards.
        visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;

        // When sharing is on, the start position is queued as the pending fix for
        // UserLocationManager and drawn as a flat arrow rotated to the bearing; otherwise a
        // crosshair marker is drawn. The "myloc" and "loc" titles decide how marker clicks are
        // routed.
        if (SettingsStore.shareLocation) {
            LocationFix fix = new LocationFix();
            fix.uniqueId = SettingsStore.userLocUniqueId;
            fix.rowKey = SettingsStore.userLocRowKey;
            fix.latitude = startPosition.latitude;
            fix.longitude = startPosition.longitude;
            fix.speed = location.getSpeed();
            fix.altitude = location.getAltitude();
            fix.bearing = location.getBearing();
            fix.time = location.getTime();
            // A zero fix time is replaced with the current clock so the queued fix always carries
            // a timestamp.
            if (fix.time == 0)
                fix.time = System.currentTimeMillis();

            UserLocationManager.pendingLocation = fix;

            MarkerOptions markerBuilder = new MarkerOptions()
                    .title("myloc")
                    .position(new LatLng(fix.latitude, fix.longitude))
                    .anchor(0.5f, 0.5f)
                    .rotation((float) fix.bearing)
                    .flat(true);

            markerBuilder.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_arrow_blue_64dp));
            locationMarker = map.addMarker(markerBuilder);
        } else {
            locationMarker = map.addMarker(new MarkerOptions()
                    .title("loc")
                    .position(startPosition)
                    .anchor(0.5f, 0.5f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_crosshairs_blue_64dp)));
        }

        // Handles every fix: it records it, persists it as lastLat/lastLng, redraws the location
        // marker, and on the first fix after a request narrows updates to GPS and may recenter. It
        // then updates the dashboard and follows the user when those settings are on. Errors are
        // logged, and the lock is always released in finally.
        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location newLocation) {
                // Don't allow multiple threads to enter this method.
                if (!s_locationLock.compareAndSet(0, 1))
                    return;
                try {
                    location = newLocation;
                    // The fix is stored as floats in SettingsStore, and the marker position below
                    // is built from those floats, so it has float precision.
                    SettingsStore.lastLat = (float) location.getLatitude();
                    SettingsStore.lastLng = (float) location.getLongitude();

                    LatLng currentLocation = new LatLng(SettingsStore.lastLat, SettingsStore.lastLng);

                    // Only one location marker exists at a time: the previous one is removed
                    // before its replacement is added below.
                    locationMarker.remove();

                    if (SettingsStore.shareLocation) {
                        UserLocationManager.submitUserLocation(false);

                        MarkerOptions markerBuilder = new MarkerOptions()
                                .title("myloc")
                                .position(currentLocation)
                                .anchor(0.5f, 0.5f)
                                .rotation(location.getBearing())
                                .flat(true);

                        markerBuilder.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_arrow_blue_64dp));
                        locationMarker = map.addMarker(markerBuilder);
                    } else
                        locationMarker = map.addMarker(new MarkerOptions()
                                .title("loc")
                                .position(currentLocation)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_crosshairs_blue_64dp)));

                    // Runs once per start of updates. When GPS is available, all registrations for
                    // this listener, including the network one, are dropped and GPS alone is
                    // requested at 3 s / 5 m.
                    if (!updatesRequested) {
                        updatesRequested = true;

                        if (AppHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            AppHelper.locationManager.removeUpdates(locationListener);
                            AppHelper.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                    3000, 5, locationListener);
                        }

                        // With no route, the first handled fix recenters the camera once at
                        // fallbackZoom. With a route, the camera stays on the route and both flags
                        // are only marked done.
                        if (RouteManager.routeLine == null && !centeredOnFix) {
                            centeredOnFix = true;

                            if (firstFix) {
                                firstFix = false;
                                // We haven't received a location fix yet - move the map to our location.
                                cameraPosition = new CameraPosition(currentLocation, fallbackZoom, tilt, 0.0f);
                                map.animate(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                // Read right after starting the animation, so these bounds may
                                // describe the old position until onCameraIdle refreshes them.
                                visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;
                            }
                        } else if (RouteManager.routeLine != null) {
                            firstFix = false;
                            centeredOnFix = true;
                        }
                    }

                    if (SettingsStore.showDash) {
                        // Example: latitude -33.9 and longitude 18.4 give hemisphere letters S and
                        // E. The accuracy in metres is truncated, so 12.8 shows as 12.
                        String positionText = String.format("%s %s, %s %s (%sm)",
                                GeoUtils.formatDms(SettingsStore.lastLat), SettingsStore.lastLat >= 0? 'N': 'S',
                                GeoUtils.formatDms(SettingsStore.lastLng), SettingsStore.lastLng >= 0? 'E':'W', ((int)location.getAccuracy()));

                        ((MainActivity) AppHelper.activity).headingText.setText(positionText);

                        DecimalFormat df = new DecimalFormat("0.0");
                        // Converts the speed from metres per second to knots: 5 m/s times 1.94384
                        // gives 9.7192, shown as "9.7".
                        String sog = df.format(location.getSpeed() * 1.94384f);
                        ((MainActivity) AppHelper.activity).coordinatesText.setText(String.format("SOG: %s kn", sog));

                        ((MainActivity) AppHelper.activity).dateText.setText(String.format("BRG: %s\u00b0", String.valueOf((int)(location.getBearing() + 0.5))));
                    }

                    if (SettingsStore.followMe) {
                        // Keeps the user's current zoom and tilt. The bearing is 0 for north-up,
                        // otherwise the direction of travel, so the map turns with the heading.
                        CameraPosition cameraPos = new CameraPosition(currentLocation, cameraPosition.zoom, cameraPosition.tilt,
                                SettingsStore.keepMapNorthUp ? 0 : location.getBearing());
                        map.animate(CameraUpdateFactory.newCameraPosition(cameraPos));
                    }
                } catch (Exception e) {
                    Logger.logError("in onLocationChanged: " + GeoUtils.stackTraceToString(e));
                } finally {
                    // The finally block always releases the lock; a value other than 1 here means
                    // the lock was changed while held, which is only logged.
                    if (!s_locationLock.compareAndSet(1, 0))
                        Logger.logError("s_locationChangedLock in onLocationChanged");
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {
                // Re-registering on any provider change re-runs provider selection. Stopping first
                // resets updatesRequested and firstFix, so the next fix narrows to GPS again.
                stopLocationUpdates();
                startLocationUpdates();
            }

            @Override
            public void onProviderDisabled(String provider) {
                stopLocationUpdates();
                startLocationUpdates();
            }
        };

        // After each camera movement settles, it saves the position and bounds and refreshes the
        // overlay markers around the camera target.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Don't allow multiple threads to enter this method; the finally block releases the lock.
                if (!s_cameraIdleLock.compareAndSet(0, 1))
                    return;

                try {
                    cameraPosition = map.getCameraPosition();
                    visibleBounds = map.getProjection().getVisibleRegion().latLngBounds;

                    // Below zoom 6, buoy, obstruction and user markers are cleared instead of
                    // fetched. The return still passes through finally, so the lock is released.
                    if (cameraPosition.zoom < 6) {
                        BuoyManager.clearMarkers();
                        ObstructionManager.clearMarkers();
                        UserLocationManager.clearMarkers();
                        return;
                    }

                    // Alerts and weather observations are checked only when weather observations
                    // are enabled. Each marker type refreshes only when its own setting is on,
                    // always around the camera target rather than the user's position.
                    if (SettingsStore.wxobsEnabled) {
                        AlertManager.checkAlerts(cameraPosition.target.latitude,
                                cameraPosition.target.longitude, false);
                        WxObsManager.checkForObs(cameraPosition.target.latitude,
                                cameraPosition.target.longitude, false);
                    }

                    if (SettingsStore.showBuoys)
                        BuoyManager.updateMarkers(cameraPosition.target.latitude,
                                cameraPosition.target.longitude, false);

                    if (SettingsStore.showObstructions)
                        ObstructionManager.refresh(cameraPosition.target.latitude,
                                cameraPosition.target.longitude, false);

                    if (SettingsStore.showBoats)
                        UserLocationManager.updateMarkers(cameraPosition.target.latitude,
                                cameraPosition.target.longitude, false);
                } catch (Exception e) {
                    Logger.logError("onCameraIdle error: " + GeoUtils.stackTraceToString(e));
                } finally {
                    if (!s_cameraIdleLock.compareAndSet(1, 0))
                        Logger.logError("in onCameraIdle");
                }
            }
        });

        // Must follow the listener creation above, because startLocationUpdates does nothing while
        // locationListener is null.
        startLocationUpdates();
        startUpdateTimer();

        if (SettingsStore.showDash) {
            AppHelper.activity.findViewById(R.id.infoPanelTop).setVisibility(View.VISIBLE);
        } else {
            AppHelper.activity.findViewById(R.id.infoPanelTop).setVisibility(View.GONE);
        }

        // Removes the loading overlay from its parent. A failure here is printed and ignored, so
        // it cannot abort the rest of initialisation.
        try {
            RelativeLayout loadingView = (RelativeLayout)AppHelper.activity.findViewById(R.id.loadingPanel);
            RelativeLayout parent = (RelativeLayout)loadingView.getParent();
            parent.removeView(loadingView);
        } catch (Exception e) {
            System.out.println("Error removing loading screen");
        }

        // After the stored date has passed, the ad area is replaced by TrialFragment.
        if (SettingsStore.showRateAppDate != null && (new Date()).after(SettingsStore.showRateAppDate))
            AppHelper.replaceFragment(new TrialFragment(), R.id.adLayout);
    }

    /**
     * Only one map request is outstanding at a time: the lock taken here is released only inside
     * onMapReady, after initMap succeeds or throws. With auto-tilt off, tilt and zoomLevel are
     * flattened before initMap reads tilt.
     */
    public static void requestMap() {
        if (!s_mapReadyLock.compareAndSet(0, 1))
            return;

        if (!SettingsStore.autoTiltMap) {
            tilt = 0;
            zoomLevel = 14;
        }

        // Get the map fragment.
        mapFragment = ((MapFragment)AppHelper.activity.getFragmentManager()
                .findFragmentById(R.id.map));

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                try {
                    // The retry timer is stopped before initialising, so a map that has arrived is
                    // not requested again.
                    MapController.stopInitTimer();
                    MapController.initMap();
                    s_mapReadyLock.compareAndSet(1, 0);
                } catch (Exception e) {
                    s_mapReadyLock.compareAndSet(1, 0);
                    Logger.logError("onMapReady error: " + GeoUtils.stackTraceToString(e));
                }
            }
        });
    }

    /**
     * Fallback order: the GPS last-known fix if GPS is enabled and has one, then the network
     * last-known fix, then the position stored in SettingsStore by the location listener. The
     * result is never null.
     */
    static LatLng lastKnownLatLng() {
        LatLng startPosition = null;

        if (AppHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Location gpsLastKnown = AppHelper.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLastKnown != null)
                startPosition = new LatLng(gpsLastKnown.getLatitude(), gpsLastKnown.getLongitude());
            else {
                Location netLastKnown = AppHelper.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (netLastKnown != null)
                    startPosition = new LatLng(netLastKnown.getLatitude(), netLastKnown.getLongitude());
            }
        } else {
            Location netLastKnown = AppHelper.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (netLastKnown != null)
                startPosition = new LatLng(netLastKnown.getLatitude(), netLastKnown.getLongitude());
        }

        if (startPosition == null) {
            startPosition = new LatLng(SettingsStore.lastLat, SettingsStore.lastLng);
        }
        return startPosition;
    }

    /**
     * MapInitTimerTask runs at once and then every 15 s until stopInitTimer cancels the timer.
     * Each call creates a new Timer and replaces the reference.
     */
    public static void scheduleInitMap() {
        initTimer = new Timer("initMapTask");
        initTimer.schedule(new MapInitTimerTask(), 0L, 15000);
    }

    public static void stopInitTimer() {
        if (initTimer != null) {
            // cancel stops future runs and purge drops cancelled tasks. Nulling the field makes
            // repeat calls harmless.
            initTimer.cancel();
            initTimer.purge();
            initTimer = null;
        }
    }

    ///////////////////////////////////////////////////////////////
    //////////////// Location Methods//////////////////////////////
    ///////////////////////////////////////////////////////////////

    public static void startLocationUpdates() {
        // Only once the location listener has been created.
        if (locationListener != null) {
            // Before centering, both network and GPS, when enabled, are registered so the first
            // fix comes from whichever answers first. After centering, a single provider is used,
            // GPS if enabled and network otherwise, each at 3 s / 5 m. Any exception is logged.
            try {
                if (centeredOnFix == true) {
                    // We are centered on a good location. Request updates, preferring GPS data.
                    if (AppHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Request location updates via GPS.
                        AppHelper.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                3000, 5, locationListener);
                    } else {
                        // Request location updates via NETWORK.
                        AppHelper.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                3000, 5, locationListener);
                    }
                } else {
                    AppHelper.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            3000, 5, locationListener);

                    if (AppHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        // Request location updates via GPS if possible.
                        AppHelper.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                3000, 5, locationListener);
                    }
                }
            } catch (Exception e) {
                Logger.logError("Error starting location updates: " + e.getMessage());
            }
        }
    }

    public static void startUpdateTimer() {
        // Cancels any running timer first, so at most one SyncTimerTask schedule exists.
        stopUpdateTimer();

        // No timer is started without a layer or when timestampUpdateFrequencySec is 0. The period
        // is timestampUpdateFrequencySec seconds, so a value of 30 gives 30000 ms.
        if (SettingsStore.layer == null || SettingsStore.layer.isEmpty() || AppConfig.timestampUpdateFrequencySec == 0) {
            return;
        }

        updateTimer = new Timer("Update imestamps timer.");
        // A start delay of 0 means the first sync runs immediately.
        updateTimer.schedule(new SyncTimerTask(), 0L, AppConfig.timestampUpdateFrequencySec * 1000);
    }

    /**
     * Unregisters the listener from every provider and clears updatesRequested and firstFix.
     * centeredOnFix is left unchanged, so a restart does not recenter the camera.
     */
    public static void stopLocationUpdates() {
        if (locationListener != null) {
            AppHelper.locationManager.removeUpdates(locationListener);
            updatesRequested = false;
            firstFix = true;
        }
    }

    public static void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    /**
     * Asks ApiClient for timestamps of customLayer. On the result, it keeps the current layerNames
     * when its first entry matches the new first entry, ignoring case, unless force is set;
     * otherwise it stores the result and rebuilds the overlays.
     */
    public static void fetchLayers(final String customLayer, final boolean force){
        ApiClient client = new ApiClient(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                onLayersLoaded((String[]) result);
            }

            public void onLayersLoaded(String[] layers) {
                if (layerNames != null && layerNames.length > 0 && !force){
                    if (layerNames[0].equalsIgnoreCase(layers[0]))
                        return;
                }

                layerNames = layers;
                rebuildTileOverlays();
            }
        });

        client.fetchTimestamps(customLayer, 1);
    }

    /**
     * Replaces all overlays with one per timestamp, all hidden except index 0. At 100% opacity it
     * uses 256x256 WeatherTileProvider tiles; otherwise ChartTileProvider applies the opacity
     * setting.
     */
    public static void rebuildTileOverlays() {
        if (map == null || layerNames == null)
            return;

        clearTileOverlays();
        tileOverlays = new TileOverlay[layerNames.length];

        for (int i = 0; i < layerNames.length; i++) {
            String timestamp = layerNames[i];
            TileProvider tileProvider;

            if (SettingsStore.layerOpacity == 100)
                tileProvider = new WeatherTileProvider(256, 256, timestamp);
            else
                tileProvider = new ChartTileProvider(timestamp, SettingsStore.layerOpacity);

            tileOverlays[i] = map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
            tileOverlays[i].setFadeIn(true);
            tileOverlays[i].setVisible(false);
        }

        tileOverlays[0].setVisible(true);

        // Re-applies the saved camera position immediately after the overlays are added.
        if (cameraPosition != null)
            map.move(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    ///////////////////////////////////////////////////////////////
    //////////////// Panel Methods/////////////////////////////////
    ///////////////////////////////////////////////////////////////

    public static void hideBottomPanel() {
        // Hides the top dashboard and drops the top padding to 0 while keeping the 65 dp bottom
        // padding. When legends are shown, the bottom legend's margins are also reset.
        AppHelper.activity.findViewById(R.id.infoPanelTop).setVisibility(View.GONE);
        map.setPadding(0, 0, 0, AppHelper.dpToPx(65));

        if (SettingsStore.showLegends) {
            ((RelativeLayout.LayoutParams) (AppHelper.activity.findViewById(R.id.infoPanelBottom).getLayoutParams())).setMargins(0, 0, 0, 0);
        }
    }

    /**
     * Hides the bottom legend panel and zeroes its margins.
     */
    public static void hideInfoPanel() {
        RelativeLayout infoPanel = (RelativeLayout)AppHelper.activity.findViewById(R.id.infoPanelBottom);
        infoPanel.setVisibility(View.GONE);
        ((RelativeLayout.LayoutParams) infoPanel.getLayoutParams()).setMargins(0, 0, 0, 0);
    }

    /**
     * Mirror of hideBottomPanel: it shows the dashboard and restores the 55 dp top padding that
     * initMap applies when showDash is on.
     */
    public static void showBottomPanel() {
        AppHelper.activity.findViewById(R.id.infoPanelTop).setVisibility(View.VISIBLE);

        int panelHeight = AppHelper.dpToPx(55);
        map.setPadding(0, panelHeight, 0, AppHelper.dpToPx(65));
    }

    /**
     * Shows both the legend panel and its row, but sets no legend content; initMap follows this
     * with updateInfoPanel.
     */
    public static void showInfoPanel() {
        AppHelper.activity.findViewById(R.id.infoPanelBottom).setVisibility(View.VISIBLE);
        AppHelper.activity.findViewById(R.id.infoPanelBottomRow).setVisibility(View.VISIBLE);
    }

    /**
     * Picks the legend for a layer key: temperature, radar, wave and wind layers use an image,
     * while chart layers use a depth-unit text. Unknown keys clear both. The panel's visibility is
     * changed only when legends are enabled.
     */
    public static void updateInfoPanel(String layer) {
        ImageView legendImg = AppHelper.activity.findViewById(R.id.legendImg);
        TextView legendTxt = AppHelper.activity.findViewById(R.id.legendText);

        switch(layer) {
            case "watersurfacetemp":
            case "surfacetemp":
                legendTxt.setText(null);
                legendTxt.setVisibility(View.GONE);
                legendImg.setVisibility(View.VISIBLE);
                legendImg.setImageResource(R.drawable.temp_legend_crop);

                if (SettingsStore.showLegends)
                    AppHelper.activity.findViewById(R.id.infoPanelBottom).setVisibility(View.VISIBLE);
                break;
            case "enc":
            case "enc_feet":
                legendImg.setImageResource(0);
                legendImg.setVisibility(View.GONE);

                if (SettingsStore.useEncMetric)
                    legendTxt.setText("Depths in meters");
                else
                    legendTxt.setText("Depths in feet");

                legendTxt.setVisibility(View.VISIBLE);
                if (SettingsStore.showLegends)
                    AppHelper.activity.findViewById(R.id.infoPanelBottom).setVisibility(View.VISIBLE);
                break;
            case "can_enc":
                legendImg.setImageResource(0);
                legendImg.setVisibility(View.GONE);
                legendTxt.setText("Depths in meters");

                legendTxt.setVisibility(View.VISIBLE);
                if (SettingsStore.showLegends)
                    AppHelper.activity.findViewById(R.id.infoPanelBottom).setVisibility(View.VISIBLE);
                break;
            case "wxradar":
                legendTxt.setText(null);
                legendTxt.setVisibility(View.GONE);
                legendImg.setVisibility(View.VISIBLE);
                legendImg.setImageResource(R.drawable.radar_legend_crop);

                if (SettingsStore.showLegends)
                    AppHelper.activity.findViewById(R.id.infoPanelBottom).setVisibility(View.VISIBLE);
                break;
            case "bsb":
            case "bsb2":
            case "bsb3":
            case "bsb4":
            case "bsb5":
                legendImg.setImageResource(0);
                legendImg.setVisibility(View.GONE);

                legendTxt.setText("Depths varied, assume feet");
                legendTxt.setVisibility(View.VISIBLE);
                if (SettingsStore.showLegends)
                    AppHelper.activity.findViewById(R.id.infoPanelBottom).setVisibility(View.VISIBLE);
                break;
            case "waveheight":
                legendTxt.setText(null);
                legendTxt.setVisibility(View.GONE);
                legendImg.setVisibility(View.VISIBLE);
                legendImg.setImageResource(R.drawable.waveheight_legend_crop);

                if (SettingsStore.showLegends)
                    AppHelper.activity.findViewById(R.id.infoPanelBottom).setVisibility(View.VISIBLE);
                break;
            case "windgust":
            case "windspeed":
                legendTxt.setText(null);
                legendTxt.setVisibility(View.GONE);
                legendImg.setVisibility(View.VISIBLE);
                legendImg.setImageResource(R.drawable.windspeed_legend_crop);

                if (SettingsStore.showLegends)
                    AppHelper.activity.findViewById(R.id.infoPanelBottom).setVisibility(View.VISIBLE);
                break;
            default:
                legendTxt.setText(null);
                legendTxt.setVisibility(View.GONE);
                legendImg.setImageResource(0);
                legendImg.setVisibility(View.GONE);

                if (SettingsStore.showLegends)
                    AppHelper.activity.findViewById(R.id.infoPanelBottom).setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Clears each overlay's tile cache, removes it from the map and nulls its slot. The array is
     * kept, so calling this twice is harmless.
     */
    public static void clearTileOverlays()
    {
        if (tileOverlays == null)
            return;

        for (int i = 0; i < tileOverlays.length; i++) {
            if (tileOverlays[i] != null) {
                tileOverlays[i].clearTileCache();
                tileOverlays[i].remove();
                tileOverlays[i] = null;
            }
        }
    }
}
