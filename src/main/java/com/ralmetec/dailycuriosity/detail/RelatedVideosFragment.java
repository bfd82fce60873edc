/*
 * Lists related videos as rows inserted into the inflated layout, each with a thumbnail, title and
 * provider label. newInstance takes the item's title and casts its content to
 * EmbeddedRelatedVideos; onCreateView builds one row per contained item and fades the section in,
 * or hides it when there are none. A row tap first notifies the host's RelatedVideoClickListener,
 * then starts the activity built by ContentRepository for that video.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.EmbeddedRelatedVideos;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.ImageLoader;

public class RelatedVideosFragment extends BaseDetailFragment {

	public static final String TAG = "o";

	private EmbeddedRelatedVideos relatedVideos;
	private RelatedVideoClickListener listener;


	public RelatedVideosFragment() {
		// Empty constructor required for fragment subclasses
	}

	public static RelatedVideosFragment newInstance(ContentApi.ContentItem item, int index) {
		RelatedVideosFragment f = new RelatedVideosFragment();
		f.title = item.getTitle();
		// The item's content must be an EmbeddedRelatedVideos, otherwise this cast throws.
		f.relatedVideos = (EmbeddedRelatedVideos) item.content;
		f.index = index;
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = (ViewGroup) inflater.inflate(R.layout.detail_related_videos_fragment, null, false);

		// A null holder, a null item list or an empty list leaves the section hidden.
		if (relatedVideos != null && relatedVideos.contentItems != null && !relatedVideos.contentItems.isEmpty()) {
			final Resources res = context.getResources();

			bindTitle();

			// Rows are inserted from child index 1, keeping child 0 of the layout first; example:
			// three videos land at indices 1, 2 and 3 in feed order.
			int position = 1;
			for (ContentApi.ContentItem item : relatedVideos.contentItems) {
				// Every contained item must hold a VideoApi, or the cast throws.
				final VideoApi video = (VideoApi) item.content;
				LinearLayout row = (LinearLayout) inflater.inflate(R.layout.detail_related_videos_row, null, false);

				// Thumbnail
				ImageView thumbnailView = (ImageView) row.findViewById(R.id.detail_related_videos_row_thumbnail);
				String posterCacheKey = ImageLoader.keyFor("video", video);
				new ImageLoader.LoadImageTask(context, thumbnailView, 4)
						.execute(video.getThumbnailUrl(), posterCacheKey);

				// Title
				setTextOnView(row, R.id.detail_related_videos_row_title, video.getTitle());

				// Source
				CharSequence source = Html.fromHtml(res.getString(R.string.provider_label, video.getProvider().title));
				setTextOnView(row, R.id.detail_related_videos_row_source, source);

				// Click handling
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is told first, and the activity starts even when no
						// listener is set.
						if (listener != null) listener.onVideoClicked(video);
						Intent intent = ContentRepository.getInstance(context).buildTopicIntentForContent(video, null, -1);
						// setFlags replaces any flags on the built intent; NEW_TASK lets
						// startActivity work when context is not an Activity.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});

				// Add
				contentView.addView(row, position++);
			}

			// Fade-in fragment
			contentView.setAlpha(0f);
			// With alpha already 0, showing the view and animating to 1 fades it in; clearing the
			// animator listener drops any listener set earlier on this view's animator.
			contentView.setVisibility(View.VISIBLE);
			contentView.animate()
					.alpha(1f)
					.setListener(null);
		} else {
			contentView.setVisibility(View.GONE);
		}

		return contentView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (RelatedVideoClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnDetailRelatedVideosClickedListener");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			listener = (RelatedVideoClickListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement OnDetailRelatedVideosClickedListener");
		}
	}

	public interface RelatedVideoClickListener {
		void onVideoClicked(VideoApi video);
	}
}
