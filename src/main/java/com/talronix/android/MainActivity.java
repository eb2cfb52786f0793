/*
 * Main map screen, built around shared static state in SettingsStore, MapController and AppHelper.
 * onCreate loads the layout and runs initViews only when every permission is already granted.
 * Otherwise onRequestPermissionsResult calls initViews later. initViews wires the views and the
 * compass sensor listener, logs analytics, shows the network or GPS prompts, the agreement overlay
 * and the consent form, restores travel mode and schedules map setup. Once AppHelper.activity is
 * set, onResume starts location updates, the timer and the sensors through registerSensors, and
 * onPause stops them and saves the route and settings. The remaining methods are click handlers
 * for the buttons and overlays.
 */
package com.talronix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.buoy.AdLoader;
import app.buoy.AlertHolder;
import app.buoy.AlertManager;
import app.buoy.AppConfig;
import app.buoy.GeoUtils;
import app.buoy.Logger;
import app.buoy.RouteManager;
import app.buoy.SettingsStore;

import consent.ConsentDialog;
import consent.ConsentError;
import consent.ConsentParams;
import consent.ConsentPlatform;
import consent.ConsentState;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends Activity {
    /**
     * Dashboard views looked up in initViews; they stay null until that runs.
     */
    public TextView headingText;
    public TextView coordinatesText;
    public TextView dateText;
    public TextView degreesText;
    public ImageView compassImage;

    /**
     * Set in initViews inside a try. If setup throws before orientationListener is assigned, it
     * stays null, and registerSensors and onPause skip sensor registration.
     */
    public SensorManager sensorManager;
    public SensorEventListener orientationListener;
    public Sensor accelerometer;
    public Sensor magnetometer;
    /**
     * Latest raw readings copied in from each sensor. The flags record whether each sensor has
     * reported at least once, because the heading can only be computed from both.
     */
    public float[] accelValues = new float[3];
    public float[] magValues = new float[3];
    public boolean hasAccelValues = false;
    public boolean hasMagValues = false;
    /**
     * Reused buffers: a 3x3 rotation matrix in row order, and azimuth, pitch and roll in radians.
     */
    public float[] rotationMatrix = new float[9];
    public float[] orientationAngles = new float[3];
    /**
     * Last heading shown, in degrees within [0, 360); the next compass animation starts from it.
     */
    public float currentHeading = 0.0f;

    /**
     * 0 means free and 1 means an update is being drawn. It is static, so every instance shares
     * it.
     */
    static AtomicInteger rotationLock = new AtomicInteger(0);
    /**
     * Time of the last drawn rotation; null until the first one.
     */
    static Date lastRotationTime;

    private FirebaseAnalytics analytics;
    private ConsentDialog consentForm;
    private ConsentState consentInfo;

    /**
     * Collects each entry of AppHelper.permissions that is not granted. If any are missing, it
     * requests only those with request code 1, which onRequestPermissionsResult handles, and
     * returns false. It returns true only when nothing is missing, which includes an empty
     * permission list.
     */
    public boolean hasPermissions(){
        ArrayList<String> needed = new ArrayList<>();
        for(String permission : AppHelper.permissions) {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager
                    .PERMISSION_GRANTED) {
                needed.add(permission);
            }
        }
        // The request is asynchronous: false here only means that a request is pending.
        if(needed.size() > 0) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[needed.size()]), 1);
            return false;
        }
        return true;
    }

    /**
     * One-time screen setup, reached from onCreate or after permissions are granted. It runs after
     * setContentView and after the analytics field is set in onCreate.
     */
    public void initViews() {
        headingText = findViewById(R.id.headingText);
        coordinatesText = findViewById(R.id.coordinatesText);
        dateText = findViewById(R.id.dateText);
        degreesText = findViewById(R.id.degreesText);
        compassImage = findViewById(R.id.imageView1);

        // A sensor failure is only logged, so the rest of the setup still runs without a compass.
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            // getDefaultSensor returns null when the device has no such sensor. That sensor then
            // never matches an event, so its has flag stays false and no heading is drawn.
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            orientationListener = new SensorEventListener() {
                public void onAccuracyChanged(Sensor sensor, int accuracy) {}
                public void onSensorChanged(SensorEvent event) {
                    // Identity comparison with the stored sensors decides which buffer an event
                    // fills.
                    if (event.sensor == accelerometer) {
                        System.arraycopy(event.values, 0, accelValues, 0, event.values.length);
                        hasAccelValues = true;
                    } else if (event.sensor == magnetometer) {
                        System.arraycopy(event.values, 0, magValues, 0, event.values.length);
                        hasMagValues = true;
                    }

                    // No heading is drawn until both sensors have reported at least once.
                    if (hasAccelValues && hasMagValues) {
                        // Atomically takes the lock from 0 to 1. If another update already holds
                        // it, this event is dropped instead of waiting.
                        if (!rotationLock.compareAndSet(0, 1)) {
                            return;
                        }

                        // Throttles drawing to one rotation per 500 ms. For a last rotation at
                        // t=1000 ms, an event at 1300 gives compareDate 800, which is before 1000,
                        // so it is skipped and the lock released. An event at 1600 gives 1100 and
                        // proceeds.
                        Date compareDate = new Date();
                        compareDate.setTime(compareDate.getTime() - 500);
                        if (lastRotationTime != null && compareDate.before(lastRotationTime)) {
                            rotationLock.compareAndSet(1, 0);
                            return;
                        }

                        // Builds the device rotation from gravity and the magnetic field, remaps
                        // it with the X and Z axes, and reads the orientation;
                        // orientationAngles[0] is the azimuth in radians.
                        SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);
                        SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
                        SensorManager.getOrientation(rotationMatrix, orientationAngles);
                        // Adding 360 and taking the remainder maps the azimuth from (-180, 180]
                        // into [0, 360). For example, -90 becomes 270 and 45 becomes 405, then 45.
                        float azimuth = (float) (Math.toDegrees(orientationAngles[0]) + 360);
                        azimuth = azimuth % 360;

                        // Chooses the end angle so the needle takes the short way across north.
                        // From 350 to 10, diff is 340, so the end is 370 and the needle turns 20
                        // degrees rather than 340 back. From 10 to 350, diff is -340, so the end
                        // is -10. A change such as 100 to 200 animates directly.
                        float diff = currentHeading - azimuth;
                        float endHeading = azimuth;
                        if (Math.abs(diff) >= 300) {
                            // Large jump across north: end a turn past 360 or below 0
                            if (diff > 0) {
                                endHeading = azimuth + 360;
                            } else {
                                endHeading = azimuth - 360;
                            }
                        }
                        // Rotates about the image centre over 250 ms. fillAfter keeps the image at
                        // the end angle, and 370 or -10 look the same as 10 and 350.
                        RotateAnimation animation = new RotateAnimation(currentHeading, endHeading, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        animation.setDuration(250);
                        animation.setFillAfter(true);
                        compassImage.startAnimation(animation);
                        // The normalised azimuth, not endHeading, is stored, so currentHeading
                        // stays within [0, 360) for the next comparison.
                        degreesText.setText(String.format("HDG: %d°", Math.round(azimuth)));
                        currentHeading = azimuth;

                        // The timestamp is set before the lock is released, so the next event sees
                        // it in the throttle check.
                        lastRotationTime = new Date();
                        rotationLock.compareAndSet(1, 0);
                    }
                }
            };

        } catch (Exception ex) {
            Logger.logEvent("Error initializing sensor :" + ex.getMessage());
        }

        // The AppHelper state used below, such as locationManager, isNetworkAvailable and
        // activity, is read only after this call.
        AppHelper.init(this);

        if (AppConfig.analyticsEnabled) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MainActivity");
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }

        // Read once and reused for the GPS prompt and for restoring travel mode.
        boolean gpsEnabled = AppHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        // A missing network takes precedence over the GPS prompt. The GPS prompt is shown at most
        // once ever, because isGpsPrompted is saved before the dialog opens.
        if (!AppHelper.isNetworkAvailable()) {
            showNoNetworkDialog();
        } else if (!SettingsStore.isGpsPrompted && !gpsEnabled) {
            SettingsStore.isGpsPrompted = true;
            SettingsStore.saveSettings();
            String prompt = "GPS locating is required for some features to work. Proceed to settings to enable high accuracy mode now?";
            showGpsDialog(prompt);
        }

        // The agreement overlay stays until OK is tapped. The button clears the flag both in
        // SettingsStore and in the default SharedPreferences under "s_showAgreement", using
        // commit, which writes at once, and then removes the view.
        if (SettingsStore.showAgreement) {
            final RelativeLayout agreementLayout = (RelativeLayout) findViewById(R.id.agreementRootLayout);
            LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View agreementView = mInflater.inflate(R.layout.view_agreement, agreementLayout, false);
            TextView policyAddrText = (TextView) agreementView.findViewById(R.id.privacyPolicyText);
            Linkify.addLinks(policyAddrText, Linkify.WEB_URLS);
            agreementLayout.addView(agreementView);
            View okButton = agreementView.findViewById(R.id.agreementOkButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SettingsStore.showAgreement = false;
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("s_showAgreement", false);
                    editor.commit();
                    agreementLayout.removeView(agreementView);
                }
            });
        }

        // Set tag for under age of consent. false means users are not under age of consent
        ConsentParams params = new ConsentParams.Builder().setUnderAgeOfConsent(false).build();

        // requestUpdate reports back through callbacks. The consent form is loaded only when the
        // platform says one is available, and a failure is only printed.
        consentInfo = ConsentPlatform.getState(this);
        consentInfo.requestUpdate(this, params,
                () -> {
                    if (consentInfo.isFormAvailable()) {
                        loadConsentForm();
                    }
                },
                requestError -> {
                    // Consent gathering failed.
                    System.out.println(requestError.getMessage());
                });

        // Restores travel mode from settings. If it was saved as on but GPS is now off, it is
        // switched off and saved, so it never stays on without GPS.
        RelativeLayout followMeButton = (RelativeLayout) findViewById(R.id.followMeButton);
        if (SettingsStore.followMe) {
            if (gpsEnabled) {
                ((ImageButton) followMeButton.getChildAt(0)).setSelected(SettingsStore.followMe);
                followMeButton.setBackgroundResource(R.drawable.followme_enabled);
                Toast.makeText(MainActivity.this, "Travel mode is ON", Toast.LENGTH_SHORT).show();
            } else {
                SettingsStore.followMe = false;
                SettingsStore.saveSettings();
            }
        }

        // Hides the weather-observation button when that feature is disabled in settings.
        if (!SettingsStore.wxobsEnabled) {
            AppHelper.activity.findViewById(R.id.wxObsBtn).setVisibility(View.GONE);
        }

        // Map setup is scheduled only while MapController.initTimer is null, so a second initViews
        // does not schedule it again.
        if (MapController.initTimer == null)
            MapController.scheduleInitMap();
    }

    /**
     * Counterpart of onPause, called from onResume and after permissions are granted.
     */
    public void registerSensors() {
        // Settings are reloaded first, so the showDash check below uses the stored value.
        SettingsStore.loadSettings();

        MapController.startLocationUpdates();
        MapController.startUpdateTimer();

        // Sensors are registered only when the dashboard is shown and the listener was created;
        // onPause unregisters under the same test.
        if (SettingsStore.showDash && this.orientationListener != null) {
            sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(orientationListener, magnetometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /**
     * Loads the consent dialog and keeps it in consentForm. It is presented only while the status
     * is REQUIRED, and after each dismissal this method runs again. So a fresh dialog is loaded
     * every time, but shown again only if consent is still required. Load errors are only printed.
     */
    public void loadConsentForm() {
        ConsentPlatform.loadDialog(this,
                new ConsentPlatform.DialogLoadListener() {
                    @Override
                    public void onDialogLoaded(final ConsentDialog consentForm) {
                        MainActivity.this.consentForm = consentForm;
                        // Status 2 presents the form; status 3 is reported as obtained
                        if (consentInfo.getStatus() == ConsentState.REQUIRED) {
                            // The dismissal callback runs whether or not consent was given;
                            // OBTAINED is only logged.
                            consentForm.present(MainActivity.this, formError -> {
                                if (consentInfo.getStatus() == ConsentState.OBTAINED) {
                                    System.out.println("onConsentFormDismissed > ConsentInformation.ConsentStatus.OBTAINED");
                                }
                                loadConsentForm();
                            });
                        }
                    }
                },
                new ConsentPlatform.DialogErrorListener() {
                    @Override
                    public void onDialogError(ConsentError formError) {
                        System.out.println(formError.getMessage());
                    }
                }
        );

    }

    /**
     * Offers the system location-source settings. "Not Now" just cancels, and nothing records the
     * answer here.
     */
    public void showGpsDialog(String prompt) {
        // Built on AppHelper.activity rather than this, so it needs AppHelper.activity to be set.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppHelper.activity);

        // Setting Dialog Title
        alertDialog.setTitle("Enable GPS Locating");
        // Setting Dialog Message
        alertDialog.setMessage(prompt);

        // On pressing Settings button
        alertDialog.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                AppHelper.activity.startActivity(intent);
            }
        });

        // on pressing cancel button
        alertDialog.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Blocking prompt when there is no network. It cannot be cancelled, so the user must either
     * open the wireless settings or exit, which finishes AppHelper.activity.
     */
    void showNoNetworkDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Anchorlight requires an internet connection. Please go to settings and enable your mobile network or Wi-Fi.")
                .setTitle("No Network Connection")
                .setCancelable(false)
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppHelper.activity.finish();
                    }
                });
        builder.create().show();
    }

    // UI handlers

    public void obsButtonClick(View view) {
        // Without weather-station data it shows a toast and opens nothing.
        if (WxObsManager.obsData == null) {
            Toast.makeText(MainActivity.this, "Weather Station data is currently unavailable.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The detail fragment replaces whatever occupies the adLayout container.
        AppHelper.replaceFragment(new ObsDetailFragment(), R.id.adLayout);
    }

    /**
     * Does nothing when there are no alerts. The alert list is handed over through the static
     * AlertHolder.alerts rather than the intent.
     */
    public void onClickAlert(View view) {
        Vector alerts = AlertManager.alerts;
        if (alerts != null && alerts.size() != 0) {
            AlertHolder.alerts = alerts;
            Intent intent;
            // Several alerts open the list screen. Exactly one opens its detail screen directly,
            // at position 0.
            if (alerts.size() > 1) {
                intent = new Intent(MainActivity.this, WxAlertActivity.class);
            } else {
                intent = new Intent(MainActivity.this, WxAlertDetailActivity.class);
                intent.putExtra("pos", 0);
            }

            startActivity(intent);
        }
    }

    /**
     * Android calls this only for configuration changes the activity handles itself, as declared
     * in its manifest, instead of being recreated; ads are reloaded to fit the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        AdLoader.reloadAds(this);
    }

    /**
     * Any failure in creation is logged with its message only, and the activity stays open.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Obtain the FirebaseAnalytics instance.
            analytics = FirebaseAnalytics.getInstance(this);

            // The layout must be set before initViews, because every view lookup there depends on
            // it.
            this.setContentView(R.layout.activity_main);

            // Ad SDK failures are caught separately, so they do not stop the permission check and
            // initViews.
            try {
                // Initialize the Google Mobile Ads SDK.
                MobileAds.initialize(this);
            } catch (Exception ex) {
                Logger.logError("Error MobileAds.initialize: " + GeoUtils.stackTraceToString(ex));
            }

            // With permissions missing, initViews is deferred until onRequestPermissionsResult
            // reports them all granted.
            if (hasPermissions()) {
                initViews();
            }
        } catch (Exception ex) {
            Logger.logError("Error MainActivity onCreate: " + ex.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Before any location updates or first centring, it only shows a toast. Otherwise it recentres
     * on MapController.location with bearing 0, keeping the tilt and a zoom of at least 11: zoom 8
     * becomes 11, and zoom 14 stays 14.
     */
    public void onLocateMeClick(View view) {
        if (!MapController.updatesRequested && !MapController.centeredOnFix) {
            Toast.makeText(MainActivity.this, "Locating position...", Toast.LENGTH_SHORT).show();
        } else {
            CameraPosition position = MapController.cameraPosition;
            position = new CameraPosition(new LatLng(MapController.location.getLatitude(), MapController.location.getLongitude()), position.zoom > 11 ? position.zoom : 11, position.tilt, 0f);
            MapController.map.move(CameraUpdateFactory.newCameraPosition(position));
        }

    }

    /**
     * Request code 0 is used for both the options and route-detail screens.
     */
    public void onOptionsBtnClick(View view) {
        // Show menu
        startActivityForResult(new Intent(this, MapOptionsActivity.class), 0);
    }

    /**
     * Counterpart of registerSensors; nothing runs until AppHelper.activity is set.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (AppHelper.activity != null) {
            MapController.stopLocationUpdates();
            MapController.stopUpdateTimer();

            // Uses the same condition as registerSensors, so only listeners that were registered
            // are removed.
            if (SettingsStore.showDash && this.orientationListener != null) {
                sensorManager.unregisterListener(orientationListener, accelerometer);
                sensorManager.unregisterListener(orientationListener, magnetometer);
            }

            // The current route is stored into settings before saveSettings, so it is persisted
            // with them.
            SettingsStore.route = RouteManager.saveRoute();
            SettingsStore.saveSettings();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * The rate button clears the reminder and opens the store page. The remind button sets the
     * reminder to now plus 7 days, which is 604,800,000 ms. Any other view clears it. All three
     * paths then remove the fragment in adLayout.
     */
    public void onRateAppClick(View view) {
        if (view.getId() == R.id.rateAppBtn) {
            SettingsStore.showRateAppDate = null;
            // NO_HISTORY keeps the store screen out of the back stack.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // If no app handles the market URI, startActivity throws, and the web page for the
            // same package is opened instead.
            try {
                startActivity(goToMarket);
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } else if (view.getId() == R.id.remindMeAppBtn) {
            Date laterDate = new Date();
            laterDate.setTime(laterDate.getTime() + TimeUnit.DAYS.toMillis(7));
            SettingsStore.showRateAppDate = laterDate;
        } else {
            SettingsStore.showRateAppDate = null;
        }

        AppHelper.removeFragment(R.id.adLayout);
    }

    /**
     * Handles request code 1 from hasPermissions. When all are granted, it runs initViews if
     * AppHelper.activity is still null, otherwise only registerSensors.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if(code == 1) {
            // Counts down one for each grant. For example, 3 requested with 2 granted leaves 1.
            int notGranted = perms.length;
            // An empty result array means the request was interrupted, so it is simply asked
            // again.
            if (results.length > 0) {
                for (int permResult : results) {
                    if (permResult == PackageManager.PERMISSION_GRANTED) {
                        notGranted--;
                    }
                }
            } else {
                hasPermissions();
                return;
            }
            if (notGranted == 0) {
                if (AppHelper.activity == null) {
                    initViews();
                } else {
                    registerSensors();
                }
            } else {
                // After "don't ask again" the system denies at once, so asking again would loop.
                for (int i = 0; i < perms.length; i++)
                    if (results[i] != PackageManager.PERMISSION_GRANTED
                            && !ActivityCompat.shouldShowRequestPermissionRationale(this, perms[i]))
                        return;
                // Asks again only when every denied permission may still be explained, and
                // hasPermissions requests only the ones still missing.
                hasPermissions();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Failures are logged with their message, and the screen stays up.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();

            // Skipped until initViews has set AppHelper.activity; on a first launch without
            // permissions, the grant handler starts the sensors instead.
            if (AppHelper.activity != null) {
                // If permissions were revoked meanwhile, this re-requests them and skips
                // registration until the result arrives.
                if (hasPermissions())
                    registerSensors();
                // For an ad-free subscriber, the ad container is emptied and hidden on every
                // resume.
                if (SettingsStore.subscribedAdFree.get()) {
                    FrameLayout adLayout = (FrameLayout) findViewById(R.id.adParent);
                    if (adLayout != null) {
                        adLayout.removeAllViews();
                        adLayout.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.logError("Error MainActivity onResume:" + ex.getMessage());
        }
    }

    public void onRouteDetailButtonClick(View view) {
        // Show Route Detail
        startActivityForResult(new Intent(this, RouteDetailActivity.class), 0);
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
     * A manual zoom clears MapController.firstFix before moving the camera one level;
     * onZoomOutClick does the same.
     */
    public void onZoomInClick(View view) {
        if (MapController.firstFix)  {
            MapController.firstFix = false;
        }

        MapController.map.move(CameraUpdateFactory.zoomIn());
    }

    public void onZoomOutClick(View view) {
        if (MapController.firstFix)  {
            MapController.firstFix = false;
        }

        MapController.map.move(CameraUpdateFactory.zoomOut());
    }

    public void removeFragment(View view) {
        AppHelper.removeFragment(R.id.adLayout);
    }
    /**
     * Pushes an existing reminder to now plus 7 days. A null date stays null, so dismissing never
     * creates a reminder.
     */
    public void removeRateAppFragment(View view) {
        if (SettingsStore.showRateAppDate != null) {
            Date laterDate = new Date();
            laterDate.setTime(laterDate.getTime() + TimeUnit.DAYS.toMillis(7));
            SettingsStore.showRateAppDate = laterDate;
        }

        AppHelper.removeFragment(R.id.adLayout);
    }
    /**
     * Turning travel mode on with GPS off only shows the GPS prompt and leaves everything
     * unchanged. Turning it off needs no GPS.
     */
    public void toggleFollowMe(View view) {
        // If travel mode button pressed
        if (!SettingsStore.followMe && !AppHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            String prompt = "GPS locating is required for the 'Travel Mode' feature. Proceed to settings to enable high accuracy mode now?";
            showGpsDialog(prompt);

            return;
        }

        // The view is expected to be the RelativeLayout button whose first child is the toggle
        // ImageButton.
        RelativeLayout followMeButton = (RelativeLayout) view;
        ImageButton toggleBtn = (ImageButton) followMeButton.getChildAt(0);

        // The button's selected state is flipped first and then decides which branch runs.
        toggleBtn.setSelected(!toggleBtn.isSelected());
        if (toggleBtn.isSelected()) {
            // Toggle is enabled
            // Zoom to current location

            CameraPosition position = new CameraPosition(new LatLng(MapController.location.getLatitude(), MapController.location.getLongitude()),
                    MapController.zoomLevel, MapController.tilt,
                    SettingsStore.keepMapNorthUp ? 0 : MapController.location.getBearing());
            // followMe becomes true only when the camera animation finishes or is stopped, so it
            // stays false while the camera is moving to the location.
            MapController.map.animate(CameraUpdateFactory.newCameraPosition(position), new GoogleMap.AnimationCallback() {
                @Override
                public void onStopped() {
                    SettingsStore.followMe = true;
                }

                @Override
                public void onDone() {
                    SettingsStore.followMe = true;
                }
            });
            view.setBackgroundResource(R.drawable.followme_enabled);
            Toast.makeText(MainActivity.this, "Travel mode is now ON", Toast.LENGTH_SHORT).show();
        } else {
            // Switching off takes effect at once, without any camera move.
            SettingsStore.followMe = false;
            view.setBackgroundResource(R.drawable.followme_disabled);
            Toast.makeText(MainActivity.this, "Travel mode is now OFF", Toast.LENGTH_SHORT).show();
        }

        SettingsStore.saveSettings();
    }

    /**
     * Flips the legend panel between VISIBLE and GONE; an INVISIBLE panel counts as hidden and
     * becomes VISIBLE.
     */
    public void toggleLegends(View v) {
        RelativeLayout legendsFrame = (RelativeLayout) findViewById(R.id.legendsFrame);
        if (legendsFrame.getVisibility() == View.VISIBLE) {
            legendsFrame.setVisibility(View.GONE);
        } else {
            legendsFrame.setVisibility(View.VISIBLE);
        }
    }
}
