/*
 * Fetches a JSON list of ad links over HTTP on a background thread and delivers the parsed
 * ZergnetAd list to a listener on the main thread. ZergnetFragment is a headless retained fragment
 * that owns the running task. On attach it points the task's callback at the host context, and on
 * detach it clears it, so a result that arrives after a configuration change reaches the new host.
 * The host Context must implement OnZergnetTaskListener, since onAttach casts it. startDownload
 * cancels any earlier task before starting a new one.
 */
package com.ralmetec.dailycuriosity.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralmetec.dailycuriosity.HttpClientFactory;
import com.ralmetec.dailycuriosity.model.client.ZergnetAd;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZergnetUtils {
    public static String TAG = "ZERGENT_UTILS";

    public static class ZergnetTask extends AsyncTask<String, Void, ZergnetTask.AdsResult> {
        /**
         * Static, so one client is shared by every task instance.
         */
        private static final OkHttpClient httpClient = HttpClientFactory.getInstance().createStaticClient();

        private String url;
        private OnZergnetTaskListener listener;

        public ZergnetTask(OnZergnetTaskListener listener) {
            this.url = "http://www.zergnet.com/output?id=ZERGNET_WIDGET_ID&apigo=1";
            setCallback(listener);
        }

        public void setCallback(OnZergnetTaskListener listener) {
            this.listener = listener;
        }

        @Override
        protected AdsResult doInBackground(String... params) {
            // A null result here is passed to onPostExecute unless the task was cancelled, in
            // which case AsyncTask calls onCancelled instead.
            if (isCancelled() || params == null || params.length <= 0) {
                return null;
            }

            ArrayList<ZergnetAd> result = fetchAds(params[0]);
            return new AdsResult(result);
        }

        @Override
        protected void onPostExecute(AdsResult result) {
            // Listener is null while the fragment is detached, so a result finishing then is
            // dropped.
            if (listener != null) {
                listener.finishDownloading(result.ads);
            }
        }

        /**
         * Returns an empty list when the response is not successful. On any exception it returns
         * the entries parsed so far: if the third link lacks "title", the JSONException leaves the
         * first two in the list.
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
                    // string() reads the whole body and closes it, so only the failure branch
                    // closes it explicitly.
                    String jsonData = response.body().string();
                    JSONObject jObject = new JSONObject(jsonData);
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
                    // Releases the connection for a response whose body is never read.
                    response.body().close();
                }
            }
            catch (Exception e) {
                Log.e(TAG, "Error retrieving zergnet ads", e);
            }

            return ads;
        }

        public interface OnZergnetTaskListener {
            void finishDownloading(ArrayList<ZergnetAd> articles);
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

        private ZergnetTask.OnZergnetTaskListener listener;
        private ZergnetTask task;

        /**
         * Looks the fragment up by tag first, so the retained instance is reused after activity
         * recreation rather than duplicated.
         */
        public static ZergnetFragment getInstance(FragmentManager fragmentManager) {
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
            // Keeps this instance, and with it the task reference, alive across configuration
            // changes.
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Throws ClassCastException if the host does not implement OnZergnetTaskListener.
            listener = (ZergnetTask.OnZergnetTaskListener) context;
            if (task != null) {
                task.setCallback(listener);
            }
        }

        @Override
        public void onDetach() {
            super.onDetach();
            listener = null;
            if (task != null) {
                task.setCallback(null);
            }
        }

        @Override
        public void onDestroy() {
            cancelDownload();
            super.onDestroy();
        }

        public void startDownload(String url) {
            cancelDownload();

            // If called before onAttach, listener is null and the result is ignored until a later
            // attach calls setCallback.
            task = new ZergnetTask(listener);
            task.execute(url);

            Log.d(TAG, "Started download");
        }

        public void cancelDownload() {
            if (task != null) {
                // true interrupts the worker thread, and after cancel AsyncTask skips
                // onPostExecute.
                task.cancel(true);
            }
        }
    }
}
