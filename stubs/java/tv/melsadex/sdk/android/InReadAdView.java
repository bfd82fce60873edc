// Stand-in for the in-read video ad view of the video-ad SDK tv.melsadex (its core is not in the tree): serves no ad; a load finds no fill and the view collapses.
package tv.melsadex.sdk.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

public class InReadAdView extends FrameLayout {

    private static final String TAG = "InReadAdView";

    public InReadAdView(Context context) {
        super(context);
    }

    public InReadAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Requests an ad. None is served, so the view takes no room. */
    public void load() {
        Log.i(TAG, "load: no ad served");
        removeAllViews();
        setVisibility(View.GONE);
    }

    /** Teardown call that detail/AdFragment makes from onDestroyView, kept under the shrunken name as called (which of the SDK's clean-up calls it is cannot be told). */
    public void b() {
        removeAllViews();
    }
}
