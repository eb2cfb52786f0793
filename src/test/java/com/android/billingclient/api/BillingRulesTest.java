/*
 * Checks how SettingsStore.subscribedAdFree follows the purchases Play reports. The test reaches
 * BillingClient's static testPurchases list by reflection to set what Play holds. It then ends and
 * restarts BillingManager's connection, so the startup read sees that list, and reads the flag.
 * The second test takes the purchases listener from the live client by reflection and calls it
 * directly, so purchase updates and the settings screen's status text can be checked without a
 * real purchase flow.
 */
package com.android.billingclient.api;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.talronix.android.BillingManager;
import com.talronix.android.R;
import com.talronix.android.SettingsActivity;
import com.talronix.android.TestDevice;

import J.g_2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.buoy.SettingsStore;

/** The ad-free rules of AppHelper's billing listener and BillingManager's purchase handling. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    /**
     * Only this product id affects the ad-free flag in the cases below.
     */
    static final String AD_FREE = "mw_ad_free_monthly";

    /** What Play holds for this user (the stand-in's own list; emptied after each test). */
    @SuppressWarnings("unchecked")
    static List<Purchase> held() throws Exception {
        // The field is static, so get(null) returns the one list shared by every client and every
        // test.
        Field field = BillingClient.class.getDeclaredField("testPurchases");
        field.setAccessible(true);
        return (List<Purchase>) field.get(null);
    }

    /** Billing connects anew (as at a start) and reads what Play holds; returns the ad-free flag. */
    static boolean setUpWith(boolean adFreeBefore, Purchase... purchases) throws Exception {
        // The list is refilled in place, not replaced, because the client reads the same list
        // object.
        held().clear();
        held().addAll(Arrays.asList(purchases));
        SettingsStore.subscribedAdFree.set(adFreeBefore);
        // Ending the connection before initialize forces a new connection and a fresh read of the
        // held purchases.
        BillingManager.endConnection();
        BillingManager.initialize();
        // Idling lets the queued billing callbacks run before the flag is read.
        TestDevice.idle();
        return SettingsStore.subscribedAdFree.get();
    }

    @After
    public void forgetPurchases() throws Exception {
        // The list is static, so purchases left in it would show up in the next test.
        held().clear();
    }

    @Test
    public void setupSetsAdFreeOnlyFromACompletedAdFreePurchase() throws Exception {
        TestDevice.launch();
        // An empty list clears a set flag, an unrelated product leaves it as it was, and a pending
        // (state 2) ad-free purchase clears it.
        assertFalse(setUpWith(true));
        assertTrue(setUpWith(true, new Purchase("mw_other", 1, "o")));
        assertFalse(setUpWith(true, new Purchase(AD_FREE, 2, "p")));
        Purchase bought = new Purchase(AD_FREE, 1, "b");
        // A completed ad-free purchase sets the flag even when it is listed after another product.
        assertTrue(setUpWith(false, new Purchase("mw_other", 1, "o"), bought));
        assertTrue(bought.f());
    }

    @Test
    public void purchaseUpdatesAcknowledgeOnlyCompletedPurchases() throws Exception {
        held().clear();
        // Ending the connection before launch makes the launch create the client whose listener is
        // read below.
        BillingManager.endConnection();
        TestDevice.launch();
        Field field = BillingClient.class.getDeclaredField("purchasesListener");
        field.setAccessible(true);
        g_2 play = (g_2) field.get(BillingManager.billingClient);
        // The settings screen is open before the updates arrive, so its status view must change
        // while it is showing.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView status = settings.findViewById(R.id.activity_settings_ad_free_status);

        Purchase pending = new Purchase(AD_FREE, 2, "p");
        held().add(pending);
        // A pending purchase is added to BillingManager.purchases but leaves the flag off and
        // hides the buy button.
        play.a(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(pending));
        assertTrue(BillingManager.purchases.get().contains(pending));
        assertFalse(pending.f());
        assertFalse(SettingsStore.subscribedAdFree.get());
        assertEquals("Ad-free subscription purchase is pending.", status.getText().toString());
        assertEquals(View.GONE, settings.findViewById(R.id.activity_settings_ad_free_button).getVisibility());
        // A newly created settings screen reads the stored purchases and shows the same pending
        // text.
        Activity reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        status = reopened.findViewById(R.id.activity_settings_ad_free_status);
        assertEquals("Ad-free subscription purchase is pending.", status.getText().toString());

        Purchase bought = new Purchase(AD_FREE, 1, "b");
        held().add(bought);
        play.a(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(bought));
        assertTrue(bought.f());
        assertTrue(SettingsStore.subscribedAdFree.get());
        // The status view read from the reopened screen is updated in place after the completed
        // purchase.
        assertTrue(status.getText().toString().startsWith("Thank you for subscribing."));

        // ITEM_ALREADY_OWNED with a null list only shows a toast and leaves the flag unchanged.
        play.a(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals("You already own this item.", ShadowToast.getTextOfLatestToast());
        assertTrue(SettingsStore.subscribedAdFree.get());
    }
}
