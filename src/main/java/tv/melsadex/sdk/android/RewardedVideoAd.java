package tv.melsadex.sdk.android;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import tv.melsadex.logger.ConsoleLog;
import tv.melsadex.sdk.android.engine.ui.FullScreenActivity;
import tv.melsadex.sdk.android.utils.Utils;

/**
 * Class to implement a rewarded video ad.
 */
public class RewardedVideoAd {

    private final String logTag = "RewardedVideoAd";
    private Context context;
    private int pid;
    private MelsadexAd ad;
    @Nullable
    private RewardedVideoAdListener listener;

    /**
     * Object to manage a rewarded video ad.
     *
     * @param context The Activity for this Ad.
     * @param pid     The placement id associated to this Ad.
     */
    public RewardedVideoAd(Context context, int pid) {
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

        // This is the same construction as InterstitialAd except for the third argument, 3 here
        // against 2 there.
        ad = new MelsadexAd(context, pid, 3, adSettings, true);
        // The listener held now goes to the new ad. A later setListener only changes the callbacks
        // that show() makes.
        ad.a(listener);
        ad.a();
    }

    /**
     * To show an ad please call this method.
     */
    public void show() {
        boolean canShow = Utils.a(context);
        // When loaded but Utils.a returns false, the listener still gets an open and then a close,
        // so callers see a complete cycle. When not loaded, nothing happens.
        if (isLoaded() && canShow) { // Show ad
            FullScreenActivity.a(context, ad.hashCode(), 1, context.getResources().getConfiguration().orientation);
        } else if (isLoaded() && (listener != null)) { // ad cannot be shown
            listener.onRewardedAdOpened();
            listener.onRewardedAdClosed();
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
     * Determines if a rewarded video ad is ready to be shown.
     *
     * @return True if a rewarded video ad is ready to be shown.
     */
    public boolean isLoaded() {
        // Both state checks return false before the first loadAd.
        return ad != null && ad.g() == PublicInterface.LOADED;
    }

    /**
     * Returns the listener to handle events produced by the ad.
     *
     * @return The listener handling rewarded ad events.
     */
    @Nullable
    public RewardedVideoAdListener getListener() {
        // Null until a listener is set, and null again after setListener(null).
        return listener;
    }

    /**
     * Set a {@link RewardedVideoAdListener} for the ad events.
     */
    public void setListener(@Nullable RewardedVideoAdListener listener) {
        this.listener = listener;
    }


}
