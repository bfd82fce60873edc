package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.messaging.SubscriptionManager;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Typed getters and setters over the private "prefs" file. The notification enable switch lives in
 * the default shared preferences instead. All writes use apply().
 */
public class PreferenceUtils {

    private static final String LOG_TAG = "PreferenceUtils";

    // Preferences
	public static final String APP_PREFS_KEY = "prefs";

    // Environment key
    public static final String CURRENT_ENV_KEY = "currentEnv";

    // Session Keys
	public static final String SESSION_PREF_KEY = "userSessionID";
    public static final String SESSION_COOKIES_KEY = "userSessionCookies";
	public static final String SESSION_EMAIL_PREF_KEY = "userSessionEmail";
    public static final String SESSION_USER_EMAIL_KEY = "sessionUserEmail";

    // User preference keys
	public static final String TOUR_PREF_KEY = "tourTaken";
    public static final String NEW_USER_KEY = "isNewUser";
    public static final String MESSAGING_TOKEN_KEY = "messagingToken";
    public static final String MESSAGING_CAMPAIGN_KEY = "messagingCampaignId";
    public static final String NOTIFICATIONS_ENABLED_PREF_KEY = "notificationsEnabled";
    public static final String DAILY_DIGEST_NOTIFY_HOUR_PREF_KEY = "dailyDigestNotifyHour";
    public static final String NOTIFICATIONS_PERMISSION_PREF_KEY = "notificationsPermissionShown";
    public static final String TUTORIAL_PREF_KEY = "tutorialShown";

    public static final String SENT_EMAIL_FEEDBACK_KEY = "sentEmailFeedback";
    public static final String TODAY_DIGEST_LOADED_TIME_PREF_KEY = "todayDigestLoadedTime";
    public static final String REVIEW_PROMPT_SHOWN_KEY = "shownReviewPrompt";
    public static final String REVIEW_PROMPT_CLICKED_KEY = "clickedReviewPrompt";
    public static final String REVIEW_PROMPT_ATTEMPTS_KEY = "attemptsReviewPrompt";
    public static final String SMARTER_COUNT_KEY = "smarterCount";


    // vars
    public static final Gson sGson = new Gson();

    /**
     * Clear user session
     *
     * @param context
     *              Application context
     */
    public static void clearSession(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        // Logout also drops the messaging token and the permission-shown flag. Environment, tour,
        // review and count keys survive.
        prefs.edit().remove(SESSION_PREF_KEY)
                .remove(SESSION_COOKIES_KEY)
                .remove(SESSION_EMAIL_PREF_KEY)
                .remove(SESSION_USER_EMAIL_KEY)
                .remove(NOTIFICATIONS_PERMISSION_PREF_KEY)
                .remove(MESSAGING_TOKEN_KEY).apply();
    }

    /**
     * Check if application has a messaging token stored in preferences
     *
     * @param context
     *            Application context
     *
     * @return A true or false if has token
     */
    public static boolean hasMessagingToken(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.contains(MESSAGING_TOKEN_KEY);
    }
	
	/**
	 * Fetch current environments configured in preferences
	 *
	 * @param context
	 *            Application context
	 *
	 * @return Current environment key
	 */
	public static String getCurrentEnv(Context context) {
		final SharedPreferences prefs = getPreferences(context);
		// Falls back to the first entry of AppConfig.environmentNames when no environment is stored.
		return prefs.getString(CURRENT_ENV_KEY, AppConfig.environmentNames[0]);
	}

    /**
     * Fetch session cookies from APP PREFERENCES
     *
     * @param context
     *            Application context
     *
     * @return Session cookies if previously stored, otherwise null
     */
    public static List<String> getSessionCookies(Context context) {
        final SharedPreferences prefs = getPreferences(context);

        // Legacy support
        // Check for legacy cookie
        String legacyCookie = prefs.getString(SESSION_PREF_KEY, null);
        // A legacy single cookie is converted once. It is stored as a one-item list under the new
        // key and the old key is removed, so later calls read the JSON form. The returned list has
        // a fixed size.
        if (legacyCookie != null) {
            // Convert legacy session cookie
            List<String> cookies = Arrays.asList(legacyCookie);
            // Set cookie
            setSessionCookies(context, cookies);
            // Remove legacy cookie
            prefs.edit().remove(SESSION_PREF_KEY).apply();
            // Set current session
            return cookies;
        }

        // Check current cookie storage
        String cookies = prefs.getString(SESSION_COOKIES_KEY, null);
        if (cookies != null) {
            // Stored as a JSON string array such as ["a=1","b=2"]. Malformed JSON makes Gson
            // throw.
            return Arrays.asList(sGson.fromJson(cookies, String[].class));
        }

        // Otherwise return null
        return null;
    }

