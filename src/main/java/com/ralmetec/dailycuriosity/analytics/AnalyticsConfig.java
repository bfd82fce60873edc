/*
 * Exposes static getters for analytics settings held in Firebase Remote Config, grouped into
 * client, event-processing and queue settings. Every getter goes through getRemoteConfig, which
 * fetches the RemoteConfigManager singleton on first use.
 */
package com.ralmetec.dailycuriosity.analytics;

import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Provides the settings of the Analytics framework, read from remote config.
 */
public class AnalyticsConfig {

    /**
     * The remote config manager, created on first use
     */
    private static RemoteConfigManager configManager;

    /**
     * Provides the instance to the remote config
     */
    private static FirebaseRemoteConfig getRemoteConfig() {
        // The manager is cached after the first lookup, without synchronization.
        if (configManager == null) {
            configManager = RemoteConfigManager.getInstance();
        }
        return configManager.getRemoteConfig();
    }

    public static class ClientConfig {
        public static boolean isClientEnabled() {
            FirebaseRemoteConfig remoteConfig = getRemoteConfig();
            // When no remote config is available, the client is reported as disabled.
            if (remoteConfig != null) {
                return remoteConfig.getBoolean("events_enable_client");
            }
            return false;
        }
    }

    public static class EventsConfig {
        public static long getProcessInterval() {
            return (long) getRemoteConfig().getDouble("events_process_interval");
        }

        public static long getMaxRetries() {
            return getRemoteConfig().getLong("events_max_retries");
        }

        public static long getFlushCount() {
            // Integer division of 120 by the interval; for example, an interval of 30 gives 4, and
            // an interval of 0 throws ArithmeticException.
            return 120 / getProcessInterval();
        }

        public static long getMinBatchSize() {
            return 1;
        }
    }

    public static class QueueConfig {
        public static long getMaxQueueSize() {
            try {
                // If reading throws IllegalStateException, a fixed default of 100 is used (5 for
                // the flush size); other exceptions propagate.
                return getRemoteConfig().getLong("events_max_queue_size");
            } catch (IllegalStateException e1) {
                return 100;
            }
        }

        public static long getFlushSize() {
            try {
                return getRemoteConfig().getLong("events_flush_size");
            } catch (IllegalStateException e1) {
                return 5;
            }
        }
    }
}
