/*
 * Search tab that lists subject tags. It fills the base fragment's header with the result count
 * and the current sort label, reuses the shared loading row as the footer, and shows each tag's
 * title and article count. Sort options come from the "sort_tags_params" remote config value.
 * Tapping a row opens that tag and logs the click to analytics.
 */
package com.ralmetec.dailycuriosity.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.util.TagManager;
import com.ralmetec.dailycuriosity.util.TextFormats;

import java.util.Arrays;

public class SubjectSearchFragment extends SearchResultsFragment {

    /**
     * Sets the subject content type and relevance order as arguments, which the base onCreate
     * reads.
     */
    public static SubjectSearchFragment
    newInstance(String query, String quoteText) {
        SubjectSearchFragment fragment = new SubjectSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        bundle.putString("contentType", "subject");
        bundle.putString("orderBy", "relevance");
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getContentType() {
        return "subject";
    }

    @Override
    protected void setupAdapter() {
        // Sort options are parsed before the adapter is built so the header has labels; parsing
        // happens only once per fragment.
        parseSortOptions("sort_tags_params");
        recyclerView.setAdapter(new SubjectAdapter(appContext));
    }

    class SubjectAdapter extends ResultsAdapter {

        public SubjectAdapter(Context context) {
            super(context);
        }

        @Override
        public ContentViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            ViewGroup root;
            if (viewType == 1) {
                TextView headerTitleView =
                        (TextView) headerView.findViewById(R.id.search_tab_results_header_title);
                TextView headerSubtitleView =
                        (TextView) headerView.findViewById(R.id.search_tab_results_header_sort);
                // The singular unit is used only for exactly one result, e.g. 1 gives the singular
                // string and 12 the plural one.
                int unitsIdRes =
                        totalResults == 1 ? R.string.result : R.string.results;
                headerTitleView.setText(
                        String.format("%s %s", TextFormats.formatCount(totalResults),
                                      context.getString(unitsIdRes))
                );
                // The current order must be among the parsed sort values, because its label is
                // looked up by index.
                headerSubtitleView.setText("by " + sortLabels[Arrays.asList(sortValues).indexOf(orderBy)]);
                headerSubtitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSortDialog();
                    }
                });
                // Wraps the single shared header view, which is filled here when the holder is
                // created rather than in bind.
                return new HeaderViewHolder(headerView, headerTitleView, headerSubtitleView);
            } else if (viewType == 2) {
                return new LoadingViewHolder(loadingRowView);
            } else {
                root = (ViewGroup)
                        LayoutInflater.from(getActivity())
                                .inflate(R.layout.search_tab_results_subject_row, parent, false);

                TextView titleView =
                        (TextView) root.findViewById(R.id.search_tab_results_subject_row_title);
                TextView subtitleView =
                        (TextView) root.findViewById(R.id.search_tab_results_subject_row_stats);
                return new ContentViewHolder(
                        root,
                        null,
                        titleView,
                        subtitleView,
                        new OnItemClickListener() {
                            @Override
                            public void onClick(ContentApi content, int position) {
                                // Each content item in this tab is treated as a tag; the intent
                                // opens it, and the click is tracked under the tag search path.
                                Intent intent = TagManager.getInstance().createTagIntent(context, (TagApi) content);
                                startActivity(intent);
                                CuriosityAnalytics.getInstance(context).trackContentClicked("/feeds/discover/search/tags", content);
                            }
                        });
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void bindItemViewHolder(ContentViewHolder viewHolder, int position) {
            // Header and footer rows are not bound here; their views were set up when their
            // holders were created.
            if (viewHolder == null || isHeaderPosition(position) || isFooterPosition(position)) {
                return;
            }
            ContentApi content = getItem(position);
            if (content != null) {
                viewHolder.bind(content, position);
                viewHolder.titleView.setText(content.getTitle());
                TagApi tag = (TagApi) content;
                // The subtitle shows the tag's formatted topic count followed by "Articles".
                viewHolder.subtitleView.setText(String.format("%s Articles", TextFormats.formatCount(tag.contentCounts.topic)));
            }
        }
    }
}
