/*
 * Collects notification settings in fields and turns them into a NotificationCompat.Builder in
 * compile. Subclasses fill fields in setupDefaults, which the constructor calls, and add their own
 * work in doCompile. compile applies the basic fields, runs doCompile, then applies mStyle.
 * Completion is reported through OnBuilderStateChangedListener: at once when doCompile started no
 * remote work, or later from a subclass callback once the state has been set to REMOTE. Setters
 * return the builder for chaining.
 */
package com.ralmetec.dailycuriosity.messaging.builders;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.ralmetec.dailycuriosity.MainActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;

public abstract class MessageBuilder {
    public static final String TAG = "MessageBuilder";
    public static final String DEFAULT_REF = "none";

    /**
     * READY after defaults, PENDING during compile, REMOTE while subclass fetches run, and DONE
     * once the listener may be called.
     */
    public enum State {
        READY, PENDING, REMOTE, DONE
    }

    public interface OnBuilderStateChangedListener {
        void onNotificationDone(NotificationCompat.Builder builder);
    }

    protected Context mContext;
    protected int mSmallIcon;
    /**
     * A resource id, or -1 to leave the large icon unset from resources.
     */
    protected int mLargeIcon;
    protected NotificationCompat.Style mStyle;
    protected String mContentTicker;
    protected String mContentTitle;
    protected String mContentText;
    protected String mRef;
    protected PendingIntent mContentIntent;
    protected PendingIntent mDeletedIntent;
    protected String mCategory;
    protected int mPriority;
    protected int mVisiblity;
    /**
     * Zero or less means compile leaves the builder's own when time in place.
     */
    protected long mWhenMillis;
    protected boolean mShowWhen;
    protected boolean mAutoCancel;
    protected long[] mVibratePattern;
    protected State mState;

    protected NotificationCompat.Builder mBuilder;
    protected int mNotificationNumber;

    protected OnBuilderStateChangedListener mListener;

    public MessageBuilder(Context context) {
        NotificationManager mNotManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android Oreo and later need a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created on every construction; the builder below uses the same channel id, so both
            // ids must change together.
            NotificationChannel channel = new NotificationChannel("channel-01", "Curiosity Daily Feed", NotificationManager.IMPORTANCE_HIGH);
            mNotManager.createNotificationChannel(channel);
        }

        mContext = context;
        mBuilder = new NotificationCompat.Builder(mContext, "channel-01");

