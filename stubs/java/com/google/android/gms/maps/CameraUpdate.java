// Stand-in for the Google Maps Android API class CameraUpdate.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A new camera position, or a zoom step from the current one.
 */
public final class CameraUpdate {
    private final CameraPosition position;
    private final float zoomBy;

    CameraUpdate(CameraPosition position, float zoomBy) {
        this.position = position;
        this.zoomBy = zoomBy;
    }

    /** The camera after this update, its zoom kept within the map's zoom range. */
    CameraPosition apply(CameraPosition current) {
        CameraPosition next = position != null ? position
                : new CameraPosition(current.target, current.zoom + zoomBy, current.tilt, current.bearing);
        float zoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, next.zoom));
        return zoom == next.zoom ? next : new CameraPosition(next.target, zoom, next.tilt, next.bearing);
    }
}
