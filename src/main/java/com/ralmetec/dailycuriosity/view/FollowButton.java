/*
 * Card-style toggle that follows or unfollows a content item through FollowManager and animates a
 * 24-step sprite forward or backward to match. A click from a signed-in user flips the item's
 * followed flag on the background executor, posts the animation to this view's handler, and pushes
 * the new state to each sibling button and the listener; anonymous users get a sign-in dialog
 * instead. The busy flag blocks clicks and sprite jumps from a click until 500 ms after the last
 * frame, and attach and detach also clear it. Saved state keeps only the item id, which is looked
 * up again in FollowManager.
 */
package com.ralmetec.dailycuriosity.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.Preference;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.FollowManager;
import com.ralmetec.dailycuriosity.util.LogoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FollowButton extends CardView implements View.OnClickListener {
    public static final String TAG = FollowButton.class.getSimpleName();

    private SpriteImageView spriteView;
    private ContentApi.FollowingItem followingItem;

    /**
     * Bound to the looper of the thread that builds the view, so frames and busy resets posted
     * from the executor run there.
     */
    private final Handler handler = new Handler();
    /**
     * True from a click until resetBusy runs; while it is set, onClick returns early and setState
     * leaves the sprite where it is.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private final Runnable resetBusy = new Runnable() {
        @Override
        public void run() {
            busy.set(false);
        }
    };

    /**
     * Moves one sprite step every 50 ms until the last step, then clears busy 500 ms later;
     * animateUnfollow does the same in reverse.
     */
    private final Runnable animateFollow = new Runnable() {
        @Override
        public void run() {
            if (spriteView.hasNextStep()) {
                spriteView.nextStep();
                handler.postDelayed(this, 50);
            } else {
                handler.postDelayed(resetBusy, 500);
            }
        }
    };
    private final Runnable animateUnfollow = new Runnable() {
        @Override
        public void run() {
            if (spriteView.hasPreviousStep()) {
                spriteView.previousStep();
                handler.postDelayed(this, 50);
            } else {
                handler.postDelayed(resetBusy, 500);
            }
        }
    };
    /**
     * Buttons that receive setFollowed with the new state after each click on this one.
     */
    private List<FollowButton> siblings;
    private OnFollowListener listener;

    public FollowButton(Context context) {
        super(context);
        initView(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void initView(Context context, AttributeSet attrs) {
        getResources();
        TypedArray base = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.layout_height});
        TypedArray fb = context.obtainStyledAttributes(attrs, R.styleable.FollowButton);
        // Index 0 of the FollowButton styleable; when the attribute is absent, the default true
        // keeps the rounded card background.
        final boolean hasBackground = fb.getBoolean(0, true);
        base.recycle();
        fb.recycle();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        // A negative top margin of one scale unit lifts the sprite; with a scale of 3.0 it is -3
        // px.
        layoutParams.topMargin = (int) -(AppConfig.scale * 1.0F);

        spriteView = new SpriteImageView(context, attrs);
        spriteView.setId(View.generateViewId());
        spriteView.setImageResource(R.drawable.material_atom_sprite);
        spriteView.setContentDescription(context.getString(R.string.accessibility_smarter_button));
        spriteView.setTotalSteps(24);
        spriteView.setAdjustViewBounds(true);
        spriteView.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        spriteView.setTranslationY(0.0F);
        // Hidden until setState makes it visible, so an unbound button shows no sprite.
        spriteView.setAlpha(0.0F);
        addView(spriteView, layoutParams);

        setOnClickListener(this);

        if (!hasBackground) {
            // Removes the card background entirely; radius and compat padding are set only in the
            // other branch.
            setBackground(null);
        } else {
            setRadius(30.0F);
            setUseCompatPadding(true);
            setBackgroundResource(R.drawable.follow_button_background);
        }
        this.siblings = new ArrayList<FollowButton>();
        this.busy.set(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-enables clicks only when an item is already bound.
        if (followingItem != null) {
            busy.set(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared unconditionally so that a button detached mid-animation is not left rejecting
        // clicks.
        busy.set(false);
        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Only the id is parceled; the item object is fetched again on restore.
        savedState.followingId = followingItem != null ? followingItem.id : null;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            SavedState savedState = (SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            // Null if no id was saved or FollowManager no longer has an item with that id.
            followingItem = savedState.followingId != null
                    ? findFollowingItem(savedState.followingId) : null;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Acts only when the window becomes visible and an item is bound.
        if (visibility != View.VISIBLE || followingItem == null) return;
        ContentApi.FollowingItem remoteItem = findFollowingItem(followingItem.id);
        // A missing record or an unchanged flag leaves the button as it is; otherwise setState
        // rebinds to FollowManager's record and jumps the sprite unless busy.
        if (remoteItem == null || remoteItem.followed == followingItem.followed) return;
        setState(remoteItem);
    }

    private ContentApi.FollowingItem findFollowingItem(String id) {
        return FollowManager.getInstance().getFollowingItem(id);
    }

    public boolean isBusy() {
        return busy.get();
    }

    /**
     * Returns true only when the button is newly added; a repeat returns false and is not stored
     * twice.
     */
    public boolean addSibling(FollowButton sibling) {
        if (!siblings.contains(sibling)) {
            return siblings.add(sibling);
        }

        return false;
    }

    public void setState(ContentApi.FollowingItem followingItem) {
        this.followingItem = followingItem;
        // While an animation runs, only the binding changes; otherwise a null or unfollowed item
        // jumps to the first frame and a followed one to the last.
        if (!busy.get()) {
            if (this.followingItem == null || !this.followingItem.followed) {
                spriteView.reset();
            } else {
                spriteView.goToEnd();
            }
        }

        spriteView.setAlpha(1.0F);
    }

    /**
     * Used for siblings: animates toward the new state and writes it into the bound item without
     * setting busy; with no item bound it does nothing.
     */
    public void setFollowed(boolean followed) {
        if (followingItem != null) {
            if (followed) {
                handler.post(animateFollow);
            } else {
                handler.post(animateUnfollow);
            }
            followingItem.followed = followed;
        }
    }

    public void setFollowButtonListener(OnFollowListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        if (followingItem == null || isBusy()) return;
        // Drops any queued frames or busy resets, such as those from an earlier setFollowed, so
        // two animations don't interleave.
        handler.removeCallbacksAndMessages(null);

        if (!UserManager.getInstance().getCurrentUser().isAnonymous()) {
            // This local shadows the field and holds FollowManager's current record, whose flag
            // picks the direction; the calls below pass the field's id, the same id used for this
            // lookup.
            final ContentApi.FollowingItem followingItem = findFollowingItem(this.followingItem.id);
            // With no record in FollowManager the click does nothing and busy stays false.
            if (followingItem != null) {
                // Set before the task is queued, so a tap during the background work is ignored.
                busy.set(true);
                // FollowManager is called on the executor thread; only the animations are posted
                // back to the handler.
                BackgroundExecutor.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Example: a followed item is unfollowed, its flag is set to false and the
                        // reverse animation plays.
                        if (followingItem.followed) {
                            FollowManager.getInstance().unfollowContent(FollowButton.this.followingItem.id);
                            followingItem.followed = false;
                            handler.post(animateUnfollow);
                        } else {
                            FollowManager.getInstance().followContent(FollowButton.this.followingItem.id);
                            followingItem.followed = true;
                            handler.post(animateFollow);
                        }
                        // Runs on the executor thread; each sibling posts its animation to its own
                        // handler.
                        for (FollowButton sibling : siblings) {
                            sibling.setFollowed(followingItem.followed);
                        }

                        // The listener is also invoked on the executor thread, not the handler's.
                        if (listener != null) {
                            listener.onFollowChanged(FollowButton.this, followingItem.followed);
                        }
                    }
                });
            }
        } else {
            showSignInDialog();
        }
    }

    /**
     * Builds the sign-in dialog from a layout; close only dismisses it, while the sign-in button
     * dismisses it and calls LogoutUtils.logout with this view's context.
     */
    private void showSignInDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View view =  inflate(getContext(), R.layout.sign_in_dialog, null);
        Button loginButton = (Button) view.findViewById(R.id.sign_in_skip_btn);
        Button closeButton = (Button) view.findViewById(R.id.close_skip_btn);
        TextView tv = (TextView) view.findViewById(R.id.no_login_message);
        tv.setText(getResources().getString(R.string.sign_in_topics));
        builder.setView(view);
        final Dialog dialog = builder.create();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                LogoutUtils.logout(getContext());
            }
        });

        dialog.show();
    }

    /**
     * Called once per handled click with the button and its new followed state.
     */
    public interface OnFollowListener {
        void onFollowChanged(FollowButton followButton, boolean followed);
    }


    /**
     * Parcels the superclass state followed by the item id; the Parcel constructor must read the
     * fields in the same order that writeToParcel writes them.
     */
    static class SavedState extends Preference.BaseSavedState {
        String followingId;

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        SavedState(Parcel source) {
            super(source);
            // readString gives null when a null id was written, which onRestoreInstanceState
            // treats as no item.
            followingId = source.readString();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(followingId);
        }
    }
}
