/*
 * Builds a scrolling detail view for one meme. It reads a date, an index and a JSON-encoded meme
 * from the fragment arguments, or from the host activity's intent extras when there are no
 * arguments. It then fills the title block and adds optional sections for facts, map locations,
 * wiki articles and references. Fact rows report clicks to the host through
 * OnSummaryClickedListener and highlight themselves with a pulsing background; the host can also
 * drive that highlight by position. Map images are fetched off the main thread by
 * BitmapWorkerTask. onAttach must bind the listener and onCreate must parse the meme before
 * onCreateView calls setupViews.
 */
package com.ralmetec.dailycuriosity;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.util.DigestUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.google.gson.Gson;

import java.lang.ref.WeakReference;

public class DetailSummaryFragment extends Fragment implements  View.OnClickListener {

    public static final String TAG = DetailSummaryFragment.class.getSimpleName();
    private WeakReference<Activity> mActivityRef;
    private ScrollView mScrollView;
    /**
     * Set in onCreate. setupViews reads it without a check, so it must be set before the view is
     * created.
     */
    private CuriosityClient.Meme mDetailMeme;
    private String mDigestDate;
    private int mDigestPosition;
    /**
     * Alpha on Drawable's 0–255 scale, applied to the end icon of every section header.
     */
    public static final int SEGMENT_ICON_ALPHA = 40;
    /**
     * Holds only the most recently started pulse. deactivateKeyFactRow cancels this animator
     * whichever row it is given.
     */
    private ObjectAnimator mKeyFactAnimator;
    private OnSummaryClickedListener mCallback;

    /**
     * Implemented by the host activity; onAttach casts the activity to this type.
     */
    public interface OnSummaryClickedListener {
        /**
         * The int is the fact's zero-based position: the row's child index minus one for the
         * header.
         */
        public void onSummaryFactClick(CuriosityClient.Fact fact, int i);
        public void onSummaryWikiClick();
        public void onSummaryReferenceClick(int i);
    }

    @Override
    public void onClick(View v) {
        // Only fact rows register this fragment as their click listener; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.digest_summary_facts_row_layout:
                activateKeyFactRow(v);

                LinearLayout factsLayout = (LinearLayout)getView().findViewById(R.id.digest_summary_facts_layout);
                // Child 0 of the facts layout is the header, so the row at child index 3 reports
                // position 2.
                mCallback.onSummaryFactClick((CuriosityClient.Fact)v.getTag(), factsLayout.indexOfChild(v) - 1);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnSummaryClickedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnKeyFactClickedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Drops any earlier reference before wrapping the current activity.
        if (mActivityRef != null) {
            mActivityRef.clear();
            mActivityRef = null;
        }
        mActivityRef = new WeakReference<Activity>(getActivity());

        Bundle bundle;
        // Arguments take precedence. Without them the launching intent's extras are used, so the
        // fragment works whether it is added with arguments or fed by its activity.
        if (getArguments() == null) {
            bundle = mActivityRef.get().getIntent().getExtras();
        } else {
            bundle = getArguments();
        }

        if (bundle != null) {
            mDigestDate = bundle.getString("date");
            mDigestPosition = bundle.getInt("index");

            Gson gson = DigestUtils.getsInstance(mActivityRef.get().getApplicationContext()).getGson();
            // The meme arrives as a JSON string and is deserialized with the shared Gson from
            // DigestUtils.
            mDetailMeme = gson.fromJson(bundle.getString("meme"), CuriosityClient.Meme.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root must be a ScrollView whose first child is the LinearLayout that
        // setupViews inserts sections into.
        mScrollView = (ScrollView) inflater.inflate(R.layout.digest_summary_fragment, container, false);
        ViewTreeObserver vto = mScrollView.getViewTreeObserver();
        vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                Activity activity = mActivityRef.get();
            }
        });

