// Stand-in for the Google Maps Android API class Projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The camera over the map view in Web Mercator, with a 256-px world at zoom 0. The view is taken
 * as flat and north-up; the target sits at the centre of the area inside the padding.
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width, height, paddingLeft, paddingTop, paddingRight, paddingBottom;

    Projection(CameraPosition camera, int width, int height,
               int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    /** The visible region of the whole view. */
    public VisibleRegion getVisibleRegion() {
        double world = 256 * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double x = (camera.target.longitude + 180) / 360 * world;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double left = x - (paddingLeft + (width - paddingLeft - paddingRight) / 2.0);
        double top = y - (paddingTop + (height - paddingTop - paddingBottom) / 2.0);

        boolean wholeWorld = width >= world;
        LatLng southwest = new LatLng(latitude(top + height, world), wholeWorld ? -180 : longitude(left, world));
        LatLng northeast = new LatLng(latitude(top, world), wholeWorld ? 180 : longitude(left + width, world));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private static double latitude(double y, double world) {
        y = Math.max(0, Math.min(world, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }

    /** Wrapped into -180..180, so a view across the antimeridian has west > east, as on a map. */
    private static double longitude(double x, double world) {
        return ((x / world * 360) % 360 + 360) % 360 - 180;
    }
}
