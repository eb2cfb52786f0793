/*
 * Shows the map options screen and keeps it in step with the static fields of SettingsStore.
 * onCreate reads those fields once to highlight the chosen layer tile, check one radio button of
 * each pair and set the opacity bar. Each click handler takes the clicked View, writes the new
 * value back to SettingsStore and at once pushes it to the map through MapController and the
 * marker managers. Nothing reaches storage until onPause calls SettingsStore.saveSettings, and the
 * layer tiles act as a single choice.
 */
package com.talronix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.buoy.AlertHolder;
import app.buoy.AlertManager;
import app.buoy.AppConfig;
import app.buoy.BuoyManager;
import app.buoy.ObstructionManager;
import app.buoy.RouteManager;
import app.buoy.SettingsStore;

public class MapOptionsActivity extends Activity {

    /**
     * Set in onCreate and used there only to log a screen-view event when
     * AppConfig.analyticsEnabled is true.
     */
    private FirebaseAnalytics analytics;

    /**
     * Maps a layer tile's view id to the name kept in SettingsStore.layer. Any id not listed,
     * R.id.enc included, falls through to the ENC name, which depends on
     * SettingsStore.useEncMetric: true gives "enc", false gives "enc_feet".
     */
    private String layerNameForId(int resourceId) {
        switch (resourceId) {
            case R.id.bsb:              return "bsb";
            case R.id.bsb2:             return "bsb2";
            case R.id.bsb5:             return "bsb5";
            case R.id.bsb3:             return "bsb3";
            case R.id.bsb4:             return "bsb4";
            case R.id.can_enc:          return "can_enc";
            case R.id.surface_temp:     return "surfacetemp";
            case R.id.wave_height:      return "waveheight";
            case R.id.wind_gust:        return "windgust";
            case R.id.wind_speed:       return "windspeed";
            case R.id.radar:            return "wxradar";
            case R.id.water_temp:       return "watersurfacetemp";
        }
        return SettingsStore.useEncMetric ? "enc" : "enc_feet";
    }

    /**
     * Inverse of layerNameForId, used to find the tile to highlight when the screen opens. Both
     * ENC names map back to the one R.id.enc tile, and any unknown name also falls back to
     * R.id.enc, so an unexpected stored name still highlights a tile.
     */
    private int idForLayerName(String layerName) {
        switch (layerName) {
            case "enc":
            case "enc_feet":    return R.id.enc;
            case "bsb":         return R.id.bsb;
            case "bsb2":        return R.id.bsb2;
            case "bsb3":        return R.id.bsb3;
            case "bsb4":        return R.id.bsb4;
            case "bsb5":        return R.id.bsb5;
            case "can_enc":     return R.id.can_enc;
            case "wxradar":     return R.id.radar;
            case "windspeed":   return R.id.wind_speed;
            case "windgust":    return R.id.wind_gust;
            case "waveheight":  return R.id.wave_height;
            case "surfacetemp": return R.id.surface_temp;
            case "watersurfacetemp": return R.id.water_temp;
        }
        return R.id.enc;
    }

    /**
     * Picks the radio button for the stored SettingsStore.mapType: 1 to 4 map to normal,
     * satellite, terrain and survey in that order, and any other value checks normal_type.
     * onMapTypeClick writes the same numbers back.
     */
    private int mapTypeButtonId(int mapSettingType) {
        int mapTypeId = R.id.normal_type;
        switch (mapSettingType) {
            case 1: mapTypeId = R.id.normal_type; break;
            case 2: mapTypeId = R.id.satellite_type; break;
            case 3: mapTypeId = R.id.terrain_type; break;
            case 4: mapTypeId = R.id.survey_type; break;
        }
        return mapTypeId;
    }

