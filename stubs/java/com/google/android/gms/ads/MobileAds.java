// Stand-in for the Google Mobile Ads SDK (not served here): MobileAds start-up call; no ad network is contacted.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i("MobileAds", "initialize: ads are not served by this build");
    }
}
