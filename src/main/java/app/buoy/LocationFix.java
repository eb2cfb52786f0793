package app.buoy;

import com.google.android.gms.maps.model.Marker;

/**
 * One shared boat position: parsed from the server's list, or built from the device's own fix for
 * submission. time is in epoch milliseconds.
 */
public class LocationFix implements java.io.Serializable {
    public String uniqueId;
    public String rowKey;
    public String tagName;
    public double latitude;
    public double longitude;
    public double speed;
    public double altitude;
    public double bearing;
    public long time;
    /**
     * transient: serialization skips the marker, so a fix read back from a fragment's arguments
     * has mapMarker null.
     */
    public transient Marker mapMarker;
}
