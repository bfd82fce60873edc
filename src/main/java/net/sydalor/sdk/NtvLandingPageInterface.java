/*
 * Contract for a landing-page view holder. It exposes the ad's text and image views and a web view
 * for the content, with callbacks for page load results, a scroll switch and date formatting.
 */
package net.sydalor.sdk;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public interface NtvLandingPageInterface extends NtvBaseInterface {
    TextView getTitleLabel();
    TextView getAuthorNameLabel();
    TextView getDateLabel();
    ImageView getAuthorImageView();
    TextView getPreviewTextLabel();
    ImageView getPreviewImageView();
    WebView getContentWebView();
    boolean contentWebViewShouldScroll();
    void contentWebViewOnReceivedError(String url);
    void contentWebViewOnPageFinished();
    String formatDate(Date date);
}
