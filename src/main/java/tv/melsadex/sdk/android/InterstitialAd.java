package tv.melsadex.sdk.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.android.engine.ui.FullScreenActivity;
import tv.melsadex.sdk.android.utils.Utils;

/**
 * Class to implement an interstitial ad.
 */
public class InterstitialAd {

    protected MelsadexAd ad;
    private final String logTag = "InterstitialAd";
    private Context context;
    private int pid;
    @Nullable
    private InterstitialAdListener listener;

    /**
     * Object to manage an interstitial ad.
     *
     * @param context The Activity for this Ad.
     * @param pid     The placement id associated to this Ad.
     */
    public InterstitialAd(Context context, int pid) {
        this.context = context;
        this.pid = pid;
    }

    /**
     * Set a placement id.
     *
     * @param pid The placement id associated to this Ad.
     */
    public void setPid(int pid) {
        this.pid = pid;
    }

    /**
     * To load an ad please call this method.
     */
    public void loadAd() {
        loadAd(new AdSettings.Builder().build());
    }

    /**
     * To load an ad please call this method.
     *
     * @param adSettings Use for load an ad.
     */
    public void loadAd(@NonNull AdSettings adSettings) {
        // A new MelsadexAd replaces the current one only when h() is false. Otherwise the call is
        // logged and the existing ad is kept.
        if (ad != null && ad.h()) {
            ConsoleLog.i(logTag, "You are trying to load a new ad but a current one is already ready to be displayed.");
            return;
        }

        ad = new MelsadexAd(context, pid, 2, adSettings, true);
        // The listener held at this moment goes to the new ad. Setting one afterwards only changes
        // the callbacks that show() makes.
        ad.a(listener);
        ad.a();
    }

    /**
     * To show an ad please call this method.
     */
    public void show() {
        boolean canShow = Utils.a(context);
        // When loaded but Utils.a returns false, the listener still gets an open followed at once
        // by a close, so callers see a complete cycle. When not loaded, nothing happens.
        if (isLoaded() && canShow) { // Show ad
            FullScreenActivity.a(context, ad.hashCode(), 1, context.getResources().getConfiguration().orientation);
        } else if (isLoaded() && (listener != null)) { // ad cannot be shown
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }

    /**
     * Returns true if the ad is currently loading.
     *
     * @return Returns true if the ad is currently loading.
     */
    public boolean isLoading() {
        return ad != null && ad.g() == PublicInterface.LOADING;
    }

    /**
     * Determines if there are any interstitials ready to be shown.
     *
     * @return True if an interstitial is ready to be shown.
     */
    public boolean isLoaded() {
        // Both state checks return false before the first loadAd.
        return ad != null && ad.g() == PublicInterface.LOADED;
    }

    /**
     * Set a {@link InterstitialAdListener} for the ad events.
     */
    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }
}
