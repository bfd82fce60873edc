/*
 * Builds a share button as a LinearLayout holding a tinted icon and an uppercase OpenSans label
 * showing the share string. Icon size comes from the view's own layout_height. Text size, colour
 * and spacing come from the SmarterButton styleable, with resource defaults when an attribute is
 * absent. Both children are created in code during construction, so the setters can be called any
 * time after the constructor. setLabelTextColor colours the label and tints the icon together.
 */
package com.ralmetec.dailycuriosity.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.VersionUtils;

public class ShareButton extends LinearLayout {

    public static final String TAG = "ShareButton";

    private ImageView iconView;
    private OpenSansTextView labelView;

    public ShareButton(final Context context) {
        super(context);
        init(context, null);
    }

    public ShareButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ShareButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void init(final Context context, final AttributeSet attrs) {
        Resources resources = getResources();
        LayoutParams textLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams imageLayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The view's own layout_height doubles as the icon size. wrap_content or match_parent come
        // back as their negative constants and pass into the icon's LayoutParams; a match_parent
        // width is turned into wrap_content so the label keeps its room.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, new int[] {
                android.R.attr.layout_height
        });
        // Reads the SmarterButton styleable, so a ShareButton in XML takes the same textColor,
        // textSize and countMarginRight attributes as SmarterButton.
        TypedArray styledAttrs = context.obtainStyledAttributes(
                attrs, R.styleable.SmarterButton);
        final int iconHeight = typedArray.getLayoutDimension(0,
                resources.getDimensionPixelSize(R.dimen.smarter_button_atom_icon_height));
        // Indices 0, 1 and 2 index into R.styleable.SmarterButton and must follow its order.
        // Each default applies only when that attribute is absent.
        final int textSizePx = styledAttrs.getDimensionPixelSize(1 /* textSize */,
                getResources().getDimensionPixelSize(R.dimen.smarter_button_textSize));
        final int textColor = styledAttrs.getColor(0 /* textColor */,
                Color.WHITE);
        final int countMarginRight = styledAttrs.getDimensionPixelSize(2 /* countMarginRight */,
                getResources().getDimensionPixelSize(R.dimen.smarter_button_count_marginRight));
        // Both arrays are recycled only after every value has been read from them; a TypedArray
        // may not be read after recycle.
        typedArray.recycle();
        styledAttrs.recycle();

        // imageView
        imageLayoutParams.width = iconHeight == LayoutParams.MATCH_PARENT
                ? LayoutParams.WRAP_CONTENT : iconHeight;
        // Example: with no layout_height set, width and height both take the dimen default; with
        // wrap_content, both stay WRAP_CONTENT.
        imageLayoutParams.height = iconHeight;
        imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        // Pulls the icon up by 3 × AppConfig.scale pixels, truncated, so a scale of 2 gives a top
        // margin of -6.
        imageLayoutParams.topMargin = -(int) (3f * AppConfig.scale);
        // The children get no AttributeSet, so XML attributes set on the button stay on the
        // button and do not reach the icon and label.
        iconView = new SpriteImageView(context, null);
        // Gives each child a runtime-generated id, so several ShareButtons in one layout do not
        // share child ids.
        iconView.setId(View.generateViewId());
        // The icon is a SpriteImageView left at its default single step, so the whole drawable
        // shows, scaled by that view's own matrix.
        iconView.setImageResource(R.drawable.ic_share_default);
        iconView.setContentDescription(context.getString(R.string.accessibility_share_topic));
        iconView.setAdjustViewBounds(true);
        // With adjustViewBounds on, the icon keeps its aspect ratio inside the box set by
        // iconHeight.
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(iconView, imageLayoutParams);

        // The countMarginRight attribute becomes the label's left margin, the gap between icon and
        // label.
        textLayoutParams.leftMargin = countMarginRight;
        textLayoutParams.gravity = Gravity.CENTER;

        // label
        labelView = new OpenSansTextView(context, null);
        labelView.setId(View.generateViewId());
        labelView.setText(context.getString(R.string.share));

        labelView.setAllCaps(true);

        // Adds 1 px of extra line spacing with a multiplier of 1.
        labelView.setLineSpacing(1f, 1f);

        // setLetterSpacing is an API 21 method, so the call sits behind the VersionUtils check.
        if (VersionUtils.isAboveKitKat()) {
            labelView.setLetterSpacing(0.2f);
        }

        // Runs only after both children exist, because setLabelTextColor touches the icon as well
        // as the label.
        setLabelTextColor(textColor);
        setLabelTextSize(textSizePx);
        addView(labelView, textLayoutParams);
    }

    public void setLabelTextSize(final int textSizePx) {
        // COMPLEX_UNIT_PX takes the size as raw pixels, matching the getDimensionPixelSize value
        // that init passes in.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
    }

    public void setLabelTextColor(final int textColor) {
        labelView.setTextColor(textColor);
        // MULTIPLY scales each icon pixel by the colour, so white areas take the colour fully and
        // transparent areas stay transparent.
        iconView.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
    }
}
