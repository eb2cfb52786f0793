/*
 * Fills the observation detail screen from the shared WxObsManager.obsData: icon, summary,
 * temperature, feels-like, heat index, humidity, visibility, wind, gust, and a footer with report
 * time, station label and the station's distance from the map's current location. Values start in
 * imperial units and wind is rescaled to knots; when SettingsStore.useMetric is set, the Celsius
 * fields and kilometres are used instead. NaN values are shown as a dash. An exception while
 * filling shows a toast and writes a log entry, and the partly filled layout is still returned.
 * While the fragment is resumed, the root frame gets the alert gradient, and the plain gradient
 * returns on pause.
 */
package com.talronix.android;

import android.app.Fragment;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import app.buoy.AppConfig;
import app.buoy.GeoUtils;
import app.buoy.Logger;
import app.buoy.SettingsStore;
import app.buoy.WeatherConditions;

public class ObsDetailFragment extends Fragment {

    private FirebaseAnalytics analytics;
    /**
     * Root frame of the hosting activity, looked up in onCreateView; onResume and onPause switch
     * its background and depend on that lookup having run.
     */
    private View backgroundView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layoutView = inflater.inflate(R.layout.obs_fragment, container, false);

        analytics = FirebaseAnalytics.getInstance(getActivity());
        try {
            if (AppConfig.analyticsEnabled) {
                Bundle analyticBundle = new Bundle();
                analyticBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                analyticBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxObsDetailFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, analyticBundle);
            }

            backgroundView = AppHelper.activity.findViewById(R.id.root_frame);

            // Reads whatever observation WxObsManager last stored; if none has arrived yet this is
            // null, the first dereference below throws, and the catch block shows the error toast.
            WeatherConditions obs = WxObsManager.obsData;

            layoutView.findViewById(R.id.wx_obs_image).setBackgroundResource(obs.getIconId());

            ((TextView) layoutView.findViewById(R.id.wx_obs_shortdesc)).setText(obs.getSummary());

            String tempFormat = "°F";
            String distFormat = "mi";
            double temp = obs.tempF;
            double feelsLike = obs.getFeelsLikeF();
            double vis = obs.visibility;
            double windSpeed = obs.windSpeed;
            double windGust = obs.windGust;
            double heatIndex = obs.heatIndexF;
            if (!Double.isNaN(windSpeed)) {
                // 0.868976 is the ratio of knots to miles per hour, matching the kn label used
                // below; for example 10 becomes 8.69 and is shown as 8.
                windSpeed *= 0.868976;
            }
            if (!Double.isNaN(windGust)) {
                windGust *= 0.868976;
            }

            // Only temperature and visibility switch units here; wind speed and gust stay in knots
            // in both modes.
            if (SettingsStore.useMetric) {
                tempFormat = "°C";
                temp = obs.tempC;
                heatIndex = obs.heatIndexC;
                feelsLike = obs.getFeelsLikeC();
                distFormat = "km";
                if (!Double.isNaN(vis)) {
                    // Miles to kilometres; for example 5 becomes 8.05 and is shown as 8 km.
                    vis *= 1.60934;
                }
            }

            TextView detailView = (TextView) layoutView.findViewById(R.id.wx_obs_temp);
            if (!Double.isNaN(temp)) {
                // The int cast truncates toward zero rather than rounding, so 72.9 shows as 72 and
                // -3.7 as -3.
                detailView.setText(String.valueOf((int)temp) + tempFormat);
            }
            else {
                detailView.setText("-");
            }

            detailView = (TextView) layoutView.findViewById(R.id.wx_obs_temp_hi);
            if (!Double.isNaN(feelsLike)) {
                detailView.setText(String.valueOf((int)feelsLike) + tempFormat);
            }
            else {
                detailView.setText("-");
            }

            detailView = (TextView) layoutView.findViewById(R.id.wx_obs_temp_hx);
            if (!Double.isNaN(heatIndex)) {
                detailView.setText(String.valueOf((int)heatIndex) + tempFormat);
            }
            else {
                detailView.setText("-");
            }

