package app.buoy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talronix.android.MainActivity;
import com.talronix.android.R;
import com.talronix.android.TestDevice;
import com.talronix.android.WxAlertActivity;
import com.talronix.android.WxAlertDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.Vector;

/** Job 4: camera idle -> AlertManager.checkAlerts -> alert button -> alert list or detail. */
@RunWith(RobolectricTestRunner.class)
public class WeatherAlertTest {

    /** Launches with the alert check free, and waits for the check the start itself makes. */
    private static MainActivity start() {
        // A flag left set by another test would make every check return at once.
        AlertManager.running.set(0);
        MainActivity activity = TestDevice.launch();
        SettingsStore.wxobsEnabled = true;
        // Waits out the check the launch starts. Clearing its time afterwards keeps the next pan
        // from being throttled.
        TestDevice.idleUntil(() -> AlertManager.running.get() == 0, 20000);
        AlertManager.lastCheck = null;
        return activity;
    }

    /** The user pans the map there; the map stand-in then calls the camera-idle listener. */
    private static void pan(double lat, double lng) {
        TestDevice.look(lat, lng, 9);
        // Camera idle starts the check on the main looper. Once the flag drops, the alert list is
        // final.
        TestDevice.idleUntil(() -> AlertManager.running.get() == 0, 20000);
    }

