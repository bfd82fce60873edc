/*
 * Opens web links in a Custom Tab with a tinted toolbar and a URL bar that hides on scroll. If no
 * handler for the tab is found, it falls back to a plain view intent. It also appends query
 * parameters to URLs. Both methods are static and share only the log tag.
 */
package com.ralmetec.dailycuriosity.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ralmetec.dailycuriosity.R;

public class ChromeTabUtils {
    private static final String logTag = ChromeTabUtils.class.getSimpleName();

    /**
     * Parses the URL and appends the encoded pair without removing existing values, so a key
     * already present is repeated: adding ref=x to a?ref=y gives a?ref=y&ref=x.
     */
    public static String addQueryParam(String url, String key, String value) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();

        uri = builder.appendQueryParameter(key, value).build();
        return uri.toString();
    }

    public static void open(Activity activity, String url) {
        // A null activity or URL returns silently, with nothing opened or logged.
        if (activity == null || url == null) {
            return;
        }

        // The application context is used only to resolve the toolbar colour; the launch itself
        // needs the activity.
        Context context = activity.getApplicationContext();
        
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(context, R.color.deep_blue_light))
                .enableUrlBarHiding()
                .build();

        Uri uri = Uri.parse(url);
        
        try {
            customTabsIntent.launchUrl(activity, uri);
        } catch (ActivityNotFoundException ex) {
            Log.e(logTag, "ChromeTabUtils.open: url=" +url, ex);

            // The fallback runs only for absolute URIs, since a relative one has no scheme for
            // ACTION_VIEW to resolve.
            if (uri != null && uri.isAbsolute()) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch(Exception exx) {
                }
            }
        }
        
    }

}
