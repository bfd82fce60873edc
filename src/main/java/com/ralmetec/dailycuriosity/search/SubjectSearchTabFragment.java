/*
 * Search results tab for subjects. It fixes the content type to "subject", reads its sort options
 * from the "sort_tags_params" config key, and provides an adapter whose rows are tags. Each row
 * shows the tag title and its article count and opens the tag when tapped; tapping the header
 * opens the sort dialog.
 */
package com.ralmetec.dailycuriosity.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.EventLogger;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.TagUtils;

import java.util.Arrays;

public class SubjectSearchTabFragment extends BaseSearchTabFragment {
    public static final String CONTENT_TYPE = "subject";

    /**
     * param1 becomes the search query. The content type is always "subject" and the sort starts at
     * DEFAULT_SORT.
     */
    public static SubjectSearchTabFragment newInstance(String param1, String param2) {
        SubjectSearchTabFragment fragment = new SubjectSearchTabFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, param1);
        args.putString(ARG_CONTENT_TYPE, CONTENT_TYPE);
        args.putString(ARG_SORT, DEFAULT_SORT);
        fragment.setArguments(args);
        return fragment;
    }

    public SubjectSearchTabFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupSearchAdapter() {
        // Sort options must be loaded before the header is built, because the header looks up the
        // label of the current sort.
        populateSortOptions("sort_tags_params");
        mRecyclerView.setAdapter(new SubjectResultsAdapter(mContext));
    }

    @Override
    protected String getContentType() {
        return CONTENT_TYPE;
    }

    class SubjectResultsAdapter extends BaseSearchResultsAdapter {
        public SubjectResultsAdapter(Context context) {
            super(context);
        }

        @Override
        public void bindItemViewHolder(final ViewHolder holder, int position) {
            // The header and footer holders carry no result data, so binding skips them.
            if (holder == null || isHeaderPosition(position) || isProgressPosition(position)) {
                return;
            }

            ContentApi item = getItem(position);

            if (item != null) {
                holder.setData(item, position);

                holder.titleView.setText(item.getTitle());

                // Subject results are bound as tags, which supply the article count shown under
                // the title.
                TagApi topic = (TagApi) item;
                holder.subtitleView.setText(String.format("%s Articles", FormatUtils.formatWithCommas(topic.contentCounts.topic)));
            }
        }

        @Override
        public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // View types follow getItemViewType in the base adapter: 1 header, 2 footer, otherwise
            // a result row.
            if (viewType == 1) {
                TextView titleView = (TextView) mFeedHeaderItem.findViewById(R.id.search_tab_results_header_title);
                TextView subTitleView = (TextView) mFeedHeaderItem.findViewById(R.id.search_tab_results_header_sort);
                // Uses the singular string only when the total is exactly 1. The texts are set
                // when the header holder is created, using the total and sort at that time.
                int resultsStringId = mSearchResultsTotal != 1 ? R.string.results : R.string.result;
                titleView.setText(FormatUtils.formatWithCommas(mSearchResultsTotal) + " " + context.getString(resultsStringId));

                // Finds the label for the current sort by its index in the parallel value array.
                subTitleView.setText("by " + mSearchSortTypes[Arrays.asList(mSearchSortValues).indexOf(mSearchSort)]);
                subTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSortClicked();
                    }
                });
                HeaderViewHolder viewHolder = new HeaderViewHolder(mFeedHeaderItem, titleView, subTitleView);

                return viewHolder;
            } else if (viewType == 2) {
                return new SubjectSearchTabFragment.ProgressBarViewHolder(mFeedProgressBarItem);
            } else {
                ViewGroup rowView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.search_tab_results_subject_row, parent, false);

                TextView titleView = (TextView) rowView.findViewById(R.id.search_tab_results_subject_row_title);
                TextView subTitleView = (TextView) rowView.findViewById(R.id.search_tab_results_subject_row_stats);

                ViewHolder viewHolder = new ViewHolder(rowView, null, titleView, subTitleView, new OnSearchContentItemClickListener() {
                    @Override
                    public void onClick(ContentApi topic, int position) {
                        // Opens the tapped tag, then logs the click with the tags search path and
                        // the clicked item.
                        Intent intent = TagUtils.getInstance().buildTagIntent(context, (TagApi) topic);
                        startActivity(intent);

                        EventLogger.getInstance(context).onSearchResultClicked(
                                "/feeds/discover/search/tags",
                                topic
                        );
                    }
                });
                return viewHolder;
            }
        }
    }
}
