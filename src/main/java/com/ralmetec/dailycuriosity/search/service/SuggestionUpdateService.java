/*
 * Each start command sends one asynchronous request for up to 500 terms. The Retrofit callback
 * stops the service at once on failure or a null body. Otherwise it hands the array to the shared
 * background executor, which writes the rows off the callback thread and then stops the service.
 * Every path ends in stopSelf with the start id of the command that began it.
 */
package com.ralmetec.dailycuriosity.search.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.search.view.OverlaySearchView;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Started once the user is known (MainActivity, AuthActivity): fetches the server's search terms
 * and stores them as suggestion rows (is_history = 0) of the search history, where
 * OverlaySearchView offers them while the user types. Stops itself when done or failed.
 */
public class SuggestionUpdateService extends Service {

    public static final String TAG = SuggestionUpdateService.class.getSimpleName();

    /**
     * Passed next to 0 as the size of the single request; no further pages are asked for.
     */
    private static final int TERMS_LIMIT = 500;

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        CuriosityClient.getApiV3Service().getContentSearchTerms(0, TERMS_LIMIT, new Callback<String[]>() {
            @Override
            public void success(final String[] terms, Response response) {
                if (terms == null) {
                    // stopSelf(startId) stops the service only if no later start command has
                    // arrived, so an overlapping start keeps it alive until that start's own
                    // callback finishes.
                    stopSelf(startId);
                    return;
                }
                BackgroundExecutor.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OverlaySearchView.insertSearchHistory(getApplicationContext(), terms);
                        } catch (Exception e) {
                            Log.e(TAG, "storing search terms", e);
                        }
                        // Runs whether or not the insert threw, so a storage error still ends the
                        // service.
                        stopSelf(startId);
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                Log.w(TAG, "search terms not loaded: " + error.getMessage());
                stopSelf(startId);
            }
        });
        // If the process is killed mid-fetch, the system does not restart the service; a later
        // start fetches again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
