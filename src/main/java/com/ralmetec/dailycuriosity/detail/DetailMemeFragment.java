/*
 * Shows a topic's meme image, loaded asynchronously through ImageLoader. The image is at least as
 * tall as the screen's short side minus the module padding on both sides. When the call to action
 * is requested, a caption appears under the image and the whole module becomes tappable to open
 * the topic. In that case the module also gets its own margins. A null topic hides the module. The
 * dark theme background is applied last, so it replaces the call-to-action background.
 */
package com.ralmetec.dailycuriosity.detail;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.tts.TextToSpeechService;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.ImageLoader;

public class DetailMemeFragment extends BaseDetailFragment {

    public static final String TAG = "i";

    /**
     * Filled by a cast in newInstance, so passing a ContentApi that is not a TopicApi throws
     * ClassCastException there.
     */
    private TopicApi topic;
    private boolean showCallToAction;

    public static DetailMemeFragment newInstance(ContentApi topic,
                                                 String title,
                                                 boolean showCallToAction,
                                                 int index) {
        DetailMemeFragment fragment = new DetailMemeFragment();
        fragment.topic = (TopicApi) topic;
        fragment.title = title;
        fragment.showCallToAction = showCallToAction;
        fragment.index = index;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = (ViewGroup) inflater.inflate(R.layout.detail_meme_fragment, null);

        if (topic != null) {
            bindTitle();
            Resources resources = context.getResources();
            int padding = resources.getDimensionPixelSize(R.dimen.detail_module_padding);
            // For example a short side of 1080 px and a padding of 32 px give a minimum height of
            // 1080 - 64 = 1016 px.
            int minHeight = AppConfig.screenShortSide - (padding * 2);
            ImageView memeView = (ImageView) contentView.findViewById(R.id.detail_meme_image);
            memeView.setMinimumHeight(minHeight);
            // topic.images is dereferenced here, so it must be non-null; only its meme entry is
            // null-checked.
            if (topic.images.meme != null && !TextUtils.isEmpty(topic.images.meme.textPlain)) {
                memeView.setContentDescription(topic.images.meme.textPlain);
            }
            String memeImageCacheKey = ImageLoader.prefixedKeyFor("detail-meme", topic);
            new ImageLoader.LoadImageTask(context, memeView).execute(topic.getMemeUrl(), memeImageCacheKey);
            if (showCallToAction) {
                TextView ctaView = (TextView) contentView.findViewById(R.id.detail_meme_cta);
                // TextUtils.isEmpty covers both null and empty, so either case falls back to the
                // topic title.
                ctaView.setText(!TextUtils.isEmpty(topic.callToAction) ? topic.callToAction : topic.title);
                ctaView.setVisibility(View.VISIBLE);
                if (isDarkTheme()) {
                    ctaView.setTextColor(ContextCompat.getColor(context, R.color.lighter_gray));
                    ctaView.setBackgroundResource(android.R.color.black);
                }
                contentView.setBackgroundResource(R.drawable.detail_meme_background);
                contentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Active speech is reset before leaving for the topic screen.
                        TextToSpeechService.resetActive();
                        Intent intent = ContentRepository.getInstance(context).buildTopicIntentForContent(topic, null, 0);
                        startActivity(intent);
                    }
                });
                // With the call-to-action shown, the image has no bottom margin.
                LinearLayout.LayoutParams memeImageParams = (LinearLayout.LayoutParams) memeView.getLayoutParams();
                memeImageParams.bottomMargin = 0;

                // Margins around all edges of this module.
                int margin = resources.getDimensionPixelSize(R.dimen.detail_module_padding);
                // New layout params replace the inflated ones, with the full margin on the sides
                // and bottom and half of it on top; a 32 px margin gives 16 px above.
                LinearLayout.LayoutParams contentViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                contentViewParams.leftMargin = margin;
                contentViewParams.topMargin = margin / 2;
                contentViewParams.rightMargin = margin;
                contentViewParams.bottomMargin = margin;
                contentView.setLayoutParams(contentViewParams);
            }
            // Runs after the call-to-action block, so in the dark theme this background overrides
            // detail_meme_background.
            if (isDarkTheme()) {
                contentView.setBackgroundResource(R.color.darker_gray);
            }
        } else {
            // Without a topic the module takes no space.
            contentView.setVisibility(View.GONE);
        }

        return contentView;
    }
}
