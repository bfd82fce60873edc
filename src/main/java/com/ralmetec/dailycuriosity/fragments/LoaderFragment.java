package com.ralmetec.dailycuriosity.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.view.SpriteImageView;

import java.lang.ref.WeakReference;
import java.util.Random;

public class LoaderFragment extends Fragment implements Runnable {
    public static final String TAG = LoaderFragment.class.getSimpleName();

    /**
     * Static, so the string array is loaded once on first use and then shared by every instance of
     * this fragment.
     */
    private static String[] facts;

    private final Handler handler = new Handler();
    private final Object lock = new Object();
    private boolean showFacts = false;
    private boolean showCopyright = true;
    /**
     * The sprite task reads this flag before posting itself again; the fact task does not read it
     * and stops only when its callbacks are removed.
     */
    private volatile boolean running = false;

    private WeakReference<Activity> activity;
    private ViewGroup container;
    private SpriteImageView animationView;
    private TextView factView;

    /**
     * The flags go into the arguments Bundle rather than fields so that they survive the fragment
     * being recreated; onCreateView copies them back.
     */
    public static LoaderFragment newInstance(boolean showFacts,
                                             boolean showCopyright) {
        LoaderFragment f = new LoaderFragment();
        Bundle args = new Bundle();
        args.putBoolean("showFacts", showFacts);
        args.putBoolean("showCopyright", showCopyright);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (activity != null) {
            activity.clear();
            activity = null;
        }
        // Any earlier reference is cleared first, so only the activity current at this onCreate is
        // held, and it is held weakly.
        activity = new WeakReference<>(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle state) {
        // Inflating with a null root ignores the container argument, so the root's layout params
        // are not applied; the field keeps this root for bringToFront.
        this.container = (ViewGroup)inflater.inflate(R.layout.loader_fragment, null, false);

        animationView = (SpriteImageView)this.container.findViewById(R.id.loader_animation);
        // If each 50 ms post advances one of these 74 steps, one pass through the sprite takes
        // about 3.7 s before reset starts it again.
        animationView.setTotalSteps(74);
        factView = (TextView)this.container.findViewById(R.id.loader_fact);
        Bundle args = getArguments();
        if (args != null) {
            showFacts = args.getBoolean("showFacts");
            showCopyright = args.getBoolean("showCopyright");
        }
        if (!showFacts) {
            factView.setVisibility(View.GONE);
        }
        if (!showCopyright) {
            this.container.findViewById(R.id.loader_copyright).setVisibility(View.GONE);
        }
        return this.container;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAnimation();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public boolean isAnimating() {
        synchronized (lock) {
            return running;
        }
    }

    /**
     * Needs onCreateView to have run, since container is used here. The sprite starts at once and
     * the first fact change comes after 2 s. Each call posts another copy of each task;
     * stopAnimation removes every copy.
     */
    public void startAnimation() {
        synchronized (lock) {
            running = true;
            container.bringToFront();
            handler.post(animationTask);
            if (showFacts) {
                handler.postDelayed(this, 2000);
            }
        }
    }

    /**
     * Both tasks are removed before running is cleared; a sprite step already executing still sees
     * the flag and skips its repost.
     */
    public void stopAnimation() {
        synchronized (lock) {
            handler.removeCallbacks(this);
            handler.removeCallbacks(animationTask);
            running = false;
        }
    }

    private String randomFact() {
        try {
            if (facts == null) {
                facts = getResources().getStringArray(R.array.loader_facts);
            }
            // An empty array makes nextInt(0) throw; the catch logs that and returns null, which
            // run turns into empty text.
            int len = facts.length;
            Random random = new Random();
            return facts[random.nextInt(len)];
        } catch (Exception exc) {
            Log.e(TAG, "getRandomFact", exc);
            return null;
        }
    }

    @Override
    public void run() {
        // Alpha 0 means hidden: pick a new fact and fade it in while sliding to +20, then stay 5
        // s. Otherwise fade out to -20 and wait 2 s, so each fact takes a 7 s cycle.
        float alpha = factView.getAlpha();
        int interval;
        float translation;
        if (alpha == 0) {
            interval = 5000;
            alpha = 1.0F;
            translation = 20.0F;
            String fact = randomFact();
            factView.setText(fact == null ? "" : fact);
        } else {
            interval = 2000;
            alpha = 0.0F;
            translation = -20.0F;
        }
        factView.animate()
                .alpha(alpha)
                .translationY(translation)
                .setDuration(300L)
                .setListener(null);

        synchronized (lock) {
            // Reposts without checking running, so this loop ends only through removeCallbacks in
            // stopAnimation.
            handler.postDelayed(this, interval);
        }
    }

    private final Runnable animationTask = new Runnable() {
        @Override
        public void run() {
            // Advances the sprite one step, or resets it when no step is left, so the animation
            // loops.
            if (animationView.hasNextStep()) {
                animationView.nextStep();
            } else {
                animationView.reset();
            }
            synchronized (lock) {
                if (running) {
                    handler.postDelayed(this, 50);
                }
            }
        }
    };
}
