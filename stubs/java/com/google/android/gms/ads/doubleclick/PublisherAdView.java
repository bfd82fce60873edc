// Stand-in for the Google Mobile Ads SDK (not served here): a banner view that serves no ad; every load ends in onAdFailedToLoad(ERROR_CODE_NO_FILL).
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

import java.util.Arrays;

public class PublisherAdView extends FrameLayout {

    private static final String TAG = "PublisherAdView";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;
    private AdSize[] adSizes;
    private String adUnitId;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void setAdSizes(AdSize... sizes) {
        this.adSizes = sizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad is served: the listener hears a no-fill failure on the main thread, as after a real request. */
    public void loadAd(final PublisherAdRequest request) {
        Log.i(TAG, "loadAd " + adUnitId + " " + Arrays.toString(adSizes)
                + " targeting " + request.customTargeting + ": no fill");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed && adListener != null) {
                    adListener.onAdFailedToLoad(PublisherAdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
