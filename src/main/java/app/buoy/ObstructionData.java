/*
 * Serializable record of one obstruction, passed through a fragment's arguments Bundle; NaN
 * coordinates mark a position not yet set.
 */
package app.buoy;

public class ObstructionData implements java.io.Serializable {
    public double latitude = Double.NaN;
    public double longitude = Double.NaN;
    public double height = 0;
    /**
     * transient, so the marker is not serialized and is null in a copy read back.
     */
    public transient com.google.android.gms.maps.model.Marker marker;
    public String title;
    public String subtitle;
    public String description;
    public String source;
    public String owner;
    public String remarks;
    public String distanceText;
    public String distanceNote;
    public String heightUnit;
    public String extraText;
}
