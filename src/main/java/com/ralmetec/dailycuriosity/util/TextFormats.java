/*
 * Holds formatting helpers for durations, counts, decimals, listen-time labels, HTML and a
 * five-shade grey palette. Two static formatters fixed to Locale.ENGLISH are shared across calls.
 * formatCount locks its formatter while it applies a pattern, and formatDecimal sets the digit
 * limits on its shared formatter before each use. formatListenTime builds on minutesFromSeconds
 * and formatDecimal.
 */
package com.ralmetec.dailycuriosity.util;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.text.Html;
import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class TextFormats {

    public static final String LOG_TAG = "p";
    private static final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
    private static final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);

    public static String formatDuration(long durationInMs) {
        int total = (int)durationInMs;
        // Dividing by 60 treats the input as seconds: 125 gives "2:05".
        int minutes = total / 60;
        int seconds = total % 60;
        return String.format("%d:%02d",minutes, seconds);
    }

    public static String padZero(int number) {
        // For example, 7 gives "07" and 12 gives "12".
        return (number < 10 ? "0" : "") + number;
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Uses flags 0 and no image getter or tag handler.
        return TextFormats.fromHtml(html, 0, null, null);
    }

    public static String formatDecimal(float numValue, int numPlaces) {
        // With Locale.ENGLISH, formatDecimal(1234.5f, 1) gives "1,234.5".
        numberFormat.setMinimumFractionDigits(numPlaces);
        numberFormat.setMaximumFractionDigits(numPlaces);
        return numberFormat.format(numValue);
    }

    public static String formatCount(int value) {
        synchronized (decimalFormat) {
            // The pattern is reapplied on each call because the formatter is shared; 1234567 gives
            // "1,234,567".
            decimalFormat.applyPattern("#,###,###");
            String result;
            try {
                result = decimalFormat.format(value);
            } catch (Exception ex) {
                result = String.valueOf(value);
            }
            return result;
        }
    }

    public static String formatListenTime(int seconds) {
        // Minutes are rounded to one decimal, and a fraction between 0.35 and 0.65 shows as a
        // half. Example: 90 s gives 1.5, which becomes "1½ minute listen"; 200 s gives 3.3, which
        // rounds to "3 minute listen"; 20 s gives 0.3, which rounds to 0 and falls back to "½
        // minute listen".
        float valueMin = minutesFromSeconds(seconds);
        String strMinutes =  formatDecimal(valueMin,1);
        float floatMin = Float.valueOf(strMinutes);
        float minDecimal = floatMin - (int)floatMin;

        String fix = String.format(" %s", "minute listen");
        int wholeMin = Math.round(floatMin);
        if (minDecimal > 0.35f && minDecimal < 0.65f) {
            fix = String.format("%s %s","\u00BD", "minute listen");
            wholeMin = (int)floatMin;
        }
        String minutes = wholeMin > 0 ? String.format("%d%s", wholeMin, fix) : String.format("%s %s","\u00BD", "minute listen");
        return minutes;
    }

    public static String capitalize(String curiosityText){
        // Requires at least one character, because an empty string makes substring(0, 1) throw.
        return curiosityText.substring(0, 1).toUpperCase() + curiosityText.substring(1);
    }

    public static int colorForIndex(int position) {
        // Shades darken as the index rises and repeat every five, so 7 gives #222222; a negative
        // position leaves a negative remainder and gets the default #444444.
        switch (position % 5){
            case 0:
                return Color.parseColor("#444444");
            case 1:
                return Color.parseColor("#333333");
            case 2:
                return Color.parseColor("#222222");
            case 3:
                return Color.parseColor("#111111");
            case 4:
                return Color.parseColor("#000000");
            default:
                return Color.parseColor("#444444");
        }
    }

    public static float minutesFromSeconds(int seconds) {
        return seconds / 60f;
    }


    @TargetApi(24)
    public static Spanned fromHtml(String html, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {

        // On the VersionUtils.isPreNougat branch the flags are ignored, since the older
        // three-argument Html.fromHtml takes none.
        if (VersionUtils.isPreNougat())
            return android.text.Html.fromHtml(html, imageGetter, tagHandler);
        else
            return Html.fromHtml(html, flags, imageGetter, tagHandler);
    }

}
