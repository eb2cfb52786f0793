/*
 * Holds user preferences as static fields with built-in defaults, loaded from and saved to the
 * default SharedPreferences, mostly under keys prefixed "s_". loadSettings reads each key with the
 * current field value as fallback, creates an installation id and rate-app date if missing, sets
 * the chart layer once on first run, and seeds MapController.location from the saved position.
 * saveSettings writes the fields back in one commit. Both need AppHelper.activity set, and until
 * loadSettings runs, readers see only the defaults.
 */
package app.buoy;

import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

import com.talronix.android.AppHelper;
import com.talronix.android.MapController;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SettingsStore
{
    /**
     * Read by WeatherTileProvider on each tile request, both as a URL segment and to decide which
     * tiles are fetched.
     */
    public static String layer = "";

    public static int mapType = 1;

    public static boolean followMe;

    /**
     * Last known position, used by BuoyDetailFragment as the origin for buoy distance and bearing;
     * stored as float.
     */
    public static float lastLat =  40;

    public static float lastLng =  -95;

    public static boolean showLegends =  true;

    public static boolean showZoomControls =  true;

    public static boolean isGpsPrompted;

    /**
     * When true, BuoyDetailFragment shows Celsius values instead of Fahrenheit.
     */
    public static boolean useMetric;

    public static boolean autoTiltMap;

    public static boolean keepMapNorthUp;

    public static String tagName = "";

    public static boolean showDash = true;

    public static int layerOpacity = 100;

    public static boolean wxobsEnabled = true;

    public static boolean showAgreement = true;

    public static boolean showBuoys = true;

    public static boolean showObstructions = true;

    public static String route = "";

    public static boolean defaultLayerApplied = false;

    public static boolean showBoats = true;

    public static boolean shareLocation = false;

    public static String userLocUniqueId = "";

    public static String userLocRowKey = "";

    /**
     * Null is saved as -1, which loadSettings reads back as "leave unset".
     */
    public static Date showRateAppDate;

    public static boolean useEncMetric = true;

    /**
     * Held in an AtomicBoolean and read and written through get and set.
     */
    public static AtomicBoolean subscribedAdFree = new AtomicBoolean(true);

    public static String installationId = "";

    public static void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHelper.activity);

        // Each read falls back to the field's current value, so a key never saved keeps the
        // default declared above.
        layer = prefs.getString("s_layer", layer);
        mapType = prefs.getInt("s_mapType", mapType);
        followMe = prefs.getBoolean("s_followMe", followMe);
        lastLat = prefs.getFloat("s_lastLat", lastLat);
        lastLng = prefs.getFloat("s_lastLng", lastLng);
        showLegends = prefs.getBoolean("s_showLegends", showLegends);
        showZoomControls = prefs.getBoolean("s_showZoomControls", showZoomControls);
        isGpsPrompted = prefs.getBoolean("s_isGpsPrompted", isGpsPrompted);
        useMetric = prefs.getBoolean("s_useMetric", useMetric);
        autoTiltMap = prefs.getBoolean("s_autoTiltMap", autoTiltMap);
        keepMapNorthUp = prefs.getBoolean("s_keepMapNorthUp", keepMapNorthUp);
        tagName = prefs.getString("s_tagName", tagName);
        showDash = prefs.getBoolean("s_showDash", showDash);
        layerOpacity = prefs.getInt("s_layerOpacity", layerOpacity);
        wxobsEnabled = prefs.getBoolean("s_wxobsEnabled", wxobsEnabled);
        showAgreement = prefs.getBoolean("s_showAgreement", showAgreement);
        showBuoys = prefs.getBoolean("s_showBuoys", showBuoys);
        showObstructions = prefs.getBoolean("s_showObstructions", showObstructions);
        route = prefs.getString("s_route", route);
        showBoats = prefs.getBoolean("s_showBoats", showBoats);
        shareLocation = prefs.getBoolean("s_shareLocation", shareLocation);
        userLocUniqueId = prefs.getString("s_userLocUniqueId", userLocUniqueId);
        userLocRowKey = prefs.getString("s_userLocRowKey", userLocRowKey);
        useEncMetric = prefs.getBoolean("s_useEncMetric", useEncMetric);
        subscribedAdFree.set(prefs.getBoolean("s_subscribedAdFree", subscribedAdFree.get()));

        installationId = prefs.getString("s_installationId", installationId);
        // A missing or empty id gets a fresh random UUID; it is kept across launches only once
        // saveSettings runs.
        if (installationId.equals(""))
            installationId = (UUID.randomUUID()).toString();

        // Stored 0 or missing means first run: the date becomes now plus 7 days. A positive value
        // restores that date. A negative value, the -1 written for null, leaves showRateAppDate as
        // it is.
        long showRateAppAtMs = prefs.getLong("s_showRateAppAtMs", 0);
        if (showRateAppAtMs == 0) {
            Date rateAppDate = new Date();
            rateAppDate.setTime(rateAppDate.getTime() + TimeUnit.DAYS.toMillis(7));
            showRateAppDate = rateAppDate;
        } else if (showRateAppAtMs > 0) {
            showRateAppDate = new Date(showRateAppAtMs);
        }

        // On first run the key is missing and reads true, so the layer read above is replaced by
        // "enc" or "enc_feet" according to useEncMetric; the flag is written false at once so
        // later loads keep the saved layer.
        boolean defaultLayerPref = prefs.getBoolean("default_layer", true);
        if (defaultLayerPref) {
            defaultLayerApplied = true;
            layer = useEncMetric ? "enc" : "enc_feet";
            prefs.edit().putBoolean("default_layer", false).commit();
        }

        // Seeds the map's location from the saved position so the map starts where it was last
        // left.
        Location loc = new Location("");
        loc.setLatitude(lastLat);
        loc.setLongitude(lastLng);
        MapController.location = loc;
    }

    public static void saveSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHelper.activity);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("s_layer", layer);
        edit.putInt("s_mapType", mapType);
        edit.putBoolean("s_followMe", followMe);
        edit.putFloat("s_lastLat", lastLat);
        edit.putFloat("s_lastLng", lastLng);
        edit.putBoolean("s_showLegends", showLegends);
        edit.putBoolean("s_showZoomControls", showZoomControls);
        edit.putBoolean("s_isGpsPrompted", isGpsPrompted);
        edit.putBoolean("s_useMetric", useMetric);
        edit.putBoolean("s_autoTiltMap", autoTiltMap);
        edit.putBoolean("s_keepMapNorthUp", keepMapNorthUp);
        edit.putString("s_tagName", tagName);
        edit.putBoolean("s_showDash", showDash);
        edit.putInt("s_layerOpacity", layerOpacity);
        edit.putBoolean("s_wxobsEnabled", wxobsEnabled);
        edit.putBoolean("s_showBuoys", showBuoys);
        edit.putBoolean("s_showObstructions", showObstructions);
        edit.putString("s_route", route);
        edit.putBoolean("s_showBoats", showBoats);
        edit.putBoolean("s_shareLocation", shareLocation);
        edit.putString("s_userLocUniqueId", userLocUniqueId);
        edit.putString("s_userLocRowKey", userLocRowKey);
        edit.putBoolean("s_useEncMetric", useEncMetric);
        edit.putBoolean("s_subscribedAdFree", subscribedAdFree.get());
        edit.putString("s_installationId", installationId);
        // Stored as -1 rather than left out, so the next load does not treat it as a first run and
        // set a new 7-day date.
        if (showRateAppDate == null) {
            edit.putLong("s_showRateAppAtMs", -1L);
        } else {
            edit.putLong("s_showRateAppAtMs", showRateAppDate.getTime());
        }

        // commit writes synchronously, so the values are on disk when this returns.
        edit.commit();
    }
}
