package com.talronix.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.SecureCacheResponse;
import java.net.URI;
import java.net.URLConnection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import stubserver.StubServer;

/**
 * Plays the device and the user for the start and the tests, as Robolectric's shadows allow:
 * starts the stub server, grants the manifest's permissions, gives the sensor manager an
 * accelerometer and a magnetometer, turns GPS on and launches MainActivity until the map is ready.
 */
public class TestDevice {
    /**
     * The last launched activity; restart() tears it down through this.
     */
    public static ActivityController<MainActivity> controller;

    /** The app's static state outlives a test (one class loader): put it back as at a cold start. */
    static void coldStart() {
        // The timers are stopped before the map and location they use are cleared.
        MapController.stopInitTimer();
        MapController.stopUpdateTimer();
        MapController.map = null;
        MapController.locationListener = null;
        MapController.location = null;
        MapController.centeredOnFix = false;
        MapController.updatesRequested = false;
        MapController.firstFix = true;
        MapController.layerNames = null;
        MapController.tileOverlays = null;
        MapController.s_mapReadyLock.set(0);
        AppHelper.activity = null;
    }

    public static MainActivity launch() {
        StubServer.start();
        coldStart();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(AppHelper.permissions);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // setup() runs create, start, resume and makes the activity visible, but the map arrives
        // through later posted work.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Fails after 20 seconds of wall time if the map never becomes ready.
        idleUntil(() -> MapController.map != null && activity.findViewById(R.id.loadingPanel) == null, 20000);
        return activity;
    }

    /** Sends a GPS fix, as the device does when it moves. */
    public static void fix(double lat, double lng, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(location);
        idle();
    }

    /** The user pans and zooms the map there; the map stand-in then calls its camera-idle listener. */
    public static void look(double lat, double lng, float zoom) {
        MapController.map.move(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lng), zoom, 0, 0)));
        idle();
    }

    /**
     * Answers the app's HTTPS requests as a server would, with the body that reply gives for the
     * request's path; a path it gives null for goes on to the stub server. null stops answering.
     */
    public static void answer(Function<String, byte[]> reply) {
        // HttpURLConnection asks the default ResponseCache before connecting, and a non-null
        // answer ends the request with that body. HTTPS requests need a SecureCacheResponse for
        // this.
        ResponseCache.setDefault(reply == null ? null : new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                byte[] body = reply.apply(uri.getPath());
                if (body == null)
                    return null;
                return new SecureCacheResponse() {
                    public Map<String, List<String>> getHeaders() {
                        Map<String, List<String>> h = new HashMap<>();
                        // The null key carries the status line, from which the connection reads
                        // the response code.
                        h.put(null, Collections.singletonList("HTTP/1.1 200 OK"));
                        h.put("Content-Length", Collections.singletonList(String.valueOf(body.length)));
                        return h;
                    }

                    public InputStream getBody() {
                        return new ByteArrayInputStream(body);
                    }

                    public String getCipherSuite() {
                        return null;
                    }

                    public List<Certificate> getLocalCertificateChain() {
                        return null;
                    }

                    public List<Certificate> getServerCertificateChain() {
                        return null;
                    }

                    public Principal getPeerPrincipal() {
                        return null;
                    }

                    public Principal getLocalPrincipal() {
                        return null;
                    }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                return null;
            }
        });
    }

    public static void tap(View view) {
        // performClick runs the listener at once; idle then runs what it posted.
        view.performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (async tasks and timers post to it). */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        // Wall-clock time is used because the app's tasks run on other threads. It polls every 10
        // ms and throws after timeoutMs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the app");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
