/*
 * Plays a meme's video inside a WebView. The meme, parsed from arguments or intent extras, becomes
 * a local asset URL whose query string carries the source, type, facts and provider, and
 * onCreateView loads that page. Commands go to the page as javascript: URLs that call
 * Curiosity.messageFromNative. Events come back as JSON strings through the "app" interface and
 * are dispatched to the host's OnPlayerStateChangedListener. A LoaderFragment is shown while the
 * page loads and detached when it finishes, at which point isReady becomes true.
 */
package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralmetec.dailycuriosity.util.DigestUtils;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailVideoFragment extends Fragment {

    public static final String TAG = DetailVideoFragment.class.getSimpleName();

    private WeakReference<Activity> mActivityRef;
    private WebView mWebView;
    /**
     * Reset to false in onCreate and set to true only in onPageFinished while the loader is still
     * attached.
     */
    private boolean mIsReady = false;
    private CuriosityClient.Meme mDetailMeme;
    private OnPlayerStateChangedListener mCallback;
    private LoaderFragment mLoaderFragment;

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * mWebView is assigned in onCreateView, so play, pause and goToTime must not be called before
     * then.
     */
    public void play() {
        mWebView.loadUrl("javascript:Curiosity.messageFromNative('play', false);");
    }

    public void pause() {
        mWebView.loadUrl("javascript:Curiosity.messageFromNative('pause', false);");
    }

    /**
     * The float is inserted in its Java string form; for example, 12.5 produces {time: 12.5}.
     */
    public void goToTime(float seconds) {
        mWebView.loadUrl(
                "javascript:Curiosity.messageFromNative('goToTime', {time: " + seconds + "});");
    }

    public interface OnPlayerStateChangedListener {
        public void onPlayerVideoStart();
        public void onPlayerVideoPlay();
        public void onPlayerVideoPause();
        public void onPlayerVideoEnd();
        public void onPlayerVideoShare();

        public void onPlayerKeyFactStarted(int index);
        public void onPlayerKeyFactEnded(int index);
    }

    /**
     * The page reads its inputs from the query string. src is URL-encoded, or appended raw if the
     * charset is unsupported, and String.valueOf turns a null source into "null". type and
     * provider are appended as they are. preview, autoplay and share_icon are fixed values.
     */
    protected String buildVideoURL() {
        StringBuilder sb = new StringBuilder("file:///android_asset/index.html?src=");
        try {
            sb.append(URLEncoder.encode(String.valueOf(mDetailMeme.getSourceUrl()), "utf-8"));
        } catch(UnsupportedEncodingException e) {
            sb.append(mDetailMeme.getSourceUrl());
        }
        sb.append("&type=").append(mDetailMeme.getSourceType());

        // Add facts as querystring parameters
        if(mDetailMeme.facts != null && mDetailMeme.facts.length > 0) {
            try {
                Gson gson = new Gson();
                // "&facts=" is appended before the encode call runs, so if encoding fails the
                // parameter stays present but empty.
                sb.append("&facts=").append(URLEncoder.encode(gson.toJson(mDetailMeme.facts), "utf-8"));
            } catch(UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        sb.append("&provider=" + mDetailMeme.provider)
            .append("&preview=true")
            .append("&autoplay=false")
            .append("&share_icon=android");

        return sb.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }
        mActivityRef = new WeakReference<Activity>(getActivity());

        // Start in not ready state
        mIsReady = false;

        Bundle bundle;
        if (getArguments() == null) {
            // Arguments take precedence; otherwise the host activity's intent extras are used.
            bundle = mActivityRef.get().getIntent().getExtras();
        } else {
            bundle = getArguments();
        }

        if (bundle != null) {
            Gson gson = DigestUtils.getsInstance(mActivityRef.get().getApplicationContext()).getGson();
            mDetailMeme = gson.fromJson(bundle.getString("meme"), CuriosityClient.Meme.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.digest_video_fragment, container, false);

        // The loader replaces whatever occupies loader_fragment_container and is detached again in
        // onPageFinished.
        mLoaderFragment = LoaderFragment.newInstance(false, false);
        getFragmentManager().beginTransaction()
                .replace(R.id.loader_fragment_container, mLoaderFragment)
                .commit();

        mWebView = (WebView) v.findViewById(R.id.digest_video_layout);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        // Disable long click on webview
        mWebView.setLongClickable(false);
        mWebView.setHapticFeedbackEnabled(false);
        // Returning true consumes the long press, so the WebView's default long-press handling
        // never runs.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

        mWebView.setWebViewClient(new DetailVideoWebViewClient());
        // Exposed to the page as "app", so the page reports events by calling app.postMessage with
        // a JSON string.
        mWebView.addJavascriptInterface(new DetailVideoJavaScriptInterface(), "app");

        String videoURL = buildVideoURL();
        mWebView.loadUrl(videoURL);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            // pauseTimers and resumeTimers act on every WebView in the process, not only this one.
            mWebView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.pauseTimers();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnPlayerStateChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnKeyFactStateChangedListener");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", buildVideoURL());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public class DetailVideoWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Starts the loader only if it is attached and not already loading, so a second page
            // start does not restart it.
            if(mLoaderFragment != null && !mLoaderFragment.isDetached() &&
                    !mLoaderFragment.isLoading()) {
                mLoaderFragment.startLoading();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // commitAllowingStateLoss lets the detach go through even if the page finishes after
            // the fragment's state has been saved.
            if(mLoaderFragment != null && !mLoaderFragment.isDetached()) {
                mLoaderFragment.stopLoading();
                getFragmentManager().beginTransaction()
                        .detach(mLoaderFragment)
                        .commitAllowingStateLoss();

                // Make sure we show the webview after the loader is removed
                mWebView.setVisibility(View.VISIBLE);

                // Signal that the video is ready to be presented
                mIsReady = true;
            }
        }
    }

    public class DetailVideoJavaScriptInterface {
        @JavascriptInterface
        public void postMessage(String data) {
            Log.d(TAG, "postMessage: data="+data);
            JSONObject obj;
            try {
                // Malformed JSON becomes an empty object, whose message is "" and matches no case.
                obj = new JSONObject(data);
            } catch (JSONException e) {
                obj = new JSONObject();
            }

            String message = obj.optString("message");
            // params is null when "data" is absent. The fact cases dereference it, and optInt
            // returns 0 when "index" is missing.
            JSONObject params = obj.optJSONObject("data");

            switch(message) {
                case "media:start":
                    mCallback.onPlayerVideoStart();
                    break;
                case "media:play":
                    mCallback.onPlayerVideoPlay();
                    break;
                case "media:pause":
                    mCallback.onPlayerVideoPause();
                    break;
                case "media:end":
                    mCallback.onPlayerVideoEnd();
                    break;
                case "media:share":
                    mCallback.onPlayerVideoShare();
                    break;
                case "fact:start":
                    onKeyFactStarted(params.optInt("index"));
                    break;
                case "fact:end":
                    onKeyFactEnded(params.optInt("index"));
                default:
                    break;
            }
        }

        private void onKeyFactStarted(int index) {
            mCallback.onPlayerKeyFactStarted(index);
        }

        private void onKeyFactEnded(int index) {
            mCallback.onPlayerKeyFactEnded(index);
        }
    }
}
