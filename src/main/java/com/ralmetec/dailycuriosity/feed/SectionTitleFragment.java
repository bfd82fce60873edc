/*
 * Shows a section title and an optional subtitle, both read from the argument bundle and rendered
 * as HTML through FormatUtils.fromHtml. A null or empty value hides its TextView with GONE, so
 * that view takes no space. The application context is captured in onCreate.
 */
package com.ralmetec.dailycuriosity.feed;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.FormatUtils;

public class SectionTitleFragment extends Fragment {
    public static final String TAG = SectionTitleFragment.class.getSimpleName();

    private Context context;

    public final static String ARG_TITLE = "sectionTitle";
    public final static String ARG_SUBTITLE = "sectionSubtitle";

    private TextView titleView;
    private TextView subtitleView;

    public static SectionTitleFragment newInstance(String title) {
        return newInstance(title, null);
    }
    public static SectionTitleFragment newInstance(String title, String subtitle) {
        SectionTitleFragment f = new SectionTitleFragment();
        Bundle arguments = new Bundle();

        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_SUBTITLE, subtitle);
        f.setArguments(arguments);

        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getActivity() must be non-null here, which holds while onCreate runs on an attached
        // fragment.
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feed_section_title_fragment, container, false);
        titleView = (TextView) rootView.findViewById(R.id.feed_section_title_layout);
        subtitleView = (TextView) rootView.findViewById(R.id.feed_section_subtitle_layout);

        String title = null;
        String subtitle = null;
        // Without arguments both strings stay null, and the next two checks then hide both views.
        Bundle arguments = getArguments();
        if (arguments != null) {
            title = arguments.getString(ARG_TITLE);
            subtitle = arguments.getString(ARG_SUBTITLE);
        }

        // TextUtils.isEmpty covers both null and "", so newInstance("Science") shows the title and
        // hides only the subtitle.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(FormatUtils.fromHtml(title));
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(FormatUtils.fromHtml(subtitle));
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        return rootView;
    }
}
