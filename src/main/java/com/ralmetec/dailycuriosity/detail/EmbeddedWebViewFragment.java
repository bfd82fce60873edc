/*
 * Shows one piece of web content inside a details page by loading its link into a WebView sized
 * from the content's display mode, width and height. newInstance copies title, subtitle, link,
 * mode, dimensions and position into the fragment arguments, but only when the content has a
 * non-empty link. onCreateView reads them back, sizes and configures the WebView and loads the
 * link, or hides the whole view when no arguments were set. Links the page itself navigates to are
 * handed to ChromeTabUtils instead of the WebView. The lifecycle methods pause and resume the
 * WebView and its timers, and onDestroy releases it.
 */
package com.ralmetec.dailycuriosity.detail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.EmbeddedWebViewApi;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;

/**
 * A fragment for rendering embedded web content within a details page.
 */
public class EmbeddedWebViewFragment extends BaseDetailFragment {
    public static final String TAG = "EmbeddedWebViewFragment";

    public static final String ARG_MODE   = "displayMode";
    public static final String ARG_SRC    = "source";
    public static final String ARG_WIDTH  = "width";
    public static final String ARG_HEIGHT = "height";

    /**
     * Copies of the arguments, filled in onCreateView; width and height are treated as dp.
     */
    private String displayMode;
    private String source;
    private int    width;
    private int    height;

    /**
     * Null until onCreateView finds it and again after onDestroy, which is why the lifecycle
     * methods check it.
     */
    private WebView webView;

    /**
     * Creates a new instance of the EmbeddedWebViewFragment, initialized with required arguments.
     */
    public static EmbeddedWebViewFragment newInstance(final ContentApi.ContentItem contentItem, final int
            position) {
        final EmbeddedWebViewFragment fragment = new EmbeddedWebViewFragment();
        // The cast throws ClassCastException if the item's content is not an EmbeddedWebViewApi.
        final EmbeddedWebViewApi content = (EmbeddedWebViewApi) contentItem.content;
        // With no link, no arguments are set, so onCreateView hides the view. The item's own title
        // and subtitle win, falling back to the content's when empty.
        if (content != null && !TextUtils.isEmpty(content.getLink())) {
            final Bundle args = new Bundle();
            args.putString("title", !TextUtils.isEmpty(contentItem.getTitle()) ?
                    contentItem.getTitle() : content.title);
            args.putString("subtitle", !TextUtils.isEmpty(contentItem.getSubTitle()) ?
                    contentItem.getSubTitle() : content.subtitle);
            args.putString(EmbeddedWebViewFragment.ARG_SRC, content.getLink());
            args.putString(EmbeddedWebViewFragment.ARG_MODE, content.displayMode);
            args.putInt(EmbeddedWebViewFragment.ARG_WIDTH, content.width);
            args.putInt(EmbeddedWebViewFragment.ARG_HEIGHT, content.height);
            args.putInt("index", position);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * Converts dp to pixels with the app-wide scale, truncating toward zero; e.g. 300 dp at scale
     * 1.5 gives 450, and 101 dp gives 151 (151.5 truncated).
     */
    private int dpToPx(final int dp) {
        return (int) (dp * AppConfig.scale);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout params are set explicitly below.
        contentView = (ViewGroup) inflater.inflate(R.layout.detail_webview_fragment, null);
        final Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            subtitle = args.getString("subtitle");
            source = args.getString(ARG_SRC);
            displayMode = args.getString(ARG_MODE);
            width = args.getInt(ARG_WIDTH);
            height = args.getInt(ARG_HEIGHT);
            index = args.getInt("index");
            // Title and subtitle must be assigned before bindTitle runs.
            bindTitle();
            if (isDarkTheme()) {
                contentView.setBackgroundResource(R.color.darker_gray);
            }

            // The content spans the screen's short side, so it has the same width in either
            // orientation, and grows to the height of its children.
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(AppConfig.screenShortSide, ViewGroup
                    .LayoutParams.WRAP_CONTENT);
            contentView.setLayoutParams(layoutParams);

            webView = (WebView) contentView.findViewById(R.id.detail_webview_webview);
            // Only "container" mode with a positive width narrows the WebView, capped at the short
            // side; e.g. 400 dp at scale 2 is 800 px, cut to 720 on a 720 px short side. Other
            // modes keep the layout's width.
            if ("container".equals(displayMode) && width > 0) {
                webView.getLayoutParams().width = Math.min(AppConfig.screenShortSide, dpToPx(width));
            }
            // Height is always taken from the argument; a height of 0 gives a zero-pixel WebView.
            webView.getLayoutParams().height = dpToPx(height);
            webView.setBackgroundColor(Color.GRAY);
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);
            // The listener returns true, so long presses are consumed here and the WebView does
            // not start its own long-press handling.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            // Forces a hardware layer when the view is not already hardware accelerated.
            if (!webView.isHardwareAccelerated()) {
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            // JavaScript, file access and DOM storage are enabled for the embedded page; wide
            // viewport with overview mode fits the page's width to the view.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            // Database, geolocation and form saving stay off, while media may autoplay without a
            // tap.
            webView.getSettings().setDatabaseEnabled(false);
            webView.getSettings().setGeolocationEnabled(false);
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            webView.setWebChromeClient(new WebChromeClient());
            // Both overloads end in the String version; the request overload, used from Lollipop
            // on, only extracts the URL.
            webView.setWebViewClient(new WebViewClient() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final WebResourceRequest request) {
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        ChromeTabUtils.open(getActivity(), url);
                    }
                    return true;
                }
            });
            // The initial load goes straight to loadUrl; only later navigations pass through the
            // client above.
            webView.loadUrl(source);
        } else {
            // No arguments means newInstance found no link, so the empty view is hidden.
            contentView.setVisibility(View.GONE);
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Timers are resumed before the WebView, the reverse of the order in onPause.
            webView.resumeTimers();
            webView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
            // pauseTimers pauses JavaScript timers for all WebViews in the process, not just this
            // one.
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // The reference is dropped after destroy so a later lifecycle call never touches a
        // destroyed view.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
