/*
 * Runs the daily digest screen: a full-screen ViewPager of dated pages, a custom action bar with a
 * countdown to the next digest and the current page title, a navigation drawer, an offline banner
 * and a one-time tutorial overlay. onCreate sets mFirstDigestDate to today and builds the views.
 * onResume restores the page and starts a one-second countdown; when it runs out, today's date
 * goes through onDateChanged, which re-dates the pages and moves the selection. The pager adapter
 * works out each page's date from mFirstDigestDate and the page's distance from the today index,
 * so every page and title depends on that field. The timer and connectivity receiver exist only
 * between onResume and onPause.
 */
package com.ralmetec.dailycuriosity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.auth.AuthActivity;
import com.ralmetec.dailycuriosity.digest.BeginCardFragment;
import com.ralmetec.dailycuriosity.digest.CountdownFragment;
import com.ralmetec.dailycuriosity.digest.DigestFragment;
import com.ralmetec.dailycuriosity.messaging.DailyDigestNotificationManager;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.notifications.NotificationPermissionActivity;
import com.ralmetec.dailycuriosity.notifications.NotificationSettingsActivity;
import com.ralmetec.dailycuriosity.util.BitmapCache;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.DigestUtils;
import com.ralmetec.dailycuriosity.util.PreferenceUtils;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterCore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DigestsActivity extends FragmentActivity
	implements View.OnClickListener,
		BeginCardFragment.OnBeginCardListener,
		CountdownFragment.OnCounterFlipListener,
		DatePickerFragment.OnAdminDigestDateChangedListener {

	public static final String TAG = DigestsActivity.class.getSimpleName();

	/**
	 * Drawer row positions in R.array.digests_nav_array. Positions with no constant, such as 2 and
	 * 9, and NAV_ITEM_VERSION have no case in DrawerItemClickListener, so clicking them does
	 * nothing.
	 */
	public static final int NAV_ITEM_TOUR = 0;
	public static final int NAV_ITEM_TODAY = 1;
	public static final int NAV_ITEM_MOREON = 3;
	public static final int NAV_ITEM_NOTIFICATIONS = 4;
	public static final int NAV_ITEM_ACCOUNT = 5;
	public static final int NAV_ITEM_REVIEW = 6;
	public static final int NAV_ITEM_SHARE = 7;
	public static final int NAV_ITEM_LOGOUT = 8;
	public static final int NAV_ITEM_TERMS = 10;
	public static final int NAV_ITEM_PRIVACY = 11;
	public static final int NAV_ITEM_VERSION = 12;
	public static final int NAV_ITEM_CHANGE_DATE = 13;

	/**
	 * Number of pages the ViewPager keeps alive on each side of the visible one. Devices flagged
	 * by AppConfig.lowMemoryDevice use the smaller limit.
	 */
	private static final int OFFSCREEN_PAGE_LIMIT = 4;
	private static final int OFFSCREEN_PAGE_LIMIT_LOW = 2;

	protected ViewPager mViewPager;
	protected DigestCollectionPagerAdapter mDigestCollectionPagerAdapter;
	protected ViewGroup mActionBarLayout;
	protected DigestCountDownTimer mCountDownTimer;
	protected View mActionBarButton;
	protected DrawerLayout mDrawerLayout;
	protected ListView mDrawerList;
	/**
	 * Last selected pager position. The page-change listener, saved state and onResume write or
	 * read it.
	 */
	protected volatile int mCurrentItem = 0;

	/**
	 * Date shown on the today page. The adapter derives every other page date from it, so changing
	 * it and then calling notifyDataSetChanged re-dates the whole pager.
	 */
	protected Date mFirstDigestDate;
	/**
	 * Day after the date the countdown was last started for. startCountDownTimer compares it with
	 * the new date to decide whether the pages must shift.
	 */
	protected Date mNextDigestDate;

	private ActionBarDrawerToggle mDrawerToggle;
	private final ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
	private final DrawerItemClickListener mDrawerItemClickListener = new DrawerItemClickListener();

	protected OfflineAlertFragment mOfflineAlertFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View rootView = getLayoutInflater().inflate(R.layout.digests_activity, null);
		setContentView(rootView);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Both dates are reset on every create; only the pager position survives through
		// savedInstanceState.
		mCurrentItem = 0;

		mFirstDigestDate = DateUtils.getToday();
		mNextDigestDate = DateUtils.getTomorrow();

		if (savedInstanceState != null) {
			mCurrentItem = savedInstanceState.getInt("currentItem", 0);
		}

		// The "fromNotification" extra only adds a log event and does not change which page opens.
		if(getIntent().getBooleanExtra("fromNotification", false)) {
			EventLogger.getInstance(getApplicationContext()).onLaunchWithLocalNotification();
		}

		setupViews();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Position 0 is the begin card, so a saved 0 is not reapplied and the today index set in
		// setupViews stays selected.
		if(mCurrentItem != 0) {
			mViewPager.setCurrentItem(mCurrentItem);
		}
		startCountDownTimer(mFirstDigestDate, false);

		// Registered here and unregistered in onPause, so the offline banner reacts only while the
		// screen is in the foreground.
		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		stopCountDownTimer();

		unregisterReceiver(mConnectivityReceiver);
	}

	@Override
	public void onTrimMemory(int level) {
		Context appContext = this.getApplicationContext();
		// Only these three trim levels free memory; any other level is ignored.
		switch(level) {
			case TRIM_MEMORY_COMPLETE:
			case TRIM_MEMORY_MODERATE:
			case TRIM_MEMORY_RUNNING_CRITICAL:

				// make sure we get rid of our activity references
				DigestUtils.getsInstance(appContext).clear();

				// clear the shared image cache
				BitmapCache.getInstance(appContext).clearMemoryCache();
				break;
		}
	}

	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Reads the live pager position rather than mCurrentItem; onRestoreInstanceState and
		// onCreate both read the value back under the same key.
		savedInstanceState.putInt("currentItem", mViewPager.getCurrentItem());
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCurrentItem = savedInstanceState.getInt("currentItem");
	}

	/**
	 * Posts the page change to run 250 ms later on the UI thread, so it happens after the caller
	 * returns, for example after a drawer close has started. The drawer handlers and
	 * resetCurrentItem use it.
	 */
	private void setCurrentDigestItem(final int page, final boolean animate) {
		mViewPager.postDelayed(new Runnable() {
			public void run() {
				mViewPager.setCurrentItem(page, animate);
			}
		}, 250);
	}

	protected void setupViews() {
		mActionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar, null);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(mActionBarLayout, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// A fully transparent background lets the pager show through the custom action bar.
		actionBar.setBackgroundDrawable(new ColorDrawable(0x00000000));

		mActionBarLayout.findViewById(R.id.action_bar_next_in).setOnClickListener(this);
		mActionBarButton = findViewById(R.id.action_bar_stack_btn);

		Context ctx = getApplicationContext();
		mDigestCollectionPagerAdapter = new DigestCollectionPagerAdapter(ctx, getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.digests_pager);

		mViewPager.setAdapter(mDigestCollectionPagerAdapter);
		// Opens on today's digest, index PAGE_COUNT - 2, not on the begin card at index 0.
		mViewPager.setCurrentItem(mDigestCollectionPagerAdapter.getTodayDigestIndex());

		mViewPager.setOffscreenPageLimit(AppConfig.lowMemoryDevice ? OFFSCREEN_PAGE_LIMIT_LOW : OFFSCREEN_PAGE_LIMIT);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				mCurrentItem = position;

				// The returned title is discarded; the call is made because getPageTitle writes
				// the title into the action bar.
				mDigestCollectionPagerAdapter.getPageTitle(position);
			}
		});

		// The banner is added here but only slides in or out when ConnectivityReceiver gets a
		// broadcast.
		mOfflineAlertFragment = OfflineAlertFragment.newInstance();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.offline_alert_fragment_container, mOfflineAlertFragment)
				.commit();

		// Order matters: setupNav needs the session user to decide whether the admin date row is
		// shown, and the tutorial overlay is set up last.
		setupNav();

		setupNotificationPermission();

		setupTutorial();
	}

	protected void setupNav() {

		mDrawerLayout = (DrawerLayout) findViewById(R.id.digests_layout);
		mDrawerList = (ListView) findViewById(R.id.digests_left_drawer);

		String[] navItems = getResources().getStringArray(R.array.digests_nav_array);
		int len = navItems.length;

		// the last item (change date) is only for admins
		if (Session.get().getUser() == null || !Session.get().getUser().isAdmin()) {
			len--;
		}

		// For a list of n titles, non-admins get the first n - 1, so NAV_ITEM_CHANGE_DATE can only
		// be clicked when it is present.
		mDrawerList.setAdapter(new DrawerItemAdapter(this, Arrays.copyOfRange(navItems, 0, len)));

		mDrawerList.setOnItemClickListener(mDrawerItemClickListener);

		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				R.drawable.ic_nav,
				R.string.app_name,
				R.string.app_name
		) {
			public final int ANIM_DURATION = 200;

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				super.onDrawerSlide(drawerView, slideOffset);

				// Turns the stack button with the drawer: closed (offset 0) is 0 degrees, half
				// open is -45, fully open is -90.
				mActionBarButton.setRotation(0 - 90 * slideOffset);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);

				EventLogger.getInstance(getApplicationContext()).onNavOpen();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);

				EventLogger.getInstance(getApplicationContext()).onNavClose();
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	protected void setupNotificationPermission() {
		Context ctx = getApplicationContext();
		boolean shown = PreferenceUtils.getNotificationPermissionShown(ctx);

		if (!shown) {
			Intent intent = new Intent(this, NotificationPermissionActivity.class);
			startActivity(intent);
		}
	}

	protected void setupTutorial() {
		Context ctx = getApplicationContext();
		boolean shown = PreferenceUtils.getTutorialShown(ctx);
		if (!shown) {
			// The overlay takes clicks until dismissed. The first tap fades it to alpha 0 over 300
			// ms, then hides it, detaches the listener and stores the flag so it never appears
			// again.
			final View overlay = findViewById(R.id.digests_tutorial_overlay);
			overlay.setVisibility(View.VISIBLE);

			overlay.setClickable(true);
			overlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					overlay.animate().setDuration(300).alpha(0).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							overlay.setClickable(false);
							overlay.setVisibility(View.GONE);
							overlay.setOnClickListener(null);
							PreferenceUtils.setTutorialShown(getApplicationContext(), true);
						}
					});
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_bar_stack_btn:
				// Toggles the drawer. Nothing in this file registers this activity as the stack
				// button's click listener, so this branch runs only if the layout or other code
				// wires it up.
				if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
					mDrawerLayout.closeDrawer(mDrawerList);
				} else {
					mDrawerLayout.openDrawer(mDrawerList);
				}
				break;
			case R.id.action_bar_next_in:
				// On low-end configs (AppConfig.lowMemoryDevice) page changes are not animated, here and in
				// onGoToTodayDigest.
				setCurrentDigestItem(mDigestCollectionPagerAdapter.getFutureCardIndex(), !AppConfig.lowMemoryDevice);
				break;
		}
	}

	// OnBeginCardListener
	@Override
	public void onGoToTodayDigest() {
		setCurrentDigestItem(mDigestCollectionPagerAdapter.getTodayDigestIndex(), !AppConfig.lowMemoryDevice);
	}

	// OnCounterFlipListener
	@Override
	public void onCounterFlip() {
		// Runs when the countdown reaches zero: today's date is passed in as if an admin had
		// picked it, with a forced reset.
		onDateChanged(DateUtils.getToday());
	}

	// OnAdminDigestDateChangedListener
	@Override
	public void onDateChanged(Date newDate) {
		mFirstDigestDate = newDate;
		startCountDownTimer(newDate, true);
	}

	/**
	 * Cancels any running timer first, so only one DigestCountDownTimer ever updates the action
	 * bar. A null date means today.
	 */
	protected void startCountDownTimer(Date currentDate, boolean resetCurrentItem) {
		stopCountDownTimer();

		if (currentDate == null) {
			currentDate = DateUtils.getToday();
		}

		// Example: on resume mFirstDigestDate is today and mNextDigestDate is tomorrow, so the
		// interval is one day and nothing shifts. After the countdown ends, the new today equals
		// the old tomorrow, so the interval is 0 and the pages are re-dated.
		long currentIntervalMs = mNextDigestDate.getTime() - currentDate.getTime();

		if (resetCurrentItem || currentIntervalMs <= 0) {
			mFirstDigestDate = currentDate;

			// number of whole days between the two dates
			int multiplier = (int) Math.ceil(currentIntervalMs / 86400000L);
			mDigestCollectionPagerAdapter.resetCurrentItem(multiplier);
		}

		// This moves forward even when no reset happened, so the next comparison is against the
		// day after the date passed in here.
		mNextDigestDate = DateUtils.getNextDay(currentDate);

		long countdownIntervalMs = 1000;

		// The countdown always runs to tomorrow by the wall clock, whatever date was passed in.
		// For example, at 22:30 it runs 1.5 hours with a tick each second.
		long future = DateUtils.getTomorrow().getTime() - System.currentTimeMillis();

		mCountDownTimer = new DigestCountDownTimer(future, countdownIntervalMs);
		mCountDownTimer.start();
	}

	protected void stopCountDownTimer() {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
			mCountDownTimer = null;
		}
	}

	/**
	 * The number and unit string resource go into two separate TextViews in the custom action bar.
	 */
	protected void editActionBar(String number, int unit) {
		String unitString = getString(unit);

		TextView et = (TextView) mActionBarLayout.findViewById(R.id.action_bar_next_in_time);
		et.setText(number);

		TextView nextInUnit = (TextView) mActionBarLayout.findViewById(R.id.action_bar_next_in_unit);
		nextInUnit.setText(unitString);
	}

	private class DigestCountDownTimer extends CountDownTimer {

		public DigestCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			String number;
			int unit;
			int hours = (int) TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
			if (hours > 0) {
				number = "" + hours;
				unit = R.string.action_bar_next_in_hours;
			} else {
				int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
				if (minutes > 0) {
					number = "" + minutes;
					unit = R.string.action_bar_next_in_minutes;
				} else {
					int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
					number = "" + seconds;
					unit = R.string.action_bar_next_in_seconds;
				}
			}
			editActionBar(number, unit);
		}

		@Override
		public void onFinish() {
			// Starting the next day's countdown happens inside onCounterFlip through
			// startCountDownTimer, which replaces this timer.
			onCounterFlip();
		}
	}

	/**
	 * Pages are laid out as index 0 for the begin card, indexes 1 to MAX_DIGEST_DAYS for digests
	 * ending with today at PAGE_COUNT - 2, and the countdown card last. A page's offset in days
	 * from mFirstDigestDate is its index minus the today index; index 0 has offset
	 * -MAX_DIGEST_DAYS.
	 */
	public class DigestCollectionPagerAdapter extends FragmentStatePagerAdapter {
		public final int BEGIN_CARD_INDEX = 0;
		public final int PAGE_COUNT = AppConfig.MAX_DIGEST_DAYS + 2;
		public final int FUTURE_CARD_INDEX = PAGE_COUNT - 1;
		public final int TODAY_CARD_INDEX = PAGE_COUNT - 2;

		private final DateFormat mDayOfWeekFormat = new SimpleDateFormat("EEEE, MMM d");
		private Context mContext;

		public DigestCollectionPagerAdapter(Context context, FragmentManager fm) {
			super(fm);
			mContext = context;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged rebuild every page, so each page gets its
			// date again from the new mFirstDigestDate.
			return POSITION_NONE;
		}

		@Override
		public Fragment getItem(int i) {
			// With MAX_DIGEST_DAYS of 7, the today index is 7, page 5 has offset -2 and is two
			// days before mFirstDigestDate, and page 8 has offset +1.
			int offset = -(getTodayDigestIndex() - i);
			String formatted = DateUtils.getDefaultDateFormat().format(DateUtils.getDateOffset(mFirstDigestDate, offset));
			Fragment f;

			if (i == getFutureCardIndex()) {
				f = CountdownFragment.newInstance();
			} else if (i == getBeginDigestIndex()) {
				f = BeginCardFragment.newInstance(formatted);
			} else {
				// Only the digest page for mFirstDigestDate itself reports to the notification
				// manager; it reports each time that page is built.
				if (offset == 0) {
					DailyDigestNotificationManager.getInstance(mContext).onTodayLoaded();
				}

				f = DigestFragment.newInstance(formatted);
			}

			return f;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}

		public int getFutureCardIndex() {
			return FUTURE_CARD_INDEX;
		}

		public int getTodayDigestIndex() {
			return TODAY_CARD_INDEX;
		}

		public int getBeginDigestIndex() {
			return BEGIN_CARD_INDEX;
		}

		@Override
		public CharSequence getPageTitle(int i) {
			String pageTitle;

			int offset = -(getTodayDigestIndex() - i);

			// Offsets -1, 0 and 1 get fixed labels. Offset -MAX_DIGEST_DAYS, the begin card, gets
			// its own label, and any other offset shows its weekday and date from
			// mFirstDigestDate.
			switch (offset) {
				case -1:
					pageTitle = getString(R.string.digest_yesterday);
					break;

				case 0:
					pageTitle = getString(R.string.digest_today);
					break;

				case 1:
					pageTitle = getString(R.string.digest_tomorrow);
					break;

				default:
					if (offset == -AppConfig.MAX_DIGEST_DAYS) {
						pageTitle = getString(R.string.never_stop_learning);
					} else {
						Date date = DateUtils.getDateOffset(mFirstDigestDate, offset);
						pageTitle = mDayOfWeekFormat.format(date);
					}
					break;
			}

			// Side effect: every call overwrites the action bar title, not just the one from
			// onPageSelected.
			TextView et = (TextView) mActionBarLayout.findViewById(R.id.action_bar_title);
			et.setText(pageTitle);

			return pageTitle;
		}

		/**
		 * multiplier is the day count from startCountDownTimer. The begin card (0) and the
		 * countdown card are never moved.
		 */
		public void resetCurrentItem(int multiplier) {
			notifyDataSetChanged();

			int currentItem = mViewPager.getCurrentItem();
			int futureCardIndex = getFutureCardIndex();
			boolean shouldShift = currentItem < futureCardIndex && currentItem > 0;

			if (shouldShift) {
				// The selection keeps pointing at the same date after re-dating. With multiplier 0
				// (a normal day change), page 7 moves to 6; with multiplier 4, page 3 moves to 6.
				// Results are clamped to between 0 and the countdown card.
				int newCurrentItem = currentItem - 1 + multiplier;
				if (newCurrentItem < 0) {
					newCurrentItem = 0;
				} else if (newCurrentItem > futureCardIndex) {
					newCurrentItem = futureCardIndex;
				}

				setCurrentDigestItem(newCurrentItem, false);
			}
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {

			// position is the row index in the shown list and is matched against the NAV_ITEM
			// constants.
			switch (position) {
				case NAV_ITEM_TODAY:
					onGoToTodayDigest();
					mDrawerLayout.closeDrawer(mDrawerList);
					break;

				case NAV_ITEM_MOREON:
					// The click is logged with today's date, not the date on the current page.
					EventLogger.getInstance(getApplicationContext()).onWebsiteClick(DateUtils.getDefaultDateFormat().format(DateUtils.getToday()), "seemore");
					Intent innerIntent = new Intent(DigestsActivity.this, InternalWebViewActivity.class);
					innerIntent.putExtra("url", "https://m.dailydigest.example");
					startActivity(innerIntent);
					mDrawerLayout.closeDrawer(mDrawerList);
					break;

				case NAV_ITEM_NOTIFICATIONS:
					EventLogger.getInstance(getApplicationContext()).onNotificationSettingsClick();
					Intent notifyIntent = new Intent(DigestsActivity.this, NotificationSettingsActivity.class);
					startActivity(notifyIntent);
					mDrawerLayout.closeDrawer(mDrawerList);
					break;

				case NAV_ITEM_ACCOUNT:
					EventLogger.getInstance(getApplicationContext()).onSettingsClick();
					Intent settingsIntent = new Intent(DigestsActivity.this, InternalWebViewActivity.class);
					settingsIntent.putExtra("url", "https://m.dailydigest.example/user/settings");
					startActivity(settingsIntent);
					break;

				case NAV_ITEM_PRIVACY:
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://m.dailydigest.example/privacy")));
					mDrawerLayout.closeDrawer(mDrawerList);
					break;

				case NAV_ITEM_TERMS:
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("https://m.dailydigest.example/terms")));
					mDrawerLayout.closeDrawer(mDrawerList);
					break;

				case NAV_ITEM_CHANGE_DATE:
					DatePickerFragment mDatePick = DatePickerFragment.newInstance();
					// The picker goes through the platform fragment manager, not the support one
					// used for the pages; when it reports a date, onDateChanged re-dates the
					// pager.
					getFragmentManager().beginTransaction()
							.add(mDatePick, "datePicker")
							.commit();
					mDrawerLayout.closeDrawer(mDrawerList);
					break;

				case NAV_ITEM_SHARE:
					String shareBodyText = getString(R.string.share_app_copy)
							+ "https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dandroidapp%26utm_medium%3Dapp%26utm_campaign%3Dmenushare\n";
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.share_chooser)));
					EventLogger.getInstance(getApplicationContext()).onAppShareIntent("other");
					mDrawerLayout.closeDrawer(mDrawerList);
					break;

				case NAV_ITEM_TOUR:
					Intent intent = new Intent(DigestsActivity.this, TourActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					mDrawerLayout.closeDrawer(mDrawerList);
					break;

				case NAV_ITEM_LOGOUT:
					// Swiping is turned off while the logout request runs, and the local session
					// is cleared whether the server call succeeds or fails.
					mViewPager.setEnabled(false);
					CuriosityClient.getAuthService().logout(new Callback<UserApi>() {
						@Override
						public void success(UserApi user, Response response) {
							clearSession();
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							clearSession();
						}

						private void clearSession() {
							// Any RuntimeException while clearing local, Facebook or Twitter
							// sessions is printed and swallowed, so the user always reaches the
							// auth screen.
							try {
								Session.get().clear();
								PreferenceUtils.clearSession(getApplicationContext());

								if (AccessToken.getCurrentAccessToken() != null) {
									LoginManager.getInstance().logOut();
								}

								if (Twitter.getSessionManager().getActiveSession() != null) {
									Twitter.getSessionManager().clearActiveSession();
									TwitterCore.getInstance().logOut();
								}
							} catch (RuntimeException e) {
								e.printStackTrace();
							}

							Intent intent = new Intent(DigestsActivity.this, AuthActivity.class);
							// The auth screen starts as a fresh task and this activity finishes,
							// so Back cannot return to the digests.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
							finish();
						}
					});
					break;

				case NAV_ITEM_REVIEW:
					// Opens the store listing through the market: scheme with a referrer naming
					// the menu rate entry.
					Intent mRateApp = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName() + "&referrer=utm_source%3Dandroidapp%26utm_medium%3Dapp%26utm_campaign%3Dmenurate"));
					startActivity(mRateApp);
					mDrawerLayout.closeDrawer(mDrawerList);
					EventLogger.getInstance(getApplicationContext()).onAppReviewClick();
					break;
			}
		}
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			View v = findViewById(R.id.offline_alert_fragment_container);

			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				mOfflineAlertFragment.slideDown();
			} else {
				// Puts the banner container above the pager before it slides up, so it is drawn on
				// top.
				v.bringToFront();
				mOfflineAlertFragment.slideUp();

				// The offline event records the date shown on the today page, which an admin may
				// have changed.
				String date = DateUtils.getDefaultDateFormat().format(mFirstDigestDate);
				EventLogger.getInstance(context).onDigestOffline(date);
			}
		}
	}

	public class DrawerItemAdapter extends ArrayAdapter<String> {
		/**
		 * Array entries equal to these markers become special rows: "X" is an empty spacer and "V"
		 * shows the app version in small gray text.
		 */
		private final static String EMPTY_ROW_PLACEHOLDER = "X";
		private final static String APP_VERSION_ROW_PLACEHOLDER = "V";

		public DrawerItemAdapter(Context context, String[] items) {
			super(context, 0, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			String item = getItem(position);
			View v;
			// Placeholder rows keep a tag and changed height or color, so any tagged view is not
			// reused and a fresh row is inflated instead.
			if (convertView == null || convertView.getTag() != null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.digests_drawer_item, parent, false);
			} else {
				v = convertView;
			}

			Resources res = getResources();
			tv = (TextView) v;
			if (item.equals(EMPTY_ROW_PLACEHOLDER)) {
				tv.setText("");
				tv.setTag(item);
				tv.getLayoutParams().height = (int) res.getDimension(R.dimen.nav_drawer_item_margin);
			} else if (item.equals(APP_VERSION_ROW_PLACEHOLDER)) {
				tv.setText("1.0.2");
				tv.setTag(item);
				tv.setTextColor(res.getColor(R.color.gray_50));
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			} else {
				tv.setText(item);

				// first 2 items are responsible for tour and today, which are never grayed
				if (position > 1) {
					tv.setTextColor(res.getColor(R.color.deep_blue_lighter));
				} else {
					tv.setTextColor(0xFFFFFFFF);
				}
			}

			return tv;
		}
	}
}
