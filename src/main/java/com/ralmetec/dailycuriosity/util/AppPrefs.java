/*
 * Stores app settings and session state in one private SharedPreferences file named "prefs". Each
 * getter reads its key and supplies a built-in default when the key is absent. Each setter writes
 * through putString, putInt or putBoolean, and each of those opens its own editor and calls apply.
 * Session user IDs are kept as a JSON string array, written and read with the shared Gson
 * instance. A value under the older single-ID key is moved into that array the first time
 * getSessionUserIds reads it.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralmetec.dailycuriosity.AppConfig;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

public class AppPrefs {
    private static final String logTag = "u";

    /**
     * Shared Gson instance that setSessionUserIds uses to write the ID array and getSessionUserIds
     * uses to read it back.
     */
    public final static Gson gson = new Gson();

    /**
     * Holds the session user IDs as a JSON array of strings, for example ["a","b"].
     */
    public static final String USER_SESSION_COOKIES_KEY = "userSessionCookies";
    /**
     * Older key that holds one ID as a plain string. getSessionUserIds copies it into
     * USER_SESSION_COOKIES_KEY and then removes it.
     */
    public static final String USER_SESSION_ID_KEY = "userSessionID";
    public static final String USER_SESSION_EMAIL_KEY = "userSessionEmail";
    public static final String SESSION_USER_EMAIL_KEY = "sessionUserEmail";
    public static final String TAB_TOUR_TAKEN = "tourTaken";
    public static final String IS_NEW_USER = "isNewUser";
    public static final String MESSAGING_TOKEN_KEY = "messagingToken";
    public static final String MESSAGING_CAMPAIGN_ID_KEY = "messagingCampaignId";
    public static final String NOTIFICATIONS_PERMISSION_SHOWN_KEY = "notificationsPermissionShown";
    public static final String CURRENT_ENV_KEY = "currentEnv";
    public static final String SHOWN_REVIEW_PROMPT_KEY = "shownReviewPrompt";
    public static final String CLICKED_REVIEW_PROMPT_KEY = "clickedReviewPrompt";
    public static final String ATTEMPTS_REVIEW_PROMPT_KEY = "attemptsReviewPrompt";
    public static final String SENT_EMAIL_FEEDBACK_KEY = "sentEmailFeedback";
    public static final String SMARTER_COUNT_KEY = "smarterCount";
    public static final String DAILY_DIGEST_NOTIFY_HOUR_KEY = "dailyDigestNotifyHour";
    public static final String TODAY_DIGEST_LOADED_TIME_KEY = "todayDigestLoadedTime";

    /**
     * Removes only the session and messaging-token keys, all in one editor. The campaign ID, tour,
     * new-user, review, feedback, smarter count, environment and digest values stay in place.
     */
    public static void clearSession(final Context context) {
        getPrefs(context).edit()
                .remove(USER_SESSION_ID_KEY)
                .remove(USER_SESSION_COOKIES_KEY)
                .remove(USER_SESSION_EMAIL_KEY)
                .remove(SESSION_USER_EMAIL_KEY)
                .remove(NOTIFICATIONS_PERMISSION_SHOWN_KEY)
                .remove(MESSAGING_TOKEN_KEY)
                .apply();
    }

    /**
     * Tests whether the key is present, not what it holds. setMessagingToken(null) removes the
     * key, because SharedPreferences treats a null string as a removal.
     */
    public static boolean hasMessagingToken(final Context context) {
        return getPrefs(context).contains(MESSAGING_TOKEN_KEY);
    }

    public static String getCurrentEnv(final Context context) {
        // Falls back to the first entry of AppConfig.environmentNames until
        // setCurrentEnv is called.
        return getPrefs(context).getString(CURRENT_ENV_KEY,
                AppConfig.environmentNames[0]);
    }

    /**
     * Returns a list of all user IDs stored in the session.
     *
     * @param context
     * @return a list of session user IDs
     */
    public static List<String> getSessionUserIds(final Context context) {
        // Old-format data wins: when the single-ID key exists, it is migrated and returned, and
        // the array key is not read on that call.
        final SharedPreferences prefs = getPrefs(context);
        String oldEntryKeyValue = prefs.getString(USER_SESSION_ID_KEY, null);
        if (oldEntryKeyValue != null) {
            // A single stored ID becomes a fixed-size list with one element.
            final List<String> userIds = Arrays.asList(oldEntryKeyValue);
            //migrate our old entry to the new cookies key
            setSessionUserIds(context, userIds);
            // The old key is removed only after the array has been written, so the next call reads
            // the migrated array instead.
            prefs.edit().remove(USER_SESSION_ID_KEY).apply();
            return userIds;
        }

        final String cookiesJson = prefs.getString(USER_SESSION_COOKIES_KEY, null);
        if (cookiesJson != null) {
            // The result is a fixed-size list backed by the parsed array. Duplicates were already
            // dropped when the IDs were written.
            return Arrays.asList(gson.fromJson(cookiesJson, String[].class));
        } else {
            // Returns null rather than an empty list when nothing is stored, so callers must check
            // for null.
            return null;
        }
    }

    public static boolean isTourTaken(final Context context) {
        return getPrefs(context).getBoolean(TAB_TOUR_TAKEN, false);
    }

    public static boolean isNewUser(final Context context) {
        return getPrefs(context).getBoolean(IS_NEW_USER, true);
    }

    public static String getMessagingToken(final Context context) {
        return getPrefs(context).getString(MESSAGING_TOKEN_KEY, null);
    }

    public static String getMessagingCampaignId(final Context context) {
        return getPrefs(context).getString(MESSAGING_CAMPAIGN_ID_KEY, null);
    }

    public static boolean isNotificationsPermissionShown(final Context context) {
        // The stored flag is read with a default of false.
        final boolean manualPromptFlag = AppPrefs.getPrefs(context).getBoolean(NOTIFICATIONS_PERMISSION_SHOWN_KEY, false);
        // Returns true if either the stored flag is set or push is enabled. Clearing the flag
        // therefore leaves this true while push remains enabled.
        return manualPromptFlag || com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager.getInstance(context).isPushEnabled();
    }

    public static int getDailyDigestNotifyHour(final Context context) {
        // Returns 8 until an hour has been stored. setDailyDigestNotifyHour only stores values
        // from 0 to 23.
        return getPrefs(context).getInt(DAILY_DIGEST_NOTIFY_HOUR_KEY, 8);
    }

    public static long getTodayDigestLoadedTime(final Context context) {
        // Returns 0 when no load time has been recorded.
        return getPrefs(context).getLong(TODAY_DIGEST_LOADED_TIME_KEY, 0);
    }

    public static boolean isShownReviewPrompt(final Context context) {
        return getPrefs(context).getBoolean(SHOWN_REVIEW_PROMPT_KEY, false);
    }

    public static boolean isClickedReviewPrompt(final Context context) {
        final SharedPreferences prefs = getPrefs(context);
        try {
            return prefs.getBoolean(CLICKED_REVIEW_PROMPT_KEY, false);
        } catch (Exception e) {
            // A value of another type under this key counts as clicked.
            return true;
        }
    }

    public static int getAttemptsReviewPrompt(final Context context) {
        // Returns 2 when no attempt count has been stored.
        return getPrefs(context).getInt(ATTEMPTS_REVIEW_PROMPT_KEY, 2);
    }

    public static boolean isSentEmailFeedback(final Context context) {
        return getPrefs(context).getBoolean(SENT_EMAIL_FEEDBACK_KEY, false);
    }

    public static int getSmarterCount(final Context context) {
        return getPrefs(context).getInt(SMARTER_COUNT_KEY, 0);
    }

    public static String getSessionUserEmail(final Context context) {
        return getPrefs(context).getString(SESSION_USER_EMAIL_KEY, null);
    }

    public static void setTourTaken(final Context context, final boolean tourTaken) {
        putBoolean(context, TAB_TOUR_TAKEN, tourTaken);
    }

    public static void setNewUser(final Context context, final boolean newUser) {
        putBoolean(context, IS_NEW_USER, newUser);
    }

    public static void setCurrentEnv(final Context context, String currentEnv) {
        putString(context, CURRENT_ENV_KEY, currentEnv);
    }

    public static void setMessagingToken(final Context context, final String pushToken) {
        putString(context, MESSAGING_TOKEN_KEY, pushToken);
    }

    public static void setMessagingCampaignId(final Context context, final String campaignId) {
        putString(context, MESSAGING_CAMPAIGN_ID_KEY, campaignId);
    }

    public static void setNotificationsPermissionShown(final Context context, final boolean shown) {
        putBoolean(context, NOTIFICATIONS_PERMISSION_SHOWN_KEY, shown);
    }

    public static void setDailyDigestNotifyHour(final Context context, final int hour) {
        // Rejects an out-of-range hour, such as 24 or -1, before anything is written, so the
        // stored hour stays within 0–23.
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("Hour must be between 0 and 23");
        }
        putInt(context, DAILY_DIGEST_NOTIFY_HOUR_KEY, hour);
    }

    /**
     * Add a collection of user Ids to the session
     *
     * @param context
     * @param userIds
     */
    public static void setSessionUserIds(final Context context, final List<String> userIds) {
        if (userIds != null) {
            // LinkedHashSet drops repeated IDs and keeps first-seen order. For example,
            // ["a","b","a"] is stored as ["a","b"].
            putString(context, USER_SESSION_COOKIES_KEY, gson.toJson(new LinkedHashSet(userIds).toArray(), String[].class));
        } else {
            // Storing null removes the key, so getSessionUserIds returns null afterwards.
            putString(context, USER_SESSION_COOKIES_KEY, null);
        }
    }

    public static void setShownReviewPrompt(final Context context, final boolean shown) {
        putBoolean(context, SHOWN_REVIEW_PROMPT_KEY, shown);
    }

    public static void setClickedReviewPrompt(final Context context, final boolean clicked) {
        putBoolean(context, CLICKED_REVIEW_PROMPT_KEY, clicked);
    }

    public static void setAttemptsReviewPrompt(final Context context, final int attempts) {
        putInt(context, ATTEMPTS_REVIEW_PROMPT_KEY, attempts);
    }

    public static void setSentEmailFeedback(final Context context, final boolean sent) {
        putBoolean(context, SENT_EMAIL_FEEDBACK_KEY, sent);
    }

    public static void setSmarterCount(final Context context, final int value) {
        AppPrefs.putInt(context, SMARTER_COUNT_KEY, value);
    }

    /**
     * Every accessor looks up the same named file in private mode. Android hands back one shared
     * instance per name, so reads see earlier apply calls at once.
     */
    public static SharedPreferences getPrefs(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Each put is a separate apply, so two setter calls in a row are not one atomic write.
     */
    private static void putString(final Context context, final String key, final String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    private static void putInt(final Context context, final String key, final int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    private static void putBoolean(final Context context, final String key, final boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }
}
