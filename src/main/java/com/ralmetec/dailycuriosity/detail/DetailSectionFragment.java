/*
 * Shows a single section heading: newInstance stores the item's title and position in the
 * arguments bundle, and onCreateView reads them back, renders the title as HTML and hides the
 * module when the title is empty.
 */
package com.ralmetec.dailycuriosity.detail;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;

/**
 * Simple fragment used to display a section title.
 */
public class DetailSectionFragment extends DetailFragmentImpl {

    public static final String TAG = "DetailSectionFragment";

    public static DetailSectionFragment newInstance(final ContentApi.ContentItem contentItem,
                                                    final int contentPosition) {
        final DetailSectionFragment fragment = new DetailSectionFragment();
        // The values go into arguments rather than fields, so the framework keeps them when it
        // recreates the fragment.
        final Bundle args = new Bundle();
        args.putString("title", contentItem.getTitle());
        args.putInt("index", contentPosition);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        final Bundle args = getArguments();
        if (args != null) {
            mContentTitle = args.getString("title");
            // getInt returns 0 if the key is absent.
            mContentPosition = args.getInt("index");
        }

        mRootView = (ViewGroup) inflater.inflate(R.layout.detail_section_fragment, null);

        // Hide the section when there is no title; use lighter colors for the dark theme.
        if (!TextUtils.isEmpty(mContentTitle)) {
            final TextView titleTextView = (TextView) mRootView.findViewById(R.id.detail_section_title);
            // Html.fromHtml lets the title carry markup.
            titleTextView.setText(Html.fromHtml(mContentTitle));

            // Only the dark theme changes colors; otherwise the layout's defaults are kept.
            if (isThemeDark()) {
                titleTextView.setTextColor(ContextCompat.getColor(mContext, R.color.lighter_gray));
                titleTextView.setBackgroundResource(android.R.color.black);
                mRootView.setBackgroundResource(R.color.darker_gray);
            }

        } else {
            // TextUtils.isEmpty treats both a null and an empty title as missing, so either one
            // hides the section.
            mRootView.setVisibility(View.GONE);
        }
        return mRootView;
    }
}
