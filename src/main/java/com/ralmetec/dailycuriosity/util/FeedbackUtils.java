/*
 * Decides when to ask the user for a rating and drives a chain of dialogs. The first prompt asks
 * whether the user likes the app: yes leads to a rate-it dialog that opens the market page, and no
 * leads to a feedback dialog that opens an email chooser. Thresholds come from Firebase Remote
 * Config through loadNagConfig. AppPrefs records whether a prompt was shown, a rating was clicked
 * or feedback was sent, and shouldShowNag reads those flags to stop prompting. Each dialog shown
 * also reports an analytics event.
 */
package com.ralmetec.dailycuriosity.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

/**
 * Review and feedback prompts shown to the user.
 */
public class FeedbackUtils {
    public static final String TAG = "";

    public static final String[] feedbackEmails = {""};
    /**
     * Built once, when the class loads, from the device name and SDK level.
     */
    public static final String feedbackSubject = "Feedback: Android v3.21.6 (" + Build.DEVICE + ":" + Build.VERSION.SDK_INT + ")";

    /**
     * Package-private so that other classes in this package can open the market page.
     */
    static void openPlayStore(Context context, String campaign) {
        openMarketPage(context, campaign);
    }

    /**
     * These defaults apply until loadNagConfig runs. A repeat threshold of 0 would make the modulo
     * in shouldShowNag throw an ArithmeticException.
     */
    private static int nagThreshold = -1;
    private static int nagRepeatThreshold = -1;
    private static int nagMaxAttempts = 2;

    public static void loadNagConfig() {
        FirebaseRemoteConfig rc = RemoteConfigManager.getInstance().getRemoteConfig();
        // Remote Config hands back longs, which are narrowed to int.
        nagThreshold = (int) rc.getLong("feedback_nag_threshold");
        nagRepeatThreshold = (int) rc.getLong("feedback_nag_repeat_threshold");
        nagMaxAttempts = (int) rc.getLong("feedback_nag_max_attempts");
    }

    public static int getNagThreshold() {
        return nagThreshold;
    }

    /**
     * Returns false once feedback has been sent or a rating clicked. Before any prompt has been
     * shown, it returns true. After that it returns true only on launches that fall on the repeat
     * schedule, until nagMaxAttempts is reached. Example: with threshold 5, repeat 3 and max 2,
     * launches 8 and 11 qualify and raise attempts to 1 and then 2, after which it always returns
     * false.
     */
    public static boolean shouldShowNag(Context context, int uniqueLaunches) {
        int attempts = AppPrefs.getAttemptsReviewPrompt(context);

        // did we send feedback or initiate a rating?
        if (AppPrefs.isSentEmailFeedback(context) || AppPrefs.isClickedReviewPrompt(context)) {
            return false;
        }

        if (!AppPrefs.isShownReviewPrompt(context)) {
            // first nag
            return true;
        }

        // stop after feedback, a rating, or the maximum number of attempts
        if (AppPrefs.isSentEmailFeedback(context) || AppPrefs.isClickedReviewPrompt(context) || attempts >= nagMaxAttempts) {
            return false;
        }

        // nag again every nagRepeatThreshold launches counted from nagThreshold
        if ((uniqueLaunches - nagThreshold) % nagRepeatThreshold == 0) {
            // The attempt is counted when the decision is made, so each repeat that returns true
            // uses up one attempt even if no dialog follows.
            AppPrefs.setAttemptsReviewPrompt(context, attempts+1);
            return true;
        }

        return false;
    }

    public static void showInitialReviewNag(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle_Dark);

        // An exception while building or showing the dialog is logged to Logcat and Crashlytics
        // instead of propagating. The shown flag and the appeared event are recorded only after
        // show() returns.
        try {
            builder.setMessage(R.string.review_nag_copy)
                    .setPositiveButton(R.string.review_nag_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            CuriosityAnalytics.getInstance(context).trackReviewPromptLoved();
                            dialog.dismiss();
                            showReviewPrompt(context);
                        }
                    }).setNegativeButton(R.string.review_nag_no, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    CuriosityAnalytics.getInstance(context).trackReviewPromptDismissed();
                    dialog.dismiss();
                    showFeedbackPrompt(context);
                }
            })
                    .show();
            AppPrefs.setShownReviewPrompt(context, true);
            CuriosityAnalytics.getInstance(context).trackReviewPromptAppeared();
        } catch (Exception e) {
            Log.e(TAG, "showInitialReviewNag", e);
            Crashlytics.log(Log.ERROR, "showInitialReviewNag", e.getMessage());
        }
    }

    /**
     * Opened from the initial prompt's yes button.
     */
    public static void showReviewPrompt(final Context context) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle_Dark)
                .setTitle(R.string.review_us_thank_you)
                .setMessage(R.string.review_us_copy)
                .setPositiveButton(R.string.review_us_rate_it, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        CuriosityAnalytics.getInstance(context).trackReviewFeedbackClicked();
                        // Once this flag is set, shouldShowNag returns false from then on.
                        AppPrefs.setClickedReviewPrompt(context, true);
                        openPlayStore(context, "rateprompt");
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.review_us_not_now, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        CuriosityAnalytics.getInstance(context).trackReviewFeedbackDismissed();
                        dialog.dismiss();
                    }
                })
                .show();
        AppPrefs.setShownReviewPrompt(context, true);
        CuriosityAnalytics.getInstance(context).trackReviewPromptAppeared();
    }

    /**
     * Opened from the initial prompt's no button.
     */
    public static void showFeedbackPrompt(final Context context) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle_Dark)
                .setTitle(R.string.send_us_feedback)
                .setMessage(R.string.send_feedback_copy)
                .setPositiveButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        CuriosityAnalytics.getInstance(context).trackReviewFeedbackEmailClicked();
                        // The flag is set when the button is pressed, before the user picks or
                        // cancels an email app, and it ends all future prompts.
                        AppPrefs.setSentEmailFeedback(context, true);
                        sendFeedbackEmail(context);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.send_feedback_not_now, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        CuriosityAnalytics.getInstance(context).trackReviewFeedbackEmailDismissed();
                        dialog.dismiss();
                    }
                })
                .show();
        AppPrefs.setShownReviewPrompt(context, true);
        CuriosityAnalytics.getInstance(context).trackReviewPromptAppeared();
    }

    public static void sendFeedbackEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, feedbackEmails);
        intent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
        // The message/rfc822 type narrows the chooser to apps that handle email-type messages.
        // EXTRA_EMAIL takes an array of recipients.
        intent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(intent, "Send feedback"));
    }

    private static void openMarketPage(Context context, String campaign) {
        // The context must be an Activity, because it is cast; any other context throws a
        // ClassCastException.
        Activity activity = (Activity) context;
        // The referrer value is URL-encoded so that the utm fields travel as a single parameter;
        // campaign "rateprompt" ends the URI with utm_campaign%3Drateprompt.
        String uri = "market://details?id=" + activity.getPackageName() + "&referrer=utm_source%3Dandroidapp%26utm_medium%3Dapp%26utm_campaign%3D" + campaign;
        ChromeTabUtils.open(activity, uri);
    }
}
