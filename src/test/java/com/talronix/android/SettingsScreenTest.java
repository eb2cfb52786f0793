/*
 * Robolectric tests that walk from the launched main screen through Options to the settings screen
 * and check what each control changes. The helper next pops the intent the last screen started,
 * builds that activity and records the intent in started, so a test can later hand a result back
 * to the screen that started it. Controls are reached by id, or by visible label through find and
 * tap. Effects are read back from the static SettingsStore fields, the MapController marker, the
 * main screen's views, toasts, stored preferences and result codes, so the order of taps within a
 * test matters.
 */
package com.talronix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.buoy.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Overwritten by every call to next. A test copies it right after the screen it needs, because
     * receiveResult must be given the request that the result answers.
     */
    static Intent started;

    /** Builds the screen the activity started last, as the system would. */
    static Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen is followed only once. When nothing was started it gives null, and the
        // getComponent call below then fails the test.
        Intent intent = started = shadowOf(from).getNextStartedActivity();
        // asSubclass throws a ClassCastException if the started component is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume. Passing the intent lets the
        // new screen read the extras it was started with.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The clickable view showing this text. */
    static View find(View view, String text) {
        // Depth-first in child order, so the first matching view wins. Only clickable TextViews
        // (Buttons among them) can match, and their text must equal the label exactly.
        if (view instanceof TextView && view.isClickable() && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        // A label that is on no clickable view gives null, and tap then fails on performClick.
        return null;
    }

    static void tap(Activity activity, String text) {
        // Searches the whole window from its decor view, so any clickable label in the screen's
        // layout can be found.
        TestDevice.tap(find(activity.getWindow().getDecorView(), text));
    }

    /**
     * Leaves started holding the settings intent, from the second call to next.
     */
    static Activity openSettings(MainActivity main) throws Exception {
        tap(main, "Options");
        Activity options = next(main);
        tap(options, "Settings");
        return next(options);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String ownMarker() {
        // The title changes with the share-location choice: "loc" while the position is hidden,
        // "myloc" while it is shared.
        return MapController.locationMarker.getTitle();
    }

    @Test
    public void settingsFromOptionsApplyToTheMapAndCloseTheChain() throws Exception {
        // These are set before launch, so the screen opens with metric charts, metric units, a
        // hidden position and no boat name, as the three radio checks below expect.
        SettingsStore.useEncMetric = true;
        SettingsStore.useMetric = true;
        SettingsStore.shareLocation = false;
        SettingsStore.tagName = "";
        MainActivity main = TestDevice.launch();
        tap(main, "Options");
        Activity options = next(main);
        tap(options, "Settings");
        Activity settings = next(options);
        Intent settingsIntent = started;
        assertTrue(((RadioButton) settings.findViewById(R.id.first_settings_ic_use_metric_enc_bt)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.second_settings_ic_use_metric_bt)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.third_settings_ic_hide_loc)).isChecked());

        // The main screen is still alive under the chain, so its legend changes at once. English
        // chart units switch the layer to "enc_feet".
        TestDevice.tap(settings.findViewById(R.id.first_settings_ic_use_english_enc_bt));
        assertEquals("enc_feet", SettingsStore.layer);
        assertEquals("Depths in feet", ((TextView) main.findViewById(R.id.legendText)).getText().toString());
        TestDevice.tap(settings.findViewById(R.id.second_settings_ic_use_english_bt));
        assertFalse(SettingsStore.useMetric);

        assertEquals("loc", ownMarker());
        TestDevice.tap(settings.findViewById(R.id.third_settings_ic_share_loc));
        assertEquals("myloc", ownMarker());
        TestDevice.tap(settings.findViewById(R.id.third_settings_ic_hide_loc));
        assertEquals("loc", ownMarker());
        // Counts markers whose title is loc or myloc. Exactly one after share, then hide, shows
        // that the marker is replaced rather than added.
        assertEquals(1, MapController.map.getMarkers().stream().filter(m -> m.getTitle().matches("(my)?loc")).count());

        TextView boat = settings.findViewById(R.id.boat_value);
        // Tapping the name field is what makes the save button visible.
        TestDevice.tap(boat);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.boat_save).getVisibility());
        boat.setText("Sea Breeze");
        TestDevice.tap(settings.findViewById(R.id.boat_save));
        assertEquals("Boat name updated to: Sea Breeze", ShadowToast.getTextOfLatestToast());
        assertEquals("Sea Breeze", SettingsStore.tagName);

        // The top bar finishes settings with code 99. Handing that code to Options finishes it
        // too, so the whole chain closes back to the main screen.
        TestDevice.tap(settings.findViewById(R.id.fragment_top_bar_settings));
        assertTrue(settings.isFinishing());
        assertEquals(99, shadowOf(settings).getResultCode());
        shadowOf(options).receiveResult(settingsIntent, 99, null);
        assertTrue(options.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndYearAndItsLogoClosesTheChain() throws Exception {
        Activity settings = openSettings(TestDevice.launch());
        tap(settings, "About");
        Activity about = next(settings);
        Intent aboutIntent = started;
        assertEquals("Version: 1.0", text(about, R.id.versionText));
        // The year is read from the clock, so the expectation follows the current year.
        assertEquals("\u00a9 Copyright Anchorlight " + Calendar.getInstance().get(Calendar.YEAR), text(about, R.id.copyrightText));
        // A cancelled result leaves settings open; only code 99 passes the close down the chain.
        shadowOf(settings).receiveResult(aboutIntent, Activity.RESULT_CANCELED, null);
        assertFalse(settings.isFinishing());

        TestDevice.tap(about.findViewById(R.id.logoImg));
        assertTrue(about.isFinishing());
        assertEquals(99, shadowOf(about).getResultCode());
        shadowOf(settings).receiveResult(aboutIntent, 99, null);
        assertTrue(settings.isFinishing());
        assertEquals(99, shadowOf(settings).getResultCode());
    }

    @Test
    public void contactPrivacyAndTermsOpenTheSite() throws Exception {
        Activity settings = openSettings(TestDevice.launch());
        // Each entry is "label/path": index 0 is the text tapped, and index 1 is the path the view
        // intent's URL must end with.
        for (String link : new String[] {"Contact us/contact", "Privacy policy/appprivacy", "Terms of use/appterms"}) {
            tap(settings, link.split("/")[0]);
            // Taken from the queue, so each pass of the loop sees only the intent its own tap
            // started.
            Intent intent = shadowOf(settings).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://www.harborcharts.example/" + link.split("/")[1], intent.getDataString());
        }
    }

    @Test
    public void boatNameIsTrimmedAndSavedOnlyWhenChanged() throws Exception {
        SettingsStore.tagName = "Old";
        Activity settings = openSettings(TestDevice.launch());
        EditText boat = settings.findViewById(R.id.boat_value);
        assertEquals("Old", boat.getText().toString());
        TestDevice.tap(boat);
        // Extra spaces around and between the words: Enter saves "  My   Boat " as "My Boat",
        // trimmed with the inner run cut to one space.
        boat.setText("  My   Boat ");
        assertTrue(boat.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        assertEquals("My Boat", SettingsStore.tagName);
        assertEquals("My Boat", boat.getText().toString());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.boat_save).getVisibility());
        // Saving also writes the name to the default shared preferences under s_tagName.
        assertEquals("My Boat", PreferenceManager.getDefaultSharedPreferences(settings).getString("s_tagName", null));

        // The count is reset so that a save of an unchanged name can be shown to raise no toast at
        // all.
        ShadowToast.reset();
        TestDevice.tap(boat);
        TestDevice.tap(settings.findViewById(R.id.boat_save));
        assertEquals(0, ShadowToast.shownToastCount());

        TestDevice.tap(boat);
        // "Clear" empties the field; saving an empty name removes it and shows the removal toast.
        tap(settings, "Clear");
        TestDevice.tap(settings.findViewById(R.id.boat_save));
        assertEquals("Boat name removed.", ShadowToast.getTextOfLatestToast());
        assertEquals("", SettingsStore.tagName);
    }

    @Test
    public void locatingFollowsTheDevicesGps() throws Exception {
        SettingsStore.followMe = false;
        MainActivity main = TestDevice.launch();
        Activity settings = openSettings(main);
        RadioButton gps = settings.findViewById(R.id.fourth_settings_ic_locate_gps_red);
        assertTrue(gps.isChecked());
        // Choosing map locating while GPS is chosen opens a dialog. The negative button leaves GPS
        // checked; the positive button opens the system's location source settings.
        TestDevice.tap(settings.findViewById(R.id.fourth_settings_ic_locate_map_red));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TestDevice.tap(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(gps.isChecked());
        TestDevice.tap(settings.findViewById(R.id.fourth_settings_ic_locate_map_red));
        TestDevice.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        SettingsStore.followMe = true;
        // With followMe on but GPS off, reopening settings selects map locating and turns followMe
        // off.
        shadowOf(AppHelper.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        settings = openSettings(main);
        assertTrue(((RadioButton) settings.findViewById(R.id.fourth_settings_ic_locate_map_red)).isChecked());
        assertFalse(SettingsStore.followMe);
    }

    @Test
    public void chartUnitsSwapOnlyAChartLayer() throws Exception {
        SettingsStore.useEncMetric = false;
        MainActivity main = TestDevice.launch();
        // Set after launch, since the start may apply a default layer. A layer that is not a chart
        // layer is left as is while only the unit flag flips.
        SettingsStore.layer = "wxradar";
        Activity settings = openSettings(main);
        TestDevice.tap(settings.findViewById(R.id.first_settings_ic_use_metric_enc_bt));
        assertTrue(SettingsStore.useEncMetric);
        assertEquals("wxradar", SettingsStore.layer);
    }
}
