/*
 * Shared base for detail fragments. A subclass inflates contentView and fills title, subtitle and
 * index, then calls bindTitle and bindSubtitle, which fill and reveal the header TextViews only
 * when the text is non-empty. displayMode, set from outside through setDisplayMode, decides
 * through isDarkTheme whether these texts, and any set through setTextOnView, get the light gray
 * color. The attached Context is kept between onAttach and onDetach for subclasses to use.
 */
package com.ralmetec.dailycuriosity.detail;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;

/**
 * Base class that helps detail fragments bind header content
 */
public class BaseDetailFragment extends Fragment {

    public static final String EMPTY_STRING = "";
    /**
     * Root of the inflated layout. The subclass must set it before bindTitle or bindSubtitle runs,
     * since both search it for the header views.
     */
    protected ViewGroup contentView;
    protected String title;
    protected String subtitle;

    protected int index;
    protected Context context;
    protected final Handler handler = new Handler();
    /**
     * Defaults to 0. Only the value 1 counts as dark in isDarkTheme; any other value keeps the
     * layout's own colors.
     */
    protected int displayMode = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so subclasses can load colors and resources; it becomes null again in onDetach.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public int getIndex() {
        return index;
    }

    // Sets the mode used when styling views; 1 is the dark theme
    public void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;
    }

    public void bindTitle() {
        showTitle(title, contentView);
    }

    /**
     * A null or empty title is skipped entirely, leaving the header view as laid out. Otherwise
     * the passed value also overwrites the stored title field.
     */
    public void showTitle(String title, ViewGroup contentView) {
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
            TextView titleText = (TextView) contentView.findViewById(R.id.detail_fragment_title);
            titleText.setText(this.title);
            titleText.setBackground(null);
            titleText.setVisibility(View.VISIBLE);
            if (isDarkTheme()) {
                titleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightest_gray));
            }
        }
    }

    public void bindSubtitle() {
        showSubtitle(subtitle, contentView);
    }

    public void showSubtitle(String subTitle, ViewGroup contentView) {
        if (!TextUtils.isEmpty(subTitle)) {
            this.subtitle = subTitle;
            TextView subtitleText = (TextView) contentView.findViewById(R.id.detail_fragment_subtitle);
            subtitleText.setText(this.subtitle);
            subtitleText.setBackground(null);

            subtitleText.setVisibility(View.VISIBLE);
            if (isDarkTheme()) {
                subtitleText.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightest_gray));
            }
        }
    }

    protected boolean isDarkTheme() {
        return displayMode == 1;
    }

    /**
     * Unlike the header helpers, this sets the text even when it is empty. In dark mode it also
     * clears the view's background.
     */
    protected void setTextOnView(View container, int id, CharSequence text) {
        TextView text1 = (TextView) container.findViewById(id);
        text1.setText(text);
        if (isDarkTheme()) {
            text1.setTextColor(ContextCompat.getColor(getActivity(), R.color.lightest_gray));
            text1.setBackground(null);
        }
    }
}