    /**
     * The clicked view must be a RelativeLayout whose first child is the ImageButton holding the
     * selected state, since the casts and getChildAt(0) assume that structure. Toggling that state
     * decides whether the tile's layer becomes active or the active layer is cleared.
     */
    public void mapLayerClicked(View view) {
        int clickedTileId = view.getId();
        RelativeLayout layerLayout = (RelativeLayout)view;
        ImageButton layerButton = (ImageButton)layerLayout.getChildAt(0);
        layerButton.setSelected(!layerButton.isSelected());

        if (layerButton.isSelected()) {
            view.setBackgroundResource(R.drawable.layer_selected);

            // Kept before SettingsStore.layer is overwritten so the check below can tell when the
            // user leaves bsb4. Example: bsb4 then bsb gives oldLayer "bsb4" and new layer "bsb",
            // so waypoints reload; bsb then bsb2 reloads nothing.
            String oldLayer = SettingsStore.layer;
            SettingsStore.layer = layerNameForId(view.getId());

            // Reload the waypoints when switching to or away from the bsb4 chart.
            if (SettingsStore.layer.equals("bsb4")) {
                RouteManager.reloadWaypoints();
            }
            else if (oldLayer.equals("bsb4") && !SettingsStore.layer.equals(oldLayer)) {
                RouteManager.reloadWaypoints();
            }

            MapController.fetchLayers(SettingsStore.layer, true);

            // Starts the update timer only when none exists, so repeated layer choices do not
            // start a second one.
            if (MapController.updateTimer == null)
                MapController.startUpdateTimer();

            // The legend panel is refilled for the new layer only when legends are on; otherwise
            // it is left untouched.
            if (SettingsStore.showLegends) {
                MapController.updateInfoPanel(SettingsStore.layer);
            }
        }
        else {
            view.setBackgroundResource(R.drawable.layer_unselected);

            // An empty string means no active layer; onCreate and the opacity handlers test for
            // empty before highlighting a tile or rebuilding overlays.
            SettingsStore.layer = "";
            MapController.hideInfoPanel();
            MapController.clearTileOverlays();
            MapController.stopUpdateTimer(); }

        // Now make sure all other selected layers are a clean state.
        GridLayout layerGrid = findViewById(R.id.map_layers_view);

        // Clears the selected state and background of every other tile, so at most one tile looks
        // selected and it matches SettingsStore.layer. Children that are not RelativeLayout are
        // skipped, and the clicked tile is skipped by id so its fresh toggle is not undone.
        for(int i = 0; i < layerGrid.getChildCount(); i++) {
            View v = layerGrid.getChildAt(i);
            if (RelativeLayout.class.isInstance(v) ) {
                RelativeLayout layerBox = (RelativeLayout)v;
                ImageButton layerSelButton = (ImageButton)layerBox.getChildAt(0);

                int tileId = layerBox.getId();
                if (tileId == clickedTileId)
                    continue;

                if (layerSelButton.isSelected()) {
                    layerSelButton.setSelected(false);
                    layerBox.setBackgroundResource(R.drawable.layer_unselected);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child screen that returns result code 99 closes this screen too, whatever the request
        // code; other results are ignored.
        if (resultCode == 99)
            finish();
    }

    /**
     * Shared by both buttons of the tilt pair; the clicked id picks the mode. auto_tilt_map sets
     * tilt 80 and zoom 18 on MapController, and the other button sets tilt 0 and zoom 14.
     */
    public void onAutoTiltMapClick(View view) {
        SettingsStore.autoTiltMap = (view.getId() == R.id.auto_tilt_map);
        if (SettingsStore.autoTiltMap == true) {
            MapController.tilt = 80;
            MapController.zoomLevel = 18;
        }
        else {
            MapController.tilt = 0;
            MapController.zoomLevel = 14;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_map_options);

        if (AppConfig.analyticsEnabled) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "MapOptionsActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
        }

        // Selected map layer
        String selLayer = SettingsStore.layer;
        // A null or empty layer means none is active, so no tile is highlighted; otherwise the
        // tile from idForLayerName gets the same background and button state mapLayerClicked would
        // give it.
        if (selLayer != null && !selLayer.isEmpty()) {
            int layerId = idForLayerName(SettingsStore.layer);
            RelativeLayout layerLayout = findViewById(layerId);
            ImageButton layerButton = (ImageButton)layerLayout.getChildAt(0);
            layerLayout.setBackgroundResource(R.drawable.layer_selected);
            layerButton.setSelected(true);
        }

        // Selected map type
        int mapTypeId = mapTypeButtonId(SettingsStore.mapType);
        // From here each block checks exactly one button of its group from the stored value, so
        // the screen opens showing the current settings.
        RadioButton radioButton = findViewById(mapTypeId);
        radioButton.setChecked(true);

        // Map legend on or off
        if (SettingsStore.showLegends) {
            radioButton = findViewById(R.id.legends_enabled);
            radioButton.setChecked(true);
        }
        else {
            radioButton = findViewById(R.id.legends_disabled);
            radioButton.setChecked(true);
        }

        // Show zoom controls
        if (SettingsStore.showZoomControls) {
            radioButton = findViewById(R.id.zoom_control_enabled);
            radioButton.setChecked(true);
        }
        else {
            radioButton = findViewById(R.id.zoom_control_disabled);
            radioButton.setChecked(true);
        }

        // Automatically tilt the map
        if (SettingsStore.autoTiltMap) {
            radioButton = findViewById(R.id.auto_tilt_map);
            radioButton.setChecked(true);
        }
        else {
            radioButton = findViewById(R.id.auto_north_map);
            radioButton.setChecked(true);
        }

        // Automatically keep the map north up
        if (SettingsStore.keepMapNorthUp) {
            radioButton = findViewById(R.id.keep_north_up_enabled);
            radioButton.setChecked(true);
        }
        else {
            radioButton = findViewById(R.id.keep_north_up_disabled);
            radioButton.setChecked(true);
        }

        // Dashboard shown or not
        if (SettingsStore.showDash) {
            radioButton = findViewById(R.id.toggle_dash_on);
            radioButton.setChecked(true);
        }
        else {
            radioButton = findViewById(R.id.toggle_dash_off);
            radioButton.setChecked(true);
        }

        // Opacity seek control
        final SeekBar seekBar = findViewById(R.id.opacity_seek_bar);
        // The bar is set before the listener is attached, so restoring it neither clamps nor
        // rebuilds overlays; the label is therefore set by hand.
        seekBar.setProgress(SettingsStore.layerOpacity);
        final TextView progressLabel = findViewById(R.id.opacity_value);
        progressLabel.setText(String.valueOf(SettingsStore.layerOpacity) + "%");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Starts at the shown value, so a release without any change in progress keeps it.
            int progress = seekBar.getProgress();
            // Floor applied on release: any lower value is raised to it. Example: dragging to 10
            // stores 25 in SettingsStore.layerOpacity and moves the bar back to 25.
            int minProgress = 25;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Runs for user drags and for setProgress calls alike, since fromUser is not
                // checked, so the label can briefly show a value below the floor during a drag.
                progress = progressValue;
                progressLabel.setText(String.valueOf(progress) + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is saved only on release, not during the drag, so overlays are rebuilt
                // once per gesture instead of on every step.
                if (progress < minProgress) progress = minProgress;
                SettingsStore.layerOpacity = progress;
                // When the value was clamped, this setProgress fires onProgressChanged, which
                // relabels the bar with the floor.
                seekBar.setProgress(progress);

                // Overlays are rebuilt only when a layer is active; with none, the opacity is just
                // stored for later.
                if (SettingsStore.layer != null && SettingsStore.layer.isEmpty() == false) {
                    MapController.rebuildTileOverlays();
                }
            }
        });

        // Enable Wx Observations
        if (SettingsStore.wxobsEnabled) {
            radioButton = findViewById(R.id.enable_wx_observations);
            radioButton.setChecked(true);
        }
        else {
            radioButton = findViewById(R.id.disable_wx_observations);
            radioButton.setChecked(true);
        }

        // Show buoy markers
        if (SettingsStore.showBuoys) {
            radioButton = findViewById(R.id.show_buoys);
            radioButton.setChecked(true);
        }
        else {
            radioButton = findViewById(R.id.hide_buoys);
            radioButton.setChecked(true);
        }

        // Show Obstruction Markers
        if (SettingsStore.showObstructions) {
            radioButton = findViewById(R.id.show_obstructions);
            radioButton.setChecked(true);
        }
        else {
            radioButton = findViewById(R.id.hide_obstructions);
            radioButton.setChecked(true);
        }

        // Show/Hide Boat Markers
        if (SettingsStore.showBoats) {
            radioButton = findViewById(R.id.show_boats);
            radioButton.setChecked(true);
        }
        else {
            radioButton = findViewById(R.id.hide_boats);
            radioButton.setChecked(true);
        }
    }

