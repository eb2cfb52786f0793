package app.buoy;

import com.google.android.gms.maps.model.Marker;

/**
 * Plain holder for one buoy report as parsed by ApiClient.fetchBuoys. Readings are kept as the
 * server's text, where "MM" means missing.
 */
public class Buoy implements java.io.Serializable {
    public String stationId;
    public double latitude;
    public double longitude;
    /**
     * transient: serialization skips the map marker, so a deserialized Buoy has marker null and
     * needs a new one before use.
     */
    public transient Marker marker;
    public String airTempC;
    public String airTempF;
    public String waterTempC;
    public String waterTempF;
    public String dewPointC;
    public String dewPointF;
    public String reportTime;
    public String pressure;
    public String pressureTendency;
    public String windDirection;
    public String windSpeed;
    public String windGusts;
    public String waveHeight;
    public String waveDirection;
    public String averagePeriod;
    public String dominantPeriod;
    public String owner;
    public String tType;
    public String name;
    public String hull;
}
