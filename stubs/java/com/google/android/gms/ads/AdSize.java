// Stand-in for the Google Mobile Ads SDK (not served here): ad sizes in dp.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LARGE_BANNER = new AdSize(320, 100);
    // The bottom-banner size TopicActivity uses, kept under the shrunken name as called (which
    // standard size it is cannot be told from the call): full width (-1), automatic height (-2).
    public static final AdSize a = new AdSize(-1, -2);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
