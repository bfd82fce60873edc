// Stand-in for the native-ad SDK's entry class, called under the shrunken name net.a.a.i (no real name fits clearly): serves no ad; every placement reports no fill.
package net.a.a;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.sydalor.sdk.y;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class i {

    private static final String TAG = "NativeAdSdk";
    private static final List<m> templates = new ArrayList<>();
    private static Context appContext;
    private static boolean flag = true;

    private i() {
    }

    /** Start-up with the application's context. */
    public static synchronized void a(Context context) {
        if (appContext == null) {
            appContext = context.getApplicationContext();
            Log.i(TAG, "initialized: no ads are served by this build");
        }
    }

    /** Registers one of the app's ad templates (holders). */
    public static synchronized void a(m template) {
        templates.add(template);
    }

    /** A switch the app turns off after registering its templates; its meaning is not known from the call. */
    public static synchronized void a(boolean enabled) {
        flag = enabled;
    }

    /** Fills the given activity with the landing page of a sponsored campaign. No campaign is served, so nothing is shown. */
    public static void a(Activity activity, String sectionUrl, int campaignId, Class<?> templateClass) {
        Log.i(TAG, "landing page " + sectionUrl + " #" + campaignId + ": no sponsored content served");
    }

    /**
     * Returns the view for a feed position. No ad is ever placed: the view is an empty wrapper
     * without the tag that marks a filled slot, and where the adapter wants an ad at this
     * position it hears, on the main thread, that the slot did not fill.
     */
    public static View a(final int position, View convertView, ViewGroup container, int contentLayoutId,
                         final String sectionUrl, final y adapter, Map<String, String> customParams) {
        View view = convertView != null ? convertView : new FrameLayout(container.getContext());
        view.setTag(null);
        if (adapter != null && adapter.a(sectionUrl, position)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    adapter.b(sectionUrl, position);
                }
            });
        }
        return view;
    }
}