    /**
     * Shared by the show and hide buttons; the clicked id sets SettingsStore.showBoats. Turning on
     * fetches markers around the camera target only at zoom 6 or closer, so at zoom 5.5 the flag
     * is set but nothing loads; turning off clears markers at any zoom.
     */
    public void onEnableBoatsClick(View view) {
        SettingsStore.showBoats = (view.getId() == R.id.show_boats);
        if (SettingsStore.showBoats == true) {
            CameraPosition mapPosition = MapController.cameraPosition;
            if (mapPosition.zoom >= 6.0F) {
                UserLocationManager.updateMarkers(mapPosition.target.latitude,
                        mapPosition.target.longitude, true);
            }
        }
        else {
            UserLocationManager.clearMarkers();
        }
    }

    /**
     * Turning observations on shows the loading and weather views on the screen held by
     * AppHelper.activity, not on this layout, then requests observations and alerts at the camera
     * target. Turning off hides those views, drops the cached observation data and clears each
     * alert list that is not null.
     */
    public void onEnableWxClick(View view) {
        SettingsStore.wxobsEnabled = (view.getId() == R.id.enable_wx_observations);

        if (SettingsStore.wxobsEnabled == true) {
            AppHelper.activity.findViewById(R.id.dashboard_loading).setVisibility(View.VISIBLE);
            AppHelper.activity.findViewById(R.id.weather_condition).setVisibility(View.VISIBLE);
            LatLng pos = MapController.cameraPosition.target;
            WxObsManager.checkForObs(pos.latitude, pos.longitude, true);
            AlertManager.checkAlerts(pos.latitude, pos.longitude, true);
        }
        else {
            AppHelper.activity.findViewById(R.id.dashboard_loading).setVisibility(View.GONE);
            AppHelper.activity.findViewById(R.id.weather_condition).setVisibility(View.GONE);
            WxObsManager.obsData = null;
            if (AlertManager.alerts != null)
                AlertManager.alerts.clear();
            if (AlertHolder.alerts != null)
                AlertHolder.alerts.clear();
        }
    }

