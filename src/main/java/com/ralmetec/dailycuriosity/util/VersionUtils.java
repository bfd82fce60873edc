/*
 * Static checks of Build.VERSION.SDK_INT against given API levels, plus a low-RAM query through
 * ActivityManager.
 */
package com.ralmetec.dailycuriosity.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

/**
 * Checks of the device's Android version and class.
 */
public class VersionUtils {

    public static boolean isSdkAbove(int version) {
        // Strictly above: isSdkAbove(LOLLIPOP) is true from API 22, not 21.
        return Build.VERSION.SDK_INT > version;
    }

    public static boolean isAboveKitKat() {
        // KITKAT is 19, so this is true from API 20 up.
        return isSdkAbove(Build.VERSION_CODES.KITKAT);
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isPreLollipop() {
        return !isLollipopOrLater();
    }

    public static boolean isPreNougat() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public static boolean isLowMemoryDevice(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not low memory.
        return manager != null && manager.isLowRamDevice();
    }
}
