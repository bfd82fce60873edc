/*
 * Shows one block of HTML text in the feed. newInstance stores the text in the arguments,
 * readArguments copies it into copyText, and onCreateView rewrites sub, sup and list tags, parses
 * the result with ListTagHandler, trims outer whitespace and displays it, or hides the container
 * when the text is empty. onStart attaches a shared movement method that turns short taps on links
 * into in-app activities for app URLs, or opens other URLs through ChromeTabUtils.
 */
package com.ralmetec.dailycuriosity.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.TopicActivity;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.FormatUtils;
import com.ralmetec.dailycuriosity.util.IntentUtils;
import com.ralmetec.dailycuriosity.util.TagUtils;

import java.lang.ref.WeakReference;

import org.xml.sax.XMLReader;

public class CopyFragment extends BaseFeedFragment {
  public static final String TAG = "CopyFragment";
  public static final String ARG_TEXT = "copyText";

  public static CopyFragment newInstance(String text) {
    CopyFragment fragment = new CopyFragment();
    Bundle args = new Bundle();
    args.putString(ARG_TEXT, text);
    fragment.setArguments(args);
    return fragment;
  }

  private String copyText;
  private TextView textView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.container = (ViewGroup) inflater.inflate(R.layout.feed_copy_fragment, container, false);
    if (!TextUtils.isEmpty(copyText)) {
      String text = copyText;

      // convert <sub> and <sup> to scalable font sizes
      text = text.replaceAll("<sub>(\\w+)</sub>", "<sub><small><small>$1</small></small></sub>");
      text = text.replaceAll("<sup>(\\w+)</sup>", "<sup><small><small>$1</small></small></sup>");

      // rename list tags so that ListTagHandler receives them
      text = text.replace("<ul", "<cul").replace("</ul>", "</cul>");
      text = text.replace("<ol", "<col").replace("</ol>", "</col>");
      text = text.replace("<li", "<cli").replace("</li>", "</cli>");
      Spannable body = (Spannable) FormatUtils.fromHtml(text, 0, null, new ListTagHandler());
      textView = (TextView) this.container.findViewById(R.id.feed_copy_textview);
      // Drops leading and trailing whitespace around the parsed body before it is shown.
      textView.setText(trim(body, 0, body.length()), TextView.BufferType.SPANNABLE);
      textView.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE hides the empty block but keeps its space in the layout.
      this.container.setVisibility(View.INVISIBLE);
    }
    return this.container;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Looks the view up again instead of using the field, because the field is set only when the
    // text is non-empty, while the view is part of the inflated layout either way.
    TextView textView = (TextView) container.findViewById(R.id.feed_copy_textview);
    textView.setMovementMethod(LinkTapMovementMethod.getInstance(getActivity()));
  }

  @Override
  protected void readArguments(Bundle args) {
    copyText = args.getString(ARG_TEXT);
  }

  /**
   * Worked example: "  ab \n" with range 0 to 6 moves start to 2 and end to 4, giving "ab".
   * All-whitespace input yields an empty sequence because end stops at start.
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
   * handleTag runs for both opening and closing tags. A list tag resets numbering and records the
   * list type. Item tags toggle bulletPending, so only each item's opening tag writes a prefix.
   */
  private class ListTagHandler implements Html.TagHandler {
    private String listType = null;
    private boolean bulletPending = true;
    private int itemIndex = 1;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
      boolean isList = tag.equals("cul") || tag.equals("col");
      if (isList) {
        itemIndex = 1;
        listType = tag;
        return;
      }

      boolean isItem = tag.equals("cli");
      if (isItem) {
        if (bulletPending) {
          // For "<col><cli>a</cli><cli>b</cli></col>", the first opening writes "\t\t1. ", its
          // closing flips bulletPending back, and the second opening writes "\n\t\t2. ".
          String prefix = (itemIndex != 1 ? "\n" : "") + "\t\t";
          if (listType.equals("cul")) {
            output.append(prefix + "\u2022 ");
          } else {
            output.append(prefix + itemIndex + ". ");
          }
          itemIndex += 1;
          bulletPending = false;
        } else {
          bulletPending = true;
        }
      }
    }
  }

  /**
   * A single shared instance serves every fragment. Each getInstance call replaces the weak
   * activity reference, so taps act on the activity of the most recent onStart.
   */
  private static class LinkTapMovementMethod extends LinkMovementMethod {
    private static LinkTapMovementMethod sharedInstance;
    private long lastDownTime;
    private WeakReference<Activity> activityRef;

    public static MovementMethod getInstance(Activity activity) {
      if (sharedInstance == null) {
        sharedInstance = new LinkTapMovementMethod();
      }
      sharedInstance.activityRef = new WeakReference<>(activity);
      return sharedInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
      int action = event.getAction();
      long curTime = System.currentTimeMillis();
      if (action == MotionEvent.ACTION_DOWN) {
        lastDownTime = curTime;
      } else if (action == MotionEvent.ACTION_UP) {
        long timeSpentTapping = curTime - lastDownTime;
        // Only a release between 50 and 500 ms after the down counts as a tap. For example, 200 ms
        // opens the link, while 600 ms does nothing.
        if (timeSpentTapping > 50 && timeSpentTapping < 500) {
          // Converts touch coordinates into layout coordinates by removing padding and adding
          // scroll.
          int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
          int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
          Layout layout = widget.getLayout();
          int line = layout.getLineForVertical(y);
          int off = layout.getOffsetForHorizontal(line, x);
          // A zero-width range at the offset returns the clickable spans covering the touched
          // character.
          ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

          if (link.length != 0) {
            URLSpan urlLink = ((URLSpan) link[0]);
            String theUrl = ChromeTabUtils.addQueryParam(urlLink.getURL(), "ref", "exampledotcom");
            Activity activity = activityRef.get();
            if (theUrl.startsWith(AppConfig.getBaseUrl()) || theUrl.startsWith(AppConfig.getWebUrl())) {
              // Strips the app's base or web URL and its slash, leaving a path for
              // IntentUtils.parsePath.
              theUrl = theUrl.replace(AppConfig.getBaseUrl() + "/", "").replace(AppConfig.getWebUrl() + "/", "");
              Intent intent = new Intent();
              IntentUtils.parsePath(intent, theUrl);
              if (IntentUtils.isTopicIntent(intent) || IntentUtils.isVideoIntent(intent)) {
                intent.setClass(activity, TopicActivity.class);
                if (IntentUtils.isVideoIntent(intent)) {
                  // Copies the parsed dl__video value under the "video" extra, and topics likewise
                  // under "topic".
                  intent.putExtra("video", intent.getStringExtra("dl__video"));
                } else {
                  intent.putExtra("topic", intent.getStringExtra("dl__topic"));
                }
              } else if (IntentUtils.isSubjectIntent(intent)) {
                intent = TagUtils.getInstance().buildTagIntent(activity, intent.getStringExtra("namespaceTag"), intent.getStringExtra("namespace"));
              } else {
                // Other app paths start nothing.
                intent = null;
              }
              if (intent != null) activity.startActivity(intent);
            } else {
              ChromeTabUtils.open(activity, theUrl);
            }
            return true;
          }
        }
        // Resetting means a later up without a down measures from zero, so the interval exceeds
        // 500 ms and is ignored.
        lastDownTime = 0;
      }
      // Down events, long presses and taps that miss a link return false without calling the
      // superclass.
      return false;
    }
  }
}
