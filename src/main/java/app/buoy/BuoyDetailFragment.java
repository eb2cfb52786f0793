/*
 * Shows one buoy's latest report in a side panel: station, name, distance and bearing from the
 * last saved position, coordinates, temperatures, pressure with tendency, wind and wave data. The
 * buoy reaches the fragment through the arguments bundle filled by newInstance and is read back in
 * onCreateView, which fills each TextView from it. Report fields that are null, empty or "MM" show
 * as "-". Any exception while filling the views shows a short toast and is logged, and the partly
 * filled view is still returned.
 */
package app.buoy;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import com.talronix.android.AppHelper;
import com.talronix.android.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class BuoyDetailFragment extends Fragment {
    /**
     * Null until onCreateView reads it back from the arguments.
     */
    public Buoy buoy;

    private FirebaseAnalytics analytics;

    /**
     * The system needs a public no-argument constructor to re-create the fragment; callers should
     * use newInstance so the buoy argument exists.
     */
    public BuoyDetailFragment() {
    }

    public static BuoyDetailFragment newInstance(Buoy buoy) {
        BuoyDetailFragment fragment = new BuoyDetailFragment();
        // Kept in the arguments bundle, so it is restored if the system re-creates the fragment.
        Bundle args = new Bundle();
        args.putSerializable("buoy", buoy);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_buoy_detail, container, false);
        // Requires the fragment to have been built by newInstance; without arguments this line
        // throws, and it sits outside the try block, so the toast and log below are not reached.
        buoy = (Buoy) getArguments().getSerializable("buoy");

        analytics = FirebaseAnalytics.getInstance(getActivity());

        try {
            if (AppConfig.analyticsEnabled) {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "BuoyDetailFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
            }

            TextView textView = (TextView) rootView.findViewById(R.id.bdStationId);
            textView.setText("Station " + buoy.stationId);

            LatLng buoyLatLng = new LatLng(buoy.latitude, buoy.longitude);
            // Distance and bearing use the last position saved in SettingsStore, not a live fix.
            LatLng ownerLatLng = new LatLng(SettingsStore.lastLat, SettingsStore.lastLng);
            // The cast truncates toward zero, so a bearing of 47.8 is shown as 47.
            int bearing = (int) GeoUtils.bearing(ownerLatLng, buoyLatLng);

            NumberFormat twoDecimals = new DecimalFormat("0.00");

            StringBuilder sbDesc = new StringBuilder();
            if (buoy.name != null && buoy.name.length() > 0)
                sbDesc.append(buoy.name).append("\n");

            // Divides by 1852, the metres in a nautical mile, and prints two decimals, so a value
            // of 3704 shows as "2.00 NM".
            sbDesc.append("Distance: ")
                .append(twoDecimals.format(GeoUtils.distance(ownerLatLng, buoyLatLng) / 1852.0))
                .append(" NM, ").append(GeoUtils.compassPoint(bearing))
                .append(" at ").append(String.valueOf(bearing)).append('\u00B0');

            // The hemisphere letter comes from the sign, with zero counted as N or E; a latitude
            // of -33.9 gets 'S'.
            sbDesc.append("\nLocation: ")
                .append(String.format("%s %s, %s %s",
                    GeoUtils.formatDms((float) buoy.latitude),
                    buoy.latitude >= 0 ? 'N' : 'S',
                    GeoUtils.formatDms((float) buoy.longitude),
                    buoy.longitude >= 0 ? 'E' : 'W'));

            textView = (TextView) rootView.findViewById(R.id.bdDesc);
            textView.setText(sbDesc.toString());

            String airTemp = buoy.airTempF;
            String dewPoint = buoy.dewPointF;
            String waterTemp = buoy.waterTempF;
            String tempSymbol = "\u00B0F";

            // All three temperatures and the unit symbol switch together, so a metric user never
            // sees a Fahrenheit value with a °C suffix.
            if (SettingsStore.useMetric) {
                airTemp = buoy.airTempC;
                dewPoint = buoy.dewPointC;
                waterTemp = buoy.waterTempC;
                tempSymbol = "\u00B0C";
            }

            textView = (TextView) rootView.findViewById(R.id.bdReportTime);
            textView.setText(String.format("Report Time: %s UTC", buoy.reportTime));

            textView = (TextView) rootView.findViewById(R.id.bdAirTemperature);
            // "MM" is treated like a missing value and shown as "-", the same rule every report
            // field below follows.
            textView.setText((airTemp != null && !airTemp.isEmpty() && !airTemp.equals("MM"))
                ? airTemp + tempSymbol : "-");

            textView = (TextView) rootView.findViewById(R.id.bdDewPoint);
            textView.setText((dewPoint != null && !dewPoint.isEmpty() && !dewPoint.equals("MM"))
                ? dewPoint + tempSymbol : "-");

            textView = (TextView) rootView.findViewById(R.id.bdWaterTemperature);
            textView.setText((waterTemp != null && !waterTemp.isEmpty() && !waterTemp.equals("MM"))
                ? waterTemp + tempSymbol : "-");

            String pressure = "-";
            textView = (TextView) rootView.findViewById(R.id.bdPressure);
            if (buoy.pressure != null && !buoy.pressure.isEmpty() && !buoy.pressure.equals("MM")) {
                String tendency = "";
                if (buoy.pressureTendency != null && !buoy.pressureTendency.isEmpty() && !buoy.pressureTendency.equals("MM")) {
                    // Text that is not a number throws here, which jumps to the catch and leaves
                    // every later view at its layout default.
                    double diff = Double.parseDouble(buoy.pressureTendency);
                    // Examples: "0" gives " (steady)", "1.5" gives " (+1.5mb)", "-0.7" gives "
                    // (-0.7mb)"; "2" prints as "+2.0mb" because the parsed double is formatted
                    // back.
                    if (diff == 0)
                        tendency = " (steady)";
                    else if (diff > 0)
                        tendency = " (+" + String.valueOf(diff) + "mb)";
                    else
                        tendency = " (" + String.valueOf(diff) + "mb)";
                }
                // A pressure of "1013.2" with tendency "-0.7" yields "1013.2mb (-0.7mb)"; without
                // a usable tendency it is just "1013.2mb".
                pressure = String.format("%smb%s", buoy.pressure, tendency);
            }
            textView.setText(pressure);

            String wind = "-";
            textView = (TextView) rootView.findViewById(R.id.bdWind);
            // Wind is shown only when a direction exists; speed and gusts alone are dropped.
            // Direction "270", speed "12", gusts "18" give the compass point followed by " (270°)
            // at 12 kn. Gusts at 18 kn.".
            if (buoy.windDirection != null && !buoy.windDirection.isEmpty() && !buoy.windDirection.equals("MM")) {
                String dir = GeoUtils.compassPoint(Double.parseDouble(buoy.windDirection));
                String deg = buoy.windDirection;
                String speed = "";
                if (buoy.windSpeed != null && !buoy.windSpeed.isEmpty() && !buoy.windSpeed.equals("MM"))
                    speed = " at " + buoy.windSpeed + " kn.";
                String gust = "";
                if (buoy.windGusts != null && !buoy.windGusts.isEmpty() && !buoy.windGusts.equals("MM"))
                    gust = " Gusts at " + buoy.windGusts + " kn.";
                wind = String.format("%s (%s\u00B0)%s%s", dir, deg, speed, gust);
            }
            textView.setText(wind);

            textView = (TextView) rootView.findViewById(R.id.bdWaveHeight);
            // Wave height always carries "m", whatever SettingsStore.useMetric says.
            textView.setText((buoy.waveHeight != null && !buoy.waveHeight.isEmpty() && !buoy.waveHeight.equals("MM"))
                ? buoy.waveHeight + "m" : "-");

            textView = (TextView) rootView.findViewById(R.id.bdWaveDirection);
            // Like wind direction, the numeric text is parsed for the compass point, so a
            // non-numeric value ends in the catch below.
            textView.setText((buoy.waveDirection != null && !buoy.waveDirection.isEmpty() && !buoy.waveDirection.equals("MM"))
                ? GeoUtils.compassPoint(Double.parseDouble(buoy.waveDirection)) + " (" + buoy.waveDirection + "\u00B0)" : "-");

            textView = (TextView) rootView.findViewById(R.id.bdDominantPeriod);
            textView.setText((buoy.dominantPeriod != null && !buoy.dominantPeriod.isEmpty() && !buoy.dominantPeriod.equals("MM"))
                ? buoy.dominantPeriod + "s" : "-");

            textView = (TextView) rootView.findViewById(R.id.bdAveragePeriod);
            textView.setText((buoy.averagePeriod != null && !buoy.averagePeriod.isEmpty() && !buoy.averagePeriod.equals("MM"))
                ? buoy.averagePeriod + "s" : "-");
        } catch (Exception ex) {
            // The toast uses AppHelper.activity rather than this fragment's own activity.
            Toast.makeText(AppHelper.activity, "Error while loading buoy details.", Toast.LENGTH_SHORT).show();

            Logger.logError("loading buoy details: " + GeoUtils.stackTraceToString(ex));
        }

        // Returned even after an exception, so the panel still opens with whatever fields were
        // filled before the failure.
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
