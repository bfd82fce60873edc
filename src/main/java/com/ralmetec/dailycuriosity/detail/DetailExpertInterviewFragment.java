/*
 * Renders an expert interview page: a circular avatar with the expert's name and title, a question
 * row and an answer row per entry, and a block of social links. newInstance stores the content
 * item and interview on fields, and onCreateView reads them, relying on
 * DetailFragmentImpl.onCreate having already set mActivityRef and mContext. Views end up in order:
 * the layout's header, then the rows from addQuestions, then the links container, which addLinks
 * moves to the end. Links inside answers go through the shared AnswerMovementMethod, which opens
 * each tapped URL in a browser tab.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.ExpertInterviewApi;
import com.ralmetec.dailycuriosity.tts.TextToSpeechService;
import com.ralmetec.dailycuriosity.util.ArrayUtils;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.ThreadUtils;
import com.ralmetec.dailycuriosity.view.OpenSansLightTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class DetailExpertInterviewFragment extends DetailFragmentImpl {
    public static final String TAG = "DetailExpertInterviewFragment";

    /**
     * Interview body, cast from the content item's content; null hides the whole view.
     */
    private ExpertInterviewApi interview;
    private ContentApi.ContentItem contentItem;
    /**
     * Prefix for the avatar cache key, keeping images at the same position in different lists
     * apart.
     */
    private String cacheSource;

    /**
     * A ClassCastException follows if the item's content is not an ExpertInterviewApi.
     */
    public static DetailExpertInterviewFragment newInstance(ContentApi.ContentItem contentItem,
                                                            String cacheSource,
                                                            int contentPosition) {
        DetailExpertInterviewFragment fragment = new DetailExpertInterviewFragment();

        fragment.cacheSource = cacheSource;

        fragment.contentItem = contentItem;
        fragment.mContentTitle = contentItem.getTitle();
        fragment.mContentSubTitle = contentItem.getSubTitle();
        fragment.interview = (ExpertInterviewApi) contentItem.content;
        fragment.mContentPosition = contentPosition;

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resources come from the referenced activity and are also captured by the avatar listener
        // below.
        final Resources resources = mActivityRef.get().getResources();

        mRootView = (LinearLayout) inflater.inflate(R.layout.detail_expert_qa_fragment, null, false);
        if (interview != null) {
            // Only a null title falls back to the generic expert-interview string; an empty one
            // leaves the title view hidden.
            if (mContentTitle == null) {
                mContentTitle = resources.getString(R.string.expert_interview);
            }

            setContentTitleView();
            setContentSubTitleView();

            String title = interview.expert.fullName + ",<br/>" + interview.expert.title;
            // Name and title are joined with a line break and parsed as HTML, so markup in either
            // field is rendered.
            Spanned expertInfoText = Html.fromHtml(title);

            setTextViewText(mRootView, R.id.detail_expert_qa_name, expertInfoText);

            ImageView expertIcon = (ImageView) mRootView.findViewById(R.id.detail_expert_qa_avatar);

            // Loads the avatar on the shared executor; the listener swaps the result for a
            // circular drawable.
            ImageUtils.BitmapWorkerTask imageTask =
                    new ImageUtils.BitmapWorkerTask(mContext, expertIcon);

            imageTask.setOnBitmapWorkerTaskListener(
                    new ImageUtils.BitmapWorkerTask.OnBitmapWorkerTaskListener() {
                        @Override
                        public void onBitmapWorkerTaskPostExecute(ImageView imageView,
                                                                  Bitmap bitmap) {
                            // Skipped once the fragment is detached or when no bitmap was
                            // produced, leaving the image view as it was.
                            if (!isDetached() && bitmap != null) {
                                RoundedBitmapDrawable roundedBitmap =
                                        RoundedBitmapDrawableFactory.create(resources, bitmap);
                                roundedBitmap.setCircular(true);
                                imageView.setImageDrawable(roundedBitmap);
                            }
                        }
                    });

            String imageUrl = interview.expert.images.avatar.getSizeForType(
                    "square", "150x150");
            // The key depends on cacheSource, position and the avatar URL's hash: source 'home' at
            // position 3 gives 'home-3-<hash>' within the interview-expert group. A different
            // avatar at the same position gets its own cache entry.
            String cacheKey = ImageUtils.getCacheKey(
                    "interview-expert", cacheSource + "-" + mContentPosition
                            + "-" + String.valueOf(imageUrl).hashCode());

            // URL and cache key are passed as the task's two parameters, in that order.
            imageTask.executeOnExecutor(ThreadUtils.getExecutor(), imageUrl, cacheKey);

            // Rows must be added before addLinks, which moves the links container after everything
            // added so far.
            addQuestions(inflater, mRootView, interview.qAndA);
            addLinks(inflater, mRootView, interview.expert.links);
        }
        else {
            mRootView.setVisibility(View.GONE);
        }

        return mRootView;
    }

    /**
     * Bounds are set because setCompoundDrawables draws with the drawable's current bounds; both
     * sides use the intrinsic width. SRC_ATOP recolors only the icon's opaque pixels.
     */
    private Drawable loadTintedDrawable(final int resId,
                                        final int color) {
        Drawable drawable = ContextCompat.getDrawable(mContext, resId);
        int drawableSize = drawable.getIntrinsicWidth();
        drawable.setBounds(0, 0, drawableSize, drawableSize);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        return drawable;
    }

    private void addQuestions(LayoutInflater inflater,
                              ViewGroup rootView,
                              ExpertInterviewApi.QuestionAndAnswer[] qAndA) {
        // Null or empty arrays add nothing.
        if (!ArrayUtils.isEmpty(qAndA)) {
            // Build and add views for each question and answer
            for (ExpertInterviewApi.QuestionAndAnswer qAndAItem : qAndA) {
                LinearLayout questionItemView = (LinearLayout)
                        inflater.inflate(R.layout.detail_expert_qa_question, null);
                // A second copy of the same row holds the answer. Its top padding is cut to a
                // third, e.g. 30 px to 10, pulling it under its question, and its right padding is
                // copied from the question row.
                LinearLayout answerItemView = (LinearLayout)
                        inflater.inflate(R.layout.detail_expert_qa_question, null);

                // Question
                TextView questionView =
                        (OpenSansLightTextView) questionItemView.findViewById(R.id.detail_expert_qa_question);
                setTextViewText(questionItemView,
                        R.id.detail_expert_qa_label, getString(R.string.expert_q));
                questionView.setTypeface(null, Typeface.BOLD);
                // The question is bold plain text, while the answer below is parsed HTML so it can
                // carry links.
                questionView.setText(qAndAItem.question.textPlain);

                // Answer
                answerItemView.setPadding(
                        answerItemView.getPaddingLeft(),
                        answerItemView.getPaddingTop() / 3,
                        questionItemView.getPaddingRight(),
                        answerItemView.getPaddingBottom());
                setTextViewText(answerItemView, R.id.detail_expert_qa_label, getString(R.string.expert_a));

                TextView answerView =
                        (TextView) answerItemView.findViewById(R.id.detail_expert_qa_question);
                answerView.setText(FormatUtils.fromHtml(qAndAItem.answer.textHtml));
                // Each answer view rebinds the shared movement method to the current activity.
                answerView.setMovementMethod(AnswerMovementMethod.forActivity(mActivityRef.get()));

                if (isThemeDark()) {
                    questionView.setTextColor(Color.WHITE);
                    answerView.setTextColor(Color.WHITE);
                }

                // Rows are appended after whatever the root already holds, question before answer.
                rootView.addView(questionItemView);
                rootView.addView(answerItemView);
            }
        }
    }

    private void addLinks(LayoutInflater inflater,
                          ViewGroup rootView,
                          final List<ContentApi.ContentLink> links) {
        // Link views go into the wrapper; the container is the block that is moved to the end of
        // the root.
        LinearLayout linksWrapper = (LinearLayout) rootView.findViewById(R.id.detail_expert_qa_links_wrapper);
        LinearLayout linksContainer = (LinearLayout) rootView.findViewById(R.id.detail_expert_qa_links);
        if (links != null && links.size() > 0) {
            final int linkMargin = mContext.getResources()
                    .getDimensionPixelSize(R.dimen.detail_module_expert_qa_link_marginRight);

            // One color serves both text and icon tint: black, or white in the dark theme.
            int textColor = Color.BLACK;
            if (isThemeDark()) {
                textColor = Color.WHITE;
                linksContainer.setBackground(null);
            }

            // Build and add views for each link
            TextView linkItemView;
            for (final ContentApi.ContentLink link : links) {
                linkItemView = (TextView) inflater.inflate(R.layout.detail_expert_qa_link, null);
                linkItemView.setText(link.label);
                // Each listener captures its own final link, so a tap opens that link's URL in a
                // browser tab.
                linkItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ChromeTabUtils.open(mActivityRef.get(), link.url);
                    }
                });

                int linkTypeIcon;
                // "other" and any unrecognized type get the generic link icon.
                switch (link.type) {
                    case "facebook":
                        linkTypeIcon = R.drawable.social_circle_facebook;
                        break;

                    case "twitter":
                        linkTypeIcon = R.drawable.social_circle_twitter;
                        break;

                    case "google":
                        linkTypeIcon = R.drawable.social_circle_google;
                        break;

                    case "email":
                        linkTypeIcon = R.drawable.social_circle_email;
                        break;

                    case "instagram":
                        linkTypeIcon = R.drawable.social_circle_instagram;
                        break;

                    case "tumblr":
                        linkTypeIcon = R.drawable.social_circle_tumblr;
                        break;

                    case "pinterest":
                        linkTypeIcon = R.drawable.social_circle_pinterest;
                        break;

                    case "linkedin":
                        linkTypeIcon = R.drawable.social_circle_linkedin;
                        break;

                    case "other":
                    default:
                        linkTypeIcon = R.drawable.social_circle_link;
                        break;
                }

                linkItemView.setTextColor(textColor);
                linkItemView.setCompoundDrawables(loadTintedDrawable(linkTypeIcon, textColor), null,
                        null, null);

                LinearLayout.LayoutParams linkItemLayoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                linkItemLayoutParams.rightMargin = linkMargin;

                linksWrapper.addView(linkItemView, linkItemLayoutParams);
            }

            // The links header repeats name and title on one line, comma-separated, without HTML
            // parsing.
            String titleText = interview.expert.fullName + ", " + interview.expert.title;
            setTextViewText(mRootView, R.id.detail_expert_qa_links_expert, titleText);
            setTextViewText(mRootView, R.id.detail_expert_qa_links_title,
                    getString(R.string.expert_links));

            // Removing and re-adding moves the container to the last position, after the rows from
            // addQuestions.
            rootView.removeView(linksContainer);
            rootView.addView(linksContainer);
        }
        else {
            // Without links only the wrapper is hidden; the container keeps its layout position.
            linksWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Shared instance for answer text. It makes no movement check, so any touch held between 50
     * and 500 ms counts as a tap. It sends every link to a browser tab and returns true for all
     * events, consuming every touch on the answer view.
     */
    private static class AnswerMovementMethod extends LinkMovementMethod {

        private static AnswerMovementMethod instance;

        private WeakReference<Activity> activityRef;
        /**
         * Zeroed after each up, so an up with no matching down fails the duration check.
         */
        private long touchDownTime;

        public static MovementMethod forActivity(Activity activity) {
            if (instance == null) {
                instance = new AnswerMovementMethod();
            }

            // Each call replaces the reference, so the last caller's activity is used when a link
            // opens.
            instance.activityRef = new WeakReference<>(activity);
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget,
                                    Spannable buffer, MotionEvent event) {

            int action = event.getAction();
            long eventTime = System.currentTimeMillis();

            if (action == MotionEvent.ACTION_DOWN) {
                touchDownTime = eventTime;
            }
            else if (action == MotionEvent.ACTION_UP) {
                long dt = eventTime - touchDownTime;
                // A 120 ms press opens the link under it even after a drag, while a 600 ms press
                // opens nothing.
                if (dt > 50 && dt < 500) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Removes padding and adds scroll to get layout coordinates, then finds the
                    // character offset under the touch.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                    // The first span at that offset is cast to URLSpan and given a ref query
                    // parameter.
                    if (link.length != 0) {
                        String url = ChromeTabUtils.addQueryParam(
                                ((URLSpan) link[0]).getURL(), "ref", "curiositydotcom");

                        // Speech is reset before the browser tab opens.
                        TextToSpeechService.resetActive();
                        ChromeTabUtils.open(activityRef.get(), url);
                    }
                }

                touchDownTime = 0l;
            }

            return true;
        }
    }
}
