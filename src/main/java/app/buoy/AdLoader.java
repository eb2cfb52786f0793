/*
 * Shows and loads a banner ad in the activity, doing nothing when the user has an ad-free
 * subscription or networking is off. loadAds reveals the container and requests an ad into the
 * existing AdView, while reloadAds first swaps in a freshly built banner AdView. Both need views
 * with ids adView and adParent, and any exception is logged with its stack trace rather than
 * thrown.
 */
package app.buoy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.talronix.android.R;

public abstract class AdLoader {

    public static void loadAds(Activity activity) {
        try {
            if (SettingsStore.subscribedAdFree.get() || !AppConfig.networkEnabled)
                return;
            AdView mAdView = activity.findViewById(R.id.adView);
            // A layout without the ad view is not an error; the call returns quietly.
            if (mAdView == null)
                return;
            FrameLayout adParent = activity.findViewById(R.id.adParent);
            adParent.setVisibility(View.VISIBLE);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Logger.logError("Unable to load ads " + GeoUtils.stackTraceToString(e));
        }
    }

    public static void reloadAds(Activity activity) {
        try {
            if (SettingsStore.subscribedAdFree.get() || !AppConfig.networkEnabled)
                return;
            AdView mAdView = activity.findViewById(R.id.adView);
            if (mAdView == null)
                return;
            FrameLayout adParent = activity.findViewById(R.id.adParent);
            ViewParent linAddParent = adParent.getParent();
            // The container's parent must be a RelativeLayout; any other parent throws
            // ClassCastException, which the catch below logs.
            ViewGroup parent = (RelativeLayout) linAddParent;
            ViewGroup.LayoutParams adParentLayoutParams = adParent.getLayoutParams();
            ViewGroup.LayoutParams adLayoutParams = mAdView.getLayoutParams();

            adParent.removeView(mAdView);
            parent.removeView(adParent);

            mAdView = new AdView(activity);
            mAdView.setId(R.id.adView);
            mAdView.setAdSize(AdSize.BANNER);
            mAdView.setAdUnitId(activity.getString(R.string.ad_id));
            adParent.addView(mAdView, adLayoutParams);
            // Index 0 puts the container back as the first child, and the saved params restore its
            // original size and layout rules.
            parent.addView(adParent, 0, adParentLayoutParams);

            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Logger.logError("Unable to load ads " + GeoUtils.stackTraceToString(e));
        }
    }
}
