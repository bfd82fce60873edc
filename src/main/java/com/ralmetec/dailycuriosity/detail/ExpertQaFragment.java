/*
 * Builds the expert interview card. newInstance copies the title, subtitle, id, index and
 * ExpertInterviewApi of a content item straight into fields. onCreateView then binds the header,
 * the expert's name, a circular avatar loaded in the background, one question row and one answer
 * row per Q&A, and a row of tinted social link labels; missing interview content hides the view.
 * Answer links use LinkClickMovementMethod, a shared instance that opens short taps on links in a
 * browser tab after stopping text-to-speech.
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
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.ImageLoader;
import com.ralmetec.dailycuriosity.util.ImageLoader.LoadImageTask;
import com.ralmetec.dailycuriosity.util.TextFormats;
import com.ralmetec.dailycuriosity.view.OpenSansLightTextView;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Expert Q&A Fragment
 */
public class ExpertQaFragment extends BaseDetailFragment {

    public static final String EMPTY_STRING3 = "";

    private ExpertInterviewApi interview;
    private String contentId;
    private ContentApi.ContentItem contentItem;

    /**
     * The fields are assigned directly rather than through setArguments. The cast expects
     * contentItem.content to be an ExpertInterviewApi or null; null leads to a hidden card.
     */
    public static ExpertQaFragment newInstance(ContentApi.ContentItem contentItem, String contentId, int index) {
        ExpertQaFragment fragment = new ExpertQaFragment();

        fragment.contentId = contentId;
        fragment.contentItem = contentItem;
        fragment.title = contentItem.getTitle();
        fragment.subtitle = contentItem.getSubTitle();
        fragment.interview = (ExpertInterviewApi) contentItem.content;
        fragment.index = index;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Resources resources = getActivity().getResources();
        contentView = (LinearLayout) inflater.inflate(R.layout.detail_expert_qa_fragment, null, false);

        if (interview != null) {
            // Falls back to the generic expert interview label only when the title is null. An
            // empty title is kept, and bindTitle then skips it.
            if (title == null) {
                title = resources.getString(R.string.expert_interview);
            }
            bindTitle();
            bindSubtitle();

            // The expert's name and title are joined and parsed as HTML before being shown through
            // setTextOnView.
            Spanned name = Html.fromHtml(interview.expert.fullName + "" + interview.expert.title);
            setTextOnView(contentView, R.id.detail_expert_qa_name, name);
            ImageView imageView = (ImageView) contentView.findViewById(R.id.detail_expert_qa_avatar);

            LoadImageTask task = new LoadImageTask(context, imageView);

            // The circular crop is applied only when a bitmap arrives while the fragment is still
            // attached. A null bitmap makes the listener do nothing.
            task.setListener(new LoadImageTask.OnBitmapLoadedListener() {
                @Override
                public void onBitmapLoaded(ImageView imageView, Bitmap bitmap) {
                    if (isDetached()) {
                        return;
                    }
                    if (bitmap != null) {
                        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(resources, bitmap);
                        dr.setCircular(true);
                        imageView.setImageDrawable(dr);
                    }
                }
            });

            String url = interview.expert.images.avatar.getSizeForType("square", "");
            // The key part passed to joinKey is the content id and index joined by a dash, for
            // example abc-2, so each card position caches its own avatar.
            String key = ImageLoader.joinKey("interview-expert", contentId + "-" + index);

            // The task is started before the rows are added; the listener above handles its
            // result.
            task.executeOnExecutor(BackgroundExecutor.getExecutor(), url, key);
            addQuestions(inflater, contentView, interview.qAndA);
            addLinks(inflater, contentView, interview.expert.links);
        } else {
            contentView.setVisibility(View.GONE);
        }
        return contentView;
    }

