/*
 * Shows the videos the current user has liked as a paged list of rows with thumbnail, title,
 * YouTube watch count and duration. requestRemoteFeed asks the API v3 service for 25 liked videos
 * at a given offset and hands the reply to the inherited feedCallback. resetAdapter installs a new
 * VideoAdapter without keeping a reference to it. The adapter builds header, progress and video
 * rows by view type, fills video rows on bind, loads each thumbnail in the background and opens
 * the content's topic screen on tap.
 */
package com.ralmetec.dailycuriosity.converter;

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
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.TextFormats;

public class VideoLikesFragment extends BaseTabFragment {

    /**
     * Returns a new instance whose arguments carry contentType "video".
     */
    public static VideoLikesFragment showSortDialog() {

        VideoLikesFragment fragment = new VideoLikesFragment();

        Bundle args = new Bundle();
        args.putString("contentType", "video");
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void resetAdapter() {
        // A new, empty adapter replaces the old one each time, so all loaded rows are dropped.
        recyclerView.setAdapter(new VideoAdapter(context));
    }

    @Override
    protected void requestRemoteFeed(int offset) {
        String householdId = UserManager.getInstance().getCurrentUser().getAnalyticsId();
        // Same paging request as the topic tab but with content type "video": the current user's
        // analytics id, the offset, and 25 items per page.
        CuriosityClient.getApiV3Service().getProfileContentLikedFeed(householdId, "video", offset, 25, feedCallback);
    }

    /**
     * Video rows are built as VideoViewHolder so that bindHolder can also fill the duration field.
     * There is no search filter here.
     */
    class VideoAdapter extends ContentAdapter {

        public VideoAdapter(Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ContentHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public ContentHolder createHolder(ViewGroup parent, int viewType) {
            // Type 1 wraps the fragment's shared headerView and type 2 its progressItemView. Every
            // other type inflates a fresh video row.
            if (viewType == 1) {
                TextView title = (TextView) headerView.findViewById(R.id.profile_tab_results_header_title);
                TextView sort = (TextView) headerView.findViewById(R.id.profile_tab_results_header_sort);
                // The header's count and hidden sort control are set only here, when the holder is
                // created. bindHolder skips header rows.
                title.setText(TextFormats.formatCount(totalCount));
                sort.setVisibility(View.GONE);
                return new HeaderHolder(headerView, title, sort);
            }
            if (viewType == 2) {
                return new ProgressHolder(progressItemView);
            }
            final ViewGroup container = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.search_tab_results_video_row, parent, false);
            ImageView image = (ImageView) container.findViewById(R.id.search_tab_results_video_row_image);
            TextView title = (TextView) container.findViewById(R.id.search_tab_results_video_row_title);
            TextView stats = (TextView) container.findViewById(R.id.search_tab_results_video_row_views);
            TextView duration = (TextView) container.findViewById(R.id.search_tab_results_video_row_duration);
            // Each content row is a VideoViewHolder, which bindHolder relies on when it casts the
            // holder to set the duration. A tap opens the topic screen intent built for the tapped
            // video.
            return new VideoViewHolder(container, image, title, stats, duration, new ItemClickListener() {
                @Override
                public void onClick(ContentApi content, int position) {
                    ContentRepository repository = ContentRepository.getInstance(context);
                    Intent intent = repository.buildTopicIntentForContent(content, null, 0);
                    startActivity(intent);
                }
            });
        }

        @Override
        public void bindHolder(ContentHolder holder, int position) {
            // Header rows return here too, so the count set when the header holder was created is
            // not updated on later binds.
            if (holder == null || isHeader(position) || isFooter(position)) {
                return;
            }
            final ImageView image = holder.thumbnailView;
            // Resets the reused image view to a placeholder colour picked by position before any
            // new bitmap arrives.
            image.setImageBitmap(null);
            image.setBackgroundColor(TextFormats.colorForIndex(position));
            // A load still running from this view's previous bind is cancelled before the new one
            // starts.
            ImageLoader.LoadImageTask task = (ImageLoader.LoadImageTask) holder.thumbnailView.getTag();
            if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
                task.cancel(true);
            }
            ContentApi content = getItem(position);
            if (content != null) {
                holder.bind(content, position);

                holder.titleView.setText(content.getTitle());

                // The key is the "search-video" prefix plus the content id, passed to the task
                // along with the thumbnail URL.
                final String cacheKey = ImageLoader.prefixedKey("search-video", content.id);
                ImageLoader.LoadImageTask bitmapTask = new ImageLoader.LoadImageTask(context, null, 4);
                bitmapTask.setMinDelay(1L);
                bitmapTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(ImageView imageView, Bitmap bitmap) {
                        // Results are dropped once the fragment is no longer added. Only a
                        // non-null bitmap replaces the placeholder and clears the tag.
                        if (!isAdded()) {
                            return;
                        }
                        if (bitmap != null) {
                            image.setTag(null);
                            image.setImageBitmap(bitmap);
                        }
                    }
                });
                // Assumes each item in this feed is a VideoApi. The thumbnail, watch count and
                // duration all come from that type.
                VideoApi videoContent = (VideoApi) content;
                bitmapTask.execute(videoContent.getSmallThumbnailUrl(), cacheKey);
                // Tagging the view with the new task lets the next bind cancel it.
                image.setTag(bitmapTask);

                // The subtitle shows the YouTube watched count, and the duration field shows the
                // formatted length.
                holder.subtitleView.setText(TextFormats.formatCount(videoContent.analytics.youtube.watched));
                ((VideoViewHolder) holder).duration.setText(
                        TextFormats.formatDuration(videoContent.getDuration())
                );
            }
        }

        /**
         * Adds the duration text view to the generic content holder. The click listener is passed
         * on to ContentHolder.
         */
        public class VideoViewHolder extends ContentHolder implements View.OnClickListener {

            protected TextView duration;

            public VideoViewHolder(View container, ImageView image, TextView title, TextView subtitle, TextView duration, ItemClickListener listener) {
                super(container, image, title, subtitle, listener);
                this.duration = duration;
            }

        }
    }
}