    /** The drawable resource that the image (or else the background) of that view shows. */
    private static int drawn(View parent, int id) {
        View view = parent.findViewById(id);
        // Row icons are image views, while the row and detail layouts show their look as a
        // background.
        Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : view.getBackground();
        // Robolectric's shadow records which resource the drawable was loaded from.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the alert detail screen as the intent asks, and gives its views. */
    private static View detail(Intent intent) {
        return Robolectric.buildActivity(WxAlertDetailActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    @Test
    public void alertButtonOpensListThenDetail() {
        MainActivity main = start();
        View button = main.findViewById(R.id.listOverlay);
        pan(40.0, -95.0);
        assertEquals(View.VISIBLE, button.getVisibility());

        TestDevice.tap(button);
        // getNextStartedActivity takes the intent off the queue, so later calls only see newer
        // starts.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WxAlertActivity.class.getName(), intent.getComponent().getClassName());
        WxAlertActivity list = Robolectric.buildActivity(WxAlertActivity.class, intent).setup().get();
        // Lets the list fill before its rows are read.
        TestDevice.idle();
        ListView rows = list.findViewById(R.id.activity_weather_alert_list);
        // There are two alerts for this point, so the button opens the list rather than a detail.
        assertEquals(2, rows.getAdapter().getCount());
        View row = rows.getChildAt(0);
        assertEquals("Small Craft Advisory", text(row, R.id.title));
        // The subtitle is the description as stored, with no rewording.
        assertEquals(((Alert) AlertManager.alerts.get(0)).description, text(row, R.id.subtitle));
        assertEquals(R.drawable.ic_weather_alert, drawn(row, R.id.icon));
        row = rows.getChildAt(1);
        assertEquals("Severe Thunderstorm Warning", text(row, R.id.title));
        assertEquals(R.drawable.ic_weather_thunderstorm, drawn(row, R.id.icon));
        // The severe row gets the orange selector.
        assertEquals(R.drawable.list_selector_orange, drawn(row, R.id.weatherRowLayout));

        // Position 1 is handed on to the detail screen, which shows that alert.
        rows.performItemClick(row, 1, 1);
        intent = shadowOf(list).getNextStartedActivity();
        View screen = detail(intent);
        assertEquals("Severe", text(screen, R.id.activity_alert_detail_severity));
        assertEquals("Severe Thunderstorm Warning issued May 1 at 2:30PM CDT until May 1 at 3:30PM CDT",
                text(screen, R.id.activity_alert_detail_headline));
        assertEquals("North Stub County", text(screen, R.id.activity_alert_detail_area));
        assertEquals("Severe Thunderstorm Warning", text(screen, R.id.activity_alert_detail_event));
        assertEquals("* WHAT...Severe thunderstorm with 60 mph wind gusts and quarter size hail.\n\n* WHERE...North Stub County.",
                text(screen, R.id.activity_alert_detail_description));
        assertEquals(R.drawable.ic_error_24dp_white, drawn(screen, R.id.activity_alert_detail_exclamation_icon));
        assertEquals(R.drawable.alert_severe_color, drawn(screen, R.id.activity_alert_detail_layout));

        // One alert (Gale Warning, moderate) opens its detail at once.
        pan(41.5, -71.3);
        // With one alert, the tap skips the list and opens its detail.
        TestDevice.tap(button);
        intent = shadowOf(main).getNextStartedActivity();
        screen = detail(intent);
        assertEquals("Gale Warning", text(screen, R.id.activity_alert_detail_event));
        assertEquals(R.drawable.ic_warning_24dp_white, drawn(screen, R.id.activity_alert_detail_exclamation_icon));
        assertEquals(R.drawable.alert_moderate_color, drawn(screen, R.id.activity_alert_detail_layout));

        // No alert there: the button goes and a tap opens nothing.
        pan(30.0, -80.0);
        assertEquals(0, AlertManager.alerts.size());
        assertEquals(View.GONE, button.getVisibility());
        TestDevice.tap(button);
        // Null proves that this tap started nothing, since the earlier intents were already taken.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Returns whether checkAlerts fetched (it records the time of each fetch it starts). */
    private static boolean fetches(double lat, double lng, boolean force) {
        Date before = AlertManager.lastCheck;
        AlertManager.checkAlerts(lat, lng, force);
        TestDevice.idleUntil(() -> AlertManager.running.get() == 0, 20000);
        // Each fetch stores a new Date. Comparing by reference therefore tells a started fetch
        // from a skipped one, even within the same millisecond.
        return AlertManager.lastCheck != before;
    }

    @Test
    public void checkAlertsSkipsTooSoonAndTooCloseUnlessForced() {
        start();
        // 60 s and 5000 m put the moves below on either side of the limits.
        AppConfig.alertsThrottleSec = 60;
        AppConfig.alertsMinDistanceMeters = 5000;
        // lastCheck is null after start, so this first call fetches.
        assertTrue(fetches(40.0, -95.0, false));
        // Too soon and 2.2 km away: skipped, and the flag is free again.
        assertFalse(fetches(40.02, -95.0, false));
        // Forcing passes both the time rule and the distance rule. Steps of 0.02° and 0.10° in
        // latitude are about 2.2 km and 11 km (0.01° ≈ 1.11 km). The 11 km is counted from 40.02,
        // the place of this forced fetch, so distance is measured from the last fetch.
        assertTrue(fetches(40.02, -95.0, true));
        // 11 km away is far enough.
        assertTrue(fetches(40.12, -95.0, false));
        // Once the last fetch is older than the throttle time, the same place is fetched again.
        AlertManager.lastCheck = new Date(System.currentTimeMillis() - 61000);
        // 61 s back is past the 60 s throttle, so the same place fetches again at zero distance.
        assertTrue(fetches(40.12, -95.0, false));
        // While a fetch runs, even a forced one returns at once.
        AlertManager.running.set(1);
        Date last = AlertManager.lastCheck;
        AlertManager.checkAlerts(30.0, -80.0, true);
        assertSame(last, AlertManager.lastCheck);
        // Cleared by hand, since no running fetch will end and clear it.
        AlertManager.running.set(0);
    }

    private static Alert alert(String event, String severity, String description) {
        Alert alert = new Alert();
        alert.event = event;
        alert.severity = severity;
        alert.description = description;
        return alert;
    }

    @Test
    public void rowsAndDetailFollowEventAndSeverity() {
        // The list screen reads AlertHolder.alerts, so these two alerts become its rows without
        // any fetch.
        AlertHolder.alerts = new Vector<>(java.util.Arrays.asList(
                alert("Tornado Warning", "Extreme", "Take cover."), alert("Flood Watch", "Minor", "")));
        WxAlertActivity list = Robolectric.buildActivity(WxAlertActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.activity_weather_alert_list);
        // A null view makes a fresh row. The next call hands that row back to be reused.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(R.drawable.ic_weather_tornado, drawn(row, R.id.icon));
        assertEquals(R.drawable.list_selector_red, drawn(row, R.id.weatherRowLayout));
        // A recycled row loses the tornado look.
        assertSame(row, rows.getAdapter().getView(1, row, rows));
        assertEquals("Flood Watch", text(row, R.id.title));
        assertEquals(R.drawable.ic_weather_alert, drawn(row, R.id.icon));
        // Each look must be set for every row, or a reused row keeps the red tornado look.
        assertEquals(R.drawable.list_selector, drawn(row, R.id.weatherRowLayout));

        // Neither severe nor moderate: the neutral look; an empty description hides its label too.
        View screen = detail(new Intent().putExtra("pos", 1));
        // "pos" 1 is the Minor flood watch, whose description is empty.
        assertEquals(R.drawable.ic_error_outline_24dp_white, drawn(screen, R.id.activity_alert_detail_exclamation_icon));
        assertEquals(R.drawable.alert_none_color, drawn(screen, R.id.activity_alert_detail_layout));
        assertEquals(View.GONE, screen.findViewById(R.id.activity_alert_detail_description_label).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.activity_alert_detail_description).getVisibility());
    }
}
