/*
 * Shows a like control for one RecommendCountItem: an atom sprite of 24 frames and a formatted
 * count. setItem binds the item and registers a listener with LikesManager under its id; attaching
 * and detaching add and remove that listener again. A click by a signed-in user toggles like or
 * unlike through LikesManager on BackgroundExecutor; an anonymous user gets a sign-in dialog
 * instead. LikesManager's started callbacks spin the sprite frame by frame on the handler. Its
 * finished callbacks rebind the returned item through setItem or show an error image. The
 * animating flag blocks clicks and keeps refresh from snapping the sprite mid-spin.
 */
package com.ralmetec.dailycuriosity.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.FeedbackUtils;
import com.ralmetec.dailycuriosity.util.LikesManager;
import com.ralmetec.dailycuriosity.util.LogoutUtils;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.util.VersionUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class SmarterButton extends LinearLayout implements View.OnClickListener {

    public static final String TAG = "SmarterButton";

    /**
     * onLikeChanged is called from inside the Runnable run by BackgroundExecutor, not through the
     * handler. isLiked is the reverse of the item's liked state at click time.
     */
    public interface OnCountClickListener {
        void onLikeChanged(SmarterButton view, boolean isLiked);
    }

    private SpriteImageView spriteIcon;
    private OpenSansTextView countView;

    /**
     * Null until setItem or a restore supplies one; refresh, onClick and the attach and detach
     * hooks each check for null.
     */
    private ContentApi.RecommendCountItem countItem;
    /**
     * Kept only to be passed back into setItem from the finished callbacks. A restore sets it to
     * null because it is not saved.
     */
    private String referrer;
    private String referrerId;

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built the
     * view; the spin runnables and the review nag run there.
     */
    private final Handler handler = new Handler();
    /**
     * Set by a started callback. It is cleared when the sprite reaches its last or first frame,
     * when a finish fails, when the item changes or when the view detaches. While it is set,
     * onClick ignores taps and refresh(false) leaves the sprite frame alone.
     */
    private final AtomicBoolean animating = new AtomicBoolean(false);
    private final RecommendsButtonListener recommendsListener = new RecommendsButtonListener();
    /**
     * Each finished callback sets this to the opposite of its success flag. While it is true,
     * started callbacks skip the spin, and the next success swaps the sprite image back in.
     */
    private boolean hasError;

    private OnCountClickListener clickListener;

    public SmarterButton(final Context context) {
        super(context);
        init(context, null);
    }

    public SmarterButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SmarterButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void init(final Context context, final AttributeSet attrs) {
        Resources resources = getResources();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.layout_height
        });
        TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, R.styleable.SmarterButton);
        // getLayoutDimension returns a pixel size or the negative WRAP_CONTENT or MATCH_PARENT
        // constant, and the dimen default when layout_height is absent.
        final int iconHeight = typedArray.getLayoutDimension(0,
                resources.getDimensionPixelSize(R.dimen.smarter_button_atom_icon_height));
        final int textSizePx = styledAttrs.getDimensionPixelSize(1 /* textSize */,
                getResources().getDimensionPixelSize(R.dimen.smarter_button_textSize));
        final int textColor = styledAttrs.getColor(0 /* textColor */,
                Color.WHITE);
        final int countMarginRight = styledAttrs.getDimensionPixelSize(2 /* countMarginRight */,
                getResources().getDimensionPixelSize(R.dimen.smarter_button_count_marginRight));
        // Recycled only once all four reads are done.
        typedArray.recycle();
        styledAttrs.recycle();

        LayoutParams textLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams imageLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // imageView
        imageLayoutParams.width = iconHeight == LayoutParams.MATCH_PARENT
                ? LayoutParams.WRAP_CONTENT : iconHeight;
        imageLayoutParams.height = iconHeight;
        imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        // Lifts the sprite by AppConfig.scale pixels, truncated to an int.
        imageLayoutParams.topMargin = -(int) (1f * AppConfig.scale);
        spriteIcon = new SpriteImageView(context, null);
        spriteIcon.setId(View.generateViewId());
        spriteIcon.setImageResource(R.drawable.material_atom_sprite);
        spriteIcon.setContentDescription(context.getString(R.string.accessibility_smarter_button));
        // Must follow setImageResource, because setTotalSteps divides the current drawable's
        // intrinsic height by the count. A drawable 2400 px tall gives 100 px per frame.
        spriteIcon.setTotalSteps(24);
        spriteIcon.setAdjustViewBounds(true);
        // Kept invisible until refresh first runs; refresh sets alpha to 1 after placing the
        // sprite on the right frame.
        spriteIcon.setAlpha(0f);
        addView(spriteIcon, imageLayoutParams);

        textLayoutParams.leftMargin = countMarginRight;
        textLayoutParams.gravity = Gravity.CENTER;

        // label
        countView = new OpenSansTextView(context, null);
        countView.setId(View.generateViewId());
        countView.setAllCaps(false);
        countView.setLineSpacing(1f, 1f);
        if (VersionUtils.isAboveKitKat()) {
            countView.setLetterSpacing(0.2f);
        }
        setCountTextColor(textColor);
        setCountTextSize(textSizePx);
        addView(countView, textLayoutParams);

        // The whole layout, sprite and count together, is the tap target.
        setOnClickListener(this);
        animating.set(false);
    }

    @Override
    protected void onAttachedToWindow() {
        // Registers again because onDetachedFromWindow removed the listener. Clearing the flag
        // keeps a spin cut short by detaching from blocking later clicks.
        if (countItem != null) {
            animating.set(false);
            LikesManager.getInstance().addListener(countItem.id, recommendsListener);
        }

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with onAttachedToWindow: each attach adds the listener for the bound id and each
        // detach removes it.
        animating.set(false);
        if (countItem != null) {
            LikesManager.getInstance().removeListener(countItem.id, recommendsListener);
        }

        super.onDetachedFromWindow();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves only the item id and referrerId. On restore the item is looked up again in
        // LikesManager, so its count and liked flag come from there and not from the saved state.
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        if (countItem != null) {
            savedState.itemId = countItem.id;
            savedState.sourceId = referrerId;
        }
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // A state not produced by onSaveInstanceState goes straight to the superclass untouched.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());

        String itemId = savedState.itemId;
        String sourceId = savedState.sourceId;
        // A null item id means nothing was bound when the state was saved, so nothing is rebound.
        // When an item is rebound, the listener is added later by onAttachedToWindow.
        if (itemId != null) {
            countItem = LikesManager.getInstance().getCountByType(itemId, sourceId);
            this.referrer = null;
            this.referrerId = sourceId;
        }
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // When the view becomes visible again, this pulls the latest counts from LikesManager and
        // forces a refresh. That snaps the sprite to liked or unliked even if a spin was in
        // progress.
        if (visibility == View.VISIBLE && countItem != null) {
            countItem = LikesManager.getInstance().getCountByType(countItem.id, this.referrerId);
            refresh(true);
        }
    }

    public boolean isAnimating() {
        return animating.get();
    }

    /**
     * A null item is ignored. Switching to a different id cancels both spins, unregisters from the
     * old id and forces a refresh. Rebinding the same id, as the finished callbacks do, keeps any
     * spin running and only updates the text.
     */
    public synchronized void setItem(final ContentApi.RecommendCountItem countItem, final String referrer, final String referrerId) {
        if (countItem == null) {
            return;
        }

        boolean isForceRefresh = false;
        if (this.countItem != null && !this.countItem.id.equals(countItem.id)) {
            isForceRefresh = true;
            animating.set(false);
            handler.removeCallbacks(spinUpRunnable);
            handler.removeCallbacks(spinDownRunnable);
            LikesManager.getInstance().removeListener(this.countItem.id, recommendsListener);
        }

        this.countItem = countItem;
        this.referrer = referrer;
        this.referrerId = referrerId;
        if (countItem != null) {
            LikesManager.getInstance().addListener(countItem.id, recommendsListener);
        }
        refresh(isForceRefresh);
    }

    public void setOnSmarterButtonClickedListener(final OnCountClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setCountTextSize(final int size) {
        countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setCountTextColor(final int color) {
        countView.setTextColor(color);
        spriteIcon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    public void setCountVisible(final boolean visible) {
        countView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Example: a liked item jumps to frame 23 via goToEnd when animating is false or
     * ignoreAnimating is true; an unliked item goes to frame 0. The colour filter is then
     * reapplied from the count's text colour and the sprite made visible, also when no item is
     * bound.
     */
    public void refresh(final boolean ignoreAnimating) {
        if (countItem != null) {
            countView.setText(TextFormats.formatCount(countItem.totalCount));
        } else {
            countView.setText("");
        }

        if (ignoreAnimating || !animating.get()) {
            animating.set(false);
            if (countItem != null && countItem.liked) {
                spriteIcon.goToEnd();
            } else {
                spriteIcon.reset();
            }
        }

        final int textColor = countView.getCurrentTextColor();
        spriteIcon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        spriteIcon.setAlpha(1f);
    }

    @Override
    public void onClick(final View view) {
        // Taps are dropped while no item is bound or while animating is set.
        if (countItem == null || isAnimating()) {
            return;
        }

        if (!UserManager.getInstance().getCurrentUser().isAnonymous()) {
            // Clears every pending runnable on the handler, spins included, before the new request
            // starts.
            handler.removeCallbacksAndMessages(null);
            // Reads the current item from LikesManager rather than countItem, so the toggle
            // follows the latest known liked flag. A null result does nothing.
            final ContentApi.RecommendCountItem item = LikesManager.getInstance().getCountByType(countItem.id, referrerId);
            if (item != null) {
                // Captured here for use inside the background runnable.
                final Context context = getContext();
                BackgroundExecutor.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        // item.liked is read before the request, so an item liked at click time is
                        // unliked and the listener later receives false.
                        if (item.liked) {
                            LikesManager.getInstance().unlikeContent(item.id, referrerId);
                        } else {
                            LikesManager.getInstance().likeContent(item.id, referrerId);

                            // The stored count rises only on likes. Example: a stored 4 and a
                            // threshold of 5 give numLikes 5, which meets the threshold, so
                            // shouldShowNag decides. Showing the nag is posted to the handler
                            // rather than done on the executor.
                            int numLikes = AppPrefs.getSmarterCount(context) + 1;
                            AppPrefs.setSmarterCount(context, numLikes);

                            int nagThreshold = FeedbackUtils.getNagThreshold();
                            if (numLikes >= nagThreshold) {
                                if (FeedbackUtils.shouldShowNag(context, numLikes)) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            FeedbackUtils.showInitialReviewNag(context);
                                        }
                                    });
                                }
                            }
                        }

                        // Callback
                        clickListener.onLikeChanged(SmarterButton.this, !item.liked);
                    }
                });
            }
        } else {
            // Anonymous users cannot like; they get the sign-in dialog instead.
            showSignInDialog();
        }
    }

    private void showSignInDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        // Inflated with no parent and handed to the builder, so the dialog hosts the layout.
        View dialogLayout = inflate(getContext(), R.layout.sign_in_dialog, null);

        Button signInSkipButton = (Button) dialogLayout.findViewById(R.id.sign_in_skip_btn);
        Button closeSkipButton = (Button) dialogLayout.findViewById(R.id.close_skip_btn);

        dialogBuilder.setView(dialogLayout);

        final Dialog dialog = dialogBuilder.create();

        // The close button only dismisses; nothing else changes.
        closeSkipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
            }
        });

        // This button dismisses the dialog and then calls LogoutUtils.logout with the view's
        // context.
        signInSkipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();
                LogoutUtils.logout(getContext());
            }
        });

        // show dialog
        dialog.show();
    }

    /**
     * Reacts to LikesManager events for the bound id. A started event sets animating and posts the
     * matching spin. A successful finished event rebinds the returned item through setItem. A
     * failed one stops the spin, returns to frame 0 and swaps in the error drawable.
     */
    private class RecommendsButtonListener extends LikesManager.LikeListenerAdapter {
        @Override
        public void onLikeStarted() {
            if (!hasError) {
                animating.set(true);
                handler.post(spinUpRunnable);
            }
        }

        @Override
        public void onUnlikeStarted() {
            if (!hasError) {
                animating.set(true);
                handler.post(spinDownRunnable);
            }
        }

        @Override
        public void onLikeFinished(final ContentApi.RecommendCountItem newItem, final boolean success) {
            if (success) {
                // After an error the error drawable is showing, so the sprite image and its
                // 24-frame count are put back before setItem positions the sprite.
                if (hasError) {
                    spriteIcon.setImageResource(R.drawable.material_atom_sprite);
                    spriteIcon.setTotalSteps(24);
                }
                setItem(newItem, referrer, referrerId);
            } else {
                // Only the spin for this direction is removed. animating is cleared so the button
                // can be tapped again.
                handler.removeCallbacks(spinUpRunnable);
                animating.set(false);
                spriteIcon.reset();
                spriteIcon.setImageResource(R.drawable.atom_error);
            }

            hasError = !success;
        }

        @Override
        public void onUnlikeFinished(final ContentApi.RecommendCountItem newItem, final boolean success) {
            if (success) {
                if (hasError) {
                    spriteIcon.setImageResource(R.drawable.material_atom_sprite);
                    spriteIcon.setTotalSteps(24);
                }
                setItem(newItem, referrer, referrerId);
            } else {
                handler.removeCallbacks(spinDownRunnable);
                animating.set(false);
                spriteIcon.reset();
                spriteIcon.setImageResource(R.drawable.atom_error);
            }

            hasError = !success;
        }

        @Override
        public String toString() {
            // Identifies the listener by its sprite's generated id.
            return "OnRecommendsButtonListener:" + spriteIcon.getId();
        }
    }

    /**
     * Advances one frame every 50 ms until the last frame. From frame 0 of 24 that is 23 steps,
     * about 1.15 s, after which animating is cleared.
     */
    private final Runnable spinUpRunnable = new Runnable() {
        @Override
        public void run() {
            if (spriteIcon.hasNextStep()) {
                spriteIcon.nextStep();
                handler.postDelayed(this, 50);
            } else {
                animating.set(false);
            }
        }
    };

    /**
     * Mirror of spinUpRunnable: steps back one frame every 50 ms until frame 0, then clears
     * animating.
     */
    private final Runnable spinDownRunnable = new Runnable() {
        @Override
        public void run() {
            if (spriteIcon.hasPreviousStep()) {
                spriteIcon.previousStep();
                handler.postDelayed(this, 50);
            } else {
                animating.set(false);
            }
        }
    };

    /**
     * Carries the two ids across a save and restore. writeToParcel and the Parcel constructor must
     * handle itemId then sourceId in the same order. CREATOR is the static field Parcelable needs
     * to rebuild the object.
     */
    static class SavedState extends Preference.BaseSavedState {

        String itemId;
        String sourceId;

        SavedState(final Parcelable superState) {
            super(superState);
        }

        SavedState(final Parcel in) {
            super(in);
            itemId = in.readString();
            sourceId = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(itemId);
            out.writeString(sourceId);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
