/*
 * Fetches a list of ads as JSON over HTTP on a background thread and hands them to a listener on
 * the main thread. ZergnetFragment is a headless, retained fragment that holds the running
 * ZergnetAdTask while the host activity is recreated. onAttach takes the host activity as the
 * listener and rebinds it to the task, onDetach unbinds it, and onDestroy cancels the task.
 * Callers get the fragment through getInstance and call startDownload with a URL, which first
 * cancels any earlier task.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.ralmetec.dailycuriosity.HttpClientFactory;
import com.ralmetec.dailycuriosity.model.client.ZergnetAd;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZergnetAds {
    public static String TAG = "ZERGENT_UTILS";

    public static class ZergnetAdTask extends AsyncTask<String, Void, ZergnetAdTask.AdsResult> {
        /**
         * One static client is shared by every task, so repeated downloads reuse it.
         */
        private static final OkHttpClient httpClient = HttpClientFactory.getInstance().createStaticClient();

        private String url;
        private ZergnetAdListener listener;

        public ZergnetAdTask(ZergnetAdListener listener) {
            this.url = "http://www.zergnet.com/output?id=ZERGNET_WIDGET_ID&apigo=1";
            setCallback(listener);
        }

        public void setCallback(ZergnetAdListener listener) {
            this.listener = listener;
        }

        @Override
        protected AdsResult doInBackground(String... params) {
            // A task cancelled before it runs, or given no URL, fetches nothing.
            if (isCancelled() || params == null || params.length <= 0) {
                return null;
            }

            ArrayList<ZergnetAd> result = fetchAds(params[0]);
            return new AdsResult(result);
        }

        @Override
        protected void onPostExecute(AdsResult result) {
            // The listener is null while the fragment is detached between activities, and the
            // result is then dropped.
            if (listener != null) {
                listener.onAdsLoaded(result.ads);
            }
        }

        /**
         * Any failure is logged, and the method returns the ads parsed so far, never null.
         * Failures include a network error, a missing "links" array, or a link without one of its
         * four keys. A non-2xx status returns an empty list.
         */
        private ArrayList<ZergnetAd> fetchAds(String url) {
            ArrayList<ZergnetAd> ads = new ArrayList<>();

            try {
                Request request = new Request.Builder()
                        .get()
                        .url(url)
                        .build();

                Response response = httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    String jsonData = response.body().string();
                    JSONObject jObject = new JSONObject(jsonData);
                    // The expected shape is {"links":[{"domain","title","img","url"},...]}. Each
                    // element becomes one ZergnetAd, in array order.
                    JSONArray jsonArray = jObject.getJSONArray("links");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.get(i);
                        ZergnetAd ad = new ZergnetAd();

                        ad.setDomain(obj.getString("domain"));
                        ad.setTitle(obj.getString("title"));
                        ad.setImageUrl(obj.getString("img"));
                        ad.setUrl((obj.getString("url")));

                        ads.add(ad);
                    }
                } else {
                    response.body().close();
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Error retrieving zergnet ads", e);
            }

            return ads;
        }

        public interface ZergnetAdListener {
            void onAdsLoaded(ArrayList<ZergnetAd> articles);
        }

        static class AdsResult {
            public ArrayList<ZergnetAd> ads = new ArrayList<>();
            public AdsResult(ArrayList<ZergnetAd> ads) {this.ads = ads;}
        }
    }

    public static class ZergnetFragment extends Fragment {
        public static final String
                TAG = "ZergFragment",
                URL_KEY = "UrlKey";

        private ZergnetAdTask.ZergnetAdListener listener;
        private ZergnetAdTask task;

        public static ZergnetFragment getInstance(FragmentManager fragmentManager) {
            // A lookup by tag finds the retained instance after the activity is recreated, so its
            // running task is kept rather than replaced.
            ZergnetFragment fragment = (ZergnetFragment) fragmentManager.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new ZergnetFragment();
                fragmentManager.beginTransaction().add(fragment, TAG).commit();
            }

            return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining keeps this fragment and its task field when the activity is recreated;
            // onAttach then points the task at the new activity.
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // The host activity must implement ZergnetAdListener, or this cast throws
            // ClassCastException.
            listener = (ZergnetAdTask.ZergnetAdListener) context;
            // A task started before recreation reports to the new activity instead of the old one.
            if (task != null) {
                task.setCallback(listener);
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            listener = null;
            if (task != null) {
                // Clearing the task's callback keeps a late result from reaching an activity that
                // is going away.
                task.setCallback(null);
            }
        }

        @Override
        public void onDestroy() {
            cancelDownload();
            super.onDestroy();
        }

        public void startDownload(String url) {
            // Only one download runs at a time. After cancel, AsyncTask calls onCancelled instead
            // of onPostExecute, so the older task's result never reaches the listener.
            cancelDownload();

            // The task gets the current listener, which is null if this runs while detached;
            // onAttach sets the listener later.
            task = new ZergnetAdTask(listener);
            task.execute(url);

            Log.d(TAG, "Started download");
        }

        public void cancelDownload() {
            if (task != null) {
                task.cancel(true);
            }
        }
    }
}
