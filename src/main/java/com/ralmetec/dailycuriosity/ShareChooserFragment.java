/*
 * Shows a dialog that shares one meme to Facebook, to Twitter or to any other app. newInstance
 * packs the meme as JSON into the arguments, along with the username, screen reference and list
 * position. onCreate unpacks them and starts a background thread that runs this class's run method
 * to download the meme image, and mIsReady turns true when the download is done. Clicks are
 * ignored until then, because the Twitter and generic shares read the bitmap through
 * mMemeBitmapRef; each of the three buttons logs a share event, and any click while ready
 * dismisses the dialog.
 */
package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ralmetec.dailycuriosity.util.DigestUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.ShareUtils;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareChooserFragment extends DialogFragment implements Runnable, View.OnClickListener {

    public static final String TAG = ShareChooserFragment.class.getSimpleName();
    /**
     * Milliseconds that the image handed to the Twitter composer is kept before being deleted
     * through its URI.
     */
    private static final int URI_DELETE_DELAY = 3000;

    /**
     * Bound to the looper of the thread that constructs the fragment; the delayed image deletions
     * run there.
     */
    private final Handler mHandler = new Handler();
    /**
     * True while no download is pending. onCreate sets it false before starting the download
     * thread, run sets it true from that thread, and onClick reads it on the UI thread, so the
     * flag is shared across threads.
     */
    private final AtomicBoolean mIsReady = new AtomicBoolean(true);

    private WeakReference<Activity> mActivityRef;
    private WeakReference<Bitmap> mMemeBitmapRef;
    /**
     * Strong reference that keeps the downloaded bitmap alive while mMemeBitmapRef points at it;
     * the clear override in run sets it back to null.
     */
    private Bitmap mMemeBitmap;
    private CuriosityClient.Meme mSharedMeme;
    private Thread mBitmapThread;
    private String mScreenReference;
    private int mPosition;
    private String mUsername;

    /**
     * A null user gives the default name "Someone". The meme is serialised with the shared Gson so
     * that onCreate can rebuild it with the same instance.
     */
    public static ShareChooserFragment newInstance(Context context, CuriosityClient.Meme sharedMeme, CuriosityClient.User user, String screenReference, int position) {
        ShareChooserFragment f = new ShareChooserFragment();
        String username = "Someone";
        if (user != null) {
            username = user.getName();
        }
        // Supply share meme and username as arguments.
        Bundle args = new Bundle();
        args.putString("ref", screenReference);
        args.putString("username", username);
        args.putInt("position", position);
        args.putString("meme", DigestUtils.getsInstance(context).getGson().toJson(sharedMeme));
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }
        mActivityRef = new WeakReference<>(getActivity());

        Bundle args = getArguments();
        if (args != null) {
            // Reaches Gson through the activity's application context, so the fragment must
            // already be attached here.
            Gson gson = DigestUtils.getsInstance(mActivityRef.get().getApplicationContext()).getGson();
            mSharedMeme = gson.fromJson(args.getString("meme"), CuriosityClient.Meme.class);

            mScreenReference = args.getString("ref");
            mUsername = args.getString("username");
            mPosition = args.getInt("position", 0);

            // Any bitmap from an earlier download is recycled before a new download starts.
            if (mMemeBitmapRef != null && mMemeBitmapRef.get() != null) {
                mMemeBitmapRef.clear();
                mMemeBitmapRef = null;
            }
            // Readiness is dropped before the thread starts, so a click that comes in between is
            // ignored instead of reading a bitmap that is not there yet.
            mIsReady.set(false);
            mBitmapThread = new Thread(this);
            mBitmapThread.start();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No title and a transparent window background, so only the layout's own drawing shows; a
        // tap outside the dialog cancels it.
        Dialog dialog = new Dialog(mActivityRef.get());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.share_chooser_fragment);

        dialog.findViewById(R.id.share_chooser_facebook).setOnClickListener(this);
        dialog.findViewById(R.id.share_chooser_twitter).setOnClickListener(this);
        dialog.findViewById(R.id.share_chooser_other).setOnClickListener(this);

        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // On detach the download thread is interrupted and any downloaded bitmap is recycled
        // through the clear override on the reference.
        if (mBitmapThread != null && !mBitmapThread.isInterrupted()) {
            mBitmapThread.interrupt();
        }
        if (mMemeBitmapRef != null && mMemeBitmapRef.get() != null) {
            mMemeBitmapRef.clear();
            mMemeBitmapRef = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", data=" + data);
    }

    /**
     * This path uses only the title, the call-to-action text and the link, not the downloaded
     * bitmap.
     */
    protected void onShareToFacebook() {
        Context appContext = mActivityRef.get().getApplicationContext();
        ShareLinkContent sharedLinkContent = new ShareLinkContent.Builder()
                .setContentTitle(ShareUtils.buildBodyText(appContext, mSharedMeme.title))
                .setContentDescription(mSharedMeme.callToAction)
                .setContentUrl(Uri.parse(mSharedMeme.link))
                .setRef("android_dc")
                .build();
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.show(sharedLinkContent);
        EventLogger.getInstance(appContext).onShareIntent(null, "facebook", mScreenReference, mPosition);
    }

    protected void onShareToTwitter() {
        final Context appContext = mActivityRef.get().getApplicationContext();
        // A malformed link is logged and the tweet is still built, with a null URL.
        URL shareURL = null;
        try {
            shareURL = new URL(mSharedMeme.link);
        } catch (MalformedURLException e) {
            Log.e(TAG, "onShareTwitter: url=" + mSharedMeme.link, e);
        }
        final Uri uri = ShareUtils.buildImageUri(appContext, mMemeBitmapRef.get());
        TweetComposer.Builder builder = new TweetComposer.Builder(mActivityRef.get())
                .text(ShareUtils.buildBodyText(appContext, mSharedMeme.title))
                .url(shareURL);
        // When buildImageUri returns null, the tweet is composed without an image and no deletion
        // is scheduled.
        if (uri != null) {
            builder.image(uri);
            // The image is deleted 3000 ms later on the handler, after the composer has been shown
            // with its URI.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ImageUtils.deleteBitmapFromUri(appContext, uri);
                }
            }, URI_DELETE_DELAY);
        }
        builder.show();
        EventLogger.getInstance(appContext).onShareIntent(null, "twitter", mScreenReference, mPosition);
    }

    @Override
    public void onClick(View view) {
        if (mIsReady.get()) {
            final int viewID = view.getId();
            final Context appContext = mActivityRef.get().getApplicationContext();
            switch (viewID) {
                case R.id.share_chooser_facebook:
                    onShareToFacebook();
                    break;
                case R.id.share_chooser_twitter:
                    onShareToTwitter();
                    break;
                case R.id.share_chooser_other:
                    Intent i = ShareUtils.createShareIntent(appContext, mMemeBitmapRef.get(), mUsername, mSharedMeme.title, mSharedMeme.link);
                    startActivity(Intent.createChooser(i, getString(R.string.share_chooser)));
                    EventLogger.getInstance(appContext).onShareIntent(null, "other", mScreenReference, mPosition);
                    break;
            }
            dismiss();
        }
    }

    @Override
    public void run() {
        // Runs on mBitmapThread. clear is overridden so that clearing the reference also recycles
        // the bitmap and nulls the strong field, which lets onCreate and onDetach free the image
        // with one call.
        mMemeBitmap = ImageUtils.downloadImageFromURL(mSharedMeme.getMemeImage(), Config.DENSITY_DPI, 1);
        mMemeBitmapRef = new WeakReference<Bitmap>(mMemeBitmap) {
            @Override
            public void clear() {
                Bitmap bm = get();
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
                mMemeBitmap = null;
                super.clear();
            }
        };
        mIsReady.set(true);
    }
}
