/*
 * Shows a topic's related tags as a row of clickable chips; tapping one resets speech and opens
 * the intent that TagManager builds for that tag. Tags are deduplicated in newInstance, keeping
 * first occurrences, and at most maxTags are shown, with -1 meaning all of them. displayMode
 * chooses the chip layout and whether the toolbar style is used. The toolbar style removes the
 * scroll view's padding, centers it and doubles the chip spacing. A null or empty list hides the
 * module.
 */
package com.ralmetec.dailycuriosity.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.tts.TextToSpeechService;
import com.ralmetec.dailycuriosity.util.TagManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class DetailRelatedTagsFragment extends BaseDetailFragment {

    public static final String TAG = "m";

    private List<TagApi> tags;
    /**
     * -1 shows every tag; otherwise the count is capped, so 5 with 3 tags shows 3. Any other
     * negative value makes the count negative, so no chips are added while the module stays
     * visible.
     */
    private int maxTags;
    /**
     * Read only in the default branch of onCreateView's display mode switch, so setHideBackground
     * must be called before the view is created.
     */
    private boolean hideBackground = false;

    /**
     * Uses display mode 0, the plain chip layout without toolbar styling.
     */
    public static DetailRelatedTagsFragment newInstance(String title,
            List<TagApi> tags, int maxTags, int index) {
        return newInstance(title, tags, maxTags, index, 0);
    }

    public static DetailRelatedTagsFragment newInstance(String title,
                                                        List<TagApi> tags,
                                                        int maxTags,
                                                        int index,
                                                        int displayMode) {
        DetailRelatedTagsFragment fragment = new DetailRelatedTagsFragment();
        fragment.title = title;
        // Duplicates are removed when the fragment is created. tags must be non-null here, because
        // new LinkedHashSet<>(null) throws NullPointerException.
        fragment.tags = deduplicate(tags);
        fragment.maxTags = maxTags;
        fragment.index = index;
        fragment.displayMode = displayMode;
        return fragment;
    }

    private static List<TagApi> deduplicate(List<TagApi> tags) {
        // Duplicates are judged by TagApi equals and hashCode. LinkedHashSet keeps the first
        // occurrence of each tag, so chips follow the input order.
        return new ArrayList<>(new LinkedHashSet<>(tags));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        contentView = (ViewGroup) inflater.inflate(R.layout.detail_related_tags_fragment, null, false);

        if (tags != null && !tags.isEmpty()) {
            int count = maxTags == -1 ? tags.size() : Math.min(maxTags, tags.size());

            boolean hasToolbar = false;
            int rowLayoutId;
            // Modes 0 and 1 use the plain and dark chips, and 2 and 3 the toolbar and dark toolbar
            // chips. Any other value uses the dark chip and, unless hideBackground is set, a
            // divider background.
            switch (displayMode) {
                case 0:
                    rowLayoutId = R.layout.detail_related_tag;
                    break;
                case 1:
                    rowLayoutId = R.layout.detail_related_tag_dark;
                    break;
                case 2:
                    rowLayoutId = R.layout.detail_related_tag_toolbar;
                    hasToolbar = true;
                    break;
                case 3:
                    hasToolbar = true;
                    rowLayoutId = R.layout.detail_related_tag_toolbar_dark;
                    break;
                default:
                    rowLayoutId = R.layout.detail_related_tag_dark;
                    if (!hideBackground) {
                        contentView.setBackgroundResource(R.drawable.detail_module_divider);
                    }
            }

            bindTitle();
            LinearLayout relatedTagsContainer = (LinearLayout) contentView.findViewById(R.id.detail_related_tags_wrapper);
            // Modes 2 and 3 change the scroll view's padding and layout params in place; the casts
            // require its layout params to be LinearLayout.LayoutParams.
            if (displayMode == 2 || displayMode == 3) {
                View scrollView = contentView.findViewById(R.id.detail_related_tags_scrollview);
                // no horizontal padding; no vertical padding in toolbar mode
                int paddingTop = scrollView.getPaddingTop();
                int paddingBottom = scrollView.getPaddingBottom();
                if (hasToolbar) {
                    paddingTop = 0;
                    paddingBottom = 0;
                }
                scrollView.setPadding(0, paddingTop, 0, paddingBottom);
                // wrap the content instead of filling the parent
                ((LinearLayout.LayoutParams) scrollView.getLayoutParams()).width = LinearLayout.LayoutParams.WRAP_CONTENT;
                // center them
                ((LinearLayout.LayoutParams) scrollView.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
            }

            // For example a spacing dimension of 8 px gives 16 px between chips in toolbar modes
            // and 8 px otherwise.
            int tagSpacing = context.getResources().getDimensionPixelSize(R.dimen.detail_module_related_tags_spacing)
                           * (hasToolbar ? 2 : 1); // double spacing in toolbar mode

            for (int i = 0; i < count; i++) {
                View tagView = inflater.inflate(rowLayoutId, null);
                final TagApi tag = tags.get(i);
                // Each chip layout's root must be a TextView, since the inflated view is cast
                // directly.
                TextView textView = (TextView) tagView;
                textView.setText(tag.getLabel());
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextToSpeechService.resetActive();
                        Intent intent = TagManager.getInstance().createTagIntent(context, tag);
                        startActivity(intent);
                    }
                });
                LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Spacing is a right margin on every chip, so the last chip has it too.
                tagParams.rightMargin = tagSpacing;
                relatedTagsContainer.addView(tagView, tagParams);
            }

            // In the dark theme this replaces any divider background set in the switch.
            if (isDarkTheme()) {
                contentView.setBackgroundResource(R.color.darker_gray);
            }
        } else {
            contentView.setVisibility(View.GONE);
        }

        return contentView;
    }

    /**
     * Takes effect only for display modes outside 0 to 3, and only if set before onCreateView.
     */
    public void setHideBackground(boolean hideBackground) {
        this.hideBackground = hideBackground;
    }
}
