package com.tordelor.bright.lib;

import android.graphics.Bitmap;

class Utility {

    private Utility() {}

    /**
     * The mean red, green and blue of all the bitmap's pixels, packed as 0xRRGGBB.
     */
    static int getAverageColorRGB(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        long r = 0, g = 0, b = 0;
        for (int pixel : pixels) {
            r += (pixel >> 16) & 0xFF;
            g += (pixel >> 8) & 0xFF;
            b += pixel & 0xFF;
        }
        int n = Math.max(pixels.length, 1);
        return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }
}
