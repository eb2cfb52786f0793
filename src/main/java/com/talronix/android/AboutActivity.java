package com.talronix.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.buoy.AppConfig;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AboutActivity extends Activity {
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        this.setContentView(R.layout.activity_about);

        // Reports a new RuntimeException to Sentry each time onCreate runs, whether or not
        // analytics are enabled.
        Sentry.captureException(new RuntimeException("This app uses Sentry! :)"));
        
        if (AppConfig.analyticsEnabled) {
	        Bundle bundle = new Bundle();
	        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
	        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "AboutActivity");
	        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }

        
        ImageView logo = (ImageView)this.findViewById(R.id.logoImg);
        logo.setImageResource(R.drawable.logo_medium);
        logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                 // Result code 99 is what the launching activity receives in onActivityResult when
                 // the user leaves through the logo.
                 setResult(99);
                 finish();
            }
        });
        
        TextView versionText = (TextView)this.findViewById(R.id.versionText);
        versionText.setText("Version: " + AppHelper.versionName);
        TextView copyrightText = (TextView)this.findViewById(R.id.copyrightText);
        // The year comes from the device clock, formatted in the default locale, so the line
        // always shows the current year.
        copyrightText.setText("© Copyright Anchorlight " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date()));
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
