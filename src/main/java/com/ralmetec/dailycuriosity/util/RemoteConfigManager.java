package com.ralmetec.dailycuriosity.util;

import android.util.Log;

import com.ralmetec.dailycuriosity.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class RemoteConfigManager {
    public static final String TAG = "w";

    private static RemoteConfigManager instance;

    /**
     * If setup in the constructor throws, the error is logged and the instance is still returned,
     * so getRemoteConfig may give null or an instance without defaults.
     */
    public static RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    private boolean developerMode = false;

    private FirebaseRemoteConfig remoteConfig;

    private RemoteConfigManager() {
        try {
            remoteConfig = FirebaseRemoteConfig.getInstance();
            final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(developerMode)
                    .build();
            remoteConfig.setConfigSettings(configSettings);
            remoteConfig.setDefaults(R.xml.remote_config_defaults);

        } catch (Exception e) {
            Log.e(TAG, "RemoteConfigManager", e);
            instance = null;
        }
    }

    public void fetchRemoteConfig(final RemoteConfigListener listener) {
        // A fetch within 3600 seconds of the last successful one is served from the local cache
        // instead of the service.
        long cacheExpiration = 3600; // 1 hour in seconds.
        // In developer mode cacheExpiration is set to 0, so each fetch will
        // retrieve values from the service.
        if (developerMode) {
            cacheExpiration = 0;
        }

        // cacheExpirationSeconds is set to cacheExpiration here, indicating that previously fetched and cached
        // values should only be used if their age is <= cacheExpiration.
        remoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(BackgroundExecutor.getExecutor(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(final Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }
                        // The listener is told the state is ready whether or not the fetch
                        // succeeded, so it cannot assume fresh values.
                        if (listener != null) {
                            listener.onRemoteConfigStateReady();
                        }
                    }
                });
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Listen for the completion of a remote config value fetch.
     */
    public interface RemoteConfigListener {
        void onRemoteConfigStateReady();
    }
}
