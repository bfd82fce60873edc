/*
 * Holds SDK-wide switches and request settings in one lazily created shared instance. getInstance
 * builds it on first call with the clickout icon on, and the accessors read or write that shared
 * instance.
 */
package net.sydalor.sdk;

class AdConfig {

    private static AdConfig instance;
    private boolean debugEnabled;
    private boolean verboseEnabled;
    boolean sdkDisabled;
    boolean adServingDisabled;
    boolean clickoutIconEnabled;

    String baseUrl;
    String clientId = null;
    AdContent.AdType adType;

    static AdConfig getInstance() {
        if (instance == null) {
            instance = new AdConfig();
            instance.clickoutIconEnabled = true;
        }
        return instance;
    }

    boolean isDebug() {
        return instance.debugEnabled;
    }

    boolean isVerbose() {
        return instance.verboseEnabled;
    }

    void setClickoutIconEnabled(boolean enabled) {
        instance.clickoutIconEnabled = enabled;
    }
}
