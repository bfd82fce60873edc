/*
 * Reads autoplay rules for a video ad from a JSON object into plain fields; absent keys give NaN
 * floats through optDouble and 0 through optInt.
 */
package net.sydalor.sdk;

import org.json.JSONObject;

class AutoPlaySettings {

    enum OutOfScreenBehavior { PAUSE, RESTART }
    enum ClickBehavior { UN_MUTE, UN_MUTE_RESTART }

    float minViewableArea;
    float minViewableAreaTime;
    float outOfScreenViewableArea;

    OutOfScreenBehavior onOutOfScreen;
    ClickBehavior onClickAction;

    boolean isLegacy;
    float clickActionValue;
    int onVideoEnd;

    AutoPlaySettings(JSONObject json) {
        minViewableArea = (float) json.optDouble("minViewableArea");
        minViewableAreaTime = (float) json.optDouble("minViewableAreaTime");
        outOfScreenViewableArea = (float) json.optDouble("outOfScreenViewableArea");
        // The JSON codes are one-based: 1 maps to the first constant (PAUSE or UN_MUTE) and 2 to
        // the second.
        onOutOfScreen = OutOfScreenBehavior.values()[json.optInt("onOutOfScreen") - 1];
        onClickAction = ClickBehavior.values()[json.optInt("onClickAction") - 1];
        isLegacy = json.optBoolean("isLegacy");
        clickActionValue = (float) json.optDouble("onClickAction");
        onVideoEnd = json.optInt("onVideoEnd");
    }
}
