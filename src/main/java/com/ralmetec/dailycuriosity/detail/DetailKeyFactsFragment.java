/*
 * Lists a content item's key facts as numbered, clickable rows, each showing the fact text
 * followed by its start time as minutes:seconds. newInstance hands the fact list straight to the
 * fragment rather than through arguments. onCreateView adds one row per fact after the layout's
 * first child, so the row views sit at child indices 1 to n. A click highlights the row,
 * deactivates any other row, and reports the fact to the host, which must implement
 * OnDetailKeyFactsClickedListener. The host can also highlight rows by fact index through
 * activateKeyFactRow(int).
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;

import java.util.List;

public class DetailKeyFactsFragment extends DetailFragmentImpl implements View.OnClickListener {
  private List<ContentApi.Fact> facts;
  private OnDetailKeyFactsClickedListener keyFactClickListener;

  public static final String TAG = "DetailKeyFactsFragment";

  public static DetailKeyFactsFragment newInstance(List<ContentApi.Fact> facts, int position) {
    DetailKeyFactsFragment fragment = new DetailKeyFactsFragment();
    fragment.facts = facts;
    fragment.mContentPosition = position;

    return fragment;
  }

  public DetailKeyFactsFragment() {
    super();
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mRootView = (LinearLayout) View.inflate(mContext, R.layout.detail_facts_fragment, null);
    if (facts != null && !facts.isEmpty()) {
      int num = 0;
      int factCount = facts.size();

      for (int i = 0; i < factCount; i++) {
        final ContentApi.Fact fact = facts.get(i);
        // The start is cast to int and split for display; for example, a start of 125 gives 2
        // minutes and 5 seconds, shown as 2:05 with the seconds padded to two digits.
        final int startTime = (int)fact.start;
        final int minutes = startTime / 60;
        final int seconds = startTime % 60;

        View keyFactsRow = inflater.inflate(R.layout.detail_facts_row, null);
        // num is one-based and doubles as the insert index, so the first fact lands at child 1,
        // behind the layout's existing first child, and the numbering starts at 1.
        num++;
        setTextViewText(keyFactsRow, R.id.detail_facts_item, String.valueOf(num));
        setTextViewText(keyFactsRow, R.id.detail_facts_text, Html.fromHtml(
          fact.fact + String.format(" <i><small>%d:%02d</small></i>", minutes, seconds)));
        // The fact is kept as the row's tag so onClick can pass it back without a lookup.
        keyFactsRow.setTag(fact);
        keyFactsRow.setOnClickListener(this);
        mRootView.addView(keyFactsRow, num);
      }

      if (isThemeDark()) {
        mRootView.setBackgroundResource(R.color.darker_gray);
      }
    } else {
      mRootView.setVisibility(View.GONE);
    }
    return mRootView;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      keyFactClickListener = (OnDetailKeyFactsClickedListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
        + " must implement OnDetailKeyFactsClickedListener");
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      keyFactClickListener = (OnDetailKeyFactsClickedListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
        + " must implement OnDetailKeyFactsClickedListener");
    }
  }

  /**
   * Only clicks on a view with the row layout id are handled. The reported fact index subtracts
   * one from the child index to undo the leading child, and the content position passed is one
   * less than getContentPosition().
   */
  @Override public void onClick(View view) {
    switch (view.getId()) {
      case R.id.detail_facts_row_layout: {
        activateKeyFactRow(view);
        int contentPosition = getContentPosition() - 1;
        keyFactClickListener.onKeyFactClicked(contentPosition, (ContentApi.Fact) view.getTag(),
          mRootView.indexOfChild(view) - 1);
        break;
      }
    }
  }

  /**
   * index is the zero-based fact index; adding one skips the root's first child.
   */
  public void activateKeyFactRow(int index) {
    activateKeyFactRow(mRootView.getChildAt(index + 1));
  }

  public void deactivateKeyFactRow(int index) {
    deactivateKeyFactRow(mRootView.getChildAt(index + 1));
  }

  public void activateKeyFactRow(View view) {
    // Scanning starts at child 1, so the leading non-row child is never touched. Every activated
    // row is reset before the new one is activated, which keeps at most one row highlighted.
    final int factsCount = mRootView.getChildCount();
    for (int i = 1; i < factsCount; i++) {
      View factRow = mRootView.getChildAt(i);
      if (factRow.isActivated()) {
        deactivateKeyFactRow(factRow);
      }
    }
    view.setActivated(true);
    final TextView textView = (TextView)view.findViewById(R.id.detail_facts_item);
    textView.setTextColor(Color.WHITE);
  }

  /**
   * Clears the row's background as well as its activated state, and sets the number text back to
   * black.
   */
  protected void deactivateKeyFactRow(View view) {
    view.setActivated(false);
    view.setBackgroundResource(android.R.color.transparent);
    final TextView textView = (TextView)view.findViewById(R.id.detail_facts_item);
    textView.setTextColor(Color.BLACK);
  }

  public interface OnDetailKeyFactsClickedListener {
    void onKeyFactClicked(int contentPosition, ContentApi.Fact fact, int keyFactPosition);
  }
}
