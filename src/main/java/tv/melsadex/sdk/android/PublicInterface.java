/*
 * Defines the contract for an ad placement: integer state codes, plus load, pause, resume, reset
 * and listener methods. The interstitial and rewarded wrappers compare states against LOADING and
 * LOADED.
 */
package tv.melsadex.sdk.android;

import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PublicInterface {

    /**
     * Source retention only, so this annotation is dropped at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface State {
    }

    int IDLE = 0;
    int LOADING = 1;
    int LOADED = 2;
    int ERROR_APP_DISABLE = 3;
    int NO_AD = 4;

    void setListener(@Nullable MelsadexListener listener);

    void load();

    void clean();

    boolean isSoundEnable();

    void requestPause();

    void requestResume();

    void reset();

    void slotReached();

    boolean isReady();

    boolean isPlaying();

    @Nullable
    MelsadexListener getListener();

    int getState();

    String getPlacementId();
    
}
