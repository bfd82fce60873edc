/*
 * Lists a tag's videos as rows with a thumbnail, a title, a view count and a duration, in the
 * user's chosen sort order. setupRecyclerView loads the video sort options and resets the offset
 * before installing VideoAdapter, and requestRemoteFeed asks for 25 videos at a time in orderBy
 * order. The adapter builds the shared header with its count and sort label, a progress row, or a
 * video row held in VideoViewHolder. Each bind starts a fresh image load stored in the ImageView's
 * tag.
 */
package com.ralmetec.dailycuriosity.search2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.ImageLoader.LoadImageTask;
import com.ralmetec.dailycuriosity.util.TextFormats;

import java.util.Arrays;
import java.util.Locale;

/**
 * used to display results for video content type
 */
public class VideoFragment extends FeedFragment {

    /**
     * Only the tag id and the fixed contentType "video" go into the arguments.
     */
    public static VideoFragment newInstance(String tagId) {
        VideoFragment result = new VideoFragment();
        Bundle args = new Bundle();
        args.putString("contentType", "video");
        args.putString("tagId", tagId);
        result.setArguments(args);
        return result;
    }

    @Override
    protected String resetAdapter() {
        return "video";
    }

    @Override
    protected void setupRecyclerView() {
        // Sort options load before the adapter is created because the header reads sortValues,
        // sortNames and orderBy when it is built. Offset returns to 0 so the next request starts
        // from the first page.
        loadSortOptions("sort_videos_params");
        offset = 0;
        recyclerView.setAdapter(new VideoAdapter(context));
    }

    @Override
    protected void requestRemoteFeed(int offset) {
        CuriosityClient.getApiV3Service().getTagContentFeed(tagId, "video", orderBy, offset, 25, feedCallback);
    }

    private class VideoAdapter extends FeedAdapter {

        VideoAdapter(Context context) {
            super(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItem(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindItem((ItemHolder)viewHolder, position);
        }

        @Override
        public ItemHolder createItem(ViewGroup parent, int viewType) {
            if (viewType == 1) {
                TextView countView = (TextView)resultsHeader.findViewById(R.id.search_tab_results_header_title);
                final TextView sortNameView = (TextView)resultsHeader.findViewById(R.id.search_tab_results_header_sort);

                // A total of exactly 1 reads "1 video"; any other total, including 0, uses the
                // videos string.
                String type = total != 1 ? context.getString(R.string.videos) : "video";
                countView.setText(TextFormats.formatCount(total) + " " + type);
                // orderBy must be one of sortValues, because its index picks the label: if orderBy
                // equals sortValues[1], the header reads "by " plus sortNames[1]. Tapping the
                // label opens the sort dialog.
                sortNameView.setText(String.format(Locale.US, "by %s", sortNames[Arrays.asList(sortValues).indexOf(orderBy)]));
                sortNameView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSortDialog();
                    }
                });

                return new HeaderHolder(resultsHeader, countView, sortNameView);
            } else if (viewType == 2) {
                return new ProgressHolder(progressItem);
            }
            // Video rows add a duration view beside the views count, held in VideoViewHolder, and
            // a click opens the screen built by ContentRepository for the content.
            ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.search_tab_results_video_row, parent, false);
            ImageView image = (ImageView)v.findViewById(R.id.search_tab_results_video_row_image);
            TextView title = (TextView)v.findViewById(R.id.search_tab_results_video_row_title);
            TextView views = (TextView)v.findViewById(R.id.search_tab_results_video_row_views);
            TextView duration = (TextView)v.findViewById(R.id.search_tab_results_video_row_duration);
            VideoViewHolder videoHolder = new VideoViewHolder(v, image, title, views, duration, new ItemClickListener() {
                @Override
                public void onClick(ContentApi contentApi, int position) {
                    Intent intent = ContentRepository.getInstance(context).buildTopicIntentForContent(contentApi, null, 0);
                    startActivity(intent);
                }
            });
            return videoHolder;
        }

        @Override
        public void bindItem(final ItemHolder itemHolder, int position) {
            if (itemHolder == null || isHeader(position) || isFooter(position)) {
                return;
            }

            // The placeholder color is painted and any running previous load cancelled before the
            // item is read, so a recycled row never keeps its old thumbnail, even when getItem
            // returns null.
            final ImageView image = itemHolder.image;
            image.setImageBitmap(null);
            int color = TextFormats.colorForIndex(position);
            image.setBackgroundColor(color);

            LoadImageTask prevTask = (LoadImageTask)itemHolder.image.getTag();
            if (prevTask != null) {
                if (prevTask.getStatus() == AsyncTask.Status.RUNNING) {
                    prevTask.cancel(true);
                }
            }

            ContentApi contentApi = getItem(position);
            if (contentApi != null) {
                itemHolder.bind(contentApi, position);

                itemHolder.title.setText(contentApi.getTitle());

                String entityKey = ImageLoader.prefixedKey("search-video", contentApi.id);
                // Every bind starts a new load with a 1 ms minimum delay under a "search-video"
                // cache key. A null bitmap, or one that arrives after the fragment detaches,
                // leaves the placeholder color showing and the finished task in the tag. The next
                // bind then finds that task not running and skips cancelling it.
                LoadImageTask loadImageTask = new LoadImageTask(context, null, 4);
                loadImageTask.setMinDelay(1L);
                loadImageTask.setListener(new LoadImageTask.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(ImageView view, Bitmap bitmap) {
                        if (isAdded() && bitmap != null) {
                            image.setTag(null);
                            image.setImageBitmap(bitmap);
                        }
                    }
                });
                // The row image is the video's small thumbnail. After it come the views count and
                // the duration formatted by TextFormats, so analytics.youtube must be non-null and
                // each content row must be a VideoViewHolder.
                String imageUrl = ((VideoApi)contentApi).getSmallThumbnailUrl();
                loadImageTask.execute(imageUrl, entityKey);
                image.setTag(loadImageTask);

                // The stats view shows the YouTube watch count for videos.
                itemHolder.stats.setText(TextFormats.formatCount(contentApi.analytics.youtube.watched));

                ((VideoViewHolder)itemHolder).durationView.setText(TextFormats.formatDuration(((VideoApi)contentApi).getDuration()));
            }
        }

        /**
         * Adds only the duration view to the base holder; bindItem casts every content row to this
         * type to fill that view.
         */
        public class VideoViewHolder extends ItemHolder implements View.OnClickListener {

            protected TextView durationView;

            public VideoViewHolder(View view, ImageView image, TextView title, TextView stats, TextView durationView, ItemClickListener listener) {
                super(view, image, title, stats, listener);
                this.durationView = durationView;
            }
        }
    }
}
