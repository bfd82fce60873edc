/*
 * Base fragment for detail pages, holding the state its subclasses share. onCreate sets a weak
 * activity reference and the application context, and subclasses inflate into mRootView; title,
 * subtitle, position and content theme complete the state. The title and subtitle binders and
 * setTextViewText look views up in a root view and apply dark-theme styling. Subclasses must
 * assign mRootView before calling the no-argument binders.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;

import java.lang.ref.WeakReference;

public class DetailFragmentImpl extends Fragment implements DetailFragment {
    public static final String TAG = "DetailFragmentImpl";

    /**
     * Theme values; any other value makes both isThemeLight and isThemeDark false.
     */
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;
    public static final int THEME_DEFAULT = THEME_LIGHT;

    protected static final String ARG_TITLE = "title";
    protected static final String ARG_SUBTITLE = "subtitle";
    protected static final String ARG_THEME = "theme";
    protected static final String ARG_INDEX = "index";

    /**
     * Handler bound to the thread that creates the fragment.
     */
    protected final Handler mHandler = new Handler();

    protected Context mContext;
    protected WeakReference<Activity> mActivityRef;
    protected ViewGroup mRootView;

    protected String mContentTitle;
    protected String mContentSubTitle;
    protected int mContentTheme = THEME_DEFAULT;
    protected int mContentPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces any earlier reference with the current activity. The application context taken
        // from it outlives the activity and serves colors and resources.
        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }

        mActivityRef = new WeakReference<>(getActivity());
        mContext = mActivityRef.get().getApplicationContext();
    }

    public int getContentPosition() {
        return mContentPosition;
    }

    @Override
    public int getContentTheme() {
        return mContentTheme;
    }

    public void setContentPosition(int contentPosition) {
        mContentPosition = contentPosition;
    }

    @Override
    public void setContentTheme(final int contentTheme) {
        mContentTheme = contentTheme;
    }

    public void setContentTitleView() {
        setContentTitleView(mContentTitle, mRootView);
    }

    /**
     * Null or empty titles leave the view untouched and keep the stored title. Otherwise the value
     * is stored and shown, with no background, in light gray when the theme is dark.
     */
    public void setContentTitleView(final String contentTitle, final ViewGroup rootView) {
        if (!TextUtils.isEmpty(contentTitle)) {
            mContentTitle = contentTitle;

            TextView contentTitleView = (TextView) rootView.findViewById(R.id.detail_fragment_title);
            contentTitleView.setText(mContentTitle);
            contentTitleView.setBackground(null);
            contentTitleView.setVisibility(View.VISIBLE);

            if (isThemeDark()) {
                contentTitleView.setTextColor(ContextCompat.getColor(mContext, R.color.lightest_gray));
            }
        }
    }

    public void setContentSubTitleView() {
        setContentSubTitleView(mContentSubTitle, mRootView);
    }

    /**
     * Same rules as the title binder, applied to the subtitle view.
     */
    public void setContentSubTitleView(final String contentSubTitle, final ViewGroup rootView) {
        if (!TextUtils.isEmpty(contentSubTitle)) {
            mContentSubTitle = contentSubTitle;

            TextView contentSubTitleView = (TextView) rootView.findViewById(R.id.detail_fragment_subtitle);
            contentSubTitleView.setText(mContentSubTitle);
            contentSubTitleView.setBackground(null);
            contentSubTitleView.setVisibility(View.VISIBLE);

            if (isThemeDark()) {
                contentSubTitleView.setTextColor(ContextCompat.getColor(mContext, R.color.lightest_gray));
            }
        }
    }

    protected boolean isThemeLight() {
        return mContentTheme == THEME_LIGHT;
    }

    protected boolean isThemeDark() {
        return mContentTheme == THEME_DARK;
    }

    /**
     * Sets text on the child with the given id; in the dark theme it also turns it light gray and
     * removes its background.
     */
    protected void setTextViewText(final View rootView,
                                   final int textViewId,
                                   final CharSequence text) {
        TextView view = (TextView) rootView.findViewById(textViewId);
        view.setText(text);

        if (isThemeDark()) {
            view.setTextColor(ContextCompat.getColor(mContext, R.color.lightest_gray));
            view.setBackground(null);
        }
    }
}