    /**
     * Only a button that reports itself checked writes a value, and an unknown checked id stores
     * 1. The stored value, changed or not, is then applied to MapController.map.
     */
    public void onMapTypeClick(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.normal_type:
                if (checked) SettingsStore.mapType = 1;
                break;

            case R.id.satellite_type:
                if (checked) SettingsStore.mapType = 2;
                break;

            case R.id.terrain_type:
                if (checked) SettingsStore.mapType = 3;
                break;

            case R.id.survey_type:
                if (checked) SettingsStore.mapType = 4;
                break;

            default: if (checked) SettingsStore.mapType = 1;
                break;
        }

        MapController.map.setMapType(SettingsStore.mapType);
    }

    /**
     * Only stores the flag; nothing on the map changes here.
     */
    public void onNorthUpClick(View view) {
        SettingsStore.keepMapNorthUp = (view.getId() == R.id.keep_north_up_enabled);
    }

    /**
     * Clicking the percent label resets opacity to 100. setProgress fires onProgressChanged when
     * the value changes, updating the label and the listener's tracked value; the release clamp
     * does not run because no touch ends.
     */
    public void onOpacityValueClick(View view) {
        SettingsStore.layerOpacity = 100;
        SeekBar seekBar = findViewById(R.id.opacity_seek_bar);
        seekBar.setProgress(SettingsStore.layerOpacity);

        if (SettingsStore.layer != null && SettingsStore.layer.isEmpty() == false) {
            MapController.rebuildTileOverlays();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Persists every change made on this screen, since the click handlers only update the
        // static fields.
        SettingsStore.saveSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The request code 0 is never checked; onActivityResult looks only at the result code.
     */
    public void onSettingsClick(View view) {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Same zoom rule as onEnableBoatsClick: buoy markers load only at zoom 6 or closer, and
     * turning off clears them at any zoom.
     */
    public void onShowBuoysClick(View view) {
        SettingsStore.showBuoys = view.getId() == R.id.show_buoys;
        if (SettingsStore.showBuoys == true) {
            CameraPosition mapPosition = MapController.cameraPosition;
            if (mapPosition.zoom >= 6.0F) {
                BuoyManager.updateMarkers(mapPosition.target.latitude, mapPosition.target.longitude, true);
            }
        }
        else
            BuoyManager.clearMarkers();
    }

    /**
     * Turning legends on both shows the panel and fills it for the current layer, which may be the
     * empty string when no layer is active.
     */
    public void onShowLegendsClick(View view) {
        SettingsStore.showLegends = (view.getId() == R.id.legends_enabled);
        if (SettingsStore.showLegends == true) {
            MapController.showInfoPanel();
            MapController.updateInfoPanel(SettingsStore.layer);
        }
        else
            MapController.hideInfoPanel();
    }

    /**
     * Obstruction markers follow the same zoom-6 rule as boats and buoys; turning off clears them
     * regardless of zoom.
     */
    public void onShowObstructionsClick(View view) {
        SettingsStore.showObstructions = view.getId() == R.id.show_obstructions;
        if (SettingsStore.showObstructions == true) {
            CameraPosition mapPosition = MapController.cameraPosition;
            if (mapPosition.zoom >= 6.0F) {
                ObstructionManager.refresh(mapPosition.target.latitude, mapPosition.target.longitude, true);
            }
        }
        else
            ObstructionManager.clearMarkers();
    }

    /**
     * Changes the zoom controls group on the screen held by AppHelper.activity rather than on this
     * layout.
     */
    public void onShowZoomControlClick(View view) {
        SettingsStore.showZoomControls = (view.getId() == R.id.zoom_control_enabled);
        if (SettingsStore.showZoomControls == true) {
            AppHelper.activity.findViewById(R.id.zoomControlsGroup).setVisibility(View.VISIBLE);
        }
        else
            AppHelper.activity.findViewById(R.id.zoomControlsGroup).setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The flag and the bottom panel change together, so the panel matches SettingsStore.showDash
     * right after the click.
     */
    public void onToggleDashClick(View view) {
        SettingsStore.showDash = view.getId() == R.id.toggle_dash_on;

        if (SettingsStore.showDash == true) {
            MapController.showBottomPanel();
        }
        else {
            MapController.hideBottomPanel();
        }
    }
}
