/*
 * Displays one onboarding tour slide: a title and body text passed in through the fragment's
 * arguments and shown in two text views.
 */
package com.ralmetec.dailycuriosity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TourSlideFragment extends Fragment {

  public static final String ARG_TITLE = "title";
  public static final String ARG_COPY = "copy";

  /**
   * The values go into an arguments Bundle rather than fields because the framework keeps
   * arguments when it recreates the fragment through its no-argument constructor.
   */
  public static TourSlideFragment newInstance(String title, String copy) {
    TourSlideFragment instance = new TourSlideFragment();
    Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putString(ARG_COPY, copy);
    instance.setArguments(args);
    return instance;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
    ViewGroup rootView =
        (ViewGroup) inflater.inflate(R.layout.tour_slide_fragment, container, false);

    // Read back from the arguments on every view creation, so a recreated fragment shows the same
    // slide.
    String title = getArguments().getString(ARG_TITLE);
    String copy = getArguments().getString(ARG_COPY);

    TextView titleTextView = (TextView) rootView.findViewById(R.id.tour_slide_title);
    titleTextView.setText(title);

    TextView copyTextView = (TextView) rootView.findViewById(R.id.tour_slide_copy);
    copyTextView.setText(copy);

    return rootView;
  }
}
