/*
 * Builds a vertical stack of topic cards from the content items given to the factory, each card
 * showing a title and an image loaded in the background. newInstance puts title and subtitle in
 * the argument bundle but keeps the item list only in a field, so only the instance that
 * newInstance built has items for onCreateView to read. Items whose content type is not "topic"
 * are skipped.
 */
package com.ralmetec.dailycuriosity.feed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.ThreadUtils;

import java.util.List;

public class PromotionPostFragment extends BaseFeedFragment {
    public static final String TAG = PromotionPostFragment.class.getSimpleName();

    /**
     * Set only by newInstance; when null, onCreateView returns the bare inflated layout with no
     * cards.
     */
    private List<ContentApi.ContentItem> contentItems;

    public static PromotionPostFragment newInstance(List<ContentApi.ContentItem> contentItems) {
        return newInstance(contentItems, null, null);
    }
    public static PromotionPostFragment newInstance(List<ContentApi.ContentItem> contentItems,
                                                    String title, String subtitle) {
        PromotionPostFragment f = new PromotionPostFragment();
        Bundle arguments = new Bundle();

        arguments.putString("title", title);
        arguments.putString("subtitle", subtitle);
        f.setArguments(arguments);

        f.contentItems = contentItems;
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inherited container field holds the root so that createTopicCard can inflate against
        // it and cards can be appended to it.
        this.container = (ViewGroup) inflater.inflate(R.layout.feed_digest_fragment, container, false);
        if (contentItems == null) return this.container;

        for (ContentApi.ContentItem contentItem : contentItems) {
            // The TopicApi cast on the next line depends on this check, and calling equals on the
            // literal means a null contentType is skipped rather than throwing.
            if ("topic".equals(contentItem.content.contentType)) {
                View card = createTopicCard((TopicApi) contentItem.content);
                this.container.addView(card);
            }
        }
        return this.container;
    }

    private View createTopicCard(TopicApi topic) {
        // Inflating with the container as parent and attachToRoot false produces suitable layout
        // params but leaves adding the card to onCreateView.
        CardView card = (CardView) LayoutInflater.from(getActivity()).inflate(R.layout.topic_card, this.container, false);
        ImageView imageView = (ImageView) card.findViewById(R.id.topic_card_image);
        TextView textView = (TextView) card.findViewById(R.id.topic_card_title);

        String imageCacheKey = ImageUtils.getCacheKey("topic", topic.id);
        ImageUtils.BitmapWorkerTask task = new ImageUtils.BitmapWorkerTask(context, imageView, 4);
        task.executeOnExecutor(ThreadUtils.getExecutor(), topic.getPreferredCardImageUrl(), imageCacheKey);
        // The image view keeps its load task as its tag.
        imageView.setTag(task);
        textView.setText(topic.getTitle());

        // The margin goes on the left, right and bottom but not the top, so consecutive cards are
        // separated by exactly one margin.
        int margin = context.getResources().getDimensionPixelSize(R.dimen.margin_base_2x);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, 0, margin, margin);
        card.setLayoutParams(layoutParams);
        return card;
    }
}
