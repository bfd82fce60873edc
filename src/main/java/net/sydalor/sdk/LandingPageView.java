/*
 * Callback a landing-page layout implements so LandingPageInjector can find its WebView and header
 * views, format the date, and report load and error events.
 */
package net.sydalor.sdk;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public interface LandingPageView extends AdViewCallback {
    WebView getWebView();

    TextView getTitleView();

    TextView getSubtitleView();

    ImageView getPreviewImageView();

    ImageView getAuthorImageView();

    TextView getAuthorNameView();

    TextView getDateView();

    String formatDate(Date date);

    boolean isResizable();

    void onPageLoaded();

    void showError(String description);

}
