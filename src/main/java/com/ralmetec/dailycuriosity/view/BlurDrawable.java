/*
 * Turns a bitmap into a drawable by first passing it through the blur helper with a 0.4 scale, and
 * reports the drawable as translucent instead of opaque.
 */
package com.ralmetec.dailycuriosity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;

/**
 * Wraps a blurred copy of a bitmap as a drawable.
 */
public class BlurDrawable extends BitmapDrawable {
    public static final String TAG = "a";

    public BlurDrawable(Context context, Bitmap original) {
        this(context, original, 32, true);
    }


    public BlurDrawable(Context context, Bitmap original, int radius, boolean doBlur) {
        // When doBlur is false only the radius drops to 0; the 0.4 scale is still passed to the
        // helper.
        super(context.getResources(), blur(original, 0.4f, doBlur ? radius : 0));
    }


    public static Bitmap blur(Bitmap image, float scale, int radius) {
        return net.qiujuer.genius.blur.a_2.a(image, radius, scale, false);
    }


    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