    public static String getSessionEmail(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.getString(SESSION_EMAIL_PREF_KEY, null);
    }
	
	/**
	 * Fetch user tour status from APP PREFERENCES
	 *
	 * @param context
	 *            Application context
	 *
	 * @return tour status of user
	 */
	public static boolean getHasTourTaken(Context context) {
		final SharedPreferences prefs = getPreferences(context);
		return prefs.getBoolean(TOUR_PREF_KEY, false);
	}

    /**
     * Check if user is new to app
     *
     * @param context
     *            Application context
     *
     * @return new user status
     */
    public static boolean getIsNewUser(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        // Defaults to true: an absent key means a new user.
        return prefs.getBoolean(NEW_USER_KEY, true);
    }

    /**
     * Fetch user push token
     *
     * @param context
     *            Application context
     *
     * @return push token
     */
    public static String getMessagingToken(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.getString(MESSAGING_TOKEN_KEY, null);
    }

    /**
     * Fetch user push message campaign
     *
     * @param context
     *            Application context
     *
     * @return campaign id
     */
    public static String getMessagingCampaign(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.getString(MESSAGING_CAMPAIGN_KEY, null);
    }

    /**
     * Check notification system permission
     *
     * @param context
     *            Application context
     *
     * @return Permission status of notifications
     */
    public static boolean getNotificationPermissionShown(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        // True if the flag was stored or the subscription manager reports itself enabled.
        return prefs.getBoolean(NOTIFICATIONS_PERMISSION_PREF_KEY, false) || SubscriptionManager.getsInstance(context).isEnabled();
    }

    /**
     * Check if notifications are enabled
     *
     * @param context
     *            Application context
     *
     * @return Enabled status of notifications
     */
    @Deprecated
    public static boolean getNotificationsEnabled(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the default shared preferences, not the app file. This is the key MigrationUtils
        // writes.
        return prefs.getBoolean("preference_notifications_enable", false);
    }

    /**
     * Fetch hour of daily digest notification
     *
     * @param context
     *            Application context
     *
     * @return Daily digest notification hour
     */
    public static int getDailyDigestNotificationHour(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        // Defaults to hour 8 when unset. The setter only stores 0 to 23.
        return prefs.getInt(DAILY_DIGEST_NOTIFY_HOUR_PREF_KEY, 8);
    }

    /**
     * Fetch time that Today digest was last loaded
     *
     * @param context
     *            Application context
     *
     * @return Last loaded time
     */
    public static long getTodayDigestLoadedTime(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        // 0 means no load time has been stored.
        return prefs.getLong(TODAY_DIGEST_LOADED_TIME_PREF_KEY, 0);
    }

    /**
     * Fetch if app has shown review prompt before
     *
     * @param context
     *            Application context
     *
     * @return True if shown previously
     */
    public static boolean getReviewPromptShown(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(REVIEW_PROMPT_SHOWN_KEY, false);
    }

