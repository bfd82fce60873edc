/*
 * Shows a section heading: newInstance packs the item's title and index into the fragment
 * arguments, and onCreateView reads them back, renders the title as HTML and applies dark-theme
 * colors, or hides the view when the title is null or empty.
 */
package com.ralmetec.dailycuriosity.detail;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.model.client.ContentApi;

/**
 * Bare-bones section title fragment - not much to it. Layout is just a TextView.
 */
public class SectionFragment extends BaseDetailFragment {

	public static final String TAG = "p";

	public SectionFragment() {
		// Empty constructor required for fragment subclasses
	}

	/**
	 * @param item - its title is rendered as HTML
	 */
	public static SectionFragment newInstance(ContentApi.ContentItem item, int index) {
		SectionFragment f = new SectionFragment();
		// Arguments are kept by the fragment manager across recreation, so title and index survive
		// where plain field assignment would be lost.
		Bundle args = new Bundle();
		args.putString("title", item.getTitle());
		args.putInt("index", index);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Without arguments, title and index keep whatever values the fields already hold.
		if (args != null) {
			title = args.getString("title");
			index = args.getInt("index");
		}

		contentView = (ViewGroup) inflater.inflate(R.layout.detail_section_fragment, null);
		if (!TextUtils.isEmpty(title)) {
			TextView titleView = (TextView) contentView.findViewById(R.id.detail_section_title);
			titleView.setText(Html.fromHtml(title));

			if (isDarkTheme()) {
				titleView.setTextColor(ContextCompat.getColor(context, R.color.lighter_gray));
				titleView.setBackgroundResource(android.R.color.black);
				contentView.setBackgroundResource(R.color.darker_gray);
			}
		} else {
			contentView.setVisibility(View.GONE);
		}
		return contentView;
	}
}
