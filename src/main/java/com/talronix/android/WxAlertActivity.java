/*
 * Shows the weather alerts in AlertHolder.alerts as a list and logs a screen view when analytics
 * is enabled. Tapping a row opens the detail screen with that row's index as the "pos" extra. A 99
 * result from the detail screen closes this list.
 */
package com.talronix.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.buoy.AlertHolder;
import app.buoy.AppConfig;
import app.buoy.WeatherListAdapter;

public class WxAlertActivity extends Activity implements AdapterView.OnItemClickListener {
	ListView alertList;
	private FirebaseAnalytics analytics;
	
	void setupList() {
		// The adapter reads the shared alert list. The detail screen reads the same list by index,
		// so the two must stay in step.
		WeatherListAdapter arrayAdapter = new WeatherListAdapter(this, R.layout.weather_list_item, AlertHolder.alerts);
		alertList = (ListView) findViewById(R.id.activity_weather_alert_list);
		alertList.setAdapter(arrayAdapter);
		alertList.setOnItemClickListener(this);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Closes on 99 without calling setResult, so this screen's own caller gets the default
		// cancelled result.
		if (resultCode == 99) {
			finish();
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        setContentView(R.layout.activity_weather_alert);
        
        if (AppConfig.analyticsEnabled) {
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WxAlertActivity");
			analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
		}
        
        setupList();
    }
	
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		Intent intent = new Intent(this, WxAlertDetailActivity.class);
		// The position is an index into AlertHolder.alerts, which WxAlertDetailActivity reads
		// back.
		intent.putExtra("pos", position);
		startActivityForResult(intent, 0);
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