    /**
     * Fetch if review prompt has been clicked
     *
     * @param context
     *            Application context
     *
     * @return True if clicked previously or the value can't be read
     */
    public static boolean getReviewPromptClicked(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        try {
            // getBoolean throws ClassCastException if the key holds another type. Any failure
            // counts as clicked.
            return prefs.getBoolean(REVIEW_PROMPT_CLICKED_KEY, false);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Fetch review prompt attempts
     *
     * @param context
     *            Application context
     *
     * @return Number of review prompt attempts
     */
    public static int getReviewPromptAttempts(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        // Defaults to 2 when nothing is stored.
        return prefs.getInt(REVIEW_PROMPT_ATTEMPTS_KEY, 2);
    }

    /**
     * Fetch if email feedback prompt has been sent
     *
     * @param context
     *            Application context
     *
     * @return True if has previously sent feedback
     */
    public static boolean getSentEmailFeedback(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.getBoolean(SENT_EMAIL_FEEDBACK_KEY, false);
    }

    /**
     * Fetch smarter count
     *
     * @param context
     *          Application context
     *
     * @return smarter count of user
     */
    public static int getSmarterCount(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.getInt(SMARTER_COUNT_KEY, 0);
    }

    /**
     * Fetch user session email from APP PREFERENCES
     *
     * @param context
     *            Application context
     *
     * @return session email
     */
    public static String getSessionUserEmail(Context context) {
        final SharedPreferences prefs = getPreferences(context);
        return prefs.getString(SESSION_USER_EMAIL_KEY, null);
    }

    /**
     * Set user tour status configuration
     *
     * @param context
     *            Application context
     * @param hasTourTaken
     *            Flag to denote if user has taken tour or not
     */
    public static void setHasTourTaken(Context context, boolean hasTourTaken) {
        setBooleanPreference(context, PreferenceUtils.TOUR_PREF_KEY, hasTourTaken);
    }

    /**
     * Set user new status
     *
     * @param context
     *            Application context
     * @param isNewUser
     *            Flag to denote if user is new or not
     */
    public static void setIsNewUser(Context context, boolean isNewUser) {
        setBooleanPreference(context, PreferenceUtils.NEW_USER_KEY, isNewUser);
    }

    /**
     * Set user env config
     *
     * @param context
     *            Application context
     *
     * @param env
     *            Environment key
     */
    public static void setCurrentEnv(Context context, String env) {
        setStringPreference(context, PreferenceUtils.CURRENT_ENV_KEY, env);
    }

    /**
     * Set user push token
     *
     * @param context
     *            Application context
     *
     * @param token
     *            Push token key
     */
    public static void setMessagingToken(Context context, String token) {
        setStringPreference(context, PreferenceUtils.MESSAGING_TOKEN_KEY, token);
    }

    /**
     * Set user push campaign
     *
     * @param context
     *            Application context
     *
     * @param campaign
     *            Campaign id
     */
    public static void setMessagingCampaign(Context context, String campaign) {
        setStringPreference(context, PreferenceUtils.MESSAGING_CAMPAIGN_KEY, campaign);
    }

    /**
     * Set notification system permission
     *
     * @param context
     *            Application context
     * @param hasPermission
     *            Flag to denote if notification permission has been shown
     */
    public static void setNotificationsPermissionShown(Context context, boolean hasPermission) {
        setBooleanPreference(context, PreferenceUtils.NOTIFICATIONS_PERMISSION_PREF_KEY, hasPermission);
    }

    /**
     * Check if the digest pager's tutorial overlay was dismissed
     */
    public static boolean getTutorialShown(Context context) {
        return getPreferences(context).getBoolean(TUTORIAL_PREF_KEY, false);
    }

    public static void setTutorialShown(Context context, boolean shown) {
        setBooleanPreference(context, PreferenceUtils.TUTORIAL_PREF_KEY, shown);
    }

    /**
     * Store notifications enabled status
     *
     * @param context
     *            Application context
     * @param enabled
     *            Flag to denote if notifications are enabled
     */
    @Deprecated
    public static void setNotificationsEnabled(Context context, boolean enabled) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("preference_notifications_enable", enabled).apply();
    }

    /**
     * Store hour for daily digest notification
     *
     * @param context
     *            Application context
     *
     * @param hour
     *            Hour to store digest
     */
    public static void setDailyDigestNotificationHour(Context context, int hour) {
        // Out-of-range hours throw before anything is written, e.g. 24 or -1.
        if (hour < 0 || hour > 23) {
            throw new IllegalArgumentException("Hour must be between 0 and 23");
        }
        setIntPreference(context, PreferenceUtils.DAILY_DIGEST_NOTIFY_HOUR_PREF_KEY, hour);
    }

    /**
     * Set user session email status in APP PREFERENCES
     *
     * @param context
     *            Application context
     *
     * @param sessionEmail
     *            Email of session user
     */
    public static void setSessionEmail(Context context, String sessionEmail) {
        setStringPreference(context, PreferenceUtils.SESSION_EMAIL_PREF_KEY, sessionEmail);
    }

    /**
     * Set user session cookies in APP PREFERENCES
     *
     * @param context
     *            Application context
     *
     * @param cookies
     *            List of cookies attached to session
     */
    public static void setSessionCookies(Context context, List<String> cookies) {
        // LinkedHashSet drops duplicates and keeps first-seen order: [a, b, a] is stored as
        // ["a","b"]. A null list removes the key, because putString with null acts as remove.
        if (cookies != null) {
            // We only want distinct cookies in the list
            Set<String> cookieSet = new LinkedHashSet<>(cookies);
            setStringPreference(context, PreferenceUtils.SESSION_COOKIES_KEY, sGson.toJson(cookieSet.toArray(), String[].class));
        } else {
            setStringPreference(context, PreferenceUtils.SESSION_COOKIES_KEY, null);
        }
    }
    public static void setTodayDigestLoadedTime(Context context, long time) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putLong(TODAY_DIGEST_LOADED_TIME_PREF_KEY, time).apply();
    }

