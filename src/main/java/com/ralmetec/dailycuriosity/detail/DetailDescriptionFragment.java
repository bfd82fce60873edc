/*
 * Shows a detail page's title, subtitle and HTML description, and turns taps on links in that
 * description into in-app navigation or a browser tab. onCreateView reads the arguments written by
 * newInstance, rewrites the HTML so lists reach ListTagHandler, parses it with
 * FormatUtils.fromHtml, trims outer whitespace and binds it. When the description is empty it
 * hides the whole view instead. onStart then attaches the shared LinkTouchMovementMethod, bound to
 * the current activity, which decides whether a touch is a tap and routes the link it lands on.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.tts.TextToSpeechService;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.IntentUtils;
import com.ralmetec.dailycuriosity.util.TagUtils;

import java.lang.ref.WeakReference;

import org.xml.sax.XMLReader;

public class DetailDescriptionFragment extends BaseDetailFragment {
    public static final String TAG = "DetailDescriptionFragment";

    /**
     * HTML source of the description, read from the "desc" argument; null or empty hides the view.
     */
    private String description;

    /**
     * Packs the texts and position under the keys onCreateView reads back, so the two sets of keys
     * must stay in step.
     */
    public static DetailDescriptionFragment newInstance(String title,
                                                        String subTitle,
                                                        String description,
                                                        int position) {
        DetailDescriptionFragment fragment = new DetailDescriptionFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("subtitle", subTitle);
        args.putString("desc", description);
        args.putInt("index", position);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        final Bundle args = getArguments();
        // Without arguments the fields keep their defaults, so description stays null and the view
        // is hidden below.
        if (args != null) {
            title = args.getString("title");
            subtitle = args.getString("subtitle");
            description = args.getString("desc");
            index = args.getInt("index");
        }

        contentView = (ViewGroup) inflater.inflate(R.layout.detail_description_fragment, null);
        // Title and subtitle are bound only when there is a description. Before parsing, a
        // word-only subscript or superscript such as <sub>2</sub> becomes
        // <sub><small><small>2</small></small></sub>, shrinking it two steps. Content with spaces
        // or markup inside is left unchanged.
        if (!TextUtils.isEmpty(description)) {
            bindTitle();
            bindSubtitle();

            // List tags are renamed so that the custom tag handler receives them
            Spannable descSpan =
                    (Spannable) FormatUtils.fromHtml(
                            description
                                    .replaceAll(
                                            "<sub>(\\w+)</sub>",
                                            "<sub><small><small>$1</small></small></sub>")
                                    .replaceAll(
                                            "<sup>(\\w+)</sup>",
                                            "<sup><small><small>$1</small></small></sup>")
                                    .replace("<ul", "<cul")
                                    .replace("</ul>", "</cul>")
                                    .replace("<ol", "<col")
                                    .replace("</ol>", "</col>")
                                    .replace("<li", "<cli")
                                    .replace("</li>", "</cli>"),
                            0,
                            null,
                            new ListTagHandler());

            TextView descView = (TextView) contentView.findViewById(R.id.detail_details_description);
            // trim drops leading and trailing whitespace such as the newlines HTML paragraphs
            // leave, and subSequence keeps the spans; SPANNABLE lets the movement method read the
            // link spans.
            descView.setText(trim(descSpan, 0, descSpan.length()), TextView.BufferType.SPANNABLE);
            // The dark theme turns the text light gray, drops the text view's own background and
            // gives the whole page a dark background.
            if (isDarkTheme()) {
                descView.setTextColor(ContextCompat.getColor(context, R.color.lightest_gray));
                descView.setBackground(null);

                contentView.setBackgroundResource(R.color.darker_gray);
            }
        }
        else {
            contentView.setVisibility(View.GONE);
        }

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        TextView descView = (TextView) contentView.findViewById(R.id.detail_details_description);
        // Set here rather than in onCreateView so that each start rebinds the shared movement
        // method to this fragment's activity. contentView must already exist.
        descView.setMovementMethod(LinkTouchMovementMethod.forActivity(getActivity()));
    }

    /**
     * Html calls handleTag for both the opening and the closing of each unknown tag. This handler
     * ignores the opening flag and relies on that alternation instead. For
     * <col><cli>a</cli><cli>b</cli></col> it appends "\t\t1. " before a and "\n\t\t2. " before b;
     * inside cul each marker is a bullet.
     */
    private class ListTagHandler implements Html.TagHandler {
        /**
         * Most recent list tag seen, cul or col; decides bullet versus number for the items that
         * follow.
         */
        private String listTag = null;
        /**
         * True while waiting for an item's opening call; each cli call flips it, so a marker is
         * written only on the first call of each pair.
         */
        private boolean itemOpen = true;
        private int itemCounter = 1;

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            // Both the opening and the closing list tag reset numbering to 1, so the next list
            // restarts and its first item gets no leading newline.
            if (tag.equals("cul") || tag.equals("col")) {
                itemCounter = 1;
                listTag = tag;
            }
            else if (tag.equals("cli")) {
                if (itemOpen) {
                    // Items after the first start on a new line; every item is indented by two
                    // tabs.
                    String indent = (itemCounter == 1) ? "" : "\n";
                    indent += "\t\t";
                    if (listTag.equals("cul")) {
                        output.append(indent + "\u2022 ");
                    }
                    else {
                        output.append(indent + (itemCounter) + ". ");
                    }
                    itemCounter++;
                    itemOpen = false;
                }
                else {
                    itemOpen = true;
                }
            }
        }
    }

    /**
     * Narrows [start, end) past whitespace at both ends and returns that sub-sequence. For "
     * hi\n" with 0..5 it returns "hi". All-whitespace input gives an empty sequence because the
     * second loop stops at start.
     */
    public static CharSequence trim(CharSequence s, int start, int end) {
        while (start < end && Character.isWhitespace(s.charAt(start))) {
            start++;
        }

        while (end > start && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }

        return s.subSequence(start, end);
    }

    /**
     * One static instance serves every description view, and forActivity rebinds it, so the
     * activity used for navigation is the one from the last onStart. A touch counts as a tap when
     * it moves vertically less than the touch slop and lasts more than 50 and less than 500 ms.
     */
    private static class LinkTouchMovementMethod extends LinkMovementMethod {

        private static LinkTouchMovementMethod instance;

        /**
         * Held weakly so the static instance does not keep a finished activity alive.
         */
        private WeakReference<Activity> activityRef;
        /**
         * Scaled touch slop of the bound activity, in pixels, recomputed on each bind.
         */
        private int touchSlop;
        private float touchDownY;
        /**
         * Zeroed after each ACTION_UP, so an up with no matching down gives a huge dt and is
         * rejected.
         */
        private long touchDownTime;

        private void bindActivity(Activity activity) {
            if (activityRef != null && activityRef.get() != null) {
                activityRef.clear();
                activityRef = null;
            }

            activityRef = new WeakReference<>(activity);
            ViewConfiguration vc = ViewConfiguration.get(activityRef.get());
            touchSlop = vc.getScaledTouchSlop();
        }

        /**
         * Creates the shared instance on first use, then binds it to the given activity.
         */
        public static MovementMethod forActivity(Activity activity) {
            if (instance == null) {
                instance = new LinkTouchMovementMethod();
            }

            instance.bindActivity(activity);
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget,
                                    Spannable buffer, MotionEvent event) {

            int action = event.getAction();
            // Timing uses the wall clock at handling time, not the event's own timestamps.
            long eventTime = System.currentTimeMillis();

            if (action == MotionEvent.ACTION_DOWN) {
                touchDownY = event.getY();
                touchDownTime = eventTime;
            }
            else if (action == MotionEvent.ACTION_UP) {
                float dy = Math.abs(touchDownY - event.getY());
                long dt = eventTime - touchDownTime;

                // With a slop of 24 px, a 10 px drift over 120 ms opens a link. A 300 ms press
                // that scrolls 40 px does not, and neither does a 600 ms long press.
                if (dy < touchSlop && dt > 50 && dt < 500) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Converts to layout coordinates by removing padding and adding scroll: a tap
                    // at x=100 with 16 px left padding and no scroll maps to x=84.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    // A zero-width range at off returns the spans covering that character; only
                    // the first is used, cast to URLSpan.
                    ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                    if (link.length != 0) {
                        String url = ChromeTabUtils.addQueryParam(
                                ((URLSpan) link[0]).getURL(), "ref", "curiositydotcom");

                        Activity activity = activityRef.get();
                        // Links into the app's own site are cut to their path, e.g. base + "/x/y"
                        // becomes "x/y", and parsed into intent extras. Every other link opens in
                        // a browser tab.
                        if (url.startsWith(AppConfig.getBaseUrl())
                                || url.startsWith(AppConfig.getWebUrl())) {

                            url = url
                                    .replace(AppConfig.getBaseUrl() + "/", "")
                                    .replace(AppConfig.getWebUrl() + "/", "");

                            Intent intent = new Intent();
                            IntentUtils.parsePath(intent, url);

                            // Video and topic paths open TopicActivity, copying the parsed
                            // dl__video or dl__topic extra into the key read there, and subject
                            // paths get a tag intent. Any other own-site path opens nothing, but
                            // the tap is still consumed.
                            if (IntentUtils.isVideoIntent(intent)
                                    || IntentUtils.isTopicIntent(intent)) {
                                intent.setClass(activity, TopicActivity.class);
                                if (IntentUtils.isVideoIntent(intent)) {
                                    intent.putExtra("video",
                                            intent.getStringExtra("dl__video"));
                                }
                                else {
                                    intent.putExtra("topic",
                                            intent.getStringExtra("dl__topic"));
                                }
                            }
                            else if (IntentUtils.isSubjectIntent(intent)) {
                                intent = TagUtils.getInstance().buildTagIntent(
                                        activity,
                                        intent.getStringExtra("namespaceTag"),
                                        intent.getStringExtra("namespace"));
                            }
                            else {
                                intent = null;
                            }

                            if (intent != null) {
                                // Text-to-speech is reset before leaving the page, on both
                                // branches.
                                TextToSpeechService.resetActive();
                                activity.startActivity(intent);
                            }
                        }
                        else {
                            TextToSpeechService.resetActive();
                            ChromeTabUtils.open(activity, url);
                        }

                        return true;
                    }
                }

                touchDownTime = 0l;
            }

            // Touches that are not link taps return false, and super is never called, so the base
            // class's own link handling never runs.
            return false;
        }
    }
}
