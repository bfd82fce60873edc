package com.ralmetec.dailycuriosity.analytics;

import android.app.IntentService;
import android.content.Intent;

/**
 * {@link IntentService} for analytics; intents it receives are not processed.
 */
public class AnalyticsService extends IntentService {
    static public final String TAG = AnalyticsService.class.getSimpleName();

    public AnalyticsService(String name) {
        super(name);
    }

    /**
     * A public no-argument constructor lets the system instantiate the service.
     */
    public AnalyticsService() {
        super(TAG);
    }

    /**
     * Intents are accepted and dropped; IntentService stops itself once its queue is empty.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
