/*
 * Checks the alert and observation parsers, then the weather summary rules. The parsers are fed
 * through ApiClient's fetch methods: TestDevice.answer makes every request return a chosen body,
 * and the listener's single argument is captured and inspected, either a Vector of Alert, a
 * WeatherConditions or null. The last test builds WeatherConditions objects by hand to check how
 * getSummary and getIconId choose their text and icon from weather groups, sky layers and the
 * hour.
 */
package app.buoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talronix.android.R;
import com.talronix.android.TestDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The alert and observation parsers, fed through ApiClient's fetches with bodies the stub data
 * lacks (answered as a server would); WeatherConditions' rules.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherDataTest {
    @After
    public void stop() {
        // Removing the responder after each test means later tests get the usual replies again.
        TestDevice.answer(null);
    }

    /** What the fetch hands its listener for this body. */
    private static Object fetch(String reply, boolean alerts) {
        // Every request path gets the same bytes, so the fetch's URL does not matter here.
        TestDevice.answer(path -> reply.getBytes(StandardCharsets.UTF_8));
        // The slot starts out holding the reply string itself, so any value the listener stores,
        // null included, differs from it by reference and ends the wait; a slot that started as
        // null could not detect a null result.
        Object[] result = {reply};
        // The listener writes into an array slot because a lambda cannot assign a local variable.
        ApiClient client = new ApiClient(r -> result[0] = r);
        if (alerts)
            client.fetchAlerts(40, -95);
        else
            client.fetchObservation(40, -95);
        TestDevice.idleUntil(() -> result[0] != reply, 20000);
        return result[0];
    }

    @Test
    public void alertParserTakesKeysInAnyCaseAndFailsWholeOnABadValue() {
        // Keys match in any case: AREADESC becomes area, Type becomes event, fullDesc becomes
        // description and title becomes headline. The unknown nested "new" value is skipped, and
        // the second object's missing keys leave its fields null.
        Vector list = (Vector) fetch("[{\"AREADESC\":\"Lake\",\"Type\":\"Gale Warning\",\"fullDesc\":\"a\\n* b\",\"severity\":\"Moderate\","
                + "\"title\":\"T\",\"effective\":\"E\",\"expires\":\"X\",\"instruction\":\"I\",\"new\":{\"k\":[1,null]}},{\"type\":\"Fog\"}]", true);
        assertEquals(2, list.size());
        Alert alert = (Alert) list.get(0);
        // A line starting with "* " gets an extra line break before it, so "a\n* b" turns into
        // "a\n\n* b".
        assertEquals("Lake|Gale Warning|a\n\n* b|Moderate|T|E|X|I", String.join("|", alert.area, alert.event,
                alert.description, alert.severity, alert.headline, alert.effective, alert.expires, alert.instruction));
        alert = (Alert) list.get(1);
        assertEquals("Fog", alert.event);
        assertNull(alert.area);
        assertNull(alert.severity);
        // A null value, or a body that is no list, gives null rather than a list.
        assertNull(fetch("[{\"type\":\"Fog\"},{\"severity\":null}]", true));
        // A body that is a JSON object rather than an array also gives null.
        assertNull(fetch("{}", true));
    }

    @Test
    public void observationParserKeepsDefaultsForNullsDropsNoDataAndFailsWholeOnABadTime() {
        // The expected values below show that a null (latitude, temp_f, wind_gust_mph) or a
        // missing key (longitude) keeps the field's default: NaN for the first three and 0.0 for
        // the gust. They also show that the string "200" is read as the number 200.0 and integers
        // such as -4 become doubles.
        WeatherConditions obs = (WeatherConditions) fetch("{\"station_id\":\"KXYZ\",\"latitude\":null,\"temp_f\":null,\"temp_c\":-3.5,"
                + "\"dewpoint_f\":20.1,\"dewpoint_c\":-4,\"CurrentLocalHour\":22,\"wind_degrees\":\"200\",\"wind_mph\":5.5,\"wind_gust_mph\":null,"
                + "\"relative_humidity\":81,\"windchill_f\":30.1,\"windchill_c\":-1,\"heat_index_f\":95.1,\"heat_index_c\":35.1,"
                + "\"visibility_mi\":7.5,\"new\":[{\"a\":1}],\"observation_time\":\"2024-05-01T19:53:00Z\","
                + "\"weather_array\":[{\"b_no_data\":true,\"proximity\":\"TS\"},{\"proximity\":\"SH\",\"intensity\":\"+\",\"descriptor\":\"\","
                + "\"precipitation\":\"RA\",\"obscuration\":\"\",\"other\":\"\",\"new\":0,\"b_no_data\":false}],"
                + "\"clouds_array\":[{\"coverage\":2,\"Condition\":\"BKN\",\"b_no_data\":true},{\"coverage\":1,\"Condition\":\"FEW\"}]}", false);
        // A null and a missing value (latitude, longitude) keep the defaults.
        assertEquals("KXYZ NaN NaN NaN -3.5 20.1 -4.0 22 200.0 5.5 0.0 81.0 30.1 -1.0 95.1 35.1 7.5", obs.label + " " + obs.latitude
                + " " + obs.longitude + " " + obs.tempF + " " + obs.tempC + " " + obs.dewPointF + " " + obs.dewPointC + " " + obs.hour
                + " " + obs.windDirection + " " + obs.windSpeed + " " + obs.windGust + " " + obs.humidity + " " + obs.windChillF
                + " " + obs.windChillC + " " + obs.heatIndexF + " " + obs.heatIndexC + " " + obs.visibility);
        // The observation time ends in Z and is read as UTC; the value is in epoch milliseconds.
        assertEquals(1714593180000L, obs.time.getTime());
        // Entries flagged b_no_data true are dropped from both arrays, which leaves one weather
        // group and the FEW sky layer.
        assertEquals(1, obs.metarGroups.size());
        // For a showers group the precipitation word comes first, then "Showers", then the
        // intensity word, so SH with + and RA reads "Rain Showers Heavy".
        assertEquals("Rain Showers Heavy", obs.getSummary());
        assertEquals(1, obs.skyConditions.size());
        assertEquals("FEW", ((SkyCondition) obs.skyConditions.get(0)).code);

        // A body of JSON null gives null.
        assertNull(fetch("null", false));
        // A time without the T and Z form fails the whole observation, giving null even though the
        // station id parsed.
        assertNull(fetch("{\"station_id\":\"KXYZ\",\"observation_time\":\"2024-05-01 19:53\"}", false));
    }

    private static MetarGroup group(String phenomenon, String intensity, String descriptor, String precipitation) {
        MetarGroup group = new MetarGroup();
        group.phenomenonCode = phenomenon;
        group.intensityCode = intensity;
        group.descriptorCode = descriptor;
        group.precipitationCode = precipitation;
        // Empty obscuration and other codes mean only the four given codes affect the summary.
        group.obscurationCode = "";
        group.otherCode = "";
        return group;
    }

    private static SkyCondition sky(String code, int priority) {
        SkyCondition sky = new SkyCondition();
        sky.code = code;
        sky.priority = priority;
        return sky;
    }

    /** Checks the summary and the icon of an observation at that hour with those groups and sky layers. */
    private static void check(String summary, int icon, int hour, Object... items) {
        // Each item goes into metarGroups or skyConditions according to its type, so groups and
        // sky layers can be passed in any mix.
        WeatherConditions obs = new WeatherConditions();
        obs.hour = hour;
        for (Object item : items)
            (item instanceof MetarGroup ? obs.metarGroups : obs.skyConditions).add(item);
        assertEquals(summary, obs.getSummary());
        // The summary is used as the assertion message, so a failing icon check names its case.
        assertEquals(summary, icon, obs.getIconId());
    }

    @Test
    public void summaryAndIconFollowGroupsSkyAndHour() {
        // Nothing reported: sunny by day, clear from 19 to 5 o'clock.
        check("Sunny", R.drawable.ic_weather_sunny, 18);
        // Hour 18 is still day but 19 is night, and 5 is still night, which marks both edges of
        // the night range.
        check("Clear", R.drawable.ic_weather_clear_night, 19);
        check("Clear", R.drawable.ic_weather_clear_night, 5);
        // The sky: the last layer with a priority of 0 or more, else the first layer.
        check("A Few Clouds", R.drawable.ic_weather_partlycloudy, 12, sky("OVC", 3), sky("FEW", 0), sky("BKN", -1));
        // No layer has a priority of 0 or more, so the first one (SCT) is used; at hour 23 it gets
        // the night partly-cloudy icon.
        check("Partly Cloudy", R.drawable.ic_weather_partlycloudy_night, 23, sky("SCT", -1), sky("OVC", -2));
        // CLR at night gives the same summary and icon as an empty sky.
        check("Clear", R.drawable.ic_weather_clear_night, 23, sky("CLR", 1));
        // VV reads "Sky Obscured" and is shown with the snow icon.
        check("Sky Obscured", R.drawable.ic_weather_snow, 12, sky("VV", 1));
        // Weather groups win over the sky; showers and thunderstorms put their words in their own order.
        check("Rain Showers Light", R.drawable.ic_weather_rain, 12, sky("CLR", 1), group("SH", "-", "", "RA"));
        // TS with an SH descriptor reads "Thunderstorm and Showers Rain", and the second group, FZ
        // with DZ, is joined after a comma.
        check("Thunderstorm and Showers Rain, Freezing Drizzle", R.drawable.ic_weather_lightning, 12,
                group("TS", "", "SH", "RA"), group("", "", "FZ", "DZ"));
        // Without a showers descriptor the intensity word follows the precipitation word after
        // "Thunderstorm and".
        check("Thunderstorm and Rain Heavy", R.drawable.ic_weather_lightning, 12, group("TS", "+", "", "RA"));
        check("Freezing Rain", R.drawable.ic_weather_ice, 12, group("", "", "FZ", "RA"));
        // UP alone gives "Wintry Mix" and its own icon.
        check("Wintry Mix", R.drawable.ic_weather_wintrymix, 12, group("", "", "", "UP"));
        check("Overcast", R.drawable.ic_weather_cloudy, 12, sky("OVC", 1));
        // An unknown precipitation code gives an empty summary and the not-available icon.
        check("", R.drawable.ic_weather_na, 12, group("", "", "", "XX"));
    }
}
