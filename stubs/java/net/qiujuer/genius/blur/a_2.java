// Stand-in for the Genius Blur library (not served here), called under the shrunken name net.qiujuer.genius.blur.a_2 (no real name fits clearly): scales a bitmap down and box-blurs it.
package net.qiujuer.genius.blur;

import android.graphics.Bitmap;

public final class a_2 {

    private a_2() {
    }

    /**
     * Returns a new bitmap: the original scaled by {@code scale}, then blurred with a box of
     * {@code radius} pixels each side (two passes, horizontal and vertical). A radius of 0 or less
     * only scales. With {@code recycle} true the original is recycled afterwards.
     */
    public static Bitmap a(Bitmap original, int radius, float scale, boolean recycle) {
        int width = Math.max(1, Math.round(original.getWidth() * scale));
        int height = Math.max(1, Math.round(original.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(original, width, height, true);
        Bitmap result = scaled == original || !scaled.isMutable()
                ? scaled.copy(Bitmap.Config.ARGB_8888, true) : scaled;
        if (result != scaled && scaled != original) {
            scaled.recycle();
        }
        if (radius > 0) {
            int[] pixels = new int[width * height];
            result.getPixels(pixels, 0, width, 0, 0, width, height);
            int[] buffer = new int[pixels.length];
            boxPass(pixels, buffer, width, height, radius, true);
            boxPass(buffer, pixels, width, height, radius, false);
            result.setPixels(pixels, 0, width, 0, 0, width, height);
        }
        if (recycle && original != result) {
            original.recycle();
        }
        return result;
    }

    /** One pass of a running-sum box blur along rows (horizontal) or columns, edges clamped. */
    private static void boxPass(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = horizontal ? line * width : line;
            int step = horizontal ? 1 : width;
            long a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[base + clamp(k, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < length; x++) {
                out[base + x * step] = (int) (a / window) << 24 | (int) (r / window) << 16
                        | (int) (g / window) << 8 | (int) (b / window);
                int outgoing = in[base + clamp(x - radius, length) * step];
                int incoming = in[base + clamp(x + radius + 1, length) * step];
                a += (incoming >>> 24) - (outgoing >>> 24);
                r += ((incoming >> 16) & 0xff) - ((outgoing >> 16) & 0xff);
                g += ((incoming >> 8) & 0xff) - ((outgoing >> 8) & 0xff);
                b += (incoming & 0xff) - (outgoing & 0xff);
            }
        }
    }

    private static int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