    /**
     * Store legacy session
     *
     * @param context
     *            Application context
     *
     * @param sessionValues
     *            Cookie value for legacy session
     */
    public static void setOldSession(Context context, String sessionValues) {
        SharedPreferences prefs = getPreferences(context);
        // Writes the legacy key, which the next getSessionCookies call converts and removes.
        prefs.edit().putString(SESSION_PREF_KEY, sessionValues).apply();
    }

    /**
     * Store review prompt shown status
     *
     * @param context
     *            Application context
     * @param reviewPromptShown
     *            Flag denoting if review prompt has been shown before
     */
    public static void setReviewPromptShown(Context context, boolean reviewPromptShown) {
        setBooleanPreference(context, PreferenceUtils.REVIEW_PROMPT_SHOWN_KEY, reviewPromptShown);
    }

    /**
     * Store review prompt clicked status
     *
     * @param context
     *            Application context
     * @param reviewPromptClicked
     *            Flag denoting if review prompt has been clicked
     */
    public static void setReviewPromptClicked(Context context, boolean reviewPromptClicked) {
        setBooleanPreference(context, PreferenceUtils.REVIEW_PROMPT_CLICKED_KEY, reviewPromptClicked);
    }

    /**
     * Store review prompt attempts
     *
     * @param context
     *            Application context
     * @param attempts
     *            Number of review prompt attempts
     */
    public static void setReviewPromptAttempts(Context context, int attempts) {
        setIntPreference(context, PreferenceUtils.REVIEW_PROMPT_ATTEMPTS_KEY, attempts);
    }

    /**
     * Store email feedback prompt sent status
     *
     * @param context
     *            Application context
     * @param emailFeedbackSent
     *            Flag denoting if email feedback prompt has been shown before
     */
    public static void setSentEmailFeedback(Context context, boolean emailFeedbackSent) {
        setBooleanPreference(context, PreferenceUtils.SENT_EMAIL_FEEDBACK_KEY, emailFeedbackSent);
    }

    /**
     * Store smarter count
     *
     * @param context
     *            Application context
     *
     * @param count
     *            Number of times a user has gone 'smarter'
     */
    public static void setSmarterCount(Context context, int count) {
        setIntPreference(context, SMARTER_COUNT_KEY, count);
    }
	
	/**
	 * Get app preferences object
	 *
	 * @param context
	 * 				Application context
	 * 
	 * @return Reference to app's preferences object
	 */
	public static SharedPreferences getPreferences(Context context) {
		// A MODE_PRIVATE file named "prefs", separate from the default shared preferences.
		return context.getSharedPreferences(APP_PREFS_KEY, Context.MODE_PRIVATE);
	}

    // Save a string key/value preference
    private static void setStringPreference(Context context, String key, String value) {
        SharedPreferences prefs = getPreferences(context);
        // apply() writes to disk asynchronously. Reads in this process see the new value at once.
        prefs.edit().putString(key, value).apply();
    }

    // Save a int key/value preference
    private static void setIntPreference(Context context, String key, int value) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putInt(key, value).apply();
    }

    // Save a boolean key/value preference
    private static void setBooleanPreference(Context context, String key, boolean value) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean(key, value).apply();
    }

}
