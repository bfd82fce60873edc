package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.model.client.UserApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Back-off of the ad-free offer (adFree/AdFreePopUpFragment), kept in the preferences file
 * "ad_free_pop_up" that the fragment writes on each dismissal: the dismissal count, the time of
 * the last dismissal ("MM/dd/yyyy HH:mm:ss", local time) and the running total of days to wait.
 */
public class AdFreePopupHelper {

    public static final String PREFS_NAME = "ad_free_pop_up";
    public static final String KEY_DISMISS_COUNT = "sub_pop_up_dismiss_count";
    public static final String KEY_LAST_DISMISSED_AT = "sub_pop_up_last_dismissed_at";
    public static final String KEY_DAYS_TO_NEXT_SHOW = "days_to_next_show";

    /**
     * Days added to the wait by the first, second, third and each later dismissal.
     */
    private static final long[] DAYS_TO_INCREMENT = {3, 7, 14, 30};

    private final SharedPreferences prefs;

    public AdFreePopupHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Never for a subscriber or while no user is loaded. Otherwise yes until the first dismissal,
     * and after that once the running total of days has passed since the last dismissal. An
     * unreadable stored time counts as no dismissal.
     */
    public boolean shouldShowPopup() {
        UserApi user = UserManager.getInstance().getCurrentUser();
        if (user == null || user.isSubscribed()) {
            return false;
        }
        String lastDismissedAt = prefs.getString(KEY_LAST_DISMISSED_AT, null);
        if (lastDismissedAt == null) {
            return true;
        }
        try {
            Date last = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(lastDismissedAt);
            long days = prefs.getLong(KEY_DAYS_TO_NEXT_SHOW, 0);
            return System.currentTimeMillis() >= last.getTime() + TimeUnit.DAYS.toMillis(days);
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * The days the coming dismissal adds to the wait, read before the fragment stores the new
     * count: 3 for the first, then 7, 14 and 30 for each later one.
     */
    public long getDaysToIncrement() {
        int dismissCount = prefs.getInt(KEY_DISMISS_COUNT, 0);
        return DAYS_TO_INCREMENT[Math.min(dismissCount, DAYS_TO_INCREMENT.length - 1)];
    }
}
