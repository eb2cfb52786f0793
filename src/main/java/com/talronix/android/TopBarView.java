/*
 * A top bar that inflates its layout into itself and wires two buttons. Back finishes the host
 * activity, and settings opens SettingsActivity for a result. Both listeners cast getContext() to
 * Activity, so the view must live in an activity.
 */
package com.talronix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

public class TopBarView extends RelativeLayout {
	LayoutInflater inflater;
	
	private OnClickListener backClickListener = new OnClickListener() {
		public void onClick(View v) {
			((Activity)getContext()).finish();		
		}
	};
	
	private OnClickListener settingsClickListener = new OnClickListener() {
		public void onClick(View v) {
			((Activity)getContext()).startActivityForResult(new Intent(getContext(), SettingsActivity.class), 0);
		}
	};
	
	public TopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		setup();
	}
	
	public void setup() {
		// attachToRoot set to true adds the layout's children directly to this view.
		inflater.inflate(R.layout.fragment_top_bar, this, true);
		findViewById(R.id.fragment_top_bar_back).setOnClickListener(backClickListener);
		findViewById(R.id.fragment_top_bar_settings).setOnClickListener(settingsClickListener);
	}
}
