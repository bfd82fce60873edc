package com.ralmetec.dailycuriosity;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Random;

public class LoaderFragment extends Fragment implements Runnable {
    
    public static final String TAG = LoaderFragment.class.getSimpleName();
    
    private static final int START_DEALY = 2000;
    private static final int FACT_DEALY = 5000;
    private static final int ANIM_DURATION = 300;
    
    /**
     * Static, so the string array is loaded once and shared by every instance.
     */
    private static String[] mRandomFacts = null;
    
    private WeakReference<Activity> mActivityRef;    
    private TextView mFactView;
    
    private AnimationDrawable mLoadingAnimation;
    
    private boolean mShowFacts = true;
    private boolean mShowCopyright = true;
    
    private final Handler mHandler = new Handler();
    private final Object mLoadingLock = new Object();
    
	/**
	 * Both flags default to true when the arguments are missing.
	 */
	public static LoaderFragment newInstance(boolean showFacts, boolean showCopyright) { 
		LoaderFragment f = new LoaderFragment();
    
		// Supply initial state as arguments
		Bundle args = new Bundle();
		args.putBoolean("facts", showFacts);
		args.putBoolean("copyright", showCopyright);
		f.setArguments(args);
    
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(mActivityRef != null) {
			mActivityRef.clear();
			mActivityRef = null;
		}
		mActivityRef = new WeakReference<Activity>(getActivity());
		
		// Get initial state
		if (getArguments() != null) {
			mShowFacts = getArguments().getBoolean("facts", true);
			mShowCopyright = getArguments().getBoolean("copyright", true);
		}
		
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.loader_fragment, container, false);
		
		// Setup background animation
		ImageView im = (ImageView)v.findViewById(R.id.loader_animation);
    im.setBackgroundResource(R.drawable.load_animation);
    // The AnimationDrawable is only available after this view is created, so isLoading,
    // startLoading and stopLoading must not be called before onCreateView.
    mLoadingAnimation = (AnimationDrawable) im.getBackground();
    
    // Setup facts text
    mFactView = (TextView)v.findViewById(R.id.loader_fact);
    if (!mShowFacts) {
    	mFactView.setVisibility(View.GONE);
    }
    
    // Setup copyright text
    if (!mShowCopyright) {
    	v.findViewById(R.id.loader_copyright).setVisibility(View.GONE);
    }

    return v;
	}
	
  @Override
  public void onAttach(Activity activity) {
      super.onAttach(activity);
  }
    
	@Override
	public void onPause() {
		super.onPause();
		// Stopping here removes the pending fact task, so nothing keeps running while the fragment
		// is paused.
		stopLoading();
	}
	
	
    //
    // Loading control
    //

    public boolean isLoading() {
        // The same lock guards start, stop and the repost in run, so starting, stopping and
        // rescheduling never interleave.
        synchronized (mLoadingLock) {
          return mLoadingAnimation.isRunning();
        }
    }

    public void startLoading() {
        synchronized (mLoadingLock) {
            mLoadingAnimation.start();
            if(mShowFacts) {
              // The first fact cycle starts 2000 ms after loading begins, and only when facts are
              // shown.
              mHandler.postDelayed(this, START_DEALY);
            }
        }
    }

    public void stopLoading() {
        synchronized (mLoadingLock) {
            mLoadingAnimation.stop();
            mHandler.removeCallbacks(this);
        }
    }
	
	
	//
	// Helper methods
	//
	
	protected String getRandomFact() {
		// Returns null on any failure. An empty array makes nextInt(0) throw, which is swallowed
		// here, and run then shows an empty string.
		String factStr = null;
    try {
			if(mRandomFacts == null) {
				mRandomFacts = getResources().getStringArray(R.array.loader_facts);
			}
	    
			int factsLength = (mRandomFacts != null) ? mRandomFacts.length : 0;
			Random r = new Random();
			int position = r.nextInt(factsLength);
			factStr = mRandomFacts[position];
    } catch(Exception ex) {}
    return factStr;
	}


	/**
	 * Alternates between two states by reading the current alpha. When the view is visible, it
	 * fades out, moves to -20 and reruns after 2000 ms. When alpha is 0, it sets a new fact, fades
	 * in, moves to 20 and reruns after 5000 ms. Both delays are longer than the 300 ms animation,
	 * so getAlpha always reads a finished value.
	 */
	@Override
	public void run() {
		// Fade + slide current text out, then fade in with new text
		int delay;
		float newAlpha;
		float translateY;
		
		if(mFactView.getAlpha() == 0) {
			delay = FACT_DEALY;
			newAlpha = 1;
			translateY = 20;
			// Set fact text
        String fact = getRandomFact();
        mFactView.setText((fact != null) ? fact : "");
		} else {
			delay = START_DEALY;
			newAlpha = 0;
			translateY = -20;
		}
		
		mFactView.animate()
  		.alpha(newAlpha)
			.translationY(translateY)
  		.setDuration(ANIM_DURATION)
  		.setListener(null);
		
    synchronized (mLoadingLock) {
       // Reposting itself keeps the cycle going until stopLoading removes the callback.
       mHandler.postDelayed(this, delay);
    }
	}
}
