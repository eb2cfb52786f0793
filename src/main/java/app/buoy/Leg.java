/*
 * Plain holder for one route leg: end points, distance, bearing and its label marker.
 */
package app.buoy;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class Leg {
    public LatLng start;
    public LatLng end;
    public double distance;
    public double bearing;
    public Marker legMarker;
}
