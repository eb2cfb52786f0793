// Stand-in for the Google Maps Android API class MarkerOptions.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    String title;
    LatLng position;
    BitmapDescriptor icon;
    /**
     * Anchor starts at 0,0 here; Maps defaults to 0.5, 1.0.
     */
    float anchorU, anchorV;
    boolean draggable;
    float rotation;
    boolean flat;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    /** Rotation in degrees, clockwise. */
    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    /** Flat on the map rather than facing the camera. */
    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