            detailView = (TextView) layoutView.findViewById(R.id.wx_obs_humidity);
            if (!Double.isNaN(obs.humidity)) {
                detailView.setText(String.valueOf((int)obs.humidity) + "%");
            }
            else {
                detailView.setText("-");
            }

            detailView = (TextView) layoutView.findViewById(R.id.wx_obs_vis);
            // A visibility of zero or less is treated like a missing value and shown as a dash.
            if (!Double.isNaN(vis) && vis > 0) {
                detailView.setText(String.valueOf((int)vis) + " " + distFormat);
            }
            else {
                detailView.setText("-");
            }

            detailView = (TextView) layoutView.findViewById(R.id.wx_obs_wind);
            StringBuilder windDesc = new StringBuilder();
            if (!Double.isNaN(windSpeed)) {
                // A speed of zero or below reads as Calm with no direction. Otherwise the compass
                // point comes first, and the degrees follow only when windDirection is not
                // negative; for example, direction 225 and speed 12 give the point text, then "
                // (225°) at 12 kn".
                if (windSpeed > 0) {
                    windDesc.append(GeoUtils.compassPoint(obs.windDirection));
                    if (obs.windDirection >= 0) {
                        windDesc.append(" (");
                        windDesc.append((int) obs.windDirection);
                        windDesc.append("°)");
                    }
                    windDesc.append(" at ");
                    windDesc.append((int) windSpeed);
                    windDesc.append(" ");
                    windDesc.append("kn");
                } else {
                    windDesc.append("Calm");
                }
            }
            else {
                windDesc.append("-");
            }
            detailView.setText(windDesc.toString());

            // The gust row is made visible only for a positive gust; otherwise the container keeps
            // whatever visibility the layout gives it.
            if (!Double.isNaN(windGust)) {
                if (windGust > 0) {
                    layoutView.findViewById(R.id.wx_obs_gust_container).setVisibility(View.VISIBLE);
                    detailView = (TextView) layoutView.findViewById(R.id.wx_obs_gust);
                    detailView.setText((int) windGust + " kn");
                    detailView.setVisibility(View.VISIBLE);
                }
            }
            // Station position as a Location, so distanceTo can measure the metres to
            // MapController.location.
            Location obsLoc = new Location("obsstn");
            obsLoc.setLatitude(obs.latitude);
            obsLoc.setLongitude(obs.longitude);

            // Report time is formatted in the device's default time zone and locale.
            DateFormat fmt = new SimpleDateFormat("MMM d 'at' h:mm a zzz", Locale.getDefault());
            fmt.setTimeZone(TimeZone.getDefault());

            DecimalFormat df = new DecimalFormat("0.0");
            // distanceTo returns metres, which are divided by 1000 for kilometres or by 1609.34
            // for miles and shown to one decimal; for example 2414 m becomes 1.5 mi.
            String obsTimeDesc = String.format("Updated %s by %s\nreporting station (%s %s away)",
                    fmt.format(obs.time),
                    obs.label,
                    df.format(obsLoc.distanceTo(MapController.location)/(SettingsStore.useMetric ? 1000.0f : 1609.34f)),
                    distFormat);

            detailView = (TextView) layoutView.findViewById(R.id.wx_obs_footer);
            detailView.setText(obsTimeDesc);
        }
        catch (Exception e) {
            Toast.makeText(AppHelper.activity, "Error while loading weather details.", Toast.LENGTH_SHORT).show();
            Logger.logError("obs Fragment: " + GeoUtils.stackTraceToString(e));
        }

        return layoutView;
    }

    @Override
    public void onPause() {
        super.onPause(); // Always call the superclass method first
        // Restores the plain gradient when the fragment leaves the foreground.
        backgroundView.setBackgroundResource(R.drawable.bg_gradient);
    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first
        // Marks the background with the alert gradient while this screen is showing.
        backgroundView.setBackgroundResource(R.drawable.bg_gradient_alert);
    }

}
