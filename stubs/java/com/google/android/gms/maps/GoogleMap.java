// Stand-in for the Google Maps Android API class GoogleMap.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps what a map shows (markers, polylines, tile overlays, the camera) and every listener it is
 * given, and draws nothing. A test or the start plays a user's tap or drag through the listener
 * getters.
 */
public class GoogleMap {
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    private final MapFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int mapType = 1;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean q, k, i;
    private int nextMarkerId = 0;

    private OnMarkerDragListener markerDragListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(MapFragment fragment) {
        this.fragment = fragment;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void move(CameraUpdate update) {
        camera = update.apply(camera);
        postCameraIdle();
    }

    public void animate(CameraUpdate update) {
        animate(update, null);
    }

    /** The camera is set at once; the callback and the idle listener hear it on the main looper. */
    public void animate(CameraUpdate update, final AnimationCallback callback) {
        camera = update.apply(camera);
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onDone();
                }
            });
        }
        postCameraIdle();
    }

    private void postCameraIdle() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraIdleListener != null)
                    cameraIdleListener.onCameraIdle();
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + nextMarkerId++, options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options, tileOverlays);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The projection of the camera over the map view, or over the screen before the view has a size. */
    public Projection getProjection() {
        View view = fragment.getView();
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        if (width == 0 || height == 0) {
            width = Resources.getSystem().getDisplayMetrics().widthPixels;
            height = Resources.getSystem().getDisplayMetrics().heightPixels;
        }
        return new Projection(camera, width, height, paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void q(boolean enabled) {
        q = enabled;
    }

    public void k(boolean enabled) {
        k = enabled;
    }

    public void i(boolean enabled) {
        i = enabled;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    /**
     * The real GoogleMap has no such getter; this returns a copy, so changing the list leaves the
     * map's own markers as they are.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    public OnMarkerDragListener getOnMarkerDragListener() {
        return markerDragListener;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return markerClickListener;
    }

    public OnMapClickListener getOnMapClickListener() {
        return mapClickListener;
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface AnimationCallback {
        void onStopped();

        void onDone();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDragEnd(Marker marker);

        void onMarkerDrag(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
