/*
 * Fetches the weather observation for a position, one request at a time and rate-limited by time
 * and distance. The result is kept in obsData, which ObsDetailFragment also reads. After each
 * reply, updateObsView refreshes the observation button icon and the temperature label on the main
 * activity.
 */
package com.talronix.android;

import android.location.Location;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import app.buoy.ApiClient;
import app.buoy.AppConfig;
import app.buoy.Logger;
import app.buoy.ResultCallback;
import app.buoy.SettingsStore;
import app.buoy.WeatherConditions;

public abstract class WxObsManager {

    /**
     * Latest reply, possibly null; updateObsView draws null as the unknown icon with an empty
     * label.
     */
    static WeatherConditions obsData;
    static Date lastCheckTime;
    static Location lastCheckLocation;
    static AtomicInteger checking = new AtomicInteger(0);

    public static void checkForObs(double lat, double lng, boolean force) {
        try {
            // Only one check runs at a time; the flag returns to 0 when the reply is handled, the
            // check is skipped, or an exception is caught.
            if (!checking.compareAndSet(0, 1)) {
                return;
            }

            Location newLoc = new Location("");
            newLoc.setLatitude(lat);
            newLoc.setLongitude(lng);

            // The first call has no history, so it always fetches.
            if (lastCheckTime != null && lastCheckLocation != null) {
                Date minAgeAllowed = new Date();
                minAgeAllowed.setTime(minAgeAllowed.getTime() - (AppConfig.alertsThrottleSec * 1000));

                float moved = lastCheckLocation.distanceTo(newLoc);

                // A fetch is skipped only when it is not forced, the last check was within
                // alertsThrottleSec, and the distance moved in metres is below
                // AppConfig.alertsMinDistanceMeters.
                if (!force && minAgeAllowed.before(lastCheckTime) && moved < AppConfig.alertsMinDistanceMeters) {
                    checking.compareAndSet(1, 0);
                    return;
                }
            }

            // Recorded before the request, so a failed request still throttles the next one.
            lastCheckTime = new Date();
            lastCheckLocation = newLoc;

            new ApiClient(new ResultCallback() {
                @Override
                public void onResult(Object result) {
                    handleResult((WeatherConditions)result);
                }

                public void handleResult(WeatherConditions newObs) {
                    // A null reply overwrites any earlier observation, and the view is refreshed
                    // before the flag is released.
                    obsData = newObs;
                    updateObsView();
                    checking.compareAndSet(1, 0);
                }
            }).fetchObservation(lat, lng);
        }
        catch (Exception e) {
            checking.compareAndSet(1, 0);
            Logger.logError("WxObsManager CheckForObs error: " + e.getMessage());
        }
    }

    public static void updateObsView() {
        if (obsData == null) {
            AppHelper.activity.findViewById(R.id.wx_obs_button).setBackgroundResource(R.drawable.ic_wx_obs_unknown);
            ((TextView) AppHelper.activity.findViewById(R.id.wx_obs_temp_desc)).setText("");
        }
        else {
            AppHelper.activity.findViewById(R.id.wx_obs_button).setBackgroundResource(obsData.getIconId());

            TextView tempView = (TextView) AppHelper.activity.findViewById(R.id.wx_obs_temp_desc);
            String format = "°F";
    
            double temp = obsData.tempF;
            if (SettingsStore.useMetric) {
                temp = obsData.tempC;
                format = "°C";
                
            }
            if (!Double.isNaN(temp)) {
                // Truncates, so 21.8 °C shows as 21°C; NaN leaves the label empty instead of
                // showing a dash.
                tempView.setText(String.valueOf((int) temp) + format);
            } else {
                tempView.setText("");
            }
        }
    }

}
