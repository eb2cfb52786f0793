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
    public Buoy buoy;

    private FirebaseAnalytics analytics;

    public BuoyDetailFragment() {
    }

    public static BuoyDetailFragment newInstance(Buoy buoy) {
        BuoyDetailFragment obj = new BuoyDetailFragment();
        // Kept in the arguments bundle, so it is restored if the system re-creates the fragment.
        Bundle args = new Bundle();
        args.putSerializable("buoy", buoy);
        obj.setArguments(args);
        return obj;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_buoy_detail, container, false);
        buoy = (Buoy) getArguments().getSerializable("buoy");

        analytics = FirebaseAnalytics.getInstance(getActivity());

        try {
            if (AppConfig.analyticsEnabled) {
                Bundle b = new Bundle();
                b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
                b.putString(FirebaseAnalytics.Param.ITEM_NAME, "BuoyDetailFragment");
                analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, b);
            }

            TextView r = (TextView) rootView.findViewById(R.id.bdStationId);
            r.setText("Station " + buoy.stationId);

            LatLng obLatLng = new LatLng(buoy.latitude, buoy.longitude);
            LatLng ownerLatLng = new LatLng(SettingsStore.lastLat, SettingsStore.lastLng);
            int distDir = (int) GeoUtils.bearing(ownerLatLng, obLatLng);

            NumberFormat nf1 = new DecimalFormat("0.00");

            StringBuilder sbDesc = new StringBuilder();
            if (buoy.name != null && buoy.name.length() > 0)
                sbDesc.append(buoy.name).append("\n");

            sbDesc.append("Distance: ")
                .append(nf1.format(GeoUtils.distance(ownerLatLng, obLatLng) / 1852.0))
                .append(" NM, ").append(GeoUtils.compassPoint(distDir))
                .append(" at ").append(String.valueOf(distDir)).append('\u00B0');

            sbDesc.append("\nLocation: ")
                .append(String.format("%s %s, %s %s",
                    GeoUtils.formatDms((float) buoy.latitude),
                    buoy.latitude >= 0 ? 'N' : 'S',
                    GeoUtils.formatDms((float) buoy.longitude),
                    buoy.longitude >= 0 ? 'E' : 'W'));

            r = (TextView) rootView.findViewById(R.id.bdDesc);
            r.setText(sbDesc.toString());

            boolean metric = SettingsStore.useMetric;
            String airTemp = buoy.airTempF;
            String dewPoint = buoy.dewPointF;
            String waterTemp = buoy.waterTempF;
            String tempSymbol = "\u00B0F";

            if (metric) {
                airTemp = buoy.airTempC;
                dewPoint = buoy.dewPointC;
                waterTemp = buoy.waterTempC;
                tempSymbol = "\u00B0C";
            }

            r = (TextView) rootView.findViewById(R.id.bdReportTime);
            r.setText(String.format("Report Time: %s UTC", buoy.reportTime));

            r = (TextView) rootView.findViewById(R.id.bdAirTemperature);
            r.setText((airTemp != null && !airTemp.isEmpty() && !airTemp.equals("MM"))
                ? airTemp + tempSymbol : "-");

            r = (TextView) rootView.findViewById(R.id.bdDewPoint);
            r.setText((dewPoint != null && !dewPoint.isEmpty() && !dewPoint.equals("MM"))
                ? dewPoint + tempSymbol : "-");

            r = (TextView) rootView.findViewById(R.id.bdWaterTemperature);
            r.setText((waterTemp != null && !waterTemp.isEmpty() && !waterTemp.equals("MM"))
                ? waterTemp + tempSymbol : "-");

            String pressure = "-";
            r = (TextView) rootView.findViewById(R.id.bdPressure);
            if (buoy.pressure != null && !buoy.pressure.isEmpty() && !buoy.pressure.equals("MM")) {
                String tendency = "";
                if (buoy.pressureTendency != null && !buoy.pressureTendency.isEmpty() && !buoy.pressureTendency.equals("MM")) {
                    double diff = Double.parseDouble(buoy.pressureTendency);
                    if (diff == 0)
                        tendency = " (steady)";
                    else if (diff > 0)
                        tendency = " (+" + String.valueOf(diff) + "mb)";
                    else
                        tendency = " (" + String.valueOf(diff) + "mb)";
                }
                pressure = String.format("%smb%s", buoy.pressure, tendency);
            }
            r.setText(pressure);

            String windDirection = "-";
            r = (TextView) rootView.findViewById(R.id.bdWind);
            if (buoy.windDirection != null && !buoy.windDirection.isEmpty() && !buoy.windDirection.equals("MM")) {
                String dir = GeoUtils.compassPoint(Double.parseDouble(buoy.windDirection));
                String deg = buoy.windDirection;
                String speed = "";
                if (buoy.windSpeed != null && !buoy.windSpeed.isEmpty() && !buoy.windSpeed.equals("MM"))
                    speed = " at " + buoy.windSpeed + " kn.";
                String gust = "";
                if (buoy.windGusts != null && !buoy.windGusts.isEmpty() && !buoy.windGusts.equals("MM"))
                    gust = " Gusts at " + buoy.windGusts + " kn.";
                windDirection = String.format("%s (%s\u00B0)%s%s", dir, deg, speed, gust);
            }
            r.setText(windDirection);

            r = (TextView) rootView.findViewById(R.id.bdWaveHeight);
            r.setText((buoy.waveHeight != null && !buoy.waveHeight.isEmpty() && !buoy.waveHeight.equals("MM"))
                ? buoy.waveHeight + "m" : "-");

            r = (TextView) rootView.findViewById(R.id.bdWaveDirection);
            r.setText((buoy.waveDirection != null && !buoy.waveDirection.isEmpty() && !buoy.waveDirection.equals("MM"))
                ? GeoUtils.compassPoint(Double.parseDouble(buoy.waveDirection)) + " (" + buoy.waveDirection + "\u00B0)" : "-");

            r = (TextView) rootView.findViewById(R.id.bdDominantPeriod);
            r.setText((buoy.dominantPeriod != null && !buoy.dominantPeriod.isEmpty() && !buoy.dominantPeriod.equals("MM"))
                ? buoy.dominantPeriod + "s" : "-");

            r = (TextView) rootView.findViewById(R.id.bdAveragePeriod);
            r.setText((buoy.averagePeriod != null && !buoy.averagePeriod.isEmpty() && !buoy.averagePeriod.equals("MM"))
                ? buoy.averagePeriod + "s" : "-");
        } catch (Exception ex) {
            Toast.makeText(AppHelper.activity, "Error while loading buoy details.", Toast.LENGTH_SHORT).show();

            String err = "loading buoy details: " + GeoUtils.stackTraceToString(ex);
            Logger.logError(err);
        }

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
