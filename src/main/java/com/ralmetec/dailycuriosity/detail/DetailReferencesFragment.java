/*
 * Lists a topic's references under a Credits subtitle, one row per reference, each labelled as an
 * image or a source with its publisher and title. Tapping a row first reports its position to the
 * host through OnReferenceClickedListener, which onAttach requires the host to implement. The
 * reference URL is then opened via ChromeTabUtils with a ref query parameter added. A null list
 * hides the module, while an empty list leaves the inflated layout visible with no subtitle or
 * rows.
 */
package com.ralmetec.dailycuriosity.detail;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;

import java.util.List;

public class DetailReferencesFragment extends BaseDetailFragment {

    public static final String TAG = "l";

    /**
     * Null and empty are handled differently in onCreateView: null hides the module, empty shows
     * it without rows.
     */
    private List<ContentApi.Reference> references;
    private OnReferenceClickedListener listener;

    public static DetailReferencesFragment newInstance(
            List<ContentApi.Reference> references, int index) {
        DetailReferencesFragment fragment = new DetailReferencesFragment();
        fragment.references = references;
        fragment.index = index;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        contentView = (LinearLayout) inflater.inflate(
                R.layout.detail_references_fragment, null);

        if (this.references != null) {
            List<ContentApi.Reference> references = this.references;
            if (!references.isEmpty()) {
                Resources resources = context.getResources();
                subtitle = resources.getString(R.string.credits);
                bindSubtitle();
                // Rows go into a vertical container built here, full width and wrapping its
                // height, which is then appended after the layout's existing children.
                LinearLayout referencesContainer = new LinearLayout(context);
                referencesContainer.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                referencesContainer.setLayoutParams(containerParams);
                final int count = references.size();

                for (int i = 0; i < count; i++) {
                    final ContentApi.Reference reference = references.get(i);
                    LinearLayout referenceView = (LinearLayout) inflater.inflate(R.layout.detail_references_row, null);
                    // Final copy of i, so the click listener reports this row's zero-based
                    // position.
                    final int index = i;

                    String type;
                    // Only the exact type "image" gets the image label; any other value is
                    // labelled as a source. type must be non-null, because equals is called on it.
                    if (reference.type.equals("image")) {
                        type = getString(R.string.image);
                    } else {
                        type = getString(R.string.source);
                    }

                    TextView referenceLabel = (TextView) referenceView.findViewById(R.id.detail_references_label);
                    // source_label is formatted with type, publisher and title in that order, and
                    // the result is parsed as HTML.
                    referenceLabel.setText(Html.fromHtml(resources.getString(R.string.source_label, type, reference.publisher, reference.title)));
                    referenceLabel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The host is notified before the link opens.
                            listener.onReferenceClicked(index);
                            // A ref query parameter with the value curiositydotcom is added to the
                            // URL before it is opened.
                            String url = ChromeTabUtils.addQueryParam(reference.url, "ref", "curiositydotcom");
                            ChromeTabUtils.open(getActivity(), url);
                        }
                    });

                    if (isDarkTheme()) {
                        // The dark theme removes the row and label backgrounds and lightens the
                        // label text.
                        referenceView.setBackground(null);
                        referenceLabel.setTextColor(ContextCompat.getColor(context, R.color.lighter_gray));
                        referenceLabel.setBackground(null);
                    }
                    referencesContainer.addView(referenceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                if (isDarkTheme()) {
                    referencesContainer.setBackgroundResource(R.color.darker_gray);
                }
                contentView.addView(referencesContainer);
            }
            // This applies even when the list is empty.
            if (isDarkTheme()) {
                contentView.setBackgroundResource(R.color.darker_gray);
            }
        } else {
            contentView.setVisibility(View.GONE);
        }

        return contentView;
    }

    /**
     * Both onAttach overloads set the listener; a host that does not implement
     * OnReferenceClickedListener gets a ClassCastException naming the host.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnReferenceClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDetailReferncesClickedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnReferenceClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnDetailReferncesClickedListener");
        }
    }

    public interface OnReferenceClickedListener {

        void onReferenceClicked(int position);
    }
}
