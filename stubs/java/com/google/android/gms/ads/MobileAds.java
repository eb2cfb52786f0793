// Stand-in for the Google Mobile Ads SDK's MobileAds: initializing needs nothing, since the stand-in banner loads no ads.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }
}
