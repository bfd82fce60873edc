/*
 * Shows one meme's details: a video fragment, a summary fragment and an offline banner, over a
 * blurred background image. The meme, digest date and position come from the launching Intent.
 * onCreate builds the blurred background on a worker thread and hands the drawable back to the UI
 * thread, then sets up the fragments. A delayed mHandler task sizes the video frame for the
 * current orientation. Callbacks from the two fragments move the video, lock or unlock rotation
 * and report to EventLogger, and a connectivity receiver active between onResume and onPause
 * slides the offline banner in and out.
 */
package com.ralmetec.dailycuriosity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.DigestUtils;
import com.ralmetec.dailycuriosity.util.ImageUtils;
import com.ralmetec.dailycuriosity.util.ShareUtils;
import com.ralmetec.dailycuriosity.view.BlurDrawable;
import com.google.gson.Gson;

/**
 * Activity winch displays a meme and it's details
 *
 */
public class DetailsActivity extends FragmentActivity implements View.OnClickListener, 
		DetailSummaryFragment.OnSummaryClickedListener, DetailVideoFragment.OnPlayerStateChangedListener {
	
	//
	// Constants
	//
	
    public static final String TAG = DetailsActivity.class.getSimpleName();
	
	/**
	 * Multiplied by the real display width to get the base video frame height; see setVideoHeight.
	 */
	private static final float LETTER_BOX_RATIO = 0.56225F;
	/**
	 * Milliseconds to wait before resizing the video frame, both on first setup and after each
	 * configuration change.
	 */
	private static final int VIDEO_RESIZE_DELAY = 100;
	
	
	//
	// Members
	//
	
    private final Handler mHandler = new Handler();
    
	private Button mBackButton;
	private LinearLayout mRootLayout;

	/**
	 * Parsed once in onCreate and passed to every EventLogger call, so the handlers below expect
	 * it to be non-null.
	 */
	private CuriosityClient.Meme mDetailMeme;
	private String mDigestDate;
	private int mDigestPosition;
	
    /**
     * Found in the layout on first creation, or restored from the saved Bundle under the keys
     * written in onSaveInstanceState.
     */
    private DetailVideoFragment mVideoFragment;
    private DetailSummaryFragment mSummaryFragment;
    
    /**
     * Replaced with a new instance on every setupViews call; the receiver slides it up or down as
     * connectivity changes.
     */
    private OfflineAlertFragment mOfflineAlertFragment;
    private final ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
    	
	
	//
	// Overrides
	//
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.digest_detail_activity);
		
		mRootLayout = (LinearLayout)findViewById(R.id.detail_layout);
		
		// Decoding and blurring the bitmap happen off the UI thread, so only the final
		// setBackground is posted back with runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
                try {
                    Context context = getApplicationContext();
                    final String backgroundUri = DetailsActivity.this.getIntent().getStringExtra("backgroundUri");
                    
                    Bitmap bm = null;
                    Uri imageUri = null;            
                    
                    if (backgroundUri != null) {
                        // Load image stored on disk
                        imageUri = Uri.parse(backgroundUri);
                        // A "backgroundUri" extra wins over "backgroundData"; the file it names is
                        // deleted further down once it has been read.
                        bm = ImageUtils.getBitmapFromUri(context, imageUri);
                    }
                    else {
                        // Load image passed as Intent extra
                        byte[] bitmapData = DetailsActivity.this.getIntent().getByteArrayExtra("backgroundData");
                        // If neither extra is present, bitmapData is null and this line throws;
                        // the catch below only logs it, and the background stays unset.
                        bm = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                    }
                                        
                    // Setup blurred background drawable
                    if (bm != null) {
                        // A null bitmap skips the background entirely, but a temporary file named
                        // by the URI is still deleted below.
                        final BlurDrawable bd = new BlurDrawable(context, bm);                    
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            	mRootLayout.setBackground(bd);
                            }
                        });
                    }
                    
                    // Clean up temp file
                    if (imageUri != null) {
                        // Runs after decoding whether or not a drawable was made, so the file is
                        // read only once.
                        ImageUtils.deleteBitmapFromUri(context, imageUri);   
                    }
                    
                } catch (Exception e) {
                    Log.e(TAG, "onCreate", e);
                } 
			}
		}).start();
		
		// Makes the window fill the screen in both directions.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		
		// Get meme and other data from intent
		Intent intent = getIntent();
		mDigestDate = intent.getStringExtra("date");
		mDigestPosition = intent.getIntExtra("index", 0);
		Gson gson = DigestUtils.getsInstance(getApplicationContext()).getGson();
		// Uses the shared Gson from DigestUtils so the meme is parsed the same way it was written
		// into the "meme" extra.
		mDetailMeme = gson.fromJson(intent.getStringExtra("meme"), CuriosityClient.Meme.class);
		    
		setupViews(savedInstanceState);
		
        //
		// EventLogger Hooks
		//
		EventLogger.getInstance(getApplicationContext()).onDetailView(mDetailMeme, mDigestDate, mDigestPosition);
        // The "meme" extra is required here, because slug is read straight from the parsed object.
        EventLogger.getInstance(getApplicationContext()).trackScreen("detail/" + mDigestDate + "/" + mDetailMeme.slug);
	}
	
	
	/**
	 * Needs mRootLayout to be set and the layout inflated before it runs, since it looks up
	 * fragments and views by id.
	 */
	protected void setupViews(Bundle savedInstanceState) {
			    
	    mBackButton = (Button)findViewById(R.id.btn_detail_back);

	    
	    // Setup fragments
		if (savedInstanceState != null) {
		    // Restore fragments after orientation change			
			mVideoFragment = (DetailVideoFragment)getFragmentManager().getFragment(savedInstanceState, "mVideoFragment");
			// The two keys must match the ones passed to putFragment in onSaveInstanceState.
			mSummaryFragment = (DetailSummaryFragment)getFragmentManager().getFragment(savedInstanceState, "mSummaryFragment");
		} else {
		    // Get fragments the first time
	        mVideoFragment = (DetailVideoFragment)getFragmentManager().findFragmentById(R.id.detail_video_fragment);
	        // Retained fragments keep their state (such as video position) across recreation
	        // instead of being rebuilt.
	        mVideoFragment.setRetainInstance(true);
	        
	        mSummaryFragment = (DetailSummaryFragment)getFragmentManager().findFragmentById(R.id.detail_summary_fragment);
	        mSummaryFragment.setRetainInstance(true);
		}		
		
		// Uses the support fragment manager, while the video and summary fragments use the
		// platform one.
		mOfflineAlertFragment = OfflineAlertFragment.newInstance();
		getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.offline_alert_fragment_container, mOfflineAlertFragment)
            .commit();
 

	    // Delay the setup of the video frame until the Activity is fully ready
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first sizing always assumes portrait; a later onConfigurationChanged cancels
                // this task and reposts with the real orientation.
                setVideoHeight(Configuration.ORIENTATION_PORTRAIT);
            }
        }, VIDEO_RESIZE_DELAY);
	}
	
	
	/**
	 * Sets the video fragment's height to display width times LETTER_BOX_RATIO, plus an action-bar
	 * dimension that depends on orientation. For example, a width of 1080 gives (int)(1080 ×
	 * 0.56225) = 607, and the compound += then truncates the added float dimension back to int.
	 * Portrait also shows the summary fragment and the first child of mRootLayout; landscape hides
	 * both.
	 */
	protected void setVideoHeight(int orientation) {	    
		// Get real display size
		Point displaySize = new Point();
		getWindowManager().getDefaultDisplay().getRealSize(displaySize);
		
		// Size parent so it contains video at the correct ratio
		View rootView = mVideoFragment.getView();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rootView.getLayoutParams();
		
		// Default video frame height
		int videoFrameHeight = (int)(displaySize.x * LETTER_BOX_RATIO);
		int videoContainerVisibility = View.GONE;
		// Relies on the layout order: the first child of the root layout is the container shown
		// only in portrait.
		LinearLayout videoContainer = (LinearLayout)mRootLayout.getChildAt(0);
		
		FragmentManager fm = getFragmentManager();

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// If in portrait, account for height of action bar below video
			videoFrameHeight += getResources().getDimension(R.dimen.digest_detail_video_actions_height_portrait);

            videoContainerVisibility = View.VISIBLE;
			Fragment showFragment = mSummaryFragment;
			// Allows state loss because this runs from a delayed handler task, which can fire
			// after the instance state has been saved.
			fm.beginTransaction().show(showFragment).commitAllowingStateLoss();
		} else {
			// In landscape, account for height of the landscape video actions
			videoFrameHeight += getResources().getDimension(R.dimen.digest_detail_video_actions_height_landscape);
			
            videoContainerVisibility = View.GONE;
			Fragment hideFragment = mSummaryFragment;
			fm.beginTransaction().hide(hideFragment).commitAllowingStateLoss();
		}
		
		// The height is applied only after the fragment transaction is queued; the visibility
		// change follows.
		lp.height = videoFrameHeight;
		rootView.setLayoutParams(lp);
		videoContainer.setVisibility(videoContainerVisibility);
	}

	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();			
        // Must stay paired with unregisterReceiver in onPause; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	@Override
	public void onPause() {
		super.onPause();
        unregisterReceiver(mConnectivityReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final int orientation = newConfig.orientation;
		// Clears every pending task, including the initial portrait sizing, so only the latest
		// orientation is applied after rapid rotations.
		mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setVideoHeight(orientation);
                EventLogger.getInstance(getApplicationContext()).onDetailRotate(
						mDetailMeme,
                        mDigestDate, 
                        mDigestPosition, 
                        orientation, 
                        0);
            }
        }, VIDEO_RESIZE_DELAY);
	}
	
	@Override
	public void onBackPressed() {		
		// Logs with source "back", while the on-screen button logs "button" in onClick.
		super.onBackPressed();
		
		//
		// EventLogger Hooks
		//
		EventLogger.getInstance(getApplicationContext()).onDetailGoBack(
				mDetailMeme, 
				mDigestDate, 
				"back", 
				mDigestPosition, 
				0);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);		
		// Saves references to both fragments so setupViews can restore them, instead of looking
		// them up in the layout again.
		getFragmentManager().putFragment(outState, "mVideoFragment", mVideoFragment);
		getFragmentManager().putFragment(outState, "mSummaryFragment", mSummaryFragment);
	}
	
	
	//
	// Button listener
	//
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_detail_back:					
				//
				// EventLogger Hooks
				//
				EventLogger.getInstance(getApplicationContext()).onDetailGoBack(
						mDetailMeme, 
						mDigestDate, 
						"button", 
						mDigestPosition, 
						0);
				finish();
				break;
		}
	}
	
	
	//
	// FactClickedListener
	//
	@Override
	public void onSummaryFactClick(CuriosityClient.Fact fact, int factIndex) {
		// Tapping a fact in the summary seeks the video to that fact's start time.
		mVideoFragment.goToTime(fact.start);
		
		// Log
		EventLogger.getInstance(getApplicationContext()).onFactClick(mDetailMeme, mDigestDate, factIndex);
	}
	
	@Override
	public void onSummaryWikiClick() {
		mVideoFragment.pause();
		
		// Log
		EventLogger.getInstance(getApplicationContext()).onWikiClick(mDetailMeme, mDigestDate, mDigestPosition);
	}
	
	@Override
	public void onSummaryReferenceClick(int referenceIndex) {
		mVideoFragment.pause();
		
		// Log
		EventLogger.getInstance(getApplicationContext()).onReferenceClick(
				mDetailMeme, 
				mDigestDate, 
				mDigestPosition, 
				referenceIndex);
	}
    
	
	//
	// PlayerStateChangedListener
	//
	
	@Override
	public void onPlayerVideoStart() {
		EventLogger.getInstance(getApplicationContext()).onMediaStart(mDetailMeme, mDigestDate, mDigestPosition);
	}

	/**
	 * Playing unlocks sensor-based rotation; pausing or ending the video locks the screen back to
	 * portrait, so landscape is only reachable while playing.
	 */
	@Override
	public void onPlayerVideoPlay() {
        // Enable on-screen rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		EventLogger.getInstance(getApplicationContext()).onMediaPlay(mDetailMeme, mDigestDate, mDigestPosition);
	}

	@Override
	public void onPlayerVideoPause() {
	    // Disable on-screen rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		EventLogger.getInstance(getApplicationContext()).onMediaPause(mDetailMeme, mDigestDate, mDigestPosition);
	}

	@Override
	public void onPlayerVideoEnd() {
	    // Disable on-screen rotation
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		EventLogger.getInstance(getApplicationContext()).onMediaEnd(mDetailMeme, mDigestDate, mDigestPosition);
	}

	@Override
	public void onPlayerVideoShare() {
	    Intent intent = getIntent();
	    Context context = getApplicationContext();
		
		// Sharing is only offered when online; the share path has the same "detail/date/slug" form
		// used by trackScreen in onCreate.
		boolean isConnected = NetworkUtils.isNetworkAvailable(context);
		if(isConnected) {
		    ShareUtils.showShareChooser(getSupportFragmentManager(),
		    		DigestUtils.toShareContent(mDetailMeme),
		    		null,
		    		Session.get().getUser(), 
		    		"detail/" + mDigestDate + "/" + mDetailMeme.slug,
		    		"detail", 
		    		mDigestPosition);
			
			EventLogger.getInstance(context).onDetailShare(mDetailMeme, mDigestDate, mDigestPosition);
		} 
		else {
			// Notify user that share is not possible offline
			Toast toast = Toast.makeText(context, R.string.not_allowed_while_offline, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	@Override
	public void onPlayerKeyFactStarted(final int factIndex) {
        // The summary rows are views, so the update is posted to the UI thread; runOnUiThread runs
        // it at once when already on that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSummaryFragment.activateKeyFactRow(factIndex);
            }
        });
	}
	
	@Override
	public void onPlayerKeyFactEnded(final int factIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSummaryFragment.deactivateKeyFactRow(factIndex);
            }
        });
	}
	
    //
    // Broadcast Receiver
    //
    private class ConnectivityReceiver extends BroadcastReceiver {
        /**
         * Active only between onResume and onPause. On each connectivity broadcast it checks the
         * network again instead of reading the Intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Show/hide offline message as appropriate
            View view = findViewById(R.id.offline_alert_fragment_container);
            boolean isConnected = NetworkUtils.isNetworkAvailable(getApplicationContext());
            if (isConnected) {
                mOfflineAlertFragment.slideDown();
            } 
            else {
                // Brings the banner container above its siblings before sliding it in, so it is
                // drawn over the other content.
                view.bringToFront();
                mOfflineAlertFragment.slideUp();
            }
        }
    }
}