    // Adds a question row and an answer row for each Q&A
    private void addQuestions(LayoutInflater inflater, ViewGroup contentView,
                              ExpertInterviewApi.QuestionAndAnswer[] questions) {

        // A null or empty array adds no rows.
        if (ArrayUtils.isEmpty(questions)) {
            return;
        }

        for (ExpertInterviewApi.QuestionAndAnswer qanda : questions) {
            // Both rows are inflated from the same layout; only the Q or A label, the typeface,
            // the padding and the text handling differ.
            LinearLayout qrow = (LinearLayout) inflater.inflate(R.layout.detail_expert_qa_question, null);
            LinearLayout arow = (LinearLayout) inflater.inflate(R.layout.detail_expert_qa_question, null);

            OpenSansLightTextView question = (OpenSansLightTextView) qrow.findViewById(R.id.detail_expert_qa_question);
            setTextOnView(qrow, R.id.detail_expert_qa_label, getString(R.string.expert_q));
            question.setTypeface(null, Typeface.BOLD);
            question.setText(qanda.question.textPlain);

            // Moves the answer closer to its question by cutting the top padding to a third
            // (integer division, so 24 px becomes 8) and copying the right padding from the
            // question row.
            arow.setPadding(arow.getPaddingLeft(), arow.getPaddingTop() / 3,
                    qrow.getPaddingRight(), arow.getPaddingBottom());
            setTextOnView(arow, R.id.detail_expert_qa_label, getString(R.string.expert_a));
            TextView answer = (TextView) arow.findViewById(R.id.detail_expert_qa_question);
            // Only answers are parsed as HTML and get link handling; questions are shown as plain
            // text in bold.
            answer.setText(TextFormats.fromHtml(qanda.answer.textHtml));
            answer.setMovementMethod(LinkClickMovementMethod.getInstance(getActivity()));
            if (isDarkTheme()) {
                // Dark mode uses pure white for the question and answer text, while the labels get
                // the light gray through setTextOnView.
                question.setTextColor(Color.WHITE);
                answer.setTextColor(Color.WHITE);
            }
            // Each pair is appended to the end of the card in order, question first.
            contentView.addView(qrow);
            contentView.addView(arow);
        }

    }

    // Adds a labelled, tinted entry for each of the expert's links
    private void addLinks(LayoutInflater inflater, ViewGroup module, List<ContentApi.ContentLink> links) {

        // Link labels are added to the wrapper row; the links container is moved to the end of the
        // card afterwards.
        LinearLayout linkRow = (LinearLayout) module.findViewById(R.id.detail_expert_qa_links_wrapper);
        LinearLayout contentRow = (LinearLayout) module.findViewById(R.id.detail_expert_qa_links);
        if (links != null && links.size() > 0) {
            int rightPadding = context.getResources().getDimensionPixelSize(
                    R.dimen.detail_module_expert_qa_link_marginRight);
            // Opaque black by default and opaque white in dark mode; the same color tints both the
            // label text and its icon.
            int textAndIconColor = 0xFF000000;

            if (isDarkTheme()) {
                textAndIconColor = 0xFFFFFFFF;
                contentRow.setBackground(null);
            }

            for (final ContentApi.ContentLink link : links) {
                TextView linkLabel = (TextView) inflater.inflate(R.layout.detail_expert_qa_link, null);
                linkLabel.setText(link.label);
                linkLabel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The raw link URL is opened without the ref parameter that answer links
                        // receive.
                        ChromeTabUtils.open(getActivity(), link.url);
                    }
                });

                int drawableId;

                // The type other, and any unlisted type, falls back to the generic link icon.
                switch (link.type) {
                    case "facebook":
                        drawableId = R.drawable.social_circle_facebook;
                        break;
                    case "twitter":
                        drawableId = R.drawable.social_circle_twitter;
                        break;
                    case "google":
                        drawableId = R.drawable.social_circle_google;
                        break;
                    case "email":
                        drawableId = R.drawable.social_circle_email;
                        break;
                    case "instagram":
                        drawableId = R.drawable.social_circle_instagram;
                        break;
                    case "tumblr":
                        drawableId = R.drawable.social_circle_tumblr;
                        break;
                    case "pinterest":
                        drawableId = R.drawable.social_circle_pinterest;
                        break;
                    case "linkedin":
                        drawableId = R.drawable.social_circle_linkedin;
                        break;
                    case "other":
                    default:
                        drawableId = R.drawable.social_circle_link;
                        break;
                }
                linkLabel.setTextColor(textAndIconColor);

