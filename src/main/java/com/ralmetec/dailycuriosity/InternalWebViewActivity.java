/*
 * Shows the page given by the "url" intent extra in an in-app WebView, covered by a loader
 * fragment until the page finishes. setupWebView, called from onCreate, adds the loader fragment
 * to the back stack or reuses the restored one. It also routes link clicks, enables JavaScript and
 * DOM storage, and copies the app's cookies for the base URL. onStart then starts the loader
 * animation and loads the URL while the WebView is not yet visible. When a page finishes while the
 * loader is animating, the WebView is shown and the loader's back stack entry is popped.
 */
package com.ralmetec.dailycuriosity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.MailTo;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralmetec.dailycuriosity.fragments.LoaderFragment;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.CookieUtils;
import com.ralmetec.dailycuriosity.view.OpenSansLightButton;

public class InternalWebViewActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String TAG = InternalWebViewActivity.class.getSimpleName();

    private WebView webView;
    private LoaderFragment loaderFragment;
    private OpenSansLightButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.internal_webview_activity);
        setupWebView(savedInstanceState);
        CuriosityAnalytics.getInstance(getApplicationContext()).trackScreen("internal webview");
    }

    private void setupWebView(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the loader fragment, so it is looked
            // up here instead of being added again.
            loaderFragment = (LoaderFragment) getSupportFragmentManager().findFragmentById(R.id.loader_fragment_container);
        }
        if (loaderFragment == null) {
            loaderFragment = LoaderFragment.newInstance(false, false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.loader_fragment_container, loaderFragment);
            // Added to the back stack so that onPageFinished can remove it with popBackStack.
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }

        backButton = (OpenSansLightButton) findViewById(R.id.btn_internal_webview_back);
        backButton.setOnClickListener(this);

        webView = (WebView) findViewById(R.id.internal_webview);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based callback forwards the URL string to the string overload, so
                // both share one routing rule.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links open an email app with the parsed recipient and a subject naming
                // the device and SDK level. chrome-tab: links are rebuilt under the web URL, so
                // "chrome-tab:about" becomes the web URL plus "/about", and open in a Custom Tab.
                // Every other URL loads in this WebView. Returning true in every case means the
                // WebView never loads a URL on its own.
                if (url.startsWith("mailto:")) {
                    MailTo mt = MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                    i.putExtra(Intent.EXTRA_SUBJECT, "Bugs and Feedback: Android v3.21.6 (" + Build.DEVICE + ":" + Build.VERSION.SDK_INT + ")");
                    i.setType("message/rfc822");
                    startActivity(i);
                } else if (url.startsWith("chrome-tab:")) {
                    final String contentUrl = AppConfig.getWebUrl()+ "/" + url.replace("chrome-tab:", "");
                    ChromeTabUtils.open(InternalWebViewActivity.this, contentUrl);
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The WebView is revealed and the loader popped only while the loader is
                // animating.
                if (loaderFragment != null && loaderFragment.isAnimating()) {
                    loaderFragment.stopAnimation();
                    webView.setVisibility(View.VISIBLE);
                    getSupportFragmentManager().popBackStack();
                }
                super.onPageFinished(view, url);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Copy the app's cookies into the webView
        CookieManager.getInstance().setAcceptCookie(true);
        for (String cookie : CookieUtils.getInstance().getCookieStrings()) {
            CookieManager.getInstance().setCookie(AppConfig.getBaseUrl(), cookie);
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first. It leaves the activity only when the WebView
        // is hidden or has no earlier page.
        if (webView != null && webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        String url = getIntent().getStringExtra("url");
        // The visibility check keeps a restart after the page was shown from reloading it and
        // restarting the loader.
        if (url != null && webView.getVisibility() != View.VISIBLE) {
            if (loaderFragment != null && !loaderFragment.isDetached()) {
                loaderFragment.startAnimation();
            }
            webView.loadUrl(url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // The cache is cleared and the view destroyed after super. The reference is then
            // nulled so the null checks in onResume, onPause and onBackPressed skip it.
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onClick(View v) {
        // This button closes the activity outright, unlike the system back key, which steps
        // through WebView history first.
        if (v.getId() == R.id.btn_internal_webview_back) {
            finish();
        }
    }

}
