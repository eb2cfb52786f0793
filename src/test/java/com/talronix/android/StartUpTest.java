/*
 * Tests the app's start and the settings kept across restarts, sharing static state that outlives
 * each test. keepSettings and putSettingsBack snapshot and restore every public static
 * SettingsStore field and the value held in subscribedAdFree. freshProcess resets the settings as
 * a new process would hold them, settle drains background requests, and restart destroys the
 * activity before relaunching. The tests check what the first launch loads, the agreement and
 * permission flows, the camera after a restart, and a reflective save/load round trip over every
 * field.
 */
package com.talronix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import app.buoy.AppConfig;
import app.buoy.RouteManager;
import app.buoy.SettingsStore;
import consent.ConsentPlatform;
import consent.ConsentState;
import stubserver.StubServer;

/** Jobs 1 (start-up) and 16 (settings kept across restarts). */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * Keyed by field. The null key holds subscribedAdFree's content, because setting that field
     * back to the same holder would not undo a set made on it.
     */
    private final Map<Field, Object> kept = new HashMap<>();

    /** The settings are static: the next test finds them as this one found them. */
    @Before
    public void keepSettings() throws Exception {
        // getFields gives only public fields, so any other state is neither kept nor restored.
        for (Field f : SettingsStore.class.getFields())
            kept.put(f, f.get(null));
        kept.put(null, SettingsStore.subscribedAdFree.get());
    }

    @After
    public void putSettingsBack() throws Exception {
        for (Field f : SettingsStore.class.getFields())
            f.set(null, kept.get(f));
        SettingsStore.subscribedAdFree.set((Boolean) kept.get(null));
    }

    /** The settings as a new process holds them before loadSettings. */
    static void freshProcess() throws Exception {
        // Settles first, so a reply still in flight from an earlier launch lands before the reset
        // instead of overwriting the fresh values.
        settle();
        SettingsStore.showAgreement = SettingsStore.showDash = SettingsStore.showLegends = true;
        SettingsStore.showZoomControls = SettingsStore.wxobsEnabled = SettingsStore.useEncMetric = true;
        SettingsStore.defaultLayerApplied = SettingsStore.followMe = SettingsStore.shareLocation = false;
        SettingsStore.autoTiltMap = SettingsStore.keepMapNorthUp = SettingsStore.isGpsPrompted = false;
        SettingsStore.layer = SettingsStore.route = "";
        // These become the saved position that the first start's wide camera is centred on.
        SettingsStore.lastLat = 40;
        SettingsStore.lastLng = -95;
        SettingsStore.mapType = 1;
        SettingsStore.showRateAppDate = null;
        SettingsStore.subscribedAdFree.set(true);
        RouteManager.routeLine = null;
        RouteManager.waypoints.clear();
        RouteManager.legs.clear();
    }

    /** Lets the app's requests in flight land now, not in a later test whose map is not theirs. */
    static void settle() throws Exception {
        // A task queued on the serial executor runs only after those queued before it, so waiting
        // for it means earlier background work is done, and idle then runs what that work posted
        // to the main thread. The second pass catches tasks those posts started. get throws a
        // TimeoutException after 40 seconds.
        for (int i = 0; i < 2; i++) {
            FutureTask<Object> done = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(done);
            done.get(40, TimeUnit.SECONDS);
            TestDevice.idle();
        }
    }

    /** Launches and lets the first requests (config, layers) land before the test plays the user. */
    static MainActivity launch() throws Exception {
        MainActivity a = TestDevice.launch();
        settle();
        return a;
    }

    static MainActivity restart() throws Exception {
        // The old activity is destroyed before the reset; TestDevice.launch also resets the
        // MapController state through coldStart.
        TestDevice.controller.pause().stop().destroy();
        freshProcess();
        return launch();
    }

    static Marker ownMarker() {
        Marker own = null;
        // Fails if two own-position markers exist, and returns null if there are none.
        for (Marker m : MapController.map.getMarkers())
            if (m.getTitle().equals("loc") || m.getTitle().equals("myloc")) {
                assertNull("one own-position marker", own);
                own = m;
            }
        return own;
    }

    @Test
    public void startUpLoadsConfigAdsConsentAndMapAndAgreementStaysDismissed() throws Exception {
        freshProcess();
        // Clearing the config, billing purchases and consent status first means the values
        // asserted after launch can only come from the start itself.
        AppConfig.tilesHost = null;
        AppConfig.networkEnabled = false;
        AppConfig.timestampUpdateFrequencySec = 0;
        BillingManager.endConnection();
        ((List<?>) ReflectionHelpers.getStaticField(BillingClient.class, "testPurchases")).clear();
        ReflectionHelpers.setStaticField(ConsentState.class, "status", 2);

        MainActivity a = launch();
        assertEquals("stub.test", AppConfig.tilesHost);
        // Only the key's length is checked.
        assertEquals(16, AppConfig.aesKey.length);
        assertEquals(300, AppConfig.timestampUpdateFrequencySec);
        assertEquals(3, ConsentPlatform.getState(a).getStatus());
        assertFalse(SettingsStore.subscribedAdFree.get());
        // first start: the default chart layer, the wide camera on the saved position
        assertEquals("enc", SettingsStore.layer);
        CameraPosition cam = MapController.map.getCameraPosition();
        // Zoom 5 on the first start against 9 after the restart below shows that the default
        // layer's camera is used only once.
        assertEquals(5f, cam.zoom, 0);
        assertEquals(40, cam.target.latitude, 1e-4);
        assertEquals(-95, cam.target.longitude, 1e-4);
        assertEquals("loc", ownMarker().getTitle());
        assertEquals(-95, ownMarker().getPosition().longitude, 1e-4);
        assertEquals(View.VISIBLE, a.findViewById(R.id.infoPanelTop).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.infoPanelBottom).getVisibility());
        assertEquals("Depths in meters", ((TextView) a.findViewById(R.id.legendText)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.zoomControlsGroup).getVisibility());

        View ok = a.findViewById(R.id.agreementOkButton);
        assertTrue(ok.isShown());
        TestDevice.tap(ok);
        // Dismissing the agreement removes its button from the layout. freshProcess sets
        // showAgreement back to true, so the button's absence after restart shows the dismissal
        // was saved and loaded.
        assertNull(a.findViewById(R.id.agreementOkButton));

        a = restart();
        assertNull(a.findViewById(R.id.agreementOkButton));
        // the default layer is applied once: the next start opens at the fallback zoom
        assertEquals(9f, MapController.map.getCameraPosition().zoom, 0);
        // Lets this test's requests land before the next test starts its own map.
        settle();
    }

    /** The system's answer to a permission request: the request is over, then the activity hears the result. */
    static void answer(MainActivity a, String[] perms, int[] results) {
        // Cleared first, as the system does before delivering, so a request the handler makes
        // counts as a new one.
        ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
        // Request code 1, the code the app was seen asking with.
        a.onRequestPermissionsResult(1, perms, results);
    }

    @Test
    public void withoutPermissionsItAsksAndSetsUpOnlyWhenAllAreGranted() throws Exception {
        freshProcess();
        StubServer.start();
        // Unlike TestDevice.launch, grants no permissions, so the activity must ask for them.
        TestDevice.coldStart();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        TestDevice.controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = TestDevice.controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(AppHelper.permissions.length, asked.requestedPermissions.length);
        // The activity is not registered until every permission is held.
        assertNull(AppHelper.activity);

        // a denial asks again for what is still missing and sets nothing up
        Application app = RuntimeEnvironment.getApplication();
        // Only the third and fourth permissions are granted. The results array is zero except at
        // index 0, and PERMISSION_GRANTED is 0, so the other entries read as granted.
        shadowOf(app).grantPermissions(AppHelper.permissions[2], AppHelper.permissions[3]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], true);
        int[] results = new int[asked.requestedPermissions.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        answer(a, asked.requestedPermissions, results);
        ShadowActivity.PermissionsRequest again = shadowOf(a).getLastRequestedPermission();
        assertEquals(2, again.requestedPermissions.length);
        // after "don't ask again" the system denies at once: it stops asking
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], false);
        answer(a, asked.requestedPermissions, results);
        // The same request object means no new request was made.
        assertSame(again, shadowOf(a).getLastRequestedPermission());
        assertNull(AppHelper.activity);
        assertNotNull(a.findViewById(R.id.loadingPanel));

        shadowOf(app).grantPermissions(AppHelper.permissions);
        // An all-zero array reports every permission as granted.
        answer(a, asked.requestedPermissions, new int[results.length]);
        assertEquals(a, AppHelper.activity);
        TestDevice.idleUntil(() -> MapController.map != null && a.findViewById(R.id.loadingPanel) == null, 20000);
        assertNotNull(ownMarker());
        settle();
    }

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        freshProcess();
        MainActivity a = launch();
        // A position at 41.5N 94.5W, then follow me turned on; the restart shows both came back
        // from storage.
        TestDevice.fix(41.5, -94.5, 0, 0);
        TestDevice.tap(a.findViewById(R.id.followMeButton));

        a = restart();
        assertTrue(SettingsStore.followMe);
        assertTrue(((RelativeLayout) a.findViewById(R.id.followMeButton)).getChildAt(0).isSelected());
        assertEquals(41.5f, SettingsStore.lastLat, 0);
        assertEquals(-94.5f, SettingsStore.lastLng, 0);
        // the camera opens on the device's last fix, at the fallback zoom
        assertEquals(41.5, MapController.map.getCameraPosition().target.latitude, 1e-4);
        assertEquals(9f, MapController.map.getCameraPosition().zoom, 0);
        settle();
    }

    /** Every persisted setting comes back from saveSettings/loadSettings as it was saved. */
    @Test
    public void saveThenLoadRestoresEverySetting() throws Exception {
        // A plain activity is enough to give the settings code a context for its preferences.
        AppHelper.activity = Robolectric.buildActivity(Activity.class).create().get();
        // Loaded first, so fields that value keeps as they are hold their saved state through the
        // round trip.
        SettingsStore.loadSettings();
        for (Field f : SettingsStore.class.getFields())
            f.set(null, value(f, 1, f.get(null)));
        SettingsStore.subscribedAdFree.set(true);
        SettingsStore.showRateAppDate = new Date(123456789L);
        SettingsStore.saveSettings();
        for (Field f : SettingsStore.class.getFields())
            f.set(null, value(f, 0, f.get(null)));
        SettingsStore.subscribedAdFree.set(false);
        SettingsStore.loadSettings();
        for (Field f : SettingsStore.class.getFields())
            assertEquals(f.getName(), value(f, 1, f.get(null)), f.get(null));
        assertTrue(SettingsStore.subscribedAdFree.get());
        assertEquals(123456789L, SettingsStore.showRateAppDate.getTime());
        // lastLat is a float field, set to 0.25f + 1 = 1.25 in the first pass, and loading also
        // places MapController.location there.
        assertEquals(1.25, MapController.location.getLatitude(), 0);
    }

    /** A value of the field's type told apart by k; kept as is for fields not saved under their own key. */
    static Object value(Field f, int k, Object keep) {
        Class<?> t = f.getType();
        // Returning keep in both passes makes these two compare to themselves.
        if (f.getName().equals("showAgreement") || f.getName().equals("defaultLayerApplied"))
            return keep;
        // k=1 gives true, 8, 1.25f and name+"1"; k=0 gives false, 7, 0.25f and name+"0". Any other
        // type is kept, so subscribedAdFree and showRateAppDate are set by hand around the save.
        return t == boolean.class ? (Object) (k == 1) : t == int.class ? (Object) (7 + k)
                : t == float.class ? (Object) (0.25f + k) : t == String.class ? f.getName() + k : keep;
    }
}
