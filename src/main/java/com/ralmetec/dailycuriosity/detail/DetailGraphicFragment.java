/*
 * Shows one embedded graphic on a content detail screen. newInstance copies the graphic's fields
 * into the fragment arguments, and onCreateView reads them back to fill the image, caption and
 * source views. When the graphic has neither a landscape nor a portrait image, no arguments are
 * set, so onCreateView hides the root view instead. The image loads in the background through
 * ImageUtils. The image and source text open their links in a Chrome tab, using the activity held
 * by the base class.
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
import com.ralmetec.dailycuriosity.util.ImageUtils;

public class DetailGraphicFragment extends DetailFragmentImpl {

  public static final String TAG = "DetailGraphicFragment";

  public static final String ARG_ID = "id";
  public static final String ARG_TITLE = "title";
  public static final String ARG_CAPTION = "caption";
  public static final String ARG_SRC = "source";
  public static final String ARG_SRC_URL = "sourceUrl";
  public static final String ARG_IMAGE = "image";
  public static final String ARG_CALLBACK = "callback";

  private String contentId;
  private String captionText;
  private String sourceName;
  private String sourceUrl;
  private String imageUrl;
  private String callbackUrl;

  /**
   * Arguments are written only when the graphic has at least one of the two image variants. A null
   * content or a null images object leaves the fragment with no arguments. The title comes from
   * the content item when that title is non-empty, and from the graphic otherwise.
   */
  public static DetailGraphicFragment newInstance(ContentApi.ContentItem contentItem, String topicId, int position) {
    DetailGraphicFragment fragment = new DetailGraphicFragment();

    // The cast assumes the item's content is an embedded graphic; any other content type throws
    // ClassCastException here.
    EmbeddedGraphicApi graphicApi = (EmbeddedGraphicApi) contentItem.content;
    if (graphicApi != null && graphicApi.images != null && (graphicApi.images.landscape != null
      || graphicApi.images.portrait != null)) {

      Bundle args = new Bundle();
      args.putString(ARG_ID, topicId);
      args.putString(ARG_TITLE, (!TextUtils.isEmpty(contentItem.getTitle())) ? contentItem.getTitle() : graphicApi.title);
      args.putString(ARG_CAPTION, graphicApi.caption);
      args.putString(ARG_SRC, graphicApi.source);
      args.putString(ARG_SRC_URL, graphicApi.sourceUrl);
      args.putString(ARG_IMAGE, graphicApi.getThumbnailUrl());
      args.putString(ARG_CALLBACK, graphicApi.getLink());
      // The position is stored under a literal key rather than a constant, and onCreateView reads
      // it back under the same key.
      args.putInt("index", position);
      fragment.setArguments(args);
    }

    return fragment;
  }

  public DetailGraphicFragment() {
    super();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    mRootView = (ViewGroup) inflater.inflate(R.layout.detail_graphic_fragment, null);
    Bundle args = getArguments();
    if (args != null) {
      mContentTitle = args.getString(ARG_TITLE);
      contentId = args.getString(ARG_ID);
      captionText = args.getString(ARG_CAPTION);
      sourceName = args.getString(ARG_SRC);
      sourceUrl = args.getString(ARG_SRC_URL);
      imageUrl = args.getString(ARG_IMAGE);
      callbackUrl = args.getString(ARG_CALLBACK);
      mContentPosition = args.getInt("index");

      // The activity is taken once here and captured by both click listeners, so links open
      // against the activity present when the view was built.
      final Activity activity = mActivityRef.get();

      ImageView graphicImage = (ImageView) mRootView.findViewById(R.id.detail_graphic_image);
      if (!TextUtils.isEmpty(callbackUrl)) {
        graphicImage.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            ChromeTabUtils.open(activity, callbackUrl);
          }
        });
      }

      // The key combines topic id and position, so the same topic's graphic at another position is
      // cached separately; for example, topic abc at position 3 gives the suffix abc-3.
      String cacheKey =
        ImageUtils.getCacheKey("topic-graphic", contentId + "-" + mContentPosition);
      // The task loads imageUrl into graphicImage and stores it under cacheKey, with 250 ms set as
      // the minimum download delay.
      ImageUtils.BitmapWorkerTask task = new ImageUtils.BitmapWorkerTask(mContext, graphicImage, 2);
      task.setMinDownloadDelay(250L);
      task.execute(imageUrl, cacheKey);
      // Called only after mContentTitle has been filled from the arguments above.
      setContentTitleView();

      // The caption and source views keep the layout's default visibility unless their text is
      // non-empty. When shown, their background is cleared, and on the dark theme their text is
      // lightened first.
      if (!TextUtils.isEmpty(captionText)) {
        TextView graphicCaption = (TextView) mRootView.findViewById(R.id.detail_graphic_caption);
        graphicCaption.setText(captionText);
        graphicCaption.setBackground(null);

        if (isThemeDark()) {
          graphicCaption.setTextColor(ContextCompat.getColor(mContext, R.color.lightest_gray));
        }
        graphicCaption.setVisibility(View.VISIBLE);
      }

      if (!TextUtils.isEmpty(sourceName)) {
        TextView graphicSource = (TextView) mRootView.findViewById(R.id.detail_graphic_source);
        graphicSource.setText(sourceName);
        graphicSource.setBackground(null);

        if (isThemeDark()) {
          graphicSource.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray));
        }
        graphicSource.setVisibility(View.VISIBLE);

        // The source becomes clickable only when both its name and its URL are present; a URL
        // without a name is never shown.
        if (!TextUtils.isEmpty(sourceUrl)) {
          graphicSource.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
              ChromeTabUtils.open(activity, sourceUrl);
            }
          });
        }
      }

      if (isThemeDark()) {
        mRootView.setBackgroundResource(R.color.darker_gray);
      }
    } else {
      // Reached when newInstance found no image and left no arguments, so the empty graphic takes
      // no space.
      mRootView.setVisibility(View.GONE);
    }
    return mRootView;
  }
}
