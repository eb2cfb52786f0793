/*
 * Keeps app-wide state in static fields: the main activity, package and version names, the device
 * id, the fragment manager and the location manager. It also offers small helpers for network
 * checks, fragment swaps and unit conversion. init must run first, because every helper reads the
 * fields it sets. init also registers a billing listener that keeps SettingsStore.subscribedAdFree
 * in step with purchases whose p.b() contains "mw_ad_free_monthly". That listener is registered
 * before billing starts.
 */
package com.talronix.android;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.android.billingclient.api.Purchase;

import java.util.List;

import app.buoy.GeoUtils;
import app.buoy.Logger;
import app.buoy.SettingsStore;

public enum AppHelper {
	THIS;
	
	public static Activity activity;
	public static String versionName;
	public static String packageName;
	public static String androidId = "";
	public static FragmentManager fragmentManager;
	public static LocationManager locationManager;
	
	public static String[] permissions = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.INTERNET
	};
	
	public static void init(final Activity activity) {
		// If the package lookup throws, versionName and packageName keep their earlier values,
		// which are null on a first call.
		try {
			final String packageName = activity.getPackageName();
			versionName = activity.getPackageManager().getPackageInfo(packageName, 0).versionName;
			AppHelper.packageName = packageName;
		} catch (PackageManager.NameNotFoundException ignore) { }
		
		// This must come before the lines below, which read AppHelper.activity.
		AppHelper.activity = activity;
		Logger.setActivity(activity);
		SettingsStore.loadSettings();
		
		fragmentManager = activity.getFragmentManager();
		
		androidId = Settings.Secure.getString(AppHelper.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null id from Settings.Secure is replaced, so androidId is never null.
		if (androidId == null) {
			androidId = "";
		}
		
		locationManager = (LocationManager) AppHelper.activity.getSystemService(Context.LOCATION_SERVICE);

		// Any listener left under this key by an earlier init is removed before the new one is
		// added.
		BillingManager.removeListener(AppHelper.class.getName());
		BillingManager.addListener(AppHelper.class.getName(), new BillingManager.BillingListener() {
		
		
			@Override
			public void onSetupFinished() {
				// An empty list clears the flag. Otherwise only matching purchases set it, to
				// p.c() == 1. So a non-empty list with no match leaves the flag unchanged.
				List<Purchase> list = (List<Purchase>) BillingManager.purchases.get();
				if (list.size() == 0) {
					SettingsStore.subscribedAdFree.set(false);
				}
			
				for (Purchase p : list) {
					if (p.b().contains("mw_ad_free_monthly")) {
						SettingsStore.subscribedAdFree.set(p.c() == 1);
					}
				}
			}
		
			@Override
			public void onProductDetails(List list) {
			}
		
			@Override
			public void onPurchasesUpdated(List list) {
				// A null update is ignored and the flag keeps its value.
				if (list == null) return;
				for (Purchase p : (List<Purchase>)list) {
					if (p.b().contains("mw_ad_free_monthly")) {
						SettingsStore.subscribedAdFree.set(p.c() == 1);
					}
				}
			}
		});
		// Listeners are registered before billing starts, so onSetupFinished is not missed.
		BillingManager.initialize();
	}
	
	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
		// Returns false when there is no active network, and also when that network is not yet
		// connected.
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		
		return false;
	}
	
	public static void removeFragment(int resourceId) {
		try {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The transaction is begun before the pop. The fragment at resourceId is removed in
			// it. Any exception is logged instead of thrown.
			fragmentManager.popBackStack();
			Fragment frag = fragmentManager.findFragmentById(resourceId);
			fragmentTransaction.remove(frag).commit();
		} catch (Exception e) {
			Logger.logError("in App.RemoveFragment: " + GeoUtils.stackTraceToString(e));
		}
	}
	
	public static void replaceFragment(Fragment fragment, int id) {
		try {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Sets the enter, exit, pop-enter and pop-exit animations, so going back slides the
			// other way.
			fragmentTransaction.setCustomAnimations(R.anim.slide_from_top, R.anim.slide_to_top, R.anim.slide_from_top, R.anim.slide_to_top);
			fragmentTransaction.replace(id, fragment);
			// With an unnamed back-stack entry, the Back key undoes this replace.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} catch (Exception e) {
			Logger.logError("in App.ReplaceFragment: " + GeoUtils.stackTraceToString(e));
		}
	}
	
	public static int dpToPx(final int sizeInDp) {
		final float scale = activity.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel. For example, 10 dp at density
		// 2.75 gives 27.5 + 0.5 = 28.
		return (int)(sizeInDp * scale + 0.5f);
	}
	
	public static int spToPx(final int sizeInSp) {
		// scaledDensity includes the user's font scale, so text sizes follow it.
		final float scale = activity.getResources().getDisplayMetrics().scaledDensity;
		return (int)(sizeInSp * scale + 0.5f);
	}
}
