/*
 * Shows one weather alert, found by the "pos" extra as an index into AlertHolder.alerts, and logs
 * a screen view when analytics is enabled. onCreate reads the alert and then populateViews fills
 * the text fields. It picks the icon and background colour from the alert's severity. A 99 result
 * from a child screen is passed back up.
 */
package com.talronix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.buoy.Alert;
import app.buoy.AlertHolder;
import app.buoy.AppConfig;

public class WxAlertDetailActivity extends Activity {
	Alert alert;
	private FirebaseAnalytics analytics;
	
	void populateViews() {
		((TextView) findViewById(R.id.activity_alert_detail_severity)).setText(alert.severity);
		((TextView) findViewById(R.id.activity_alert_detail_headline)).setText(alert.headline);
		((TextView) findViewById(R.id.activity_alert_detail_area)).setText(alert.area);
		((TextView) findViewById(R.id.activity_alert_detail_event)).setText(alert.event);
				
		// With no description, the label and text are both hidden instead of showing an empty
		// section.
		String description = alert.description;
		if (description == null || description.isEmpty()) {
			findViewById(R.id.activity_alert_detail_description_label).setVisibility(View.GONE);
			findViewById(R.id.activity_alert_detail_description).setVisibility(View.GONE);
		} else {
			((TextView) findViewById(R.id.activity_alert_detail_description)).setText(alert.description);
		}
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_alert_detail_layout);
		ImageView exclImage = (ImageView) findViewById(R.id.activity_alert_detail_exclamation_icon);
		
		// matches treats the string resource as a regular expression and needs the whole severity
		// string to match. Any severity that matches neither resource gets the neutral icon and
		// colour.
		if (alert.severity.matches(getString(R.string.alert_severity_severe))) {
			exclImage.setImageResource(R.drawable.ic_error_24dp_white);
			layout.setBackgroundResource(R.drawable.alert_severe_color);
		} else if (alert.severity.matches(getString(R.string.alert_severity_moderate))) {
			exclImage.setImageResource(R.drawable.ic_warning_24dp_white);
			layout.setBackgroundResource(R.drawable.alert_moderate_color);
		} else {
			exclImage.setImageResource(R.drawable.ic_error_outline_24dp_white);
			layout.setBackgroundResource(R.drawable.alert_none_color);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Passing 99 on with setResult lets WxAlertActivity close too.
		if (resultCode == 99) {
			setResult(resultCode);
			finish();
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_weather_alert_detail);
        
        if (AppConfig.analyticsEnabled) {
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxAlertDetailActivity");
			analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
		}
        
        // The extras must hold "pos". The index must still be valid in the list the row was tapped
        // from.
        Bundle bundle = getIntent().getExtras();
        alert = (Alert) AlertHolder.alerts.get(bundle.getInt("pos"));
        populateViews();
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
