/*
 * Turns an RGB colour into a single brightness number and classifies it as bright or not. The
 * colour can come from a packed int, a three-element array, separate channels or a bitmap's
 * average colour. Every path ends in brightness(r, g, b), whose weighting depends on the mode, and
 * then in isBright(int). Bright hands out either one shared default Luminance or a new one from
 * setup. Calling config on the shared instance changes the mode for every caller of getInstance.
 */
package com.tordelor.bright.lib;

import android.graphics.Bitmap;

public class Bright {

    /**
     * Private so that Bright is used only through its static accessors.
     */
    private Bright() {}

    public static Luminance getInstance() {
        return DEFAULT;
    }

    /**
     * Returns a fresh, unshared instance, so its mode can be changed without touching the default.
     */
    public static Luminance setup(int i) {
        return new Luminance(i);
    }

    /**
     * Shared instance that starts in RELATIVE mode through the no-argument constructor.
     */
    private static final Luminance DEFAULT = new Luminance();

    public static final class Luminance {
        private int mode;

        private Luminance() {
            this(Config.RELATIVE);
        }

        private Luminance(int i) {
            mode = i;
        }

        /**
         * Changes the mode in place and returns this so calls can be chained; on DEFAULT the
         * change is visible to all holders.
         */
        public Luminance config(int i) {
            mode = i;
            return this;
        }

        public boolean isBright(Bitmap bitmap) {
            return isBright(brightness(bitmap));
        }

        public boolean isBright(int[] rgb) {
            return isBright(brightness(rgb));
        }

        public boolean isBright(int r, int g, int b) {
            return isBright(brightness(r, g, b));
        }

        public int brightness(Bitmap bitmap) {
            return brightness(Utility.getAverageColorRGB(bitmap));
        }

        /**
         * Unpacks the red, green and blue bytes from a packed colour and ignores the top byte. For
         * example, 0xFF8040 gives r=255, g=128, b=64.
         */
        public int brightness(int rgb) {
            return brightness((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
        }

        public int brightness(int[] rgb) {
            // Reads only indexes 0 to 2; an array shorter than three elements throws
            // ArrayIndexOutOfBoundsException.
            return brightness(rgb[0], rgb[1], rgb[2]);
        }

        /**
         * For r=255, g=128, b=64, RELATIVE gives round(54.21+91.55+4.62)=150, mode 0x3 gives
         * (510+64+384)/6=159, and mode 0x5 gives 1341>>3=167. Any mode without a case falls
         * through to the perceived weights below.
         */
        public int brightness(int r, int g, int b) {
            switch (mode) {
                case Config.PERCEIVED:
                    return Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                case Config.RELATIVE:
                    return Math.round(0.2126F * r + 0.7152F * g + 0.0722F * b);
                case 0x3:
                    // Integer division truncates, so the result is the floor of the weighted mean.
                    return (r + r + b + g + g + g) / 6;
                case 0x5:
                    // The eight weights add up to 8, so shifting right by 3 divides by 8 and
                    // truncates.
                    return (r + r + r + b + g + g + g + g) >> 3;
            }
            return Math.round(0.299f * r + 0.587f * g + 0.114f * b);
        }

        public boolean isBright(int i) {
            // Strictly greater: a brightness of exactly 130 counts as not bright, and 131 counts
            // as bright.
            return i > 130;
        }
    }

    public static final class Config {
        public static final int PERFORMANCE = 0x1;
        public static final int RELATIVE = 0x2;
        public static final int PERCEIVED = 0x4;
    }
}
