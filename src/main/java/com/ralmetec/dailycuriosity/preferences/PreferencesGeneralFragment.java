/*
 * Builds the main settings list, appends an admin section for admin users, and routes each
 * preference click by key to a sub-screen, an in-app or external page, a dialog or an action. The
 * notifications and beta sub-screens replace this fragment in android.R.id.content under their own
 * tags, which PreferencesActivity checks on back. Logout calls the server and then clears the
 * local session the same way on success or failure before restarting at AuthActivity. Admins can
 * also switch the backend environment, which rebuilds the API setup and wipes caches and the Realm
 * database, and can pick future dates in the jump-to-date picker, whose choice comes back through
 * onDateSet to open the daily feed.
 */
package com.ralmetec.dailycuriosity.preferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AdFreeActivity;
import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.DailyFeedActivity;
import com.ralmetec.dailycuriosity.InternalWebViewActivity;
import com.ralmetec.dailycuriosity.LogoutDialog;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.auth.AuthActivity;
import com.ralmetec.dailycuriosity.messaging.PushSubscriptionManager;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.search.view.OverlaySearchView;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.BitmapCache;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.CookieUtils;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.view.OpenSansTextView;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.TwitterCore;

import io.realm.Realm;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PreferencesGeneralFragment extends PreferenceFragment implements DatePickerDialog.OnDateSetListener {

    public static final String TAG = PreferencesGeneralFragment.class.getName();

    /**
     * Weak hold on the host activity, used for dialogs and intents; the application context below
     * is used for singletons and strings.
     */
    private WeakReference<Activity> activity;
    private Context context;
    /**
     * Shared between the environment dialog's list clicks and its OK button; holds -1 when the
     * stored environment is not in AppConfig.environmentNames.
     */
    private int selectedEnvironmentIndex;
    /**
     * Set only in onCreate; it removes the date picker's upper limit and is copied into
     * AppConfig.stagingEnabled on logout.
     */
    private boolean isAdmin;

    public PreferencesGeneralFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // cleanup any existing activity reference and get a new one
        if (activity != null) {
            activity.clear();
            activity = null;
        }
        activity = new WeakReference<>(getActivity());
        // Assumes getActivity() is non-null during onCreate; the application context is read once
        // here.
        context = activity.get().getApplicationContext();

        addPreferencesFromResource(R.xml.fragment_preference);

        // The current user may be null at this point, which simply leaves the admin section out.
        UserApi u = UserManager.getInstance().getCurrentUser();
        if (u != null && u.isAdmin()) {
            isAdmin = true;
            // The admin entries are appended after the general ones from a second resource, so
            // findPreference below can reach them.
            addPreferencesFromResource(R.xml.fragment_admin_preference);

            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("preferences_admin");

            String currentEnv = AppPrefs.getCurrentEnv(context);


            // The title shows the environment name stored in AppPrefs, not the URL.
            preferenceCategory.setTitle("Environment: " + currentEnv);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.preferences_activity, null);
        ((TextView) v.findViewById(R.id.header_text)).setText(getString(R.string.preferences_settings));
        // Runs after onCreate has loaded the preference XML, so findPreference can find the
        // ad-free row.
        updateAdFreePreference();
        return v;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        final String key = preference.getKey();

        // Preferences without a key skip the switch and go straight to default handling.
        if (key != null) {
            switch (key) {
                case "preference_notifications":
                    openNotificationSettings();
                    break;
                case "preference_account":
                    openAccount();
                    break;
                case "preference_ad_free":
                    openAdFree();
                    break;
                case "preference_more":
                    openMore();
                    break;
                case "preference_jump_to_date":
                    showJumpToDatePicker();
                    break;
                case "preference_review":
                    openMarketPage("menurate");
                    break;
                case "preference_share":
                    shareApp();
                    break;
                case "preference_beta":
                    //switch to betaFragment
                    FragmentManager betaFm = getFragmentManager();
                    // Replacing under BetaPreferencesFragment.TAG removes the general tag from the
                    // container, which is how PreferencesActivity's back handling knows to restore
                    // it.
                    betaFm.beginTransaction()
                        .replace(android.R.id.content, new BetaPreferencesFragment(), BetaPreferencesFragment.TAG)
                        .commit();
                    break;
                case "preference_terms":
                    // Terms and privacy pages hang off the base URL of the current environment, so
                    // they follow an environment switch.
                    ChromeTabUtils.open(activity.get(), AppConfig.getBaseUrl() + "/terms");
                    break;
                case "preference_privacy_policy":
                    ChromeTabUtils.open(activity.get(), AppConfig.getBaseUrl() + "/privacy");
                    break;
                case "preference_why_ads":
                    ChromeTabUtils.open(activity.get(), "https://about.app.example/about-advertising");
                    break;
                case "preference_about":
                    openAbout();
                    break;
                case "preference_logout":
                    logout();
                    break;
                case "preference_change_api":
                    chooseEnvironment();
                    break;
            }
        }

        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void openNotificationSettings() {
        FragmentManager fm = getFragmentManager();
        // Same replace pattern as beta; the click is tracked after the transaction is committed.
        fm.beginTransaction()
            .replace(android.R.id.content, new NotificationPreferenceFragment(), NotificationPreferenceFragment.TAG)
            .commit();
        CuriosityAnalytics.getInstance(context).trackNotificationSettingsClick();
    }

    private void openAccount() {
        UserApi user = UserManager.getInstance().getCurrentUser();
        // Anonymous users get a sign-in prompt; signed-in users get the account settings web page.
        if (user.isAnonymous()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity.get());
            View dialogView = View.inflate(activity.get(), R.layout.sign_in_dialog, null);
            TextView noLoginMsgTxt = (TextView)dialogView.findViewById(R.id.no_login_message);
            noLoginMsgTxt.setText(getString(R.string.preferences_no_login_message));
            // The sign-in button ends the anonymous session, so the user can sign in from the auth
            // screen; the close button only dismisses.
            Button signInBtn = (Button)dialogView.findViewById(R.id.sign_in_skip_btn);
            Button closeBtn = (Button)dialogView.findViewById(R.id.close_skip_btn);

            builder.setView(dialogView);

            final Dialog fDialog = builder.create();
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fDialog.dismiss();
                }
            });
            signInBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fDialog.dismiss();
                    // Push subscriptions are disabled before the server logout, so they are off
                    // whatever the call returns.
                    PushSubscriptionManager.getInstance(context).disableAll();
                    CuriosityClient.getAuthService().logout(new Callback<UserApi>() {
                        @Override
                        public void success(UserApi userApi, Response response) {
                            // Success and failure both end in the same local cleanup; the response
                            // itself is not inspected.
                            handleLogoutResponse(userApi, response);

                        }

                        public void handleLogoutResponse(UserApi theUser, Response response) {
                            clearLocalSession();
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            clearLocalSession();
                        }

                        private void clearLocalSession() {
                            // All cleanup steps share one try, so a RuntimeException skips the
                            // remaining steps but is logged and navigation still follows.
                            try {
                                BitmapCache.getInstance(context).clearAllCaches();
                                ContentRepository.getInstance(context).clearAll();
                                AppPrefs.clearSession(context);
                                UserManager.getInstance().clearSession();
                                OverlaySearchView.clearSearchHistory(context);
                                if (CuriosityAnalytics.CleverTapTracker.isInitialized()) {
                                    CuriosityAnalytics.CleverTapTracker.disablePush();
                                }
                            } catch (RuntimeException e) {
                                Log.e(TAG, "LogOut", e);
                            }

                            Activity act = activity.get();
                            Intent startIntent = new Intent(act, AuthActivity.class);
                            startIntent.putExtra("fromLogout", true);
                            // NEW_TASK with CLEAR_TASK makes AuthActivity the root of a fresh
                            // task, with earlier screens finished.
                            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            // The callback arrives after a network call, so the activity may have
                            // been collected or be finishing by then.
                            if (act != null && !act.isFinishing()) {
                                act.startActivity(startIntent);
                            }
                        }
                    });
                }
            });
            fDialog.show();
        } else {
            // The web page is asked for its native display mode through the query string.
            Intent intent = new Intent(activity.get(), InternalWebViewActivity.class);
            intent.putExtra("url", AppConfig.getBaseUrl() + "/user/settings?display=native");
            startActivity(intent);
            CuriosityAnalytics.getInstance(context).trackAccountSettingsClick();
        }
    }

    private void openAdFree(){
        UserApi user = UserManager.getInstance().getCurrentUser();
        if(user.isAnonymous()){
            // ask anonymous users to log in first
            LogoutDialog logoutDialog = new LogoutDialog(getString(R.string.preferences_no_login_ad_free),
                    activity, R.layout.sign_in_dialog, R.id.no_login_message, context);
            // LogoutDialog gets the weak reference itself rather than a strong activity reference.
            logoutDialog.show();
        } else {
            // Subscribed users are sent to the store's subscription management page; other
            // signed-in users go to the purchase screen.
            if(user.isSubscribed()) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions"));
                startActivity(intent);
            } else {
                Intent intent = new Intent(getActivity(), AdFreeActivity.class);
                // NO_HISTORY keeps AdFreeActivity out of the back stack once the user leaves it.
                intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            }
        }
    }

    private void openMore() {
        Intent intent = new Intent(activity.get(), InternalWebViewActivity.class);
        intent.putExtra("url", AppConfig.getBaseUrl() + "?display=app");
        startActivity(intent);
        // The website click is tagged with today's date from DateUtils, formatted with the default
        // date format, and the label seemore.
        CuriosityAnalytics.getInstance(context).trackWebsiteClick(DateUtils.getDefaultDateFormat().format(DateUtils.getToday()), "seemore");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showJumpToDatePicker(){
        Calendar minDate = Calendar.getInstance();
        // The dialog opens on DateUtils.getToday(), while the upper limit below uses the device
        // clock through new Date().
        Calendar today = Calendar.getInstance();
        today.setTime(DateUtils.getToday());

        // newer versions get the dark dialog theme, others the holo dark one
        int theme = VersionUtils.isAboveKitKat() ? R.style.AppCompatAlertDialogStyle_Dark : AlertDialog.THEME_HOLO_DARK;

        // This fragment is the listener, so the chosen date arrives in onDateSet.
        DatePickerDialog dialog = new DatePickerDialog(activity.get(), theme, this,
                    today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));

        if (!isAdmin) {
            // only admins may pick dates in the future
            dialog.getDatePicker().setMaxDate(new Date().getTime());
        }
        // the earliest pickable date is the day after the release date
        minDate.setTime(AppConfig.releaseDate);
        minDate.add(Calendar.DATE, 1);
        // The lower limit is set in milliseconds from the adjusted calendar.
        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        dialog.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void shareApp(){
        // %3D and %26 are the encoded = and &, so the whole utm string stays inside the single
        // referrer parameter; the trailing newline ends the link in the share text.
        String linkUrl = "https://play.google.com/store/apps/details?id=" + activity.get().getPackageName()
                + "&referrer=utm_source%3Dandroidapp%26" + "utm_medium%3Dapp%26utm_campaign%3Dmenushare" + "\n";
        // The share copy string comes first and the store link is appended right after it.
        String shareBody = context.getString(R.string.share_app_copy) + linkUrl;

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        share.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);

        // On newer platforms the chooser reports the picked app to ShareAppIntentReceiver, which
        // does the tracking; the IntentSender form of createChooser needs API 22, as the TargetApi
        // notes.
        if (VersionUtils.isSdkAbove(Build.VERSION_CODES.LOLLIPOP)) {

            // Create a new Intent that will be called when a user preferred app is
            // chosen in the chooser UI.
            // This intent is examined to determine which component was selected
            // by the user. See ShareAppIntentReceiver below.
            Intent callbackIntent = new Intent(context, ShareAppIntentReceiver.class);

            // Create a PendingIntent and use it to wrap the callback intent
            PendingIntent chooserCallback = PendingIntent.getBroadcast(
                    context,
                    0, // not used
                    callbackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Launch share menu and provide the callback intent that will be triggered after the user
            // selects an activity.
            startActivity(Intent.createChooser(share,
                    context.getString(R.string.share_chooser_title),
                    chooserCallback.getIntentSender()));
        } else {
            // Without the callback the chosen app is unknown, so the share is tracked as other
            // right away.
            startActivity(Intent.createChooser(share, context.getString(R.string.share_curiosity)));
            CuriosityAnalytics.getInstance(context).trackAppShare("other");
        }
    }

    /**
     * Tracks a share using the app label of the component picked in the chooser, falling back to
     * other.
     */
    public static class ShareAppIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = "other";
            PackageManager packageManager = context.getPackageManager();
            try {
                // Missing extras or a missing chosen component raise NullPointerException, which
                // the first catch swallows, leaving other as the label.
                ComponentName chosenComponent = (ComponentName) intent
                        .getExtras()
                        .get(android.content.Intent.EXTRA_CHOSEN_COMPONENT);
                // getApplicationLabel returns a CharSequence, cast to String here for tracking.
                packageName = (String) packageManager.getApplicationLabel(packageManager
                        .getApplicationInfo(chosenComponent.getPackageName(), PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            } catch (Throwable e) {
                // Any other failure records an empty label before the exception is rethrown.
                CuriosityAnalytics.getInstance(context).trackAppShare("");
                throw e;
            }
            // Reached after success or a swallowed exception, so each normal delivery tracks
            // exactly one share.
            CuriosityAnalytics.getInstance(context).trackAppShare(packageName);
        }
    }

    private void openAbout(){
        Intent intent = new Intent(activity.get(), InternalWebViewActivity.class);
        // The page is a bundled asset loaded by the in-app web view, with a fragment appended to
        // the file URL.
        intent.putExtra("url", "file:///android_asset/about.html#3.21.6");
        startActivity(intent);
    }

    private void openMarketPage(String collectorParam) {
        Activity a =activity.get();
        // collectorParam becomes the utm_campaign value, so the review click passes menurate.
        String linkUrl = "market://details?id=" + a.getPackageName()
            + "&referrer=utm_source%3Dandroidapp%26" + "utm_medium%3Dapp%26utm_campaign%3D" + collectorParam;
        ChromeTabUtils.open(a, linkUrl);
        CuriosityAnalytics.getInstance(a.getApplicationContext()).trackAppReviewClick();
    }

    private void logout() {
        // The admin flag is copied into AppConfig before the session and current user are cleared
        // below.
        AppConfig.stagingEnabled = isAdmin;

        final ProgressDialog progressDialog = new ProgressDialog(activity.get(), R.style.AppCompatAlertDialogStyle_Dark);
        progressDialog.setTitle("");
        progressDialog.setMessage(context.getString(R.string.logging_out));
        progressDialog.setIndeterminate(true);
        // The indeterminate dialog stays up until clearLocalSession dismisses it, on success or
        // failure alike.
        progressDialog.show();

        // Push is disabled before the server call, so it is off whatever the call returns.
        PushSubscriptionManager.getInstance(context).disableAll();

        CuriosityClient.getAuthService().logout(new Callback<UserApi>() {
            @Override
            public void success(UserApi user, Response response) {
                handleLogoutResponse(user, response);
            }

            public void handleLogoutResponse(UserApi theUser, Response response){
                clearLocalSession();

            }

            @Override
            public void failure(RetrofitError retrofitError) {
                clearLocalSession();
            }

            // Unlike the anonymous sign-in path, this cleanup also sends a Logged Out event and
            // ends any active Facebook or Twitter sessions; a RuntimeException in any step skips
            // the rest but is logged.
            private void clearLocalSession() {
                try {
                    BitmapCache.getInstance(context).clearAllCaches();
                    ContentRepository.getInstance(context).clearAll();
                    AppPrefs.clearSession(context);
                    UserManager.getInstance().clearSession();
                    CuriosityAnalytics.CleverTapTracker.pushEvent("Logged Out");
                    OverlaySearchView.clearSearchHistory(context);
                    // Each social sign-out runs only when that SDK reports an active session.
                    if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
                        LoginManager.getInstance().logOut();
                    }
                    if (com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession() != null) {
                        com.twitter.sdk.android.Twitter.getSessionManager().clearActiveSession();
                        TwitterCore.getInstance().logOut();
                    }
                    if (CuriosityAnalytics.CleverTapTracker.isInitialized()) {
                        CuriosityAnalytics.CleverTapTracker.disablePush();
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "LogOut", e);
                }

                Activity act = activity.get();
                Intent startIntent = new Intent(act, AuthActivity.class);
                startIntent.putExtra("fromLogout", true);
                // AuthActivity starts in a fresh task and earlier screens are finished.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // The dialog is dismissed even when the activity is gone and no navigation follows.
                progressDialog.dismiss();
                if (act != null && !act.isFinishing()) {
                    act.startActivity(startIntent);
                }
            }
        });
    }

    /**
     * Get the URL for the given environment index.  This is intended for dev/staging environments.
     * @param position The index of the desired environment in AppConfig.environmentNames.
     * @return The URL for the specified environment.
     */
    private String environmentUrl(int position) {
        // Hack to allow for "QA1", "QA2", "QA3", etc dynamically:
        if (position > 0) {
            // For example, position 3 gives qa3.search-host.example; index 0 and the -1 that
            // indexOf returns for an unknown name both fall through to AppConfig.domain.
            return String.format("qa%s.search-host.example", position);
        }

        // Fall back to the configured domain for all other values:
        return AppConfig.domain;
    }

    private void chooseEnvironment() {
        String currentEnvName = AppPrefs.getCurrentEnv(context);
        // indexOf gives -1 when the stored name is not listed, so no item is checked and OK
        // changes nothing until one is picked.
        selectedEnvironmentIndex = Arrays.asList(AppConfig.environmentNames).indexOf(currentEnvName);

        int padding =  context.getResources().getDimensionPixelSize(R.dimen.padding_base_2x);
        final OpenSansTextView urlInput = new OpenSansTextView(context);
        urlInput.setTextColor(Color.WHITE);
        urlInput.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setPadding(padding * 2, padding, 0, 0);
        // The text view starts with the URL for the current environment and is refreshed on each
        // list click.
        urlInput.setText(environmentUrl(selectedEnvironmentIndex));

        new AlertDialog.Builder(activity.get(), R.style.AppCompatAlertDialogStyle_Dark)
                .setTitle(R.string.choose_environment)
                .setView(urlInput)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setSingleChoiceItems(AppConfig.environmentNames, selectedEnvironmentIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // change url based on selection
                        urlInput.setText(environmentUrl(which));
                        // Remembered for the OK button, which reads this field rather than the
                        // dialog's checked item.
                        selectedEnvironmentIndex = which;
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // if the environment changed, clear caches and switch the url
                        String oldEnv = AppPrefs.getCurrentEnv(context);
                        // Guards the array access below when nothing was ever selected.
                        if (selectedEnvironmentIndex < 0) {
                            return;
                        }
                        String newEnv = AppConfig.environmentNames[selectedEnvironmentIndex];

                        // Choosing the environment already stored does nothing, so caches survive.
                        if (!oldEnv.equals(newEnv)) {
                            BitmapCache.clearCache(context); //clear image cache
                            ContentRepository.getInstance(context).clearAll();
                            WebView view = new WebView(context);
                            view.clearCache(true); //clear web cache
                            // The API domain is taken from the text view, which holds
                            // environmentUrl of the last selected index.
                            AppConfig.apiDomain = urlInput.getText().toString();

                            // Index 0 shows AppConfig.domain itself and so always takes the dev
                            // config; a qa host takes it only when its text contains that domain.
                            if (AppConfig.apiDomain.contains(AppConfig.domain)) {
                                AppConfig.useDevConfig();
                            } else {
                                AppConfig.useProductionConfig();
                            }

                            // Services are rebuilt after the config switch so they use the new
                            // domain; Twitter and the cookie base URI are then set up again for
                            // it.
                            CuriosityClient.initServices();
                            AppConfig.initTwitter(getActivity().getApplication());

                            try {
                                // A malformed base URL is only logged; the switch carries on with
                                // the remaining steps.
                                CookieUtils.getInstance().setBaseUri(new URI(AppConfig.getBaseUrl()));
                            } catch (URISyntaxException e) {
                                Log.e(TAG, "chooseEnvironmentPrompt", e);
                            }

                            // clear realm
                            Realm realm = Realm.getDefaultInstance();
                            // deleteAll runs inside a transaction, which Realm requires for
                            // writes, and wipes every stored object.
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.deleteAll();
                                }
                            });
                            // The Realm instance is closed here; the new environment name is saved
                            // last, only after every reset step above has run.
                            realm.close();

                            //save this env
                            AppPrefs.setCurrentEnv(context, newEnv);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        //datepicker indexes month from 0 to 11. need to add 1 before handing onto the feed.
        String digestDate = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
        // The date is not zero-padded, so month index 3 and day 7 end in -4-7.
        Intent intent = new Intent(activity.get(), DailyFeedActivity.class);
        intent.putExtra("dl__digest", digestDate);
        // The date goes in the dl__digest extra, with forRefresh set to true.
        intent.putExtra("forRefresh", true);
        startActivity(intent);
    }

    private void updateAdFreePreference() {
        UserApi u = UserManager.getInstance().getCurrentUser();
        // Assumes a current user exists; only subscribed users get the alternate layout for the
        // ad-free row.
        if (u.isSubscribed()) {
            Preference adFreePref = findPreference("preference_ad_free");
            adFreePref.setLayoutResource(R.layout.ad_free_preference);
        }
    }
}