        setupViews(inflater, container);
        return mScrollView;
    }

    /**
     * Each section is inflated against container without attaching and then added to the scroll
     * view's inner LinearLayout. Facts are inserted at index 0, above the existing content. Maps,
     * wiki articles and references are appended in that order. Any section whose array is null or
     * empty is skipped.
     */
    protected void setupViews(LayoutInflater inflater, ViewGroup container) {
        final Context context = mActivityRef.get().getApplicationContext();

        TextView textView = (TextView) mScrollView.findViewById(R.id.digest_summary_details_title);
        // Index 2 of getCompoundDrawables is the end drawable. The header layout must define one,
        // because the result is used without a check.
        Drawable d = textView.getCompoundDrawables()[2];
        d.setAlpha(SEGMENT_ICON_ALPHA);

        // Summary
        setTextViewText(R.id.digest_summary_details_title, mDetailMeme.title);
        setTextViewText(R.id.digest_summary_details_description, mDetailMeme.description);
        setTextViewText(R.id.digest_summary_details_name, mDetailMeme.contentName);
        setTextViewText(R.id.digest_summary_details_source, mDetailMeme.provider);

        // The duration in seconds is split into m:ss with zero padding; for example, 125 becomes
        // 2:05.
        final int duration = mDetailMeme.getDuration();
        int minutes = duration / 60;
        int secs = duration % 60;
        setTextViewText(R.id.digest_summary_details_duration, String.format("%d:%02d", minutes, secs));

        // Facts
        CuriosityClient.Fact[] facts = mDetailMeme.facts;
        if(facts != null && facts.length > 0) {
            LinearLayout factsLayout = (LinearLayout)inflater.inflate(R.layout.digest_summary_facts, container, false);

            int i = 0;
            for(CuriosityClient.Fact f : facts) {

                View v = inflater.inflate(R.layout.digest_summary_facts_row, container, false);
                // Rows are numbered from 1 for display, while the loop counter starts at 0.
                setTextViewText(v, R.id.digest_summary_facts_item, "" + (i+1));
                setTextViewText(v,R.id.digest_summary_facts_text, f.fact);

                // The cast truncates start to whole seconds before it is split, so 61.8 shows as
                // 1:01.
                int m = (int)f.start / 60;
                int s = (int)f.start % 60;
                setTextViewText(v, R.id.digest_summary_facts_duration, String.format("%d:%02d", m,s));

                // The Fact stored as the tag is the object that onClick passes to the host.
                v.setTag(f);
                v.setOnClickListener(this);
                factsLayout.addView(v);

                i++;
            }

            // The header is part of digest_summary_facts itself, so fact rows sit at child indices
            // 1 and up. activateKeyFactRow and onClick depend on that offset of one.
            TextView factHeaderTextView = (TextView)factsLayout.findViewById(R.id.digest_summary_facts_title);
            Drawable dfacts = factHeaderTextView.getCompoundDrawables()[2];
            dfacts.setAlpha(SEGMENT_ICON_ALPHA);

            ((LinearLayout)mScrollView.getChildAt(0)).addView(factsLayout, 0);
        }

        // Map
        CuriosityClient.Location[] locations = mDetailMeme.locations;
        if(locations != null && locations.length > 0) {
            for(CuriosityClient.Location l : locations) {

                // Each location gets its own map section, appended after the existing children.
                LinearLayout mapLayout = (LinearLayout)inflater.inflate(R.layout.digest_summary_map, container, false);

                setTextViewText(mapLayout, R.id.digest_summary_map_subtitle, l.name);

                ImageView imageView = (ImageView) mapLayout.findViewById(R.id.digest_summary_map_image);

                // A separate task is created per location. It receives contentName and the map
                // URL, but doInBackground reads only the URL.
                BitmapWorkerTask bt = new BitmapWorkerTask(imageView);
                bt.execute(mDetailMeme.contentName, l.getMapURL());

                // Set image alpha
                TextView mapHeaderTextView = (TextView)mapLayout.findViewById(R.id.digest_summary_map_title);
                Drawable dmap = mapHeaderTextView.getCompoundDrawables()[2];
                dmap.setAlpha(SEGMENT_ICON_ALPHA);

                ((LinearLayout)mScrollView.getChildAt(0)).addView(mapLayout);
            }
        }

        // Wiki
        final CuriosityClient.WikiArticle[] articles = mDetailMeme.wikiArticles;
        if(articles != null && articles.length > 0) {

            for(final CuriosityClient.WikiArticle w : articles) {
                final LinearLayout wikiLayout = (LinearLayout)inflater.inflate(R.layout.digest_summary_wiki_article, container, false);

                setTextViewText(wikiLayout, R.id.digest_summary_wiki_article_title, w.name);
                setTextViewText(wikiLayout, R.id.digest_summary_wiki_article_copy, w.summary);

                TextView linkTextView = (TextView)wikiLayout.findViewById(R.id.digest_summary_wiki_article_link);
                // Notifies the host first, then opens the article URL in InternalWebViewActivity.
                linkTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.onSummaryWikiClick();

                        Intent intent = new Intent(mActivityRef.get(), InternalWebViewActivity.class);
                        intent.putExtra("url", w.getURL());
                        startActivity(intent);
                    }
                });

                View toggleView = wikiLayout.findViewById(R.id.digest_summary_wiki_article_toggle);
                // Switches the summary between a fixed maximum height with a shadow overlay and
                // its full wrap-content height.
                toggleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TextView button = (TextView) v;

                        TextView textView = (TextView) wikiLayout.findViewById(R.id.digest_summary_wiki_article_copy);

                        // The height is compared to the max-height dimension in pixels. If they
                        // are equal, the text expands to WRAP_CONTENT. Any other height collapses
                        // it back to the maximum, so the layout must start at that height for the
                        // first tap to expand.
                        int textViewHeight = textView.getLayoutParams().height;
                        int textViewMaxHeight = (int) getResources().getDimension(R.dimen.digest_detail_wiki_maxHeight);

                        final int newHeight;
                        Drawable newBackground;
                        String newText;
                        if (textViewHeight == textViewMaxHeight) {
                            newHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                            newBackground = null;
                            newText = getString(R.string.less);

                            // Only expansion is logged, with the meme, digest date and digest
                            // position.
                            EventLogger.getInstance(context).onWikiExpand(mDetailMeme, mDigestDate, mDigestPosition);
                        } else {
                            newHeight = textViewMaxHeight;
                            newBackground = getResources().getDrawable(R.drawable.below_shadow);
                            newText = getString(R.string.expand);
                        }
                        button.setText(newText);

                        ((FrameLayout)textView.getParent()).setForeground(newBackground);
                        // The LayoutParams height is changed in place, which takes effect only
                        // after requestLayout.
                        textView.getLayoutParams().height = newHeight;
                        textView.requestLayout();
                        textView.invalidate();
                    }
                });

                // Set image alpha
                TextView wikiHeaderTextView = (TextView)wikiLayout.findViewById(R.id.digest_summary_wiki_article_title);
                Drawable dwiki= wikiHeaderTextView.getCompoundDrawables()[2];
                dwiki.setAlpha(SEGMENT_ICON_ALPHA);

                ((LinearLayout)mScrollView.getChildAt(0)).addView(wikiLayout);
            }
        }

        // References
        if(mDetailMeme.references != null && mDetailMeme.references.length > 0) {
            // A single references section holds all of the rows.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.digest_summary_reference, container, false);

            int i = 0;
            for(final CuriosityClient.Reference r : mDetailMeme.references) {
                LinearLayout referenceRow = (LinearLayout) inflater.inflate(R.layout.digest_summary_reference_row, container, false);

                // Copied into a final local so each click listener reports its own row's position.
                final int index = i;

                setTextViewText(referenceRow, R.id.digest_summary_references_label,
                        ("image".equals(r.type) ? getString(R.string.image) : getString(R.string.source)));
                // The link text is the publisher and the title joined by " - ".
                setTextViewText(referenceRow, R.id.digest_summary_references_link, r.publisher + " - " + r.title);

                TextView linkTextView = (TextView)referenceRow.findViewById(R.id.digest_summary_references_link);
                linkTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCallback.onSummaryReferenceClick(index);

                        Intent intent = new Intent(mActivityRef.get(), InternalWebViewActivity.class);
                        intent.putExtra("url", r.url);
                        startActivity(intent);
                    }
                });

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        // The value 10 is multiplied by AppConfig.scale and truncated; a scale of
                        // 1.5 gives a 15 px bottom margin.
                        params.bottomMargin = (int)(10 * AppConfig.scale);
                layout.addView(referenceRow, params);

                i++;
            }

            TextView tv = (TextView)layout.findViewById(R.id.digest_summary_references_title);
            Drawable d7 = tv.getCompoundDrawables()[2];
            d7.setAlpha(SEGMENT_ICON_ALPHA);

            ((LinearLayout)mScrollView.getChildAt(0)).addView(layout);
        }
    }

    /**
     * Searches the whole scroll view and takes the first match for resID.
     */
    private void setTextViewText(int resID, String text) {
        setTextViewText(mScrollView, resID, text);
    }

    /**
     * v must contain resID, because the lookup result is used without a check.
     */
    private void setTextViewText(View v, int resID, String text) {
        TextView tv = (TextView)v.findViewById(resID);
        tv.setText(text);
    }

    /**
     * Takes the zero-based fact position used by the host and adds one to skip the header child.
     */
    public void activateKeyFactRow(int i) {
        LinearLayout factsLayout = (LinearLayout)getView().findViewById(R.id.digest_summary_facts_layout);
        View fact = factsLayout.getChildAt(i+1);
        activateKeyFactRow(fact);
    }

    public void deactivateKeyFactRow(int i) {
        LinearLayout factsLayout = (LinearLayout)getView().findViewById(R.id.digest_summary_facts_layout);
        View fact = factsLayout.getChildAt(i+1);
        deactivateKeyFactRow(fact);
    }

    /**
     * Clears any other activated row first, so only one row pulses at a time. It then animates
     * this row's background between transparent (0) and white_30.
     */
    private void activateKeyFactRow(View v) {
        LinearLayout factsLayout = (LinearLayout)getView().findViewById(R.id.digest_summary_facts_layout);
        int len = factsLayout.getChildCount();

        // Start at one to ignore the header
        for (int i = 1; i < len; i++) {
            View f = factsLayout.getChildAt(i);
            if (f.isActivated()) {
                deactivateKeyFactRow(f);
            }
        }

        v.setActivated(true);
        // ArgbEvaluator interpolates each colour channel. With 1000 ms per pass and REVERSE mode,
        // the row fades in and out.
        mKeyFactAnimator = ObjectAnimator.ofObject(v, "backgroundColor", new ArgbEvaluator(),
                0, getResources().getColor(R.color.white_30));
        mKeyFactAnimator.setDuration(1000);
        mKeyFactAnimator.setRepeatMode(ValueAnimator.REVERSE);
        // The large repeat count keeps the row pulsing until deactivateKeyFactRow cancels the
        // animator.
        mKeyFactAnimator.setRepeatCount(99999);
        mKeyFactAnimator.start();
    }

    private void deactivateKeyFactRow(View v) {
        // The animator is cancelled before the background is reset; otherwise a running animation
        // would keep overwriting the transparent background.
        if (mKeyFactAnimator != null) {
            mKeyFactAnimator.cancel();
        }
        v.setActivated(false);
        v.clearAnimation();
        v.setBackgroundResource(android.R.color.transparent);
    }

    /**
     * Downloads a map image on a background thread and sets it on the target view on the main
     * thread.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }


        // Download image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            // params[0] is ignored; index 1 holds the image URL.
            final String imageURL = String.valueOf(params[1]);

            return ImageUtils.downloadImageFromURL(imageURL, 120, ImageUtils.DEFAULT_SAMPLE_SIZE, ImageUtils.DEFAULT_BITMAP_CONFIG);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = imageViewReference.get();

            // A null bitmap, or an ImageView that has been collected, leaves the view unchanged.
            if (bitmap != null && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
