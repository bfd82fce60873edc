/*
 * Shows an HTML description under the shared header. newInstance packs title, subtitle,
 * description and index into arguments, and onCreateView reads them back, rewrites some markup,
 * parses it with TextFormats.fromHtml and ListTagHandler, trims surrounding whitespace and shows
 * the result as a spannable. An empty description hides the whole view. onStart then installs
 * LinkTouchMovementMethod, which turns short, still taps on a link either into an in-app screen
 * for recognised links on the app's own base or web URL, or into a browser tab for every other
 * link, stopping text-to-speech first.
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
import com.ralmetec.dailycuriosity.util.DeepLinks;
import com.ralmetec.dailycuriosity.util.TagManager;
import com.ralmetec.dailycuriosity.util.TextFormats;

import java.lang.ref.WeakReference;

import org.xml.sax.XMLReader;

/**
 * Description Fragment
 */
public class DescriptionFragment extends BaseDetailFragment {

    public static final String EMPTY_STRING2 = "";

    private String description;

    /**
     * Stores the values under the keys title, subtitle, desc and index. onCreateView must read
     * back exactly these keys.
     */
    public static DescriptionFragment newInstance(String title, String subtitle, String description, int index) {
        DescriptionFragment fragment = new DescriptionFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("subtitle", subtitle);
        args.putString("desc", description);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("title");
            subtitle = args.getString("subtitle");
            description = args.getString("desc");
            index = args.getInt("index");
        }
        // Inflated without a parent; the fragment host attaches the returned view.
        contentView = (ViewGroup) inflater.inflate(R.layout.detail_description_fragment, null);
        // A null or empty description collapses the whole fragment to GONE and skips header
        // binding and parsing.
        if (TextUtils.isEmpty(description)) {
            contentView.setVisibility(View.GONE);
        } else {
            bindTitle();
            bindSubtitle();

            // Wraps word-character subscripts in two small tags so they render smaller than a
            // plain subscript. For example, <sub>2</sub> becomes
            // <sub><small><small>2</small></small></sub>.
            String html = description.replaceAll("<sub>(\\w+)</sub>", "<sub><small><small>$1</small></small></sub>");
            html = html.replaceAll("", "<sup><small><small>$1</small></small></sup>");
            html = html.replace("", "");
            html = html.replace("", "");
            html = html.replace("", "<col");
            html = html.replace("", "</col>");
            html = html.replace("", "");
            html = html.replace("", "");

            // The cast expects fromHtml to return a Spannable. The text is later set with
            // BufferType.SPANNABLE so the link spans stay reachable by the movement method.
            Spannable content = (Spannable) TextFormats.fromHtml(html, 0, null, new ListTagHandler());

            TextView descriptionText = (TextView) contentView.findViewById(R.id.detail_details_description);
            // Leading and trailing whitespace left by block tags is cut off before display.
            descriptionText.setText(trimWhitespace(content, 0, content.length()), TextView.BufferType.SPANNABLE);
            if (isDarkTheme()) {
                descriptionText.setTextColor(ContextCompat.getColor(context, R.color.lightest_gray));
                descriptionText.setBackground(null);

                // In dark mode the whole card, not just the text, gets the darker background.
                contentView.setBackgroundResource(R.color.darker_gray);
            }
        }
        return contentView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start and replaces the movement method with the shared instance bound to
        // the current activity. contentView exists here because onCreateView has already run, even
        // when the description was empty.
        TextView descriptionText = (TextView) contentView.findViewById(R.id.detail_details_description);

