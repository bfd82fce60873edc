/*
 * Builds the byline block of a detail page from a ContributorsApi item. For each contributor it
 * inflates a row with an optional label, the name, a round avatar fetched by ImageLoader on
 * BackgroundExecutor, an optional profile link on the name and avatar, and a row of social link
 * icons. It then fills the credit-dates line, shortens the bottom margin when the block sits at
 * position 1, and applies dark-theme colours. When there is no contributors data the whole block
 * is hidden.
 */
package com.ralmetec.dailycuriosity.detail;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ContributorsApi;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class BylineFragment extends BaseDetailFragment {
    public static final String TAG = BaseDetailFragment.class.getSimpleName();

    private ContributorsApi contributorsApi;

    public static BylineFragment newInstance(ContentApi.ContentItem contentItem, int position) {
        BylineFragment fragment = new BylineFragment();
        // The item's content must be a ContributorsApi, or this cast throws ClassCastException.
        ContributorsApi contributorsApi = (ContributorsApi) contentItem.content;
        // The contributors live only in this field; the Bundle carries just the position.
        fragment.contributorsApi = contributorsApi;
        Bundle args = new Bundle();
        args.putInt("index", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            index = getArguments().getInt("index");
        }

        contentView = (LinearLayout) inflater.inflate(R.layout.detail_byline_fragment, container, false);

        // A null contributorsApi skips all building and hides the block.
        if (contributorsApi != null) {
            for (final ContributorsApi.Contributor contributor : contributorsApi.contributors) {
                LinearLayout bylineItem = (LinearLayout) inflater.inflate(R.layout.detail_byline_row, null);
                TextView bylineHeader = (TextView) bylineItem.findViewById(R.id.detail_byline_row_title);
                // An empty or null label hides the header with GONE, so the row takes no space for
                // it.
                if (!TextUtils.isEmpty(contributor.label)) {
                    bylineHeader.setText(contributor.label);
                } else {
                    bylineHeader.setVisibility(View.GONE);
                }

                TextView bylineNameView = (TextView) bylineItem.findViewById(R.id.detail_byline_row_author);
                bylineNameView.setText(contributor.name);

                CircleImageView gravatar = (CircleImageView) bylineItem.findViewById(R.id.detail_byline_row_avatar);
                // The light gray background fills the circle until the avatar bitmap arrives.
                gravatar.setBackgroundResource(R.color.lightest_gray);

                ImageLoader.LoadImageTask workerTask = new ImageLoader.LoadImageTask(context, gravatar);
                workerTask.setListener(new ImageLoader.LoadImageTask.OnBitmapLoadedListener() {
                    @Override
                    public void onBitmapLoaded(ImageView view, Bitmap bitmap) {
                        // A bitmap that arrives after the fragment was detached, or that failed to
                        // load, is not set on the view.
                        if (!isDetached() && bitmap != null)
                            view.setImageBitmap(bitmap);
                    }
                });

                // The avatar URL is the "square" image at "150x150". The cache key is built from
                // "author" and the contributor's name, so two contributors with the same name
                // share one cached avatar.
                String urlKey = contributor.images.avatar.getSizeForType("square", "150x150");
                String cacheKey = ImageLoader.joinKey("author", contributor.name);
                workerTask.executeOnExecutor(BackgroundExecutor.getExecutor(), urlKey, cacheKey);

                // The name and the avatar share one listener, and both open the profile through
                // ChromeTabUtils; without a profile URL neither is clickable.
                if (!TextUtils.isEmpty(contributor.profileUrl)) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChromeTabUtils.open(getActivity(), contributor.profileUrl);
                        }
                    };

                    bylineNameView.setOnClickListener(listener);
                    gravatar.setOnClickListener(listener);
                }

                ViewGroup iconBar = (ViewGroup) bylineItem.findViewById(R.id.detail_byline_row_wrapper);
                addLinkIcons(inflater, iconBar, contributor.links);

                if (isDarkTheme()) {
                    bylineHeader.setTextColor(ContextCompat.getColor(context, R.color.lighter_gray));
                    bylineNameView.setTextColor(Color.WHITE);
                    gravatar.setBackgroundResource(R.color.darkest_gray);
                }

                // Each row is inserted at index 0, so rows sit above the layout's own children and
                // in reverse list order: contributors [A, B] show B first, then A.
                contentView.addView(bylineItem, 0);
            }

            TextView creditDates = (TextView) contentView.findViewById(R.id.detail_byline_credit_dates);
            // creditDates must not be null here. Labelled entries read "label date" and unlabelled
            // ones just the date; for example, ("Published", d1) and ("", d2) join to "Published
            // d1 / d2".
            if (!contributorsApi.creditDates.isEmpty()) {
                List<String> creditDateStrings = new ArrayList<>();
                for (ContributorsApi.CreditDate date : contributorsApi.creditDates) {
                    String creditDate;
                    if (!TextUtils.isEmpty(date.label)) {
                        creditDate = date.label + " " + date.date;
                        creditDateStrings.add(creditDate);
                    } else {
                        creditDateStrings.add(date.date);
                    }
                }

                creditDates.setText(TextUtils.join(" / ", creditDateStrings));
            } else {
                creditDates.setVisibility(View.GONE);
            }

            // Only the block at position 1 gets a smaller bottom margin.
            if (index == 1) {
                // Adjust just this content item
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) contentView.getLayoutParams();
                // Integer division cuts the margin to a third: 24 px becomes 8 px and 25 px also
                // becomes 8 px. The cast needs the params that inflate built from the container to
                // be LinearLayout.LayoutParams.
                lp.bottomMargin = lp.bottomMargin / 3;
            }
            if (isDarkTheme()) {
                creditDates.setTextColor(ContextCompat.getColor(context, R.color.lightest_gray));
                contentView.setBackgroundResource(R.color.darkest_gray);
            }
        } else {
            contentView.setVisibility(View.GONE);
        }

        return contentView;
    }

    /**
     * Maps each link type in two steps, first from a string to a number and then from that number
     * to a drawable. It adds one square, tinted, clickable icon per link to the container; a null
     * or empty list adds nothing.
     */
    private void addLinkIcons(LayoutInflater inflater, ViewGroup container, List<ContentApi.ContentLink> links) {
        if (links != null && links.size() > 0) {
            Resources r = context.getResources();
            int iconSize = r.getDimensionPixelSize(R.dimen.iconSize_small);
            int leftMargin = r.getDimensionPixelSize(R.dimen.margin_base);

            for (final ContentApi.ContentLink link : links) {
                ImageView iconView = new ImageView(context);
                int idx;
                switch (link.type) {
                    case "twitter":
                        idx = 1;
                        break;
                    case "google":
                        idx = 2;
                        break;
                    case "email":
                        idx = 3;
                        break;
                    case "instagram":
                        idx = 4;
                        break;
                    case "tumblr":
                        idx = 5;
                        break;
                    case "pinterest":
                        idx = 6;
                        break;
                    case "linkedin":
                        idx = 7;
                        break;
                    // "other" maps to 8, which the second switch has no case for, so it gets the
                    // generic link icon, the same as any unknown type mapped to -1.
                    case "other":
                        idx = 8;
                        break;
                    case "facebook":
                        idx = 0;
                        break;
                    default:
                        idx = -1;
                }

                int linkIcon;
                switch (idx) {
                    case 1:
                        linkIcon = R.drawable.social_circle_twitter;
                        break;
                    case 2:
                        linkIcon = R.drawable.social_circle_google;
                        break;
                    case 3:
                        linkIcon = R.drawable.social_circle_email;
                        break;
                    case 4:
                        linkIcon = R.drawable.social_circle_instagram;
                        break;
                    case 5:
                        linkIcon = R.drawable.social_circle_tumblr;
                        break;
                    case 6:
                        linkIcon = R.drawable.social_circle_pinterest;
                        break;
                    case 7:
                        linkIcon = R.drawable.social_circle_linkedin;
                        break;
                    case 0:
                        linkIcon = R.drawable.social_circle_facebook;
                        break;
                    default:
                        linkIcon = R.drawable.social_circle_link;
                }

                iconView.setImageResource(linkIcon);

                iconView.setAdjustViewBounds(true);
                iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // MULTIPLY with light gray darkens the white parts of each icon to that gray and
                // keeps the darker parts.
                iconView.setColorFilter(ContextCompat.getColor(context, R.color.light_gray), PorterDuff.Mode.MULTIPLY);
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChromeTabUtils.open(getActivity(), link.url);
                    }
                });

                // Each icon is iconSize_small square with margin_base on both sides, centred in
                // the bar.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(iconSize, iconSize);
                lp.leftMargin = leftMargin;
                lp.rightMargin = leftMargin;
                lp.gravity = Gravity.CENTER;
                container.addView(iconView, lp);
            }
        }
    }
}
