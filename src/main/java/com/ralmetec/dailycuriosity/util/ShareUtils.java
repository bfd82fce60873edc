package com.ralmetec.dailycuriosity.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.fragments.ShareChooserFragment;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentApiWrapper;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.facebook.CallbackManager;

/**
 * Sharing of a topic, video or tag: the share chooser dialog (fragments/ShareChooserFragment) and
 * the send intents behind its buttons. Messenger, WhatsApp and Twitter are started for a result
 * with the request codes 100, 101 and 102, which the sharing activities (DailyFeedActivity,
 * TopicActivity, TagFeedActivity) record as completed shares.
 */
public class ShareUtils {

    public static final int REQUEST_MESSENGER = 100;
    public static final int REQUEST_WHATSAPP = 101;
    public static final int REQUEST_TWITTER = 102;

    public static final String PACKAGE_MESSENGER = "com.facebook.orca";
    public static final String PACKAGE_FACEBOOK = "com.facebook.katana";
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_TWITTER = "com.twitter.android";

    /**
     * Shows the chooser dialog for the content and returns it, so the caller can hand it the
     * activity's Facebook callback manager.
     */
    public static ShareChooserFragment showShareChooser(FragmentManager fragmentManager,
                                                        ContentApi content,
                                                        String imageKey,
                                                        UserApi user,
                                                        String path,
                                                        String ref,
                                                        int position) {
        ShareChooserFragment fragment = ShareChooserFragment.newInstance(content, imageKey, user, ref, path, position);
        fragment.show(fragmentManager, ShareChooserFragment.TAG);
        return fragment;
    }

    /**
     * The content's fields (ContentApiWrapper.toBundle) plus where it was shared from: "ref" (the
     * screen), "path" and "position".
     */
    public static Bundle createShareBundle(ContentApi content, int position, String path, String ref) {
        Bundle bundle = ContentApiWrapper.toBundle(content);
        bundle.putString("ref", ref);
        bundle.putString("path", path);
        bundle.putInt("position", position);
        return bundle;
    }

    /**
     * The text sent with a share: the title, then the link.
     */
    private static String buildShareText(ContentApi content) {
        String title = content.getTitle();
        String link = content.getLink();
        if (title == null || title.isEmpty()) {
            return link;
        }
        return title + " " + link;
    }

    private static Intent buildSendIntent(ContentApi content) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, content.getTitle());
        share.putExtra(Intent.EXTRA_TEXT, buildShareText(content));
        return share;
    }

    /**
     * The share image (a FileProvider uri the caller granted to WhatsApp) with the title and link.
     */
    public static void shareToWhatsApp(Activity activity, ContentApi content, Uri imageUri) {
        Intent share = buildSendIntent(content);
        if (imageUri != null) {
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, imageUri);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        share.setPackage(PACKAGE_WHATSAPP);
        activity.startActivityForResult(share, REQUEST_WHATSAPP);
    }

    public static void shareToMessenger(Activity activity, ContentApi content) {
        Intent share = buildSendIntent(content);
        share.setPackage(PACKAGE_MESSENGER);
        activity.startActivityForResult(share, REQUEST_MESSENGER);
    }

    public static void shareToTwitter(Activity activity, ContentApi content) {
        Intent share = buildSendIntent(content);
        share.setPackage(PACKAGE_TWITTER);
        activity.startActivityForResult(share, REQUEST_TWITTER);
    }

    /**
     * The Facebook SDK's share dialog, whose result would reach callbackManager, is not part of
     * this build (its SDK is a stand-in), so the link goes to the Facebook app by a send intent.
     * The app reports no result, so no completed share is recorded; the other arguments are kept
     * for the callers' form.
     */
    public static void shareToFacebook(Activity activity, ContentApi content, String ref, String path,
                                       int position, CallbackManager callbackManager) {
        Intent share = buildSendIntent(content);
        share.setPackage(PACKAGE_FACEBOOK);
        activity.startActivity(share);
    }

    /**
     * The system chooser. Where the system reports the chosen app (API 22 and later),
     * ShareIntentReceiver records the completed share from args (createShareBundle's form).
     */
    public static void shareWithChooser(Activity activity, ContentApi content, Bundle args) {
        Intent share = buildSendIntent(content);
        String title = activity.getString(R.string.share_chooser);
        if (VersionUtils.isSdkAbove(Build.VERSION_CODES.LOLLIPOP)) {
            Intent callbackIntent = new Intent(activity, ShareIntentReceiver.class);
            if (args != null) {
                callbackIntent.putExtras(args);
            }
            // Mutable, so the chooser can add the chosen component (Android 12 and later ask for
            // the mutability to be stated).
            PendingIntent chooserCallback = PendingIntent.getBroadcast(
                    activity,
                    0,
                    callbackIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            activity.startActivity(Intent.createChooser(share, title, chooserCallback.getIntentSender()));
        } else {
            activity.startActivity(Intent.createChooser(share, title));
        }
    }

    /**
     * Receives the chooser's pick and records the share as completed, with the label of the
     * picked app ("other" when it cannot be read).
     */
    public static class ShareIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            String network = "other";
            PackageManager packageManager = context.getPackageManager();
            try {
                ComponentName chosenComponent = (ComponentName) extras.get(Intent.EXTRA_CHOSEN_COMPONENT);
                network = String.valueOf(packageManager.getApplicationLabel(packageManager
                        .getApplicationInfo(chosenComponent.getPackageName(), PackageManager.GET_META_DATA)));
            } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            }
            ContentApi content = new ContentApiWrapper(extras);
            CuriosityAnalytics.getInstance(context).trackShareCompleted(content, network,
                    extras.getString("ref"), extras.getString("path"), extras.getInt("position"));
        }
    }
}
