/*
 * Checks how the saved ad-free flag, the purchases billing reports and the banner work together
 * across starts. Each test seeds the static purchase list, reached through reflection, and
 * launches with start, so billing connects afresh and corrects the saved flag. It then relaunches
 * with restart, so that corrected flag decides the banner and the settings button. The purchase
 * list is static, so it is cleared before each test and again after it.
 */
package com.talronix.android;

import static org.junit.Assert.*;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import app.buoy.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** The purchases the billing stand-in reports; a test's own, so it is emptied after it. */
    static List<?> playPurchases() throws Exception {
        // The field is static, so it is read with a null receiver; the live list comes back, which
        // lets callers clear it.
        Field field = BillingClient.class.getDeclaredField("testPurchases");
        field.setAccessible(true);
        return (List<?>) field.get(null);
    }

    static boolean loaded(View adView) throws Exception {
        // Reads the private loaded flag of the given AdView, which tells a banner that requested
        // its ad from one that was only inflated.
        Field field = AdView.class.getDeclaredField("loaded");
        field.setAccessible(true);
        return field.getBoolean(adView);
    }

    /** A start with the ad-free flag saved as given; billing sets up again and its answer comes later. */
    static MainActivity start(boolean savedAdFree) {
        // Ending the connection first makes the launch set billing up again, so its purchase
        // answer overwrites the flag saved below.
        BillingManager.endConnection();
        // commit writes synchronously, so the launch below already reads the seeded value.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("s_subscribedAdFree", savedAdFree).commit();
        return TestDevice.launch();
    }

    /** The next start: billing stays connected, and the flag the last start saved decides. */
    static MainActivity restart() {
        // Only the activity is torn down; the statics, billing connection included, carry into the
        // next launch.
        TestDevice.controller.pause().stop().destroy();
        return TestDevice.launch();
    }

    @After
    public void forgetPurchases() throws Exception {
        playPurchases().clear();
    }

    @Test
    public void bannerForUnpaidUsersReloadsOnRotationAndRemoveAdsEndsUnpaid() throws Exception {
        playPurchases().clear();
        // The saved true is contradicted by billing, which holds no purchases, so the flag reads
        // false after the start.
        start(true);
        assertFalse(SettingsStore.subscribedAdFree.get());
        MainActivity main = restart();
        View adView = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, main.findViewById(R.id.adParent).getVisibility());
        assertTrue(loaded(adView));

        // Landscape keeps the same activity, as asserted below, but inflates a new banner, which
        // must be loaded and sit under adParent again.
        RuntimeEnvironment.setQualifiers("+land");
        TestDevice.controller.configurationChange();
        TestDevice.idle();
        assertSame(main, TestDevice.controller.get());
        View reloaded = main.findViewById(R.id.adView);
        assertNotSame(adView, reloaded);
        assertTrue(loaded(reloaded));
        assertSame(main.findViewById(R.id.adParent), reloaded.getParent());

        Activity settings = SettingsScreenTest.openSettings(main);
        ShadowToast.reset();
        SettingsScreenTest.tap(settings, "Remove ads");
        // With billing connected the tap raises no toast and the user stays unpaid, so the button
        // stays visible.
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(SettingsStore.subscribedAdFree.get());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.activity_settings_ad_free_button).getVisibility());

        // With the connection gone, the same tap finds no product and reports that in a toast.
        BillingManager.endConnection();
        SettingsScreenTest.tap(SettingsScreenTest.openSettings(main), "Remove ads");
        assertEquals("Unable find selected product.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriberFromPlayStartsWithoutBannerNorRemoveAds() throws Exception {
        playPurchases().clear();
        // A purchase of the monthly product is queued before the start, so billing turns the saved
        // false into true.
        BillingClient.addTestPurchase("mw_ad_free_monthly", "token-1");
        start(false);
        assertTrue(SettingsStore.subscribedAdFree.get());
        assertTrue(BillingManager.purchases.get().get(0).f());
        MainActivity main = restart();
        // For a subscriber the banner is not inflated at all, and its parent is hidden.
        assertNull(main.findViewById(R.id.adView));
        assertEquals(View.GONE, main.findViewById(R.id.adParent).getVisibility());

        Activity settings = SettingsScreenTest.openSettings(main);
        assertEquals(View.GONE, settings.findViewById(R.id.activity_settings_ad_free_button).getVisibility());
    }
}
