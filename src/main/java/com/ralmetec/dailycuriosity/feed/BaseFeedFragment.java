/*
 * Base for feed fragments. onCreate captures the activity theme, the application context and a
 * Handler. It also reads the shared title, link, subtitle and parent size arguments, then passes
 * the same Bundle to readArguments so subclasses can read their own keys. A subclass sets
 * container to its root view before calling addBottomDivider.
 */
package com.ralmetec.dailycuriosity.feed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralmetec.dailycuriosity.R;

public class BaseFeedFragment extends Fragment {
	protected Resources.Theme theme;
	protected Context context;
	protected Handler handler;
	protected ViewGroup container;

	protected boolean showDivider = false;

	protected String title;
	protected String titleLink;
	protected String subtitle;

	protected int parentHeight;
	protected int parentWidth;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.theme = getActivity().getTheme();
		this.context = getActivity().getApplicationContext();
		this.handler = new Handler();

		Bundle args = getArguments();

		// Without arguments nothing is read and readArguments is skipped; missing int keys leave
		// parentHeight and parentWidth at 0.
		if (args != null) {
			this.title = args.getString("title");
			this.titleLink = args.getString("titleLink");
			this.subtitle = args.getString("subtitle");

			this.parentHeight = args.getInt("parent_height");
			this.parentWidth = args.getInt("parent_width");

			readArguments(args);
		}
	}

	protected void readArguments(Bundle args) {

	}

	protected void addBottomDivider(LayoutInflater inflater, ViewGroup container) {
		// The lookup and the append use the container field, while the parameter is only the
		// inflate parent. Removing the tagged view first keeps repeated calls down to one divider,
		// always at the end.
		View existingDivider = this.container.findViewWithTag("bottomDivider");

		if (existingDivider != null) {
			this.container.removeView(existingDivider);
		}

		View divider = inflater.inflate(R.layout.feed_item_divider, container, false);
		divider.setTag("bottomDivider");

		int margin = this.context.getResources().getDimensionPixelSize(R.dimen.margin_base_4x);

		LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				1
		);

		// The bottom margin is a quarter of the side margin by integer division, e.g. 30 px gives
		// 7.
		dividerParams.setMargins(margin, 0, margin, margin / 4);

		this.container.addView(divider, this.container.getChildCount(), dividerParams);
	}

}
