/*
 * Shows a feed section heading made of a title and an optional subtitle, both passed through the
 * fragment arguments. newInstance stores the two strings in a Bundle under "sectionTitle" and
 * "sectionSubtitle". onCreateView reads them back, renders each one through TextFormats.fromHtml,
 * and hides whichever view has no text.
 */
package com.ralmetec.dailycuriosity.feed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.util.TextFormats;

/**
 * A section title fragment (title and optionally subtitle) for the feed.
 */
public class FeedSectionTitleFragment extends Fragment {

    public static final String TAG = "";

    private Context context;
    private TextView titleView;
    private TextView subtitleView;

    public static FeedSectionTitleFragment newInstance(String title) {
        // A null subtitle makes onCreateView hide the subtitle view, because TextUtils.isEmpty
        // treats null as empty.
        return newInstance(title, null);
    }

    public static FeedSectionTitleFragment newInstance(String title, String subtitle) {
        FeedSectionTitleFragment fragment = new FeedSectionTitleFragment();
        final Bundle args = new Bundle();
        args.putString("sectionTitle", title);
        args.putString("sectionSubtitle", subtitle);
        // The strings go in the arguments Bundle rather than in fields, so they come back when the
        // system recreates the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_section_title_fragment, container, false);
        titleView = (TextView) view.findViewById(R.id.feed_section_title_layout);
        subtitleView = (TextView) view.findViewById(R.id.feed_section_subtitle_layout);

        // Both start as null, so a missing arguments Bundle hides both views instead of crashing.
        String title = null;
        String subtitle = null;
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("sectionTitle");
            subtitle = args.getString("sectionSubtitle");
        }

        // An empty or null title is set to GONE so it takes no layout space; the subtitle follows
        // the same rule below.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(TextFormats.fromHtml(title));
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setText(TextFormats.fromHtml(subtitle));
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        return view;
    }

}
