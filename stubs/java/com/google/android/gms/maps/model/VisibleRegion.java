// Stand-in for the Google Maps Android API class VisibleRegion.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    /** The bounds of the visible region. */
    public final LatLngBounds n;

    public VisibleRegion(LatLngBounds bounds) {
        n = bounds;
    }
}
