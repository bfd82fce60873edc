package io.vallelin.common.config;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Configuration used for dynamic restrictions when running the Beacons SDK, ie: amount of locations per hour,
 * how long should we scan for Bluetooth, etc.
 */
public class BcnConfig implements Serializable {

    /**
     * The max run time for collecting bluetooth data from devices in seconds
     */
    @SerializedName("maxRunTimeSecondsDetect")
    protected long maxRunTimeSecondsDetect = 30L; // 30 seconds

    /**
     * The default frequency with which we want to ping the server
     */
    @SerializedName("minutesSend")
    protected int minutesSend = 240; // 4 hours

    /**
     * The default frequency with which we want to scan for Bluetooth devices
     */
    @SerializedName("minutesScan")
    protected int minutesScan = 90; // 90 minutes

    /**
     * Limits the amount of location requests we can make per hour for each iteration of the Beacon SDK
     */
    @SerializedName("maxLocationRequestsPerHour")
    protected int maxLocationRequestsPerHour = 2; //limits location requests to 2 per device hour

    /**
     * The max amount of time (in seconds) that we are allowed to capture location traffic
     */
    @SerializedName("maxRunTimeSecondsCapture")
    protected int maxRunTimeSecondsCapture =  30; // 30 seconds

    /**
     * The default background fetch interval in minutes
     */
    @SerializedName("knownFetchIntervalMinutes")
    protected int knownFetchIntervalMinutes = 240; // 4 hours

    /**
     * Allows clients to checks to determine whether or not to launch BeaconsSDK
     */
    @SerializedName("shouldLaunchBeaconsSDK")
    protected boolean shouldLaunchBeaconsSDK = false;

    /**
     * Forces Beacon collection regardless of minutesScan
     */
    @SerializedName("forceBcnCollection")
    protected boolean forceBcnCollection = false;

    /** Maximum age (in days) of cached beacon data allowed before we discard the old cache */
    @SerializedName("maxBcnKnownAgeInDays")
    protected int maxBcnKnownAgeInDays = 90; // 90 days

    /**
     * @return frequency with which we want to ping the server
     */
    public int getMinutesSend() {
        // There are no setters and the fields are protected, so values come from the defaults, a
        // subclass, or whatever fills the fields directly. The value is in minutes: the default
        // 240 means one send every 4 hours, 6 a day.
        return minutesSend;
    }

    /**
     * @return frequency with which we want to scan for Bluetooth devices
     */
    public int getMinutesScan() {
        // The value is in minutes and is returned with no range check, so zero or negative values
        // pass through as stored. The default 90 gives 16 scans a day (1440 / 90).
        return minutesScan;
    }

    /**
     * @return boolean determining whether or not we should run Beacon SDK
     */
    public boolean isShouldLaunchBeaconsSDK() {
        return shouldLaunchBeaconsSDK;
    }

    /**
     * @return limited amount of location requests we can make per hour for each iteration of the Beacon SDK
     */
    public int getMaxLocationRequestsPerHour() {
        return maxLocationRequestsPerHour;
    }

    /**
     * @return background fetch interval in minutes
     */
    public int getKnownFetchIntervalMinutes() {
        // The value is in minutes. It has the same default as minutesSend (240) but is a separate
        // setting; changing one leaves the other as is.
        return knownFetchIntervalMinutes;
    }

    /**
     * @return the max run time for collecting bluetooth data from devices in seconds
     */
    public long getMaxRunTimeSecondsDetect() {
        // The value is in seconds and is held as a long, unlike the int capture limit. With the
        // default 30, a conversion to milliseconds gives 30000.
        return maxRunTimeSecondsDetect;
    }

    /**
     * @return the max amount of time (in seconds) that we are allowed to capture location traffic
     */
    public int getMaxRunTimeSecondsCapture() {
        return maxRunTimeSecondsCapture;
    }

    /** Forces Beacon collection regardless of minutesScan */
    public boolean isForceBcnCollection() {
        return forceBcnCollection;
    }

    /** @return Maximum age (in days) of cached beacon data allowed before we discard the old cache */
    public int getMaxBcnKnownAgeInDays() {
        // The value is in days. For millisecond arithmetic, 90 * 86400000 = 7776000000, which
        // exceeds the int range, so multiply as long.
        return maxBcnKnownAgeInDays;
    }

    @Override
    public String toString() {
        // Lists every field. Any new field should be added here too, so the logged text stays
        // complete.
        return "BcnConfig{" +
                "maxRunTimeSecondsDetect=" + maxRunTimeSecondsDetect +
                ", minutesSend=" + minutesSend +
                ", minutesScan=" + minutesScan +
                ", maxLocationRequestsPerHour=" + maxLocationRequestsPerHour +
                ", maxRunTimeSecondsCapture=" + maxRunTimeSecondsCapture +
                ", knownFetchIntervalMinutes=" + knownFetchIntervalMinutes +
                ", shouldLaunchBeaconsSDK=" + shouldLaunchBeaconsSDK +
                ", forceBcnCollection=" + forceBcnCollection +
                ", maxBcnKnownAgeInDays=" + maxBcnKnownAgeInDays +
                '}';
    }
}
