/*
 * Fallback values SdkConfig uses when the fetched config omits these action settings.
 */
package net.sydalor.sdk;

class ActionDefaults {
    final static Integer timeOnContentActionTypeDefault = 34;
    final static Integer userEngagementActionTypeDefault = 38;
    final static Integer userEngagementTimeDelayMsDefault = 20;
}
