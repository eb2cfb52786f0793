// Stand-in for the Google Maps Android API class Marker.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on the map, made from its options; remove takes it off its map's list.
 */
public final class Marker {
    private final String id;
    private final MarkerOptions options;
    private final List<Marker> map;
    private LatLng position;

    public Marker(String id, MarkerOptions options, List<Marker> map) {
        this.id = id;
        this.options = options;
        this.map = map;
        position = options.position;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    /** Where a drag leaves the marker. */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return options.title;
    }
}
