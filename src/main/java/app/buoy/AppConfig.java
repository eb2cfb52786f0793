/*
 * Holds app-wide mutable settings as static fields: feature switches, time and distance thresholds
 * read by BuoyManager and others, local network addresses, the tile host and AES key material.
 */
package app.buoy;

public abstract class AppConfig
{
    public static boolean analyticsEnabled = true;

    public static boolean debugMode = true;

    public static boolean networkEnabled = false;

    public static int timestampUpdateFrequencySec = 0;

    public static int userEventsLookBackMinutes = 60;

    public static int minUpdateAgeSec = 30;

    public static int minMoveMeters = 500;

    public static int alertsThrottleSec = 60;

    public static int alertsMinDistanceMeters = 3000;

    public static int submitLocMinDistanceMeters = 100;

    public static int submitLocThrottleSec = 60;

    /**
     * The four address fields are computed once, when the class is first loaded.
     */
    public static String wlanAddress = NetworkInfo.interfaceAddress("wlan0");

    public static String ethAddress = NetworkInfo.interfaceAddress("eth0");

    public static String ipAddress = NetworkInfo.ipAddress(true);

    public static String ipAddressV6 = NetworkInfo.ipAddress(false);

    /**
     * Never assigned here; WeatherTileProvider and AesCipher read these, so they must be set
     * before tiles or encryption are used.
     */
    public static String tilesHost;

    public static byte[] aesKey;

    public static byte[] aesIv;
}