                // Tint drawable
                linkLabel.setCompoundDrawables(getTintedIcon(drawableId, textAndIconColor), null, null, null);

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The dimension resource spaces the labels apart as a right margin on each one.
                layoutParams.rightMargin = rightPadding;
                linkRow.addView(linkLabel, layoutParams);
            }
            // A plain comma-joined name, unlike the HTML-parsed name at the top of the card.
            String expertName = (interview.expert.fullName + ", " + interview.expert.title);
            setTextOnView(contentView, R.id.detail_expert_qa_links_expert, expertName);
            setTextOnView(contentView, R.id.detail_expert_qa_links_title, getString(R.string.expert_links));

            // To ensure correct order
            module.removeView(contentRow);
            // Removing and re-adding makes the links container the last child, after the Q&A rows
            // appended earlier.
            module.addView(contentRow);
        } else {
            // Without links, the wrapper is hidden and the expert name and title lines are not
            // filled in.
            linkRow.setVisibility(View.GONE);
        }
    }

    /**
     * setCompoundDrawables needs bounds, so the icon gets a square of its intrinsic width.
     * SRC_ATOP keeps the icon's shape while replacing its color.
     */
    private Drawable getTintedIcon(int drawableId, int color) {
        Drawable icon = ContextCompat.getDrawable(context, drawableId);
        int iconSize = icon.getIntrinsicWidth();
        icon.setBounds(0, 0, iconSize, iconSize);
        icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return icon;
    }

    /**
     * A shared instance like the description one, but it does no movement check: only the touch
     * duration decides a tap, and every event is consumed.
     */
    private static class LinkClickMovementMethod extends LinkMovementMethod {

        private WeakReference<Activity> activityRef;
        private static LinkClickMovementMethod instance;

        private long downTime;

        public static MovementMethod getInstance(Activity activity) {
            if (instance == null) {
                instance = new LinkClickMovementMethod();
            }
            // Each call points the shared instance at the latest activity, held weakly.
            instance.activityRef = new WeakReference<>(activity);
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            /*
             * This touch could be a scroll, long press,
             * or tap, let's track it so we know.
             */
            int action = event.getAction();
            long now = System.currentTimeMillis();

            if (action == MotionEvent.ACTION_DOWN) {
                downTime = now;
            } else if (action == MotionEvent.ACTION_UP) {
                /*
                 * A short touch is treated like a click.
                 */
                long touchTime = now - downTime;

                // The touch must last between 50 and 500 ms, both bounds exclusive. For example,
                // 80 ms opens the link, while 500 ms or a scroll of any length ending after that
                // does not.
                if (touchTime > 50 && touchTime < 500) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Padding and scroll adjust the touch point to layout coordinates before the
                    // character offset lookup.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                    if (link.length != 0) {
                        // Explode away, this is our click handler
                        String url = ((URLSpan) link[0]).getURL();
                        String dlink = ChromeTabUtils.addQueryParam(url, "ref", "curiositydotcom");

                        // Any active speech is stopped before the link opens in a browser tab.
                        TextToSpeechService.resetActive();
                        ChromeTabUtils.open(activityRef.get(), dlink);
                    }
                }
                // Cleared after each up event, so an up without a fresh down measures a very long
                // touch and is ignored.
                downTime = 0;
            }
            // Returns true for every event, so the superclass's own link and selection handling
            // never runs for answers.
            return true;
        }
    }
}
