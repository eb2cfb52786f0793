// Stand-in for the Google Maps Android API class Polyline.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A line on the map, made from its options; remove takes it off its map's list.
 */
public final class Polyline {
    private final List<Polyline> map;
    private final List<LatLng> points;
    private float zIndex;

    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(options.points);
    }

    public void remove() {
        map.remove(this);
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
