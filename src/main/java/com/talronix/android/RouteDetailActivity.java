/*
 * Shows the current route's legs and total distance from the static state in RouteManager.
 * onCreate logs a screen-view event when analytics are enabled and builds the view once through
 * updateRouteView. clearRoute empties the route, redraws and writes the cleared route to
 * SettingsStore at once.
 */
package com.talronix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import app.buoy.AppConfig;
import app.buoy.LegAdapter;
import app.buoy.RouteManager;
import app.buoy.SettingsStore;

public class RouteDetailActivity extends Activity {

    private FirebaseAnalytics analytics;
    ListView routeList;

    /**
     * With no legs, shows the empty-route layout and hides the detail and legends image. Otherwise
     * formats the total with two decimals, so 3.5 becomes "Total Distance: 3.50 NM", and binds a
     * LegAdapter over RouteManager.legs.
     */
    public void updateRouteView() {
        if (RouteManager.legs.size() == 0) {
            findViewById(R.id.no_route_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.route_detail).setVisibility(View.GONE);
            findViewById(R.id.route_legends_image).setVisibility(View.GONE);
        }
        else {
            NumberFormat fmt = new DecimalFormat("0.00");
            TextView view = findViewById(R.id.total_distance);
            view.setText(String.format("Total Distance: %s NM",
                    fmt.format(RouteManager.totalDistance())));

            LegAdapter legAdapter = new LegAdapter(this, R.layout.leg_info_row, RouteManager.legs);
            routeList = findViewById(R.id.route_list);
            routeList.setAdapter(legAdapter);
        }
    }

    /**
     * Order matters: clearing first makes the redraw show the empty layout and makes saveRoute
     * describe the empty route, which saveSettings then persists right away.
     */
    public void clearRoute(View view) {
        RouteManager.clearRoute();
        updateRouteView();
        SettingsStore.route = RouteManager.saveRoute();
        SettingsStore.saveSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 99 from a child screen closes this one too, whatever the request code.
        if (resultCode == 99)
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_route_detail);

        if (AppConfig.analyticsEnabled) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "RouteDetailActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }
        updateRouteView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
