package com.ralmetec.dailycuriosity.util;

/**
 * Switch for the native-ad (sponsored content) placements: the SDK start-up in MainApplication
 * and the nativo rows of the daily feed, topic and detail screens.
 */
public class NativoUtils {

    /**
     * Remote Config key of the switch; a key without a value reads as false.
     */
    public static final String KEY_NATIVO_ENABLED = "nativo_enabled";

    public static boolean isNativoEnabled() {
        RemoteConfigManager manager = RemoteConfigManager.getInstance();
        return manager.getRemoteConfig() != null
                && manager.getRemoteConfig().getBoolean(KEY_NATIVO_ENABLED);
    }
}
