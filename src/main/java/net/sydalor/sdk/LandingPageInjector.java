/*
 * Turns an activity into a full-screen landing page for an ad. It sets the landing page's layout
 * as the activity content, binds its views, configures a JavaScript-enabled WebView that loads the
 * article URL, and fills the title, author, images and date. Navigations inside the page are
 * handed to an external view intent instead of loading in the WebView. For non-resizable pages,
 * the body height is reported through the MyApp JavaScript bridge after load, and resize sets the
 * WebView to that height while its own drag-scrolling is suppressed. WebView timers pause and
 * resume with window focus on API 18 and up.
 */
package net.sydalor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.Locale;

class LandingPageInjector implements AdInjector {

    LandingPageInjector(LandingPageView landingPageView) {
        this.landingPage = landingPageView;
    }

    private LandingPageView landingPage;

    /**
     * setContentView must run before onViewBound so that the root view passed in already holds the
     * landing page's views. Any exception during setup is logged and the remaining steps are
     * skipped, leaving the page partly filled.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void injectLandingPage(Activity activity, final AdContent ad) {
        try {
            activity.setContentView(landingPage.getLayoutId());

            landingPage.onViewBound(activity.findViewById(android.R.id.content).getRootView());

            final WebView webView = landingPage.getWebView();

            WebSettings webSettings = webView.getSettings();
            // JavaScript is needed for the height query injected after load on non-resizable
            // pages.
            webSettings.setJavaScriptEnabled(true);

            webView.setWebChromeClient(new WebChromeClient());
            webView.setWebViewClient(new WebViewClient() {
                // Hands any non-null URL to an ACTION_VIEW intent and returns true so the WebView
                // keeps the article; if starting the activity throws, or the URL is null, it
                // returns false and the WebView loads the URL itself.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null)
                        try {
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            return true;
                        } catch (Exception ex) {
                            SdkLog.log("NtvLandingPageinjector shouldOverrideUrlLoading: " + ex.getMessage());
                            return false;
                        }
                    else return false;
                }

                @Override
                public void onPageFinished(WebView webView, String url) {
                    // Calls back into resize through the MyApp bridge with the body height in CSS
                    // pixels.
                    if (!landingPage.isResizable())
                        webView.loadUrl("javascript:MyApp.resize(document.body.getBoundingClientRect().height)");

                    landingPage.onPageLoaded();
                }

                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    landingPage.showError(description);

                }

                @Override
                public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                    //SSL Errors
                    String message = "SSL Certificate error.";
                    // Error codes not listed keep the generic message.
                    switch (error.getPrimaryError()) {
                        case SslError.SSL_UNTRUSTED:
                            message = "The certificate authority is not trusted.";
                            break;
                        case SslError.SSL_EXPIRED:
                            message = "The certificate has expired.";
                            break;
                        case SslError.SSL_IDMISMATCH:
                            message = "The certificate Hostname mismatch.";
                            break;
                        case SslError.SSL_NOTYETVALID:
                            message = "The certificate is not yet valid.";
                            break;
                    }
                    // The default WebViewClient handling cancels the load, and the chosen message
                    // is then shown on the landing page.
                    super.onReceivedSslError(view, handler, error);
                    landingPage.showError(message);
                }
            });

            // OnWindowFocusChangeListener exists only from API 18, so on older devices timers are
            // never paused here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                webView.getViewTreeObserver().addOnWindowFocusChangeListener(
                    new ViewTreeObserver.OnWindowFocusChangeListener() {
                        @Override
                        public void onWindowFocusChanged(boolean hasFocus) {
                            if (hasFocus) {
                                // resumeTimers and pauseTimers act on all WebViews in the process,
                                // not just this one.
                                webView.resumeTimers();
                                webView.onResume();
                                SdkLog.log("webview focus changed, resuming timers.");

                            } else {
                                webView.pauseTimers();
                                webView.onPause();
                                SdkLog.log("webview focus changed, pausing timers.");
                            }
                        }
                    });

            webView.loadUrl(ad.articleUrl);

            // Non-resizable pages are sized to their content by resize, so the WebView itself
            // should not scroll.
            if (!landingPage.isResizable()) {
                // Exposes resize to page scripts under the name MyApp, the name the onPageFinished
                // script calls.
                webView.addJavascriptInterface(this, "MyApp");
                webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Returning true for move events consumes drags so the WebView does not
                        // scroll its content, while taps and other events still reach it.
                        return (event.getAction() == MotionEvent.ACTION_MOVE);
                    }
                });
                webView.setScrollContainer(false);
            }

            if (landingPage.getTitleView() != null)
                landingPage.getTitleView().setText(ad.title);

            if (landingPage.getSubtitleView() != null)
                landingPage.getSubtitleView().setText(ad.author);

            if (landingPage.getPreviewImageView() != null)
                ViewUtils.loadResizedImage(ad.previewImage, landingPage.getPreviewImageView(), AdContent.ScaleType.ASPECT_FIT, false);

            if (landingPage.getAuthorImageView() != null)
                ViewUtils.loadResizedImage(ad.authorImg, landingPage.getAuthorImageView(), AdContent.ScaleType.ASPECT_FILL, true);

            if (landingPage.getAuthorNameView() != null)
                landingPage.getAuthorNameView().setText(ad.author);

            if (landingPage.getDateView() != null) {
                // formatDate may return null to fall back to the year-month-day pattern in the US
                // locale.
                String formatted = landingPage.formatDate(ad.date);
                if (formatted == null) {
                    formatted = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ad.date);
                }
                landingPage.getDateView().setText(formatted);
            }

        } catch (Exception ex) {
            SdkLog.log("Error in NtvLandingPageInjector injectView: " + ex.getMessage());
        }
    }

    @Override
    public void injectView(ViewGroup container, final AdContent ad, SectionState section) {

    }

    /**
     * Called from JavaScript on a bridge thread, so the layout change is posted to the main
     * looper, where views may be touched. The CSS-pixel height is scaled by screen density: 600 at
     * density 2.0 gives 1200 pixels, and the width becomes the full screen width.
     */
    @JavascriptInterface
    public void resize(final float height) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Resources r = landingPage.getWebView().getResources();
                landingPage.getWebView().setLayoutParams(new LinearLayout.LayoutParams(
                    r.getDisplayMetrics().widthPixels,
                    (int) (height * r.getDisplayMetrics().density)));
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public AdViewCallback getView() {
        return landingPage;
    }
}