        descriptionText.setMovementMethod(LinkTouchMovementMethod.getInstance(getActivity()));
    }

    /**
     * Moves start forward past leading whitespace and end back past trailing whitespace, then
     * returns that slice. For example, "  ab " with 0..5 ends at start 2 and end 4, giving "ab".
     * All-whitespace input stops with start equal to end and returns an empty sequence.
     */
    public static CharSequence trimWhitespace(CharSequence source, int start, int end) {
        while (start < end && Character.isWhitespace(source.charAt(start))) {
            start++;
        }

        while (end > start && Character.isWhitespace(source.charAt(end - 1))) {
            end--;
        }

        return source.subSequence(start, end);
    }

    /**
     * One process-wide instance is shared by every description view. Each getInstance call rebinds
     * it to the latest activity, held weakly, and reads the touch slop from that activity's
     * configuration. Because the instance is shared, the down position and time are shared across
     * views too.
     */
    private static class LinkTouchMovementMethod extends LinkMovementMethod {

        private static LinkTouchMovementMethod instance;
        private float downY;
        private WeakReference<Activity> activityRef;
        private long downTime;
        private int touchSlop;

        public static MovementMethod getInstance(Activity activity) {
            if (instance == null) {
                instance = new LinkTouchMovementMethod();
            }
            instance.bindActivity(activity);
            return instance;
        }

        private void bindActivity(Activity activity) {

            // Any previous weak reference is cleared before it is replaced. A new reference is
            // created even when the same activity is passed again.
            if (activityRef != null && activityRef.get() != null) {
                activityRef.clear();
                activityRef = null;
            }

            activityRef = new WeakReference<>(activity);
            // Touch slop is the scaled distance in pixels a finger may travel before the gesture
            // counts as a scroll.
            ViewConfiguration configuration = ViewConfiguration.get(activityRef.get());
            touchSlop = configuration.getScaledTouchSlop();
        }

        @Override
        public boolean onTouchEvent(final TextView widget, Spannable buffer, MotionEvent event) {
                /*
                 * This touch could be a scroll, long press,
                 * or tap, let's track it so we know.
                 */
            int action = event.getAction();
            long now = System.currentTimeMillis();

            // The down position and time are recorded so that the matching up event can tell a tap
            // from a scroll or a long press.
            if (action == MotionEvent.ACTION_DOWN) {
                downY = event.getY();
                downTime = now;

            } else if (action == MotionEvent.ACTION_UP) {
                    /*
                     * A short touch that did not move is treated like a click.
                     */
                float upY = event.getY();
                long touchTime = now - downTime;

                // Only vertical drift is checked. A tap must move less than touchSlop and last
                // between 50 and 500 ms, both bounds exclusive. For example, a 120 ms touch with 3
                // px of drift on a slop of 8 opens the link, while a 600 ms press or a drag falls
                // through and returns false.
                if (Math.abs(downY - upY) < touchSlop && touchTime > 50 && touchTime < 500) {

                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Converts the touch from view coordinates to layout coordinates by
                    // subtracting padding and adding scroll, so the offset matches the character
                    // under the finger even when the text is scrolled.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    // The zero-width range at off finds any clickable span covering that
                    // character. Only the first span is used, and it is cast to URLSpan.
                    ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                    if (link.length != 0) {
                        // Explode away, this is our click handler
                        String url = ((URLSpan) link[0]).getURL();
                        // The ref parameter is appended before any routing, so both in-app and
                        // external links carry it.
                        String dlink = ChromeTabUtils.addQueryParam(url, "ref", "curiositydotcom");

                        final Activity localActivityRef = activityRef.get();
                        // Links on the app's own base or web URL are handled inside the app.
                        // Stripping the host plus the slash leaves the path, which DeepLinks
                        // parses into extras on the empty intent.
                        if (dlink.startsWith(AppConfig.getBaseUrl()) || dlink.startsWith(AppConfig.getWebUrl())) {
                            String deepLink = dlink.replace(AppConfig.getBaseUrl() + "/", "").replace(AppConfig.getWebUrl() + "/", "");

                            Intent handleLinkIntent = new Intent();
                            DeepLinks.parseIntentInto(handleLinkIntent, deepLink);

                            // Make the intent or null if we could not make sense out of it.
                            final Intent intent = (DeepLinks.hasVideoExtra(handleLinkIntent) ||
                                    DeepLinks.hasTopicExtra(handleLinkIntent)) // Video or topic link
                                    ? getTopicIntentFrom(localActivityRef, handleLinkIntent)
                                    : (DeepLinks.hasNamespaceTagExtra(handleLinkIntent) // Namespace tag link
                                    ? getTagsIntentFrom(localActivityRef, handleLinkIntent)
                                    : null); // Unrecognised link, nothing is opened

                            // An own-site link that matches no known type opens nothing, but the
                            // touch is still consumed by the return true below.
                            if (intent != null) {
                                TextToSpeechService.resetActive();
                                localActivityRef.startActivity(intent);
                            }
                        } else {
                            // For external links, any active speech is stopped before the browser
                            // tab opens.
                            TextToSpeechService.resetActive();
                            ChromeTabUtils.open(localActivityRef, dlink);
                        }

                        return true;
                    }
                }
                // This reset runs after every up event that did not open a link. An up without a
                // fresh down then measures a touch time far above 500 ms and is ignored.
                downTime = 0;
            }

            // Events that are not taps return false here instead of being passed to the
            // LinkMovementMethod superclass.
            return false;

        }

        /**
         * Reuses the parsed intent by pointing it at TopicActivity and copying dl__video to video
         * or dl__topic to topic. When both extras are present, the video extra wins.
         */
        private static Intent getTopicIntentFrom(Activity activity, Intent handleLinkIntent) {
            handleLinkIntent.setClass(activity, TopicActivity.class);
            if (DeepLinks.hasVideoExtra(handleLinkIntent)) {
                handleLinkIntent.putExtra("video", handleLinkIntent.getStringExtra("dl__video"));
            } else {
                handleLinkIntent.putExtra("topic", handleLinkIntent.getStringExtra("dl__topic"));
            }
            return handleLinkIntent;
        }

        /**
         * Builds the intent through TagManager from the namespaceTag and namespace extras that
         * DeepLinks placed on the parsed intent.
         */
        private static Intent getTagsIntentFrom(Activity activity, Intent handleLinkIntent) {
            return TagManager.getInstance().createNamedTagIntent(activity,
                    handleLinkIntent.getStringExtra("namespaceTag"),
                    handleLinkIntent.getStringExtra("namespace")
            );
        }

    }

    /*
     * Custom tag handler for the description markup.
     */
    private class ListTagHandler implements Html.TagHandler {

        /**
         * Numbering restarts at 1 on each list tag. The counter lives on the handler, which is
         * created anew for every parse.
         */
        private int itemNumber = 1;
        private boolean inItem = true;
        private String currentTag = null;

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader reader) {
            if (!tag.equals("") && !tag.equals("col")) {
                if (tag.equals("")) {
                    // Matching item callbacks come in pairs, so inItem toggles: the first call
                    // writes a prefix and the second only flips the flag back. The prefix is a
                    // newline (omitted for item 1), two tabs, and then either the running number
                    // or no number, depending on currentTag. For example, the third numbered item
                    // gets "\n\t\t3. ".
                    if (inItem) {
                        String spacer = itemNumber != 1 ? "\n" : "";

                        spacer += "\t\t";

                        if (currentTag.equals("")) {
                            output.append(spacer + "");
                        } else {
                            output.append(spacer + itemNumber + ". ");
                        }
                        itemNumber++;
                        inItem = false;
                    } else {
                        inItem = true;
                    }
                }
            } else {
                // Reached for col tags and for the other excluded tag. It restarts numbering and
                // records the tag that decides whether later prefixes carry numbers.
                itemNumber = 1;
                currentTag = tag;
            }
        }
    }
}
