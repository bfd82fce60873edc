/*
 * Static helpers for ad views: string preferences in the app's default SharedPreferences, building
 * and loading a resized image URL for a view, toggling a loading spinner, measuring how much of a
 * video surface is on screen, converting between percentages and milliseconds, formatting play
 * times and splitting long log text. The image helper posts its work to the view, so the size is
 * read on the UI thread when the runnable runs rather than at call time.
 */
package net.sydalor.sdk;

import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.Formatter;
import java.util.Locale;

class ViewUtils {

    static void putPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(AdSdk.getAppContext()).edit().putString(key, value).apply();
    }

    /**
     * A missing key returns "{}", an empty JSON object, so callers can parse the result without a
     * null check.
     */
    static String getPreference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(AdSdk.getAppContext()).getString(key, "{}");
    }

    static void loadResizedImage(final String url, final View view, final AdContent.ScaleType scaleType, final boolean addTextClause) {
        // Single-element arrays let the anonymous Runnable assign to locals that must be final.
        final String[] imageURL = new String[1];
        final String[] baseURL = {""};
        final int[] width = new int[1];
        final int[] height = new int[1];

        if (view == null) {
            return;
        }

        view.post(new Runnable() {
            @Override
            public void run() {
                try {
                    imageURL[0] = null;

                    String fetch = "/fetch";
                    if (url.contains(fetch)) {
                        imageURL[0] = url.substring(0, url.indexOf(fetch) + fetch.length()) + "/";
                        baseURL[0] = url.substring(url.indexOf("/http://mediacdn"));
                    } else {
                        imageURL[0] = "https://images.example/image/upload/";
                    }

                    width[0] = view.getWidth();
                    height[0] = view.getHeight();

                    // A zero size, as on an unmeasured view, is left out rather than sent as 0.
                    if (width[0] > 0) {
                        imageURL[0] += "w_" + width[0] + ",";
                    }

                    if (height[0] > 0) {
                        imageURL[0] += "h_" + height[0] + ",";
                    }

                    // Resize and crop if needed
                    switch (scaleType) {
                        case ASPECT_FILL:
                            imageURL[0] += "c_fill";
                            if (addTextClause) {
                                imageURL[0] += ",g_auto:text";
                            }
                            break;
                        case PADDING:
                            imageURL[0] += "c_pad";
                            break;
                        default:
                            imageURL[0] += "c_fit";
                            break;
                    }

                    imageURL[0] += ",f_auto";

                    // The .png check is made on the source URL, ignoring case.
                    if (url.toLowerCase().contains(".png")) {
                        imageURL[0] += ",fl_lossy,e_sharpen:70";
                    }

                    if (url.contains(fetch)) {
                        imageURL[0] += baseURL[0];
                    } else {
                        imageURL[0] += "/assets";
                        // The index is of the last '/', which the substring keeps, so
                        // "a/b/logo.png" appends "/logo.png"; with no slash the whole URL is
                        // appended.
                        int qMarkIndex = url.lastIndexOf("/");

                        if (qMarkIndex < 0) {
                            qMarkIndex = 0;
                        }

                        imageURL[0] += url.substring(qMarkIndex);
                    }

                    // A view that is not an ImageView throws ClassCastException here, which the
                    // catch logs.
                    AdSdk.getCache().display(imageURL[0], (ImageView) view);

                } catch (Exception e) {
                    AdSdk.log("Error getResizedImageURL: " + e.getMessage());
                }
            }
        });
    }

    /**
     * The spinner is found by its "isLoading" tag. Showing reuses an existing spinner but still
     * calls addView; if it already has a parent, addView throws and the catch only logs.
     * CENTER_IN_PARENT takes effect only inside a RelativeLayout.
     */
    static void setLoadingState(ViewGroup container, boolean isLoading) {
        try {
            ProgressBar progressBar = container.findViewWithTag("isLoading");

            if (isLoading) {
                if (progressBar == null) {
                    progressBar = new ProgressBar(container.getContext(), null, android.R.attr.progressBarStyleLarge);
                    progressBar.setTag("isLoading");
                }
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                container.addView(progressBar, layoutParams);
            } else {
                if (progressBar != null) {
                    container.removeView(progressBar);
                }
            }
        } catch (Exception e) {
            AdSdk.log("setLoadingState: " + e.getMessage());
        }
    }

    /**
     * Returns 0–100, the share of the view's area inside its local visible rect. Example: a
     * 400x300 view with 400x150 visible gives 60000 / 120000 = 50. A view that is hidden, not
     * visible on screen or zero-sized gives 0.
     */
    static int getVisiblePercent(TextureView textureView) {
        Rect r = new Rect();
        int visibleArea = 0;

        boolean visible = textureView.getLocalVisibleRect(r);

        if (visible && textureView.isShown()) {
            visibleArea = (r.right - r.left) * (r.bottom - r.top);
            int area = textureView.getWidth() * textureView.getHeight();
            if (area != 0) {
                return (int) (visibleArea / (float) area * 100);
            }
        }

        return 0;
    }

    /**
     * The duration is truncated to whole seconds, then the result is too: 25% of 10500 ms gives 10
     * s, then 2.5, then 2, so 2000 ms.
     */
    static int percentToMillis(int percent, int duration) {
        int percentToSec = (int) (percent / 100.0 * (duration / 1000));
        return percentToSec * 1000;
    }

    /**
     * Both values are truncated to seconds: 4900 of 10000 ms gives 4/10, so 40. A duration under
     * one second makes the divisor 0, and the result is Integer.MAX_VALUE for Infinity or 0 for
     * NaN.
     */
    static int percentComplete(long currentMs, long durationMs) {
        int currentSec = (int) (currentMs / 1000);
        int durationSec = (int) (durationMs / 1000);
        double per = currentSec / (double) durationSec * 100;
        return ((Double) per).intValue();
    }

    /**
     * Example: 3725000 ms is 3725 s, giving "1:02:05"; 65000 ms gives "01:05". Hours appear only
     * when non-zero.
     */
    static String formatTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Splits text longer than 4000 characters into separate log entries, breaking at the last
     * comma at or before index 4000. That comma begins the next chunk, and surrounding whitespace
     * is trimmed. With no comma past index 0, the cut falls at exactly 4000.
     */
    static void logLong(String longText) {
        while (longText.length() > 4000) {
            int indexOf = longText.lastIndexOf(",", 4000);
            if (indexOf <= 0) indexOf = 4000;
            AdSdk.log(longText.substring(0, indexOf));
            longText = longText.substring(indexOf).trim();
        }
        AdSdk.log(longText);
    }

}
