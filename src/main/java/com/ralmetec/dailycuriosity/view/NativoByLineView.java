/*
 * Text view that puts a byline string, read from attribute index 0 of its styleable, in front of
 * every text passed to setText, using the same three font files as MerriweatherSansTextView.
 */
package com.ralmetec.dailycuriosity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;

public class NativoByLineView extends FontTextView {

    private String byline;

    public NativoByLineView(Context context) {
        super(context);
    }

    public NativoByLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NativoByLineView);
        byline = array.getString(0);
        // A missing or empty attribute falls back to "By: " in this constructor only.
        if(byline == null || byline.equals("")){
            byline = "By: ";
        }
        array.recycle();
    }

    public NativoByLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.NativoByLineView);
        // No fallback here, so a missing attribute leaves byline null and setText adds no prefix.
        byline = array.getString(0);
        array.recycle();
    }

    @Override
    protected String getBoldFileAsset() {
        return "fonts/MerriweatherSans-Bold.ttf";
    }

    @Override
    protected String getItalicFileAsset() {
        return "fonts/MerriweatherSans-Italic.ttf";
    }

    @Override
    protected String getNormalFileAsset() {
        return "fonts/MerriweatherSans-Regular.ttf";
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void setText(CharSequence text, TextView.BufferType type) {
        // Example: byline "By: " and text "Staff" give "By: Staff"; the prefix is added on every
        // call, so passing getText() back in doubles it.
        text = (TextUtils.isEmpty(byline) ? "" : byline) + text;

        super.setText(text, type);
    }

}
