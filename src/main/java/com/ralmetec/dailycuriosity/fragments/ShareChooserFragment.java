/*
 * Shows a dialog with three share buttons and sends the chosen content to an app. The first button
 * becomes Messenger, Facebook or disabled, and the second WhatsApp, Twitter or disabled, depending
 * on which packages are installed. When the content has a share image URL, an ImageLoader task
 * fetches it, keeps the bitmap, marks the dialog ready and fades the buttons in on the handler.
 * Until then onClick ignores taps. A click checks the installed packages again, calls the matching
 * ShareUtils method, and dismisses the dialog. releaseResources cancels the loader and drops the
 * bitmap in onCreate, in onDetach and before each new load.
 */
package com.ralmetec.dailycuriosity.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContentApiWrapper;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.ShareUtils;
import com.facebook.CallbackManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class ShareChooserFragment extends DialogFragment implements View.OnClickListener {
    public static final String TAG = "a";

    private final Handler handler = new Handler();
    /**
     * Set false in onCreate() and true when the share image has loaded, or at once when there is
     * no share image URL. Until then onClick() ignores every button.
     */
    private final AtomicBoolean ready = new AtomicBoolean(true);

    private WeakReference<Activity> activity;
    private ImageLoader.LoadImageTask imageTask;
    /**
     * Only this weak reference is read by saveImageToUri; shareBitmap keeps the same bitmap
     * reachable while the reference is used.
     */
    private WeakReference<Bitmap> bitmap;
    private Bitmap shareBitmap;
    private Context context;
    private String ref;
    private String path;
    private int position;
    private CallbackManager callback;
    /**
     * Cache key passed to the image loader with the URL; when none is given, onCreateDialog
     * derives one from the content id.
     */
    private String imageKey;
    private ContentApiWrapper shareContent;

    public static ShareChooserFragment newInstance(ContentApi content,
                                                   String imageKey,
                                                   UserApi user,
                                                   String ref,
                                                   String path,
                                                   int position) {
        ShareChooserFragment fragment = new ShareChooserFragment();
        Bundle args = ShareUtils.createShareBundle(content,
                position, path, ref);
        // Fallback name when no user is given; with a user, whatever getName returns is stored,
        // including null.
        String username = "Someone";
        if (user != null) {
            username = user.getName();
        }
        args.putString("username", username);
        args.putString("imageKey", imageKey);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (activity != null) {
            activity.clear();
            activity = null;
        }
        activity = new WeakReference<>(getActivity());
        // The application context outlives the activity, so the image loader, file writes and URI
        // grants do not hold the activity itself.
        context = activity.get().getApplicationContext();

        // Drops any task or bitmap left from before recreation; ready then stays false until
        // onCreateDialog either starts a load or finds no image URL.
        releaseResources();
        ready.set(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle state) {
        Bundle args = getArguments();
        if (args != null) {
            ref = args.getString("ref");
            path = args.getString("path");
            position = args.getInt("position");
            imageKey = args.getString("imageKey");
        }
        shareContent = new ContentApiWrapper(args);

        if (imageKey == null) {
            // Gives shares without a key a stable one per content, e.g. content id 42 gives
            // "sh-42".
            imageKey = "sh-" + shareContent.getId();
        }

        Dialog dialog = new Dialog(activity.get());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Change the layout params.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().setDimAmount(0.5F);
        dialog.getWindow().setBackgroundDrawableResource(R.color.black_30);

        // Allow the view to be cancelled when touching other areas.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(R.layout.share_chooser_fragment);

        PackageManager packageManager = activity.get().getPackageManager();
        Button facebookButton = (Button)dialog.findViewById(R.id.share_chooser_facebook);
        Button twitterButton = (Button)dialog.findViewById(R.id.share_chooser_twitter);
        // Messenger takes priority over Facebook for this button. If Messenger is present the
        // button is left as laid out; if only Facebook is present it is relabelled; with neither
        // it is disabled but keeps its listener.
        if (!isMessengerInstalled(packageManager)) {
            if (isFacebookInstalled(packageManager)) {
                facebookButton.setText(R.string.facebook);
                facebookButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_share_facebook, 0, 0);
            } else {
                facebookButton.setEnabled(false);
            }
        }
        // The same rule for the second button, with WhatsApp taking priority over Twitter.
        if (!isWhatsAppInstalled(packageManager)) {
            if (isTwitterInstalled(packageManager)) {
                twitterButton.setText(R.string.twitter);
                twitterButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_share_twitter, 0, 0);
            } else {
                twitterButton.setEnabled(false);
            }
        }

        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        View other = dialog.findViewById(R.id.share_chooser_other);
        other.setOnClickListener(this);

        // Without an image there is nothing to wait for, so clicks are accepted at once.
        if (shareContent.getShareImageUrl() != null) {
            loadShareImage();
        } else {
            ready.set(true);
        }

        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cancels a pending load so its listener does not update a fragment that has left its
        // activity, and blocks further clicks.
        releaseResources();
        ready.set(false);
    }

    public void setCallback(CallbackManager callback) {
        this.callback = callback;
    }

    private void releaseResources() {
        // cancel(true) also interrupts a running load; the weak reference and the strong one are
        // both dropped so the bitmap can be collected.
        if (imageTask != null && !imageTask.isCancelled()) {
            imageTask.cancel(true);
            imageTask = null;
        }
        if (bitmap != null && bitmap.get() != null) {
            bitmap.clear();
            bitmap = null;
        }
        shareBitmap = null;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which
     * leaves the result false; the three checks below work the same way.
     */
    private boolean isWhatsAppInstalled(PackageManager packageManager) {
        boolean installed = false;
        try {
            PackageInfo info = packageManager.getPackageInfo(
                    "com.whatsapp", 0);
            if (info != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException exc) {}
        return installed;
    }

    private boolean isMessengerInstalled(PackageManager packageManager) {
        boolean installed = false;
        try {
            PackageInfo info = packageManager.getPackageInfo(
                    "com.facebook.orca", 0);
            if (info != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException exc) {}
        return installed;
    }

    private boolean isFacebookInstalled(PackageManager packageManager) {
        boolean installed = false;
        try {
            PackageInfo info = packageManager.getPackageInfo(
                    "com.facebook.katana", 0);
            if (info != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException exc) {}
        return installed;
    }

    private boolean isTwitterInstalled(PackageManager packageManager) {
        boolean installed = false;
        try {
            PackageInfo info = packageManager.getPackageInfo(
                    "com.twitter.android", 0);
            if (info != null) {
                installed = true;
            }
        } catch (PackageManager.NameNotFoundException exc) {}
        return installed;
    }

    private void loadShareImage() {
        releaseResources();
        imageTask = new ImageLoader.LoadImageTask(context, null);
        imageTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
            @Override
            public void onBitmapLoaded(ImageView target, Bitmap result) {
                // A result that arrives after the activity is gone or destroyed is ignored, so
                // ready stays false and the buttons are never faded in.
                if (activity.get() == null || activity.get().isDestroyed()) {
                    return;
                }

                ready.set(true);
                // Also held strongly until release, so it is not collected before a share writes
                // it to a file.
                shareBitmap = result;
                bitmap = new WeakReference<>(result);
                // The fade runs through the handler created with the fragment, and the dialog is
                // looked up again there because it may have been dismissed since the load
                // finished.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Dialog dialog = getDialog();
                        if (dialog == null) {
                            return;
                        }

                        View facebook = dialog.findViewById(R.id.share_chooser_facebook);
                        View twitter = dialog.findViewById(R.id.share_chooser_twitter);
                        if (dialog != null) {
                            // Only enabled buttons are faded to full alpha, so a disabled one
                            // keeps its layout alpha and looks inactive.
                            if (facebook.isEnabled()) {
                                facebook.animate()
                                        .alpha(1.0F)
                                        .setListener(null);
                            }
                            if (twitter.isEnabled()) {
                                twitter.animate()
                                        .alpha(1.0F)
                                        .setListener(null);
                            }
                            dialog.findViewById(R.id.share_chooser_other)
                                    .animate()
                                    .alpha(1.0F)
                                    .setListener(null);
                        }
                    }
                });
            }
        });
        imageTask.execute(shareContent.getShareImageUrl(), imageKey);
    }

    /**
     * Writes into files/images/<name> and replaces any existing file. It returns a FileProvider
     * URI, or null if writing failed, and that authority must match a declared provider.
     */
    private Uri saveImageToUri(String name) {
        // mkdirs returns false when the folder already exists; its result is not needed because a
        // missing folder makes the stream open fail below.
        File file = new File(context.getFilesDir(), "images");
        file.mkdirs();
        File out = new File(file, name);
        // Deleting first means a failed write cannot leave an earlier image under the same name.
        if (out.exists()) {
            out.delete();
        }

        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(out);
            BufferedOutputStream buffered = new BufferedOutputStream(stream);
            // Quality 100 is the maximum JPEG quality. A false return is turned into an exception
            // so it takes the same cleanup path as an I/O error.
            if (!bitmap.get().compress(Bitmap.CompressFormat.JPEG, 100, buffered)) {
                throw new IOException("Image compression failed");
            }
            buffered.flush();
        } catch (Exception exc) {
            exc.printStackTrace();
            // Removes the partly written file so that no truncated image is shared later.
            out.delete();
            return null;
        } finally {
            // Closing the underlying stream is enough because the buffered stream was already
            // flushed on success; on failure the file is deleted anyway.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }

        return FileProvider.getUriForFile(
                context, "com.ralmetec.dailycuriosity.provider", out);
    }

    protected void shareToWhatsApp() {
        // The file name comes from the content slug, e.g. slug "moon-facts" gives
        // images/moon-facts.png.
        String name = shareContent.getSlug() + ".png";
        Uri uri = saveImageToUri(name);
        // A failed save ends the share here with nothing sent and no message shown.
        if (uri == null) {
            return;
        }
        // The file is private to this app, so WhatsApp needs an explicit read grant on the URI.
        // Without a saved image (null uri) the title and link are sent alone.
        if (uri != null) {
            context.grantUriPermission(
                    "com.whatsapp", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        ShareUtils.shareToWhatsApp(activity.get(), shareContent, uri);
    }

    protected void shareToMessenger() {
        ShareUtils.shareToMessenger(activity.get(), shareContent);
    }

    protected void shareToFacebook() {
        // callback is whatever setCallback last stored and is null if it was never called.
        ShareUtils.shareToFacebook(activity.get(), shareContent, ref, path, position, callback);
    }

    protected void shareToTwitter() {
        ShareUtils.shareToTwitter(activity.get(), shareContent);
    }

    protected void shareToOther() {
        // The content's own bundle plus the ref, path and position arguments are handed to the
        // system chooser.
        Bundle args = shareContent.toBundle();
        args.putString("ref", ref);
        args.putString("path", path);
        args.putInt("position", position);
        ShareUtils.shareWithChooser(activity.get(), shareContent, args);
    }

    @Override
    public void onClick(View view) {
        // Clicks are dropped while the image is loading, and also whenever this system setting
        // reads "true", as it does on Firebase Test Lab devices.
        String firebase = Settings.System.getString(
                context.getContentResolver(), "firebase.test.lab");
        if (!ready.get() || "true".equals(firebase)) {
            return;
        }

        PackageManager packageManager = context.getPackageManager();
        switch (view.getId()) {
            case R.id.share_chooser_facebook:
                // Packages are checked again at click time, so the action follows what is
                // installed now even if that changed after the buttons were labelled.
                if (isMessengerInstalled(packageManager)) {
                    shareToMessenger();
                } else {
                    shareToFacebook();
                }
                break;
            case R.id.share_chooser_twitter:
                if (isWhatsAppInstalled(packageManager)) {
                    shareToWhatsApp();
                } else {
                    shareToTwitter();
                }
                break;
            case R.id.share_chooser_other:
                shareToOther();
                break;
        }
        // Reached for any view that passed the guard, including an unmatched id. Allowing state
        // loss avoids an exception if the activity has already saved its state.
        dismissAllowingStateLoss();
    }
}
