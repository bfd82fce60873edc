/*
 * Shows an embedded graphic with an optional title, caption and source. newInstance copies values
 * from the content item's EmbeddedGraphicApi into arguments. onCreateView reads them back, loads
 * the thumbnail in the background, wires the image to its link and the source text to its URL, and
 * reveals the caption and source only when they are non-empty. Items without a landscape or
 * portrait image get no arguments, which hides the view.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.EmbeddedGraphicApi;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.ImageLoader.LoadImageTask;

/**
 * Embedded Graphic Fragment
 */
public class GraphicFragment extends BaseDetailFragment {

    public static final String EMPTY_STRING4 = "";
    private String imageUrl;
    private String caption;
    private String source;
    private String sourceUrl;
    private String link;
    private String tag;

    public static GraphicFragment newInstance(ContentApi.ContentItem item, String tag, int index) {

        GraphicFragment fragment = new GraphicFragment();
        EmbeddedGraphicApi top = (EmbeddedGraphicApi) item.content;
        // With no content or no image of either orientation, the fragment is returned without
        // arguments, and onCreateView then hides it.
        if (top == null || top.images == null
                || (top.images.landscape == null && top.images.portrait == null)) {
            return fragment;
        }

        Bundle args = new Bundle();

        args.putString("", tag);
        // The item's title wins; the graphic's own title is used only when the item title is null
        // or empty.
        args.putString("title", TextUtils.isEmpty(item.getTitle()) ? top.title : item.getTitle());
        args.putString("caption", top.caption);
        args.putString("source", top.source);
        args.putString("sourceUrl", top.sourceUrl);
        args.putString("image", top.getThumbnailUrl());
        args.putString("callback", top.getLink());
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = (ViewGroup) inflater.inflate(R.layout.detail_graphic_fragment, null);
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            tag = args.getString("");
            caption = args.getString("caption");
            source = args.getString("source");
            sourceUrl = args.getString("sourceUrl");
            imageUrl = args.getString("image");
            link = args.getString("callback");
            index = args.getInt("index");

            // Captured once when the view is created, so later clicks open tabs from this
            // activity.
            final Activity activity = getActivity();
            ImageView imageView = (ImageView) contentView.findViewById(R.id.detail_graphic_image);
            // The image is clickable only when a link exists.
            if (!TextUtils.isEmpty(link)) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChromeTabUtils.open(activity, link);
                    }
                });
            }

            // The key part joins tag and index, for example t1-3 for tag t1 at index 3, so each
            // graphic position caches separately.
            String fileKey = ImageLoader.joinKey("topic-graphic", tag + "-" + index);
            LoadImageTask imageTask = new LoadImageTask(context, imageView, 2);

            imageTask.setMinDelay(250L);
            imageTask.execute(imageUrl, fileKey);

            bindTitle();

            // A null or empty caption leaves the caption view as laid out.
            if (!TextUtils.isEmpty(caption)) {
                TextView captionText = (TextView) contentView.findViewById(R.id.detail_graphic_caption);
                captionText.setText(caption);
                captionText.setBackground(null);

                if (isDarkTheme()) {
                    captionText.setTextColor(ContextCompat.getColor(context, R.color.lightest_gray));
                }
                captionText.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(source)) {
                TextView sourceText = (TextView) contentView.findViewById(R.id.detail_graphic_source);
                sourceText.setText(source);
                sourceText.setBackground(null);
                if (isDarkTheme()) {
                    // In dark mode the source gets light_gray, while the caption and title get
                    // lightest_gray.
                    sourceText.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
                }
                sourceText.setVisibility(View.VISIBLE);
                // The source becomes clickable only when it also has a URL; a URL without source
                // text is never shown.
                if (!TextUtils.isEmpty(sourceUrl)) {
                    sourceText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ChromeTabUtils.open(activity, sourceUrl);
                        }
                    });
                }
            }

            if (isDarkTheme()) {
                // In dark mode the whole card gets the darker background, matching the description
                // card.
                contentView.setBackgroundResource(R.color.darker_gray);
            }
        } else {
            // Without arguments nothing is bound and the card is hidden.
            contentView.setVisibility(View.GONE);
        }
        return contentView;
    }
}
