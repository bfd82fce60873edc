/*
 * Static helpers that turn numbers and markup into display text and colors: zero padding,
 * English-locale grouping and fixed decimals, short like counts, half-minute listen labels, HTML
 * parsing across Android versions, and a repeating five-shade gray cycle. Two formatter instances
 * are shared by all calls. The DecimalFormat's pattern is changed on each call, so the methods
 * that use it lock on it.
 */
package com.ralmetec.dailycuriosity.util;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class FormatUtils {
    public static final String TAG = "FormatUtils";

    private static final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.ENGLISH);
    private static final NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.ENGLISH);

    public static String millisecondsToTime(long milliseconds) {
        int seconds = (int) milliseconds;
        int minutes = seconds / 60;
        seconds = seconds % 60;

        return String.format("%d:%02d", minutes, seconds);
    }

    public static String padNumber(int i) {
        // Adds one leading zero below ten, so 7 gives "07" and 12 gives "12".
        return ((i < 10) ? "0" : "") + i;
    }

    public static String uppercaseFirstLetter(String sentence) {
        // An empty string makes substring throw StringIndexOutOfBoundsException.
        return sentence.substring(0, 1).toUpperCase() + sentence.substring(1);
    }

    public static Spanned fromHtml(String html) {
        return fromHtml(html, 0, null, null);
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtml(String html, int flags, Html.ImageGetter imageGetter, Html.TagHandler tagHandler) {
        // Before Nougat the legacy overload is used and flags is ignored.
        return VersionUtils.isPreNougat() ? Html.fromHtml(html, imageGetter, tagHandler) : Html.fromHtml(html, flags, imageGetter, tagHandler);
    }

    /**
     * decimalFormat.applyPattern("#,###,###.0") always renders 1000 as "1,000.0".
     */
    public static String formatDecimal(float number) {
        // Locking keeps another thread from changing the shared pattern between applyPattern and
        // format; formatWithCommas takes the same lock.
        synchronized (decimalFormat) {
            decimalFormat.applyPattern("#,###,###.0");

            try {
                return decimalFormat.format(number);
            } catch (Exception e) {
                return String.valueOf(number);
            }
        }
    }

    public static String formatDecimalPlaces(float num, int decimalPlaces) {
        // Min and max are set equal, so 2.0 with two places gives "2.00".
        numberFormat.setMinimumFractionDigits(decimalPlaces);
        numberFormat.setMaximumFractionDigits(decimalPlaces);
        return numberFormat.format(num);
    }

    public static String formatWithCommas(int number) {
        synchronized (decimalFormat) {
            decimalFormat.applyPattern("#,###,###");

            try {
                return decimalFormat.format(number);
            } catch (Exception e) {
                return String.valueOf(number);
            }
        }
    }

    public static String formatLikes(int likes) {
        // Counts below 1100 are shown in full, so 1099 gives "1099".
        if (likes < 1100) {
            return "" + likes;
        }

        String number = String.format(Locale.ENGLISH, "%.01f", (float) likes / 1000);
        // 1500 gives "1.5" plus a small k; toString drops the styling and yields "1.5k".
        return fromHtml(number + "<small>k</small>").toString();
    }

    public static String formatListenToLabel(int seconds) {
        // Rounds the minutes to one decimal and parses them back: 150 s gives 2.5, and 100 s gives
        // 1.666…, then "1.7".
        float minutes = Float.valueOf(FormatUtils.formatDecimalPlaces(formatSecondsToMinutes(seconds), 1));
        float diff = minutes - (int) minutes;
        String numString = (diff > .35F && diff < .65F) ? String.format("%s %s", "½", "minute listen") : String.format(" %s", "minute listen");
        // A fraction between .35 and .65 keeps the whole part and adds ½, so 2.5 gives "2½ minute
        // listen"; otherwise the value is rounded, so 1.7 gives "2 minute listen".
        int wholeMinutes = (diff > .35F && diff < .65F) ? (int) minutes : Math.round(minutes);

        if (wholeMinutes > 0) {
            return String.format("%d%s", wholeMinutes, numString);
        } else {
            // Lengths that round to zero minutes, such as 10 s, become "½ minute listen".
            return String.format("%s %s", "½", "minute listen");
        }
    }

    public static float formatSecondsToMinutes(int seconds) {
        return (float) seconds / 60f;
    }

    public static String capitalize(String text) {
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static int getTiledColor(int position) {
        // Positions cycle through five grays; 0, 5 and 10 fall to the default #444444, then each
        // next step is darker, down to #000000. A negative position that is not a multiple of five
        // gives a negative remainder, so it also gets the default.
        switch (position % 5) {
            case 1:
                return Color.parseColor("#333333");
            case 2:
                return Color.parseColor("#222222");
            case 3:
                return Color.parseColor("#111111");
            case 4:
                return Color.parseColor("#000000");
        }

        return Color.parseColor("#444444");
    }
}
