/*
 * Runs the onboarding tour: a pager of slides, four step indicators and a background strip that
 * scrolls along with the page. Selecting a page updates the indicators and the skip button text,
 * tracks early slides and animates the background. Reaching the fifth page, or tapping skip,
 * records the tour as taken and opens AuthActivity when there is no current user with an id, or
 * DailyFeedActivity otherwise. The launching intent's extras are passed on.
 */
package com.ralmetec.dailycuriosity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.ralmetec.dailycuriosity.auth.AuthActivity;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.util.AppPrefs;

public class TourActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    public static final String TAG = "TourActivity";

    protected ImageView stepCircle1;
    protected ImageView stepCircle2;
    protected ImageView stepCircle3;
    protected ImageView stepCircle4;

    protected ViewPager viewPager;
    protected TourPagerAdapter pagerAdapter;
    protected HorizontalScrollView bgScroller;
    private Button skipButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour_activity);
        pagerAdapter = new TourPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.tour_content_pager);
        viewPager.setAdapter(pagerAdapter);
        // The listener is set before bgScroller and the step circles are looked up. Page changes
        // are reported only after onCreate has assigned them.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Integer arithmetic. With a max scroll amount of 900, the result is 900 / 2 =
                // 450, / 3 = 150, times position; page 2 scrolls to 300.
                int scrollX = bgScroller.getMaxScrollAmount() / 2 / 3 * position;
                Button skipBtn = (Button) TourActivity.this.findViewById(R.id.btn_skip_tour);

                switch (position) {
                    case 0:
                        stepCircle1.setImageResource(R.drawable.tour_step_circle_active);
                        stepCircle2.setImageResource(R.drawable.tour_step_circle);
                        stepCircle3.setImageResource(R.drawable.tour_step_circle);
                        stepCircle4.setImageResource(R.drawable.tour_step_circle);
                        skipBtn.setText(getString(R.string.tour_skip));
                        break;
                    case 1:
                        stepCircle1.setImageResource(R.drawable.tour_step_circle);
                        stepCircle2.setImageResource(R.drawable.tour_step_circle_active);
                        stepCircle3.setImageResource(R.drawable.tour_step_circle);
                        stepCircle4.setImageResource(R.drawable.tour_step_circle);
                        skipBtn.setText(getString(R.string.tour_skip));
                        break;
                    case 2:
                        stepCircle1.setImageResource(R.drawable.tour_step_circle);
                        stepCircle2.setImageResource(R.drawable.tour_step_circle);
                        stepCircle3.setImageResource(R.drawable.tour_step_circle_active);
                        stepCircle4.setImageResource(R.drawable.tour_step_circle);
                        skipBtn.setText(getString(R.string.tour_skip));
                        break;
                    case 3:
                        stepCircle1.setImageResource(R.drawable.tour_step_circle);
                        stepCircle2.setImageResource(R.drawable.tour_step_circle);
                        stepCircle3.setImageResource(R.drawable.tour_step_circle);
                        stepCircle4.setImageResource(R.drawable.tour_step_circle_active);
                        skipBtn.setText(getString(R.string.got_it_lets_learn));
                        break;
                    // The fifth page has an empty title and copy; selecting it leaves the tour.
                    case 4:
                        openNextScreen();
                }

                // Only slides 0 to 2 are reported as viewed; the last slide and the exit page are
                // not.
                if (position < 3) {
                    CuriosityAnalytics.getInstance(getApplicationContext()).trackTourSlideViewed(position);
                }

                animateScrollTo(scrollX);
            }

            // Animates the scroller's scrollX property linearly over 600 ms to the computed
            // position.
            private void animateScrollTo(int scrollX) {
                ObjectAnimator animator = ObjectAnimator.ofInt(bgScroller,
                        "scrollX", scrollX);
                animator.setInterpolator(new LinearInterpolator());
                animator.setDuration(600);
                animator.start();
            }
        });

        bgScroller = (HorizontalScrollView) findViewById(R.id.tour_bg_scroller);
        stepCircle1 = (ImageView) findViewById(R.id.tour_step_circle1);
        stepCircle2 = (ImageView) findViewById(R.id.tour_step_circle2);
        stepCircle3 = (ImageView) findViewById(R.id.tour_step_circle3);
        stepCircle4 = (ImageView) findViewById(R.id.tour_step_circle4);

        skipButton = (Button) findViewById(R.id.btn_skip_tour);
        skipButton.setOnClickListener(this);

        CuriosityAnalytics.getInstance(getApplicationContext()).trackScreen("tour");
    }

    /**
     * Sends a user without an id, or with no current user, to AuthActivity; everyone else goes to
     * DailyFeedActivity. The tour activity is not finished here.
     */
    protected void openNextScreen() {
        AppPrefs.setTourTaken(this, true);
        UserApi user = UserManager.getInstance().getCurrentUser();
        Class targetCls = (user == null || user.getId() == null) ? AuthActivity.class : DailyFeedActivity.class;
        Intent mainIntent = new Intent(getApplicationContext(), targetCls);

        if (getIntent().getExtras() != null) {
            mainIntent.putExtras(getIntent().getExtras());
        }

        startActivity(mainIntent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_skip_tour) {
            openNextScreen();
            // Reports the slide index that was showing when skip was tapped.
            CuriosityAnalytics.getInstance(getApplicationContext()).trackTourSkipped(viewPager.getCurrentItem());
        }
    }

    /**
     * Pages 0 to 3 carry the four slide strings. Page 4 gets empty strings, because it only serves
     * to trigger the exit in onPageSelected.
     */
    public class TourPagerAdapter extends FragmentStatePagerAdapter {

        public TourPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            String slideTitle = "";
            String slideCopy = "";
            switch (i) {
                case 0:
                    slideTitle = getString(R.string.tour_slide_title_1);
                    slideCopy = getString(R.string.tour_slide_copy_1);
                    break;
                case 1:
                    slideTitle = getString(R.string.tour_slide_title_2);
                    slideCopy = getString(R.string.tour_slide_copy_2);
                    break;
                case 2:
                    slideTitle = getString(R.string.tour_slide_title_3);
                    slideCopy = getString(R.string.tour_slide_copy_3);
                    break;
                case 3:
                    slideTitle = getString(R.string.tour_slide_title_4);
                    slideCopy = getString(R.string.tour_slide_copy_4);
                    break;
            }
            return TourSlideFragment.newInstance(slideTitle, slideCopy);
        }

        @Override
        public int getCount() {
            // Five pages: four slides plus the trailing exit page.
            return 5;
        }
    }
}