        // Dispatches to the subclass override before the subclass constructor body runs.
        // ContentBuilder overrides it with an empty method and applies the defaults later from its
        // own constructor.
        setupDefaults();
    }

    protected String getString(int resId) {
        return mContext.getString(resId);
    }

    protected void setupDefaults() {
        mSmallIcon = R.drawable.logo_mark;
        mLargeIcon = R.mipmap.ic_launcher;
        mStyle = null;
        mContentTitle = null;
        mContentText = null;
        mContentTicker = null;
        mContentIntent = null;
        mDeletedIntent = null;
        mCategory = NotificationCompat.CATEGORY_RECOMMENDATION;
        mPriority = NotificationCompat.PRIORITY_DEFAULT;
        mVisiblity = NotificationCompat.VISIBILITY_PUBLIC;
        mWhenMillis = 0;
        mVibratePattern = new long[]{50, 100, -1};
        mShowWhen = true;
        mAutoCancel = true;
        mState = State.READY;
        mRef = DEFAULT_REF;
        // Reset to 1 here but recomputed from mRef on every compile.
        mNotificationNumber = 1;
    }

    public int getNotificationNumber(){
        return mNotificationNumber;
    }



    public MessageBuilder setOnNotificationStateChangedListener(OnBuilderStateChangedListener listener) {
        mListener = listener;

        return this;
    }

    public MessageBuilder setSmallIcon(int smallIcon) {
        mSmallIcon = smallIcon;

        return this;
    }

    public MessageBuilder setLargeIcon(int largeIcon) {
        mLargeIcon = largeIcon;

        return this;
    }

    public MessageBuilder setStyle(NotificationCompat.Style style) {
        mStyle = style;

        return this;
    }

    public MessageBuilder setContentTitle(String contentTitle) {
        mContentTitle = contentTitle;

        return this;
    }

    public MessageBuilder setContentText(String contentText) {
        mContentText = contentText;

        return this;
    }

    public MessageBuilder setContentTicker(String contentTicker) {
        mContentTicker = contentTicker;

        return this;
    }

    public MessageBuilder setContentIntent(PendingIntent contentIntent) {
        mContentIntent = contentIntent;

        return this;
    }

    public MessageBuilder setRef(String ref) {
        mRef = ref;

        return this;
    }

    public MessageBuilder setIntent(Intent parentDestinationIntent) {
        return setIntent(parentDestinationIntent, null);
    }

    /**
     * Copies mRef into the extras at call time, so a later setRef does not reach this intent. With
     * an action URI, the intent also carries that URI as its data and as an extra.
     */
    public MessageBuilder setIntent(Intent parentDestinationIntent, String actionUri) {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Places MainActivity's declared parent activities beneath the destination, so Back goes
        // through them.
        stackBuilder.addParentStack(MainActivity.class);

        parentDestinationIntent.putExtra("fromNotification", true);
        parentDestinationIntent.putExtra("fromNotificationRef", mRef);
        if (actionUri != null) {
            parentDestinationIntent.setData(Uri.parse(actionUri));
            parentDestinationIntent.putExtra("fromNotificationAction", actionUri);
        }
        stackBuilder.addNextIntent(parentDestinationIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means an existing equal PendingIntent is reused,
        // with its extras replaced by these.
        return setContentIntent(
                stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        );
    }

    public MessageBuilder setDeleteIntent(PendingIntent deletedIntent) {
        mDeletedIntent = deletedIntent;

        return this;
    }

    public MessageBuilder setWhen(long whenMillis) {
        mWhenMillis = whenMillis;

        return this;
    }

    @TargetApi(21)
    public NotificationCompat.Builder compile() {
        // Stays PENDING until the end unless doCompile switches it to REMOTE.
        mState = State.PENDING;

        // Set basics
        mBuilder
                .setSmallIcon(mSmallIcon)
                .setPriority(mPriority)
                .setShowWhen(mShowWhen)
                .setAutoCancel(mAutoCancel)
                .setVibrate(mVibratePattern);

        // Version sensitive enhancements
        if (VersionUtils.isAboveKitKat()) {
            mBuilder
                    .setColor(0)
                    .setCategory(mCategory)
                    .setVisibility(mVisiblity);
        }

        // Set fetch independent assets
        if (mLargeIcon != -1) {
            // The icon is decoded from the resource id on every compile.
            mBuilder.setLargeIcon(
                    ImageUtils.decodeBitmapFromResource(mContext, mLargeIcon)
            );
        }
        if (mContentTitle != null) {
            mBuilder.setContentTitle(mContentTitle);
        }
        if (mContentText != null) {
            mBuilder.setContentText(mContentText);
        }
        if (mContentTicker != null) {
            mBuilder.setTicker(mContentTicker);
        }
        if (mContentIntent != null) {
            mBuilder.setContentIntent(mContentIntent);
        }
        if (mDeletedIntent != null) {
            mBuilder.setDeleteIntent(mDeletedIntent);
        }
        // Only positive times are applied, so the 0 default keeps the builder's own time.
        if (mWhenMillis > 0) {
            mBuilder.setWhen(mWhenMillis);
        }

        // Subclasses set mStyle here, or start fetches that set REMOTE and call the listener
        // themselves later.
        doCompile();

        // Apply the style chosen during doCompile
        if (mStyle != null) {
            mBuilder.setStyle(mStyle);
        }

        // With remote work pending, the last callback to finish calls the listener instead of this
        // block.
        if (mState != State.REMOTE) {
            // We have no remote tasks, call on listener now
            mState = State.DONE;
            if (mListener != null) {
                mListener.onNotificationDone(mBuilder);
            }
        }
        // The number is the length of the ref text: 19 for "digest notification" and 4 for the
        // default "none". It is set after any immediate listener call.
        if(mRef!=null){ mNotificationNumber = mRef.length();}
        // For this exact ref, the stored delete intent is applied again after doCompile and after
        // the listener call.
        if(mRef!=null && mRef.equals("folowing notification")){
            mBuilder.setDeleteIntent(mDeletedIntent);
        }
        return mBuilder;
    }

    /**
     * Called once per compile, between applying the basic fields and applying the style.
     */
    protected abstract void doCompile();
}
