/*
 * Renders one carousel page from values that newInstance copies out of a ContentApi into the
 * argument Bundle, so the slide can be rebuilt from its arguments alone. onCreateView reads those
 * arguments, picks the full or mini layout, binds the title, tag, image and an optional campaign
 * block, and records whether the slide's tag differs from the one the host activity shows. Clicks
 * on the slide and on its tag both arrive in onClick, which opens either a tag feed or the topic.
 */
package com.ralmetec.dailycuriosity.feed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.CampaignApi;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.model.client.VideoApi;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.TagManager;

public class CarouselSlideFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "d";

    /**
     * mode receives the carousel's size string, and isTall later compares it with "tall".
     */
    public static CarouselSlideFragment newInstance(
            ContentApi carousel, String mode, int position) {
        CarouselSlideFragment fragment = new CarouselSlideFragment();

        Bundle args = new Bundle();

        args.putString("slideMode", mode);
        args.putInt("slidePosition", position);
        args.putString("slideId", carousel.getId());
        args.putString("slideSlug", carousel.getSlug());
        args.putString("slideTitle", carousel.getTitle());
        args.putString("slideImageUrl", getSlideImageUrl(carousel));

        // The tag keys are written only when there is a preferred tag, so tagName and tagLabel
        // read back as null otherwise.
        TagApi tag = carousel.getPreferredTag();
        if (tag != null) {
            args.putString("slideTagName", tag.name);
            args.putString("slideTagNamespace", tag.namespace);
            args.putString("slideTagLabel", tag.getLabel());
        }

        // The brand keys exist only for campaign content; bindSlide checks for slideBrandName to
        // decide whether to show the campaign block.
        if (carousel.hasCampaign()) {
            final CampaignApi campaign = carousel.campaign;

            args.putString("slideBrandName", campaign.name);
            args.putString("slideBrandImageUrl", campaign.getRetinaLogoForDarkBgUrl());

            String brandLinkUrl = null;

            // The first campaign link is used. With no links, a null value is stored under the
            // key, which leaves the logo without a click handler.
            if (!campaign.links.isEmpty()) {
                brandLinkUrl = campaign.links.get(0).url;
            }
            args.putString("slideBrandLinkUrl", brandLinkUrl);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The casts rely on contentType matching the runtime class: "topic" uses the header image,
     * "video" and all other types use the thumbnail.
     */
    private static String getSlideImageUrl(ContentApi content) {
        switch (content.contentType) {
            case "topic":
                return ((TopicApi) content).getPreferredHeaderImageUrl();
            case "video":
                return ((VideoApi) content).getThumbnailUrl();
            default:
                return content.getThumbnailUrl();
        }
    }

    private Context context;

    private String mode;

    private int position;

    private String slideId;

    private String slideSlug;

    private String slideTitle;

    private String imageUrl;

    private String tagName;

    private String tagNamespace;

    private String tagLabel;

    private boolean tagIsDifferent;

    private ViewGroup root;

    private ViewGroup wrapper;

    private ViewGroup campaignWrapper;

    private TextView titleView;

    private TextView tagView;

    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept for image loading, analytics and building intents.
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle params) {
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getString("slideMode");
            position = args.getInt("slidePosition");
            slideId = args.getString("slideId");
            slideSlug = args.getString("slideSlug");
            slideTitle = args.getString("slideTitle");
            imageUrl = args.getString("slideImageUrl");

            tagName = args.getString("slideTagName");
            tagNamespace = args.getString("slideTagNamespace");
            tagLabel = args.getString("slideTagLabel");

            // The "tall" mode gets the full slide layout; every other mode gets the mini layout.
            int slideLayout =
                    isTall()
                            ? R.layout.feed_carousel_slide_fragment
                            : R.layout.feed_carousel_mini_slide_fragment;

            root = (ViewGroup) inflater.inflate(slideLayout, parent, false);
            root.setOnClickListener(this);

            wrapper = (ViewGroup) root.findViewById(R.id.feed_carousel_slide_wrapper);
            campaignWrapper = (ViewGroup) root.findViewById(R.id.feed_carousel_slide_campaign_wrapper);
            titleView = (TextView) root.findViewById(R.id.feed_carousel_slide_title);
            tagView = (TextView) root.findViewById(R.id.feed_carousel_slide_tag);
            imageView = (ImageView) root.findViewById(R.id.feed_carousel_slide_image);

            // The Bundle is passed on, because the campaign values are read straight from it
            // rather than from fields.
            bindSlide(args);
        } else {
            root.setVisibility(View.GONE);
        }

        // the tag only opens a tag feed when it differs from the tag the activity shows
        tagIsDifferent = true;
        // If the host activity was opened for tag "space" and this slide's tag is also "space",
        // tagIsDifferent becomes false and a tag tap opens the topic instead. With no tag, no
        // activity or no intent, it stays true.
        Activity activity = getActivity();
        if (!TextUtils.isEmpty(tagName) && activity != null && activity.getIntent() != null) {
            String currentTag = activity.getIntent().getStringExtra("tagName");
            tagIsDifferent = !tagName.equals(currentTag);
        }

        return root;
    }

    public boolean isTall() {
        return "tall".equals(mode);
    }

    private void bindSlide(Bundle args) {
        // bind data to view
        if (!TextUtils.isEmpty(slideTitle)) {
            // With an empty title, the title view keeps whatever text the layout gives it.
            titleView.setText(slideTitle);
        }
        if (!TextUtils.isEmpty(tagLabel)) {
            tagView.setText(tagLabel);
            // The tag view shares onClick with the slide root, and onClick tells them apart by
            // view id.
            tagView.setOnClickListener(this);
        } else {
            // With no label, the tag view is hidden, so it cannot be tapped.
            tagView.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(imageUrl)) {
            // The cache key combines position and id, for example position 2 and id "abc" give
            // "carousel-2-abc".
            String imageCacheKey = "carousel-" + position + "-" + slideId;
            new ImageLoader.LoadImageTask(context, imageView, 2)
                    .execute(imageUrl, imageCacheKey);
        }

        // optional campaign
        if (args.containsKey("slideBrandName") && campaignWrapper != null) {
            // The campaign block is bound only when the brand keys were written and the inflated
            // layout contains the campaign wrapper.
            String brandName = args.getString("slideBrandName");
            String brandLogoUrl = args.getString("slideBrandImageUrl");
            String brandLinkUrl = args.getString("slideBrandLinkUrl");
            bindCampaign(brandName, brandLogoUrl, brandLinkUrl);
        }
    }

    private void bindCampaign(final String brandName, String brandLogoUrl, final String brandLinkUrl) {
        ImageView logoView = (ImageView) campaignWrapper.findViewById(R.id.feed_carousel_slide_campaign_logo);

        // load brand logo
        String brandImageCacheKey = "bi-" + slideId;
        // The logo's cache key depends only on the slide id, for example "bi-abc".
        new ImageLoader.LoadImageTask(context, logoView, 3)
                .execute(brandLogoUrl, brandImageCacheKey);

        // optional link
        if (!TextUtils.isEmpty(brandLinkUrl)) {

            // The logo opens the brand link in a browser tab and records the click under
            // "carousel"; without a link, the logo is shown but does nothing.
            logoView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ChromeTabUtils.open(getActivity(), brandLinkUrl);

                            // track campaign clicked
                            CuriosityAnalytics tracker = CuriosityAnalytics.getInstance(context);

                            tracker.trackCampaignClicked(brandName, "carousel");
                        }
                    });
        }
        // The campaign wrapper is made visible only here, after its logo load has been started.
        campaignWrapper.setVisibility(View.VISIBLE);

        // redraw the slide
        root.invalidate();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // the tag opens its tag feed, everything else opens the topic
        if (v.getId() == R.id.feed_carousel_slide_tag && tagIsDifferent) {
            // A tag tap opens the tag feed only when the tag differs from the activity's own;
            // every other click, including on the slide root, falls through to the topic.
            intent =
                    TagManager.getInstance()
                            .createNamedTagIntent(context, tagName, tagNamespace);
        } else {
            // The topic intent is built from the slug and the slide's position in the carousel.
            intent = ContentRepository
                    .getInstance(context)
                    .buildTopicIntent(slideSlug, "topic", null, position);
        }
        startActivity(intent);
    }
}
