/*
 * Settings screen that reads and writes SettingsStore: unit choices, location sharing, the boat
 * name, and the ad-free subscription state. onCreate fills the controls from SettingsStore. If the
 * user is not subscribed, it also registers a billing listener. That listener caches product
 * details for onRemoveAdsClick and updates the status views when purchases change. onResume
 * re-reads the GPS provider state and reloads purchases, and onPause saves all settings. Result
 * code 99 means "close": the top-bar close button returns it, and onActivityResult passes it on
 * from a child screen.
 */
package com.talronix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.ProductDetails;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.buoy.AppConfig;
import app.buoy.SettingsStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsActivity extends Activity {
	private FirebaseAnalytics analytics;
	/**
	 * Holds the map built in onProductDetails. It stays null until that callback runs, which
	 * onRemoveAdsClick checks for.
	 */
	private AtomicReference purchases = new AtomicReference();
	private EditText boatNameField;

	/**
	 * Uses boatNameField's window token, so onCreate must have assigned the field first.
	 */
	private void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(boatNameField.getWindowToken(), 0);
	}
	
	private void saveBoatName() {
		// Trims the text and collapses each run of whitespace into one space. For example, "  Sea
		// Breeze " becomes "Sea Breeze".
		String newTagName = boatNameField.getText().toString().trim().replaceAll("\\s+", " ");
		// Writing the text back shows the user the normalised name.
		boatNameField.setText(newTagName);
		boatNameField.setCursorVisible(false);
		boatNameField.setSelected(false);
		boatNameField.setBackgroundResource(R.drawable.background_settings_textedit);
		findViewById(R.id.boat_save).setVisibility(View.INVISIBLE);
		
		// Edit mode is left even when nothing changed, but then nothing is saved and no toast
		// appears.
		if (SettingsStore.tagName.equals(newTagName)) {
			return;
		}
		
		SettingsStore.tagName = newTagName;
		SettingsStore.saveSettings();
		// An empty name after normalising is reported as removed.
		Toast.makeText(this, SettingsStore.tagName.length() == 0 ? "Boat name removed." : "Boat name updated to: " + SettingsStore.tagName, Toast.LENGTH_SHORT).show();
	}
	
	public void clearTagName(View unused) {
		// Only the field is cleared. The stored name changes when saveBoatName runs.
		boatNameField.setText("");
	}

	public void onAboutClick(View unused) {
		startActivityForResult(new Intent(this, AboutActivity.class), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Forwarding 99 with setResult lets each screen up the chain close too. Any other result
		// code is ignored.
		if (resultCode == 99) {
			setResult(resultCode);
			finish();
		}
	}

	public void onContactClick(View unused) {
		Uri uri = Uri.parse("http://www.harborcharts.example/contact");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		analytics = FirebaseAnalytics.getInstance(this);
		setContentView(R.layout.activity_settings);
		
		if (AppConfig.analyticsEnabled) {
			Bundle params = new Bundle();
			params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
			params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SettingsActivity");
			analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);
		}
		
		// Billing wiring and the purchase button are only set up while the user is not subscribed.
		if (!SettingsStore.subscribedAdFree.get()) {
			// Any earlier listener under this key is removed before the new one is added.
			BillingManager.removeListener(SettingsActivity.class.getName());
			BillingManager.addListener(SettingsActivity.class.getName(), new BillingManager.BillingListener() {
			
			
				@Override
				public void onSetupFinished() {
			
				}
			
				@Override
				public void onProductDetails(List list) {
					// Keyed by d.b(); a later entry with the same key replaces an earlier one. The
					// map is built fully before set, so readers never see it half-filled.
					HashMap newmap = new HashMap();
					for (ProductDetails d : (List<ProductDetails>)list) {
						newmap.put(d.b(), d);
					}
					
					purchases.set(newmap);
				}
			
				@Override
				public void onPurchasesUpdated(List recvPurchases) {
					// A null list is ignored. For a matching purchase, state 1 shows thanks, hides
					// the button and sets the subscribed flag. State 2 shows pending and state 0
					// shows unknown. Any other value leaves the views as they are.
					if (recvPurchases == null) return;
					for (Purchase p : (List<Purchase>)recvPurchases) {
						if (p.b().contains("mw_ad_free_monthly")) {
							if (p.c() == 1) {
								TextView statustext = (TextView)findViewById(R.id.activity_settings_ad_free_status);
								statustext.setText("Thank you for subscribing. If you continue to see ads please restart the app.");
								statustext.setVisibility(View.VISIBLE);
								findViewById(R.id.activity_settings_ad_free_button).setVisibility(View.GONE);
								SettingsStore.subscribedAdFree.set(true);
							} else if (p.c() == 2) {
								findViewById(R.id.activity_settings_ad_free_button).setVisibility(View.GONE);
								TextView statustext = (TextView)findViewById(R.id.activity_settings_ad_free_status);
								statustext.setText("Ad-free subscription purchase is pending.");
								statustext.setVisibility(View.VISIBLE);
							} else if (p.c() == 0) {
								findViewById(R.id.activity_settings_ad_free_button).setVisibility(View.GONE);
								TextView statustext = (TextView)findViewById(R.id.activity_settings_ad_free_status);
								statustext.setText("Ad-free subscription purchase state is unknown.");
								statustext.setVisibility(View.VISIBLE);
							}
						}
					}
				}
			});
			
			// Queried after the listener is added, so onProductDetails reaches it.
			BillingManager.queryProductDetails();
			
			findViewById(R.id.activity_settings_ad_free_button).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.activity_settings_ad_free_button).setVisibility(View.GONE);
			findViewById(R.id.activity_settings_ad_free_status).setVisibility(View.GONE);
		}

		// Runs whatever the subscribed flag is. It shows a pending or unknown state from purchases
		// already known, without waiting for a callback. State 1 is not handled in this loop.
		for (Purchase p : (List<Purchase>)BillingManager.purchases.get()) {
			if (p.b().contains("mw_ad_free_monthly")) {
				if (p.c() == 2) {
					findViewById(R.id.activity_settings_ad_free_button).setVisibility(View.GONE);
					TextView statustext = (TextView)findViewById(R.id.activity_settings_ad_free_status);
					statustext.setText("Ad-free subscription purchase is pending.");
					statustext.setVisibility(View.VISIBLE);
				} else if (p.c() == 0) {
					findViewById(R.id.activity_settings_ad_free_button).setVisibility(View.GONE);
					TextView statustext = (TextView)findViewById(R.id.activity_settings_ad_free_status);
					statustext.setText("Ad-free subscription purchase state is unknown.");
					statustext.setVisibility(View.VISIBLE);
				}
			}
		}

		// The top bar's settings button becomes a close button on this screen
		((ImageView) findViewById(R.id.fragment_top_bar_settings)).setImageResource(R.drawable.close_x_button_big);

		// Replaces the listener TopBarView set, so this button closes screens instead of opening
		// settings.
		findViewById(R.id.fragment_top_bar_settings).setOnClickListener(new View.OnClickListener(){
				public void onClick(View view) {
					// 99 tells the calling screen to close as well.
					SettingsActivity.this.setResult(99);
					SettingsActivity.this.finish();
				}
			});

		if (SettingsStore.useEncMetric) {
			((RadioButton)findViewById(R.id.first_settings_ic_use_metric_enc_bt)).setChecked(true);
		} else {
			((RadioButton)findViewById(R.id.first_settings_ic_use_english_enc_bt)).setChecked(true);
		}

		if (SettingsStore.useMetric) {
			((RadioButton)findViewById(R.id.second_settings_ic_use_metric_bt)).setChecked(true);
		} else {
			((RadioButton)findViewById(R.id.second_settings_ic_use_english_bt)).setChecked(true);
		}
		
		if (SettingsStore.shareLocation) {
			((RadioButton)findViewById(R.id.third_settings_ic_share_loc)).setChecked(true);
		} else {
			((RadioButton)findViewById(R.id.third_settings_ic_hide_loc)).setChecked(true);
		}
		
		// hideKeyboard, saveBoatName and the click handlers all read this field, so it must be set
		// here before any of them run.
		boatNameField = (EditText)findViewById(R.id.boat_value);
		boatNameField.setText(SettingsStore.tagName);
		boatNameField.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Only the key-down event saves, so the matching key-up does not save a second
					// time. Returning true consumes Enter and DPAD center.
					if (event.getAction() == KeyEvent.ACTION_DOWN &&
						(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
						saveBoatName();
						hideKeyboard();
						
						return true;
					}

					return false;
				}
		});
	}

	public void onGpsLocatingClick(final View currentView) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Location Settings");
		alertDialogBuilder
			.setMessage("GPS locating is managed in your device location settings. Proceed to settings now?")
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent launchSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						currentView.getContext().startActivity(launchSettings);
					}
			})
			.setNegativeButton("Not Now",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Not Now resets the radio buttons to the real GPS provider state. This
						// undoes the choice the user just tapped. It needs AppHelper.init to have
						// set locationManager.
						if (AppHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
							((RadioButton)findViewById(R.id.fourth_settings_ic_locate_gps_red)).setChecked(true);
						} else {
							((RadioButton)findViewById(R.id.fourth_settings_ic_locate_map_red)).setChecked(true);
						}
						
						dialog.cancel();
					}
		});

		alertDialogBuilder.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Settings are saved each time the screen loses focus, so changes stick even without a
		// close button.
		SettingsStore.saveSettings();

		if (SettingsStore.wxobsEnabled) {
			try {
				WxObsManager.updateObsView();
			} catch (Exception unused) {}
		}
	}

	public void onPrivacyClick(View unused) {
		Uri uri = Uri.parse("http://www.harborcharts.example/appprivacy");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
	
	public void onRemoveAdsClick(View currentView) {
		Map currentPurchases = (HashMap)purchases.get();
		// The map is null until product details arrive. Until then, or when the product is
		// missing, only a toast is shown.
		if (currentPurchases != null && currentPurchases.containsKey("mw_ad_free_monthly")) {
			BillingManager.purchaseItem((ProductDetails)currentPurchases.get("mw_ad_free_monthly"));
		} else {
			Toast.makeText(AppHelper.activity, "Unable find selected product.", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This is checked on every resume so the radio buttons match the device after a return
		// from system location settings.
		if (AppHelper.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
			((RadioButton)findViewById(R.id.fourth_settings_ic_locate_gps_red)).setChecked(true);
		} else {
			// With GPS off, follow mode is turned off and the main screen's follow button gets its
			// plain icon back.
			if (SettingsStore.followMe) {
				SettingsStore.followMe = false;
				AppHelper.activity.findViewById(R.id.main_activity_following_me_bt).setBackgroundResource(R.drawable.map_use_my_location);
			}

			((RadioButton)findViewById(R.id.fourth_settings_ic_locate_map_red)).setChecked(true);
		}
		
		if (!SettingsStore.subscribedAdFree.get()) {
			// The results go to onPurchasesUpdated in the listener registered in onCreate.
			BillingManager.loadSubscriptionPurchases();
		}
	}

	public void onSettingsActivityClick(View unused) {
		// A tap elsewhere on the screen commits an edit that is in progress.
		if (boatNameField.isSelected()) {
			saveBoatName();
			hideKeyboard();
		}
	}
	
	public void onShareLocationClick(View currentView) {
		// True only when the share button was the view tapped. Any other view id stores false.
		SettingsStore.shareLocation = currentView.getId() == R.id.third_settings_ic_share_loc;
		
		if (SettingsStore.shareLocation) {
			// Sharing swaps the marker for a flat navigation icon at MapController.location,
			// turned to its bearing. It also removes the marker with the user's own id and submits
			// the location.
			UserLocationManager.removeMarker(SettingsStore.userLocUniqueId);
			UserLocationManager.submitUserLocation(true);
			Location loc = MapController.location;
			MapController.locationMarker.remove();
			MapController.locationMarker = MapController.map.addMarker((new MarkerOptions()).title("myloc").position(new LatLng(loc.getLatitude(), loc.getLongitude())).anchor(0.5F, 0.5F).rotation(loc.getBearing()).flat(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_navigation_24dp_air)));
		} else {
			// Turning sharing off drops any pending location and puts a plain pin at the last
			// saved position.
			UserLocationManager.pendingLocation = null;
			MapController.locationMarker.remove();
			MapController.locationMarker = MapController.map.addMarker((new MarkerOptions()).title("loc").position(new LatLng(SettingsStore.lastLat, SettingsStore.lastLng)).anchor(0.5F, 0.5F).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location_on_24dp_black)));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void onTagNameClick(View currentView) {
		// Returns early so a second tap does not enter edit mode again.
		if (boatNameField.isSelected()) {
			return;
		}
		
		boatNameField.setSelected(true);
		boatNameField.setCursorVisible(true);
		boatNameField.setBackgroundResource(R.drawable.background_settings_textedit_select);
		findViewById(R.id.boat_save).setVisibility(View.VISIBLE);
	}

	public void onTermsClick(View unused) {
		Uri uri = Uri.parse("http://www.harborcharts.example/appterms");
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	public void onUseEncMetricUnitsClick(View currentView) {
		// The flag is always stored, but the layer only changes when the current layer is the
		// other ENC variant. For example, "enc_feet" with metric chosen becomes "enc". The layers
		// are then fetched, the update timer starts if it is not running, and the info panel
		// refreshes when the network is enabled.
		SettingsStore.useEncMetric = currentView.getId() == R.id.first_settings_ic_use_metric_enc_bt;

		if (SettingsStore.useEncMetric) {
			if (SettingsStore.layer.equals("enc_feet"))  {
				SettingsStore.layer = "enc";
				MapController.fetchLayers("enc", true);
				if (MapController.updateTimer == null) {
					MapController.startUpdateTimer();
				}
				if (AppConfig.networkEnabled) {
					MapController.updateInfoPanel(SettingsStore.layer);
				}
			}
		} else {
			if (SettingsStore.layer.equals("enc")) {
				SettingsStore.layer = "enc_feet";
				MapController.fetchLayers("enc_feet", true);
				if (MapController.updateTimer == null) {
					MapController.startUpdateTimer();
				}
				if (AppConfig.networkEnabled) {
					MapController.updateInfoPanel(SettingsStore.layer);
				}
			}
		}
	}

	public void onUseMetricUnitsClick(View currentView) {
		// Only the flag is stored. It is saved in onPause.
		SettingsStore.useMetric = currentView.getId() == R.id.second_settings_ic_use_metric_bt;
	}
}
