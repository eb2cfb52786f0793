/*
 * Drives the rate-app prompt. A reminder time saved one second in the past makes the launch show
 * TrialFragment in the ad slot, and tapping a button removes it. SettingsStore.showRateAppDate
 * then holds the next reminder, or null for never.
 */
package com.talronix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import app.buoy.SettingsStore;
import app.buoy.TrialFragment;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

    /** Starts the app with the prompt's date, saved by an earlier run, just passed. */
    static MainActivity startWithPromptDue() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("s_showRateAppAtMs", System.currentTimeMillis() - 1000).commit();
        MainActivity main = TestDevice.launch();
        // The prompt occupies the slot that holds the ad layout.
        assertTrue(main.getFragmentManager().findFragmentById(R.id.adLayout) instanceof TrialFragment);
        return main;
    }

    static void answer(MainActivity main, String button) {
        SettingsScreenTest.tap(main, button);
        assertNull(main.getFragmentManager().findFragmentById(R.id.adLayout));
    }

    @Test
    public void rateNowOpensTheStoreAndStopsAsking() {
        MainActivity main = startWithPromptDue();
        answer(main, "Rate now");
        // Rate now opens the store listing for this package through a market view intent.
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.talronix.android", market.getDataString());
        assertNull(SettingsStore.showRateAppDate);
    }

    @Test
    public void remindLaterAndCloseAskInAWeekNoThanksNever() {
        // Each button gets a fresh launch, since the prompt is gone after an answer.
        for (String button : new String[] {"Remind me later", "Close"}) {
            answer(startWithPromptDue(), button);
            long wait = SettingsStore.showRateAppDate.getTime() - System.currentTimeMillis();
            // The next prompt lands seven days out, within one minute to allow for run time.
            assertTrue(button, Math.abs(wait - TimeUnit.DAYS.toMillis(7)) < 60000);
        }
        answer(startWithPromptDue(), "No thanks");
        assertNull(SettingsStore.showRateAppDate);
    }
}
