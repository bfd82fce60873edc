package com.ralmetec.dailycuriosity.util;

import android.util.DisplayMetrics;

import com.ralmetec.dailycuriosity.AppConfig;

/**
 * Device traits read from the display values MainApplication stores in AppConfig.
 */
public class DeviceUtils {

    /**
     * True from xhdpi (320 dpi) up, the densities ContentApi serves retina images for.
     */
    public static boolean isHighDensity() {
        return AppConfig.densityDpi >= DisplayMetrics.DENSITY_XHIGH;
    }
}
