/*
 * Builds a numbered list of fact rows and reports a tapped row to the host activity through
 * OnFactClickedListener. Each row shows the fact's HTML text followed by a minutes:seconds time.
 * Rows are placed after the layout's first child, so fact i sits at child i + 1 of contentView;
 * onClick, activateRowAt and deactivateRowAt all rely on that offset. activateRow keeps at most
 * one row activated by clearing the others first. onAttach requires the host to implement the
 * listener interface, which onClick calls.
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

public class DetailFactsFragment extends BaseDetailFragment implements View.OnClickListener {

    public static final String TAG = "h";

    /**
     * A null or empty list hides the whole module in onCreateView.
     */
    private List<ContentApi.Fact> facts;
    /**
     * Set in onAttach from the host; onClick calls it on every row tap.
     */
    private OnFactClickedListener listener;

    /**
     * Values are stored straight on the fields; index is inherited from BaseDetailFragment and
     * read back in onClick through getIndex().
     */
    public static DetailFactsFragment newInstance(List<ContentApi.Fact> facts,
                                                  int index) {
        DetailFactsFragment fragment = new DetailFactsFragment();
        fragment.facts = facts;
        fragment.index = index;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout must already hold at least one child, because the first row is
        // inserted at child position 1.
        contentView = (LinearLayout) View.inflate(context,
                R.layout.detail_facts_fragment, null);

        if (facts != null && !facts.isEmpty()) {
            int count = facts.size();

            for (int i = 0; i < count; i++) {
                ContentApi.Fact fact = facts.get(i);
                View factView = inflater.inflate(R.layout.detail_facts_row,
                        null);
                // Row numbers are 1-based, so the first fact shows 1.
                setTextOnView(factView, R.id.detail_facts_item, String.valueOf(i + 1));
                // start is read as seconds and the cast drops any fraction; for example 125.7
                // becomes 125, giving minutes 2 and seconds 5, shown as 2:05 because %02d pads the
                // seconds with a zero.
                int start = (int) fact.start;
                int seconds = start % 60;
                int minutes = start / 60;
                CharSequence text = Html.fromHtml(fact.fact + String.format(" <i><small>%d:%02d</small></i>", minutes, seconds));
                setTextOnView(factView, R.id.detail_facts_text, text);
                // The row carries its Fact as its tag so onClick can pass it to the listener
                // without looking it up.
                factView.setTag(fact);
                factView.setOnClickListener(this);
                contentView.addView(factView, i + 1);
            }

            if (isDarkTheme()) {
                contentView.setBackgroundResource(R.color.darker_gray);
            }
        } else {
            contentView.setVisibility(View.GONE);
        }

        return contentView;
    }

    /**
     * Both onAttach overloads store the host as the listener; a host that does not implement
     * OnFactClickedListener gets a ClassCastException naming the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnFactClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDetailKeyFactsClickedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnFactClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnDetailKeyFactsClickedListener");
        }
    }

    @Override
    public void onClick(View factRow) {
        // Clicks from views with any other id are ignored.
        int id = factRow.getId();

        if (id == R.id.detail_facts_row_layout) {
            activateRow(factRow);

            // The listener receives one less than getIndex() as the module index and the row's
            // child position minus 1 as the fact position, so the third fact (child 3) is reported
            // as 2.
            int index = getIndex() - 1;
            listener.onFactClicked(index, (ContentApi.Fact) factRow.getTag(),
                    contentView.indexOfChild(factRow) - 1);
        }
    }

    /**
     * rowPosition is the zero-based fact position and must be between 0 and the fact count minus
     * 1, because getChildAt returns null outside that range.
     */
    public void activateRowAt(int rowPosition) {
        View factRow = contentView.getChildAt(rowPosition + 1); // fact rows start at child 1
        activateRow(factRow);
    }

    public void deactivateRowAt(int rowPosition) {
        View factRow = contentView.getChildAt(rowPosition + 1); // fact rows start at child 1
        deactivateRow(factRow);
    }

    /**
     * Deactivating every other active row first keeps at most one row activated; the number of the
     * chosen row then turns white.
     */
    public void activateRow(View factRow) {
        int childCount = contentView.getChildCount();
        for (int j = 1; j < childCount; j++) { // skip child 0, which is not a fact row
            View child = contentView.getChildAt(j);
            if (child.isActivated()) {
                deactivateRow(child);
            }
        }
        factRow.setActivated(true);
        TextView factItem = (TextView) factRow.findViewById(R.id.detail_facts_item);
        factItem.setTextColor(Color.WHITE);
    }

    /**
     * Reverses activateRow, and also clears the row background to transparent.
     */
    protected void deactivateRow(View factRow) {
        factRow.setActivated(false);
        factRow.setBackgroundResource(android.R.color.transparent);
        TextView factItem = (TextView) factRow.findViewById(R.id.detail_facts_item);
        factItem.setTextColor(Color.BLACK);
    }

    public interface OnFactClickedListener {

        void onFactClicked(int index, ContentApi.Fact key, int keyIndex);
    }
}
