package app.buoy;

public abstract class AppConfig
{
    public static boolean analyticsEnabled = true;

    public static boolean debugMode = true;

    public static boolean networkEnabled = false;

    public static int retryCount = 0;

    public static int updateIntervalSec = 60;

    public static int minUpdateAgeSec = 30;

    public static int minMoveMeters = 500;

    public static int markerRefreshSec = 60;

    public static int requestTimeoutMs = 3000;

    public static int maxMarkers = 100;

    public static int cacheTtlSec = 60;

    public static String wlanAddress = NetworkInfo.interfaceAddress("wlan0");

    public static String ethAddress = NetworkInfo.interfaceAddress("eth0");

    public static String ipAddress = NetworkInfo.ipAddress(true);

    public static String ipAddressV6 = NetworkInfo.ipAddress(false);

    public static String tilesHost;

    public static byte[] aesKey;

    public static byte[] aesIv;
}
