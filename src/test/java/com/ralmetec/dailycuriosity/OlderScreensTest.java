/*
 * Robolectric tests start each older-version screen from an Intent, much as Android would, then
 * drive it with clicks, synthetic touch gestures, connectivity broadcasts and messages on the
 * WebView's JavaScript bridge. Most work on these screens is posted (server loads, animations,
 * fragment transactions), so every action is followed by idle, which advances the main looper by a
 * set time, or by AppRunner.idleUntil, which polls a condition up to a timeout, before anything is
 * asserted. Sign-in state lives in the Session singleton and is reset by signIn, so tests that
 * need a reader or an admin call it first. The private helpers at the end locate pager pages,
 * visible captions and drawer items, and build the gestures and draws the screens react to.
 */
package com.ralmetec.dailycuriosity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.auth.AuthActivity;
import com.ralmetec.dailycuriosity.digest.DigestFragment;
import com.ralmetec.dailycuriosity.fragments.LocationPermissionDialogFragment;
import com.ralmetec.dailycuriosity.fragments.ShareChooserFragment;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.notifications.NotificationPermissionActivity;
import com.ralmetec.dailycuriosity.stubserver.ContentServer;
import com.ralmetec.dailycuriosity.util.DateUtils;
import com.ralmetec.dailycuriosity.util.DigestUtils;
import com.ralmetec.dailycuriosity.util.RecommendsUtils;
import com.ralmetec.dailycuriosity.view.BlurDrawable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The older-version screens, started as Android would start them (no menu or route of the current
 * app reaches them): the digest pager, the meme details with its HTML player, the liked-topics
 * grid, the hologram, the terms dialog and the location rationale.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {

    /**
     * Captions the content server serves for today's and yesterday's digests, in stack order:
     * index 0 is the meme shown first ("1 of 3"), index 1 comes up after one upward swipe, and so
     * on.
     */
    private static final String[] TODAY = {"Why Does the Sky Turn Red at Sunset?", "How Do Glaciers Carve Valleys?",
            "The Math Behind Honeycombs"};
    private static final String[] YESTERDAY = {"What Did the Oldest Maps Show?", "How Do Bees See Colors?",
            "The Moon Is Slowly Drifting Away"};

    @Test
    public void digestPagerShowsTheServersMemesAndPagesThroughThem() {
        // The controller is kept instead of using AppRunner.launch so the test can call recreate
        // on it later; setup runs create, start and resume so the pager is laid out.
        ActivityController<DigestsActivity> c = Robolectric
                .buildActivity(DigestsActivity.class, new Intent(app(), DigestsActivity.class)).setup();
        DigestsActivity a = c.get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.digests_pager);
        // Position MAX_DIGEST_DAYS is today's page. Lower positions are earlier days,
        // MAX_DIGEST_DAYS + 1 is the countdown card and position 0 is the begin card, as the other
        // tests below show.
        assertEquals(AppConfig.MAX_DIGEST_DAYS, pager.getCurrentItem());
        // digestPage waits until the meme indicator is visible, so the captions read next belong
        // to loaded memes and not to an empty page.
        View today = digestPage(a, pager.getCurrentItem());
        assertEquals(TODAY[0], visibleCaption(today));
        assertEquals("1 of 3", text(today, R.id.digest_meme_indicator));

        // an upward drag on the meme stack brings the next meme up
        swipeUp(today.findViewById(R.id.digest_layout));
        assertEquals("2 of 3", text(today, R.id.digest_meme_indicator));
        assertEquals(TODAY[1], visibleCaption(today));

        // one page back is yesterday's digest, and the pager stays there when Android rebuilds the screen
        pager.setCurrentItem(pager.getCurrentItem() - 1);
        assertEquals(a.getString(R.string.digest_yesterday), actionBarText(a, R.id.action_bar_title));
        assertEquals(YESTERDAY[0], visibleCaption(digestPage(a, pager.getCurrentItem())));
        // recreate destroys the activity and builds a new one, so from here on the checks go
        // through c.get() and not through the old reference a. The short idle lets the rebuilt
        // pager restore its position and bind its pages.
        c.recreate();
        idle(Duration.ofMillis(100));
        assertEquals(AppConfig.MAX_DIGEST_DAYS - 1, ((ViewPager) c.get().findViewById(R.id.digests_pager)).getCurrentItem());
        assertEquals(YESTERDAY[0], visibleCaption(digestPage(c.get(), AppConfig.MAX_DIGEST_DAYS - 1)));
    }

    @Test
    public void flingingTheLastMemeUpRevealsTheEndCard() {
        DigestsActivity a = startDigests();
        View today = digestPage(a, AppConfig.MAX_DIGEST_DAYS);
        // The end card view is taken before any swipe so that the same instance can be watched
        // while its alpha changes.
        View endCard = ((ViewGroup) today.findViewById(R.id.digest_endcard_fragment_container)).getChildAt(0);
        swipeUp(today.findViewById(R.id.digest_layout));
        swipeUp(today.findViewById(R.id.digest_layout));
        assertEquals("3 of 3", text(today, R.id.digest_meme_indicator));
        // Reaching the third meme alone does not show the end card; it stays fully transparent
        // until one more upward swipe goes past the last meme.
        assertEquals(0f, endCard.getAlpha(), 0f);

        swipeUp(today.findViewById(R.id.digest_layout));
        assertEquals(1f, endCard.getAlpha(), 0f);
        // The first start also launches other activities (see the notification test), so the queue
        // is cleared and the next started activity is the one this click produced.
        shadowOf(a).clearNextStartedActivities();
        endCard.findViewById(R.id.digest_endcard_link).performClick();
        assertEquals("https://m.digest-app.example", shadowOf(a).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void digestShareOffersTheShareChooserWhileOnline() {
        DigestsActivity a = startDigests();
        View today = digestPage(a, AppConfig.MAX_DIGEST_DAYS);
        today.findViewById(R.id.btn_digest_share).performClick();
        // The share click commits the chooser through a fragment transaction, which only runs once
        // the looper is idled.
        idle(Duration.ofMillis(100));
        // The chooser is a child fragment of today's page fragment, found under its tag.
        assertNotNull(pageFragment(a, AppConfig.MAX_DIGEST_DAYS).getChildFragmentManager().findFragmentByTag(ShareChooserFragment.TAG));
    }

    @Test
    public void endCardsCountDownToTheNextDigestAndLeadBackToToday() {
        // The time left is measured before the activity starts so the expected text matches what
        // the screen computes a moment later. toHours truncates: 5 h 40 min left gives "5" with
        // the hours unit, while 40 min left gives 0 hours, so the minutes branch is expected ("40"
        // with the minutes unit).
        long left = DateUtils.getTomorrow().getTime() - System.currentTimeMillis();
        long hours = TimeUnit.MILLISECONDS.toHours(left);
        DigestsActivity a = startDigests();
        ViewPager pager = (ViewPager) a.findViewById(R.id.digests_pager);
        // the action bar counts down to tomorrow's digest (in minutes in its last hour)
        assertEquals(hours > 0 ? hours + " " + a.getString(R.string.action_bar_next_in_hours)
                        : TimeUnit.MILLISECONDS.toMinutes(left) + " " + a.getString(R.string.action_bar_next_in_minutes),
                actionBarText(a, R.id.action_bar_next_in_time) + " " + actionBarText(a, R.id.action_bar_next_in_unit));

        // tapping it goes to the countdown card, which shows the hours as two digits
        a.getActionBar().getCustomView().findViewById(R.id.action_bar_next_in).performClick();
        // The click scrolls the pager, and 300 ms lets that scroll finish before the position is
        // read.
        idle(Duration.ofMillis(300));
        assertEquals(AppConfig.MAX_DIGEST_DAYS + 1, pager.getCurrentItem());
        View countdown = pageView(a, pager.getCurrentItem());
        // %02d pads single-digit hours, so 5 hours becomes "05", split across the two digit views
        // hours0 and hours1.
        assertEquals(String.format("%02d", hours), text(countdown, R.id.countdown_hours0) + text(countdown, R.id.countdown_hours1));

        // the first card's button goes back to today
        while (pager.getCurrentItem() > 0) {
            // Each step moves one page, matching how a reader would swipe back toward the begin
            // card at position 0.
            pager.setCurrentItem(pager.getCurrentItem() - 1); // swiped a page at a time
        }
        assertEquals(a.getString(R.string.never_stop_learning), actionBarText(a, R.id.action_bar_title));
        // The begin card's button jumps straight to today's position and not one page at a time.
        pageView(a, 0).findViewById(R.id.digest_begin_card_btn).performClick();
        idle(Duration.ofMillis(300));
        assertEquals(AppConfig.MAX_DIGEST_DAYS, pager.getCurrentItem());
    }

    @Test
    public void navDrawerOpensFromTheMenuButtonAndLogsOut() {
        // Accounts registered with the staff domain see the admin-only "Change date" drawer item;
        // the end of the test checks that an ordinary signed-out reader does not.
        signIn(ContentServer.STAFF_DOMAIN);
        DigestsActivity a = startDigests();
        a.getActionBar().getCustomView().findViewById(R.id.action_bar_stack_btn).performClick();
        // The drawer's open animation only advances when frames are drawn, so isDrawerOpen would
        // fail without drawFrames.
        drawFrames(a);
        ListView nav = (ListView) a.findViewById(R.id.digests_left_drawer);
        assertTrue(((DrawerLayout) a.findViewById(R.id.digests_layout)).isDrawerOpen(nav));
        assertTrue(navItems(a).contains("Change date"));

        clickNav(a, DigestsActivity.NAV_ITEM_MOREON);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(InternalWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.dailydigest.example", web.getStringExtra("url"));

        clickNav(a, DigestsActivity.NAV_ITEM_LOGOUT);
        Intent[] auth = new Intent[1];
        // The started intent is caught in a one-element array because the lambda can only capture
        // effectively final locals. Logout runs in the background, so this polls for up to 10 s
        // until the auth screen is started.
        assertTrue(AppRunner.idleUntil(() -> (auth[0] = shadowOf(a).getNextStartedActivity()) != null, 10000));
        assertEquals(AuthActivity.class.getName(), auth[0].getComponent().getClassName());
        assertTrue(a.isFinishing());
        // signed out: the admin's date item is gone
        assertFalse(navItems(startDigests()).contains("Change date"));
    }

    @Test
    public void adminPicksTheDayThePagerTreatsAsToday() {
        // An admin account is needed, since only it has the Change date item that changeDate
        // clicks.
        signIn(ContentServer.STAFF_DOMAIN);
        DigestsActivity a = startDigests();
        ViewPager pager = (ViewPager) a.findViewById(R.id.digests_pager);
        // Picking tomorrow shifts every page one day on, so today's digest now sits one position
        // below MAX_DIGEST_DAYS.
        Calendar tomorrow = changeDate(a, 1);
        idle(Duration.ofMillis(300));

        // the pages move a day on: the reader stays on today's digest, and the "today" page is tomorrow's
        assertEquals(AppConfig.MAX_DIGEST_DAYS - 1, pager.getCurrentItem());
        assertEquals(TODAY[0], visibleCaption(digestPage(a, pager.getCurrentItem())));
        Fragment next = pageFragment(a, AppConfig.MAX_DIGEST_DAYS);
        // Each digest page fragment carries its day as a "date" argument in DateUtils' default
        // format, and the picked day is compared in that same format.
        assertEquals(DateUtils.getDefaultDateFormat().format(tomorrow.getTime()), next.getArguments().getString("date"));
        // the server has no digest for it yet
        pager.setCurrentItem(AppConfig.MAX_DIGEST_DAYS);
        // The page only builds its empty layout after the server answers that no digest exists for
        // that day, so this polls instead of checking once.
        assertTrue(AppRunner.idleUntil(() -> next.getView().findViewById(R.id.digest_empty_layout) != null, 10000));

        // other readers have no such item
        signIn("example.org");
        assertFalse(navItems(startDigests()).contains("Change date"));
    }

    @Test
    public void adminPicksAPastDayAndThePagerKeepsIt() {
        signIn(ContentServer.STAFF_DOMAIN);
        DigestsActivity a = startDigests();
        // Two days back; the two-second idle lets several countdown ticks run, and the check below
        // then shows that none of them reset the picked day.
        Calendar past = changeDate(a, -2);
        idle(Duration.ofSeconds(2));

        // the "today" page is the picked day's, and stays so while the countdown runs
        assertEquals(DateUtils.getDefaultDateFormat().format(past.getTime()),
                pageFragment(a, AppConfig.MAX_DIGEST_DAYS).getArguments().getString("date"));
    }

    @Test
    public void adminChangesTheDateOnTheBeginCardAndTheBeginCardShows() {
        signIn(ContentServer.STAFF_DOMAIN);
        DigestsActivity a = startDigests();
        ViewPager pager = (ViewPager) a.findViewById(R.id.digests_pager);
        // The reader is moved to the begin card first so the test can check that a date change
        // leaves the pager there and does not jump it to today.
        while (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1); // swiped a page at a time
        }
        changeDate(a, 1);
        idle(Duration.ofMillis(300));

        // The begin card still shows after the change: the position stays 0 and its button and
        // title are still present.
        assertEquals(0, pager.getCurrentItem());
        assertNotNull(pageView(a, 0).findViewById(R.id.digest_begin_card_btn));
        assertEquals(a.getString(R.string.never_stop_learning), actionBarText(a, R.id.action_bar_title));
    }

    /** Picks the day this many days from today with the admin's Change date item, and returns it. */
    private static Calendar changeDate(DigestsActivity a, int days) {
        // clickNav idles after the click, so the date picker has been shown and is the latest
        // dialog.
        clickNav(a, DigestsActivity.NAV_ITEM_CHANGE_DATE);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls months and years over, so 31 January plus one day gives 1 February.
        day.add(Calendar.DAY_OF_MONTH, days);
        // Calendar's month is zero-based, and DatePickerDialog.updateDate takes it that way as
        // well, so no adjustment is needed.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Clicking the positive button triggers the picker's date-set listener, which is how the
        // screen learns the new day.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return day;
    }

    @Test
    public void offlineAlertSlidesUpWhileTheNetworkIsDown() {
        DigestsActivity a = startDigests();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so the network can be restored later in the test.
        NetworkInfo online = cm.getActiveNetworkInfo();
        TextView alert = (TextView) ((ViewGroup) a.findViewById(R.id.offline_alert_fragment_container)).getChildAt(0);
        assertEquals(View.GONE, alert.getVisibility());

        // A null active network makes the connectivity manager report no connection. The broadcast
        // is what tells the screen's receiver to check connectivity again.
        shadowOf(cm).setActiveNetworkInfo(null);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 500 ms lets the alert's slide animation finish before its visibility is asserted.
        idle(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, alert.getVisibility());
        // The alert's own text is the failure message, so a mismatch shows what was displayed
        // instead.
        assertTrue(alert.getText().toString(), alert.getText().toString().toLowerCase().contains("offline"));

        shadowOf(cm).setActiveNetworkInfo(online);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ofMillis(500));
        assertEquals(View.GONE, alert.getVisibility());
    }

    @Test
    public void firstStartAsksForNotificationsAndShowsTheTutorialOnce() {
        DigestsActivity a = startDigests();
        // On a fresh start the digest screen launches the notification permission activity itself,
        // before any tap.
        assertEquals(NotificationPermissionActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        View overlay = a.findViewById(R.id.digests_tutorial_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Tapping the overlay dismisses it, and the idle lets it fade out before visibility is
        // read.
        overlay.performClick();
        idle(Duration.ofMillis(500));
        assertEquals(View.GONE, overlay.getVisibility());

        // A second launch within the same test no longer shows the overlay, so its dismissal was
        // stored beyond the first activity.
        assertEquals(View.GONE, startDigests().findViewById(R.id.digests_tutorial_overlay).getVisibility());
    }

    @Test
    public void aMemeOfTheDigestOpensItsDetails() {
        DigestsActivity a = startDigests();
        View today = digestPage(a, AppConfig.MAX_DIGEST_DAYS);
        // The first child of the meme stack is read as its image; its drawable stays null until
        // the picture has loaded, which is polled for below.
        ImageView meme = (ImageView) ((ViewGroup) today.findViewById(R.id.digest_layout)).getChildAt(0);
        assertTrue("meme image", AppRunner.idleUntil(() -> meme.getDrawable() != null, 10000));
        shadowOf(a).clearNextStartedActivities();
        today.findViewById(R.id.btn_digest_meme_tap).performClick();
        // AppRunner.follow yields the activity the tap started, waiting up to 5 s, and the cast
        // checks that it is the details screen.
        DetailsActivity d = (DetailsActivity) AppRunner.follow(a, 5000);
        // the meme's image, blurred, is the background
        View layout = d.findViewById(R.id.detail_layout);
        // The blurred background is set once the image has been processed, so this polls instead
        // of asserting straight away.
        assertTrue(AppRunner.idleUntil(() -> layout.getBackground() instanceof BlurDrawable, 5000));
        // Every expected string is checked against all text on the screen, and the whole screen
        // text is printed in a failure so it is clear what was shown.
        String screen = AppRunner.screenText(d);
        for (String shown : new String[]{TODAY[0], "Sunlight takes the long way through the air", "Curiosity Studio", "2:05",
                "Physics", "Weather", "Example Physics Notes - Scattering of light in air"}) {
            assertTrue(shown + " in\n" + screen, screen.contains(shown));
        }

        // the video frame is sized to the screen's width once the screen is up
        idle(Duration.ofMillis(200));
        // The frame's height is only set after layout, hence the idle; the expected value is the
        // portrait controls height added to the letter box.
        assertEquals(videoFrameHeight(d, R.dimen.digest_detail_video_actions_height_portrait), videoFrame(d).getLayoutParams().height);

        d.findViewById(R.id.btn_detail_back).performClick();
        assertTrue(d.isFinishing());
    }

    @Test
    public void detailPlayerPageAndKeyFactsTalkThroughTheBridge() {
        // Day -1, index 2 is yesterday's third meme, YESTERDAY[2].
        DetailsActivity d = AppRunner.launch(DetailsActivity.class, detailsIntent(-1, 2)); // the moon meme has a video with facts
        WebView web = (WebView) d.findViewById(R.id.digest_video_layout);
        String page = shadowOf(web).getLastLoadedUrl();
        // The player is the bundled index.html asset, given the video source and the key facts as
        // query parameters.
        assertTrue(page, page.startsWith("file:///android_asset/index.html?src=") && page.contains("&facts="));
        assertNotNull(assetText(d, "index.html"));

        // the page has loaded: the loader gives way to it
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        idle(Duration.ofMillis(100));
        assertTrue(((DetailVideoFragment) d.getFragmentManager().findFragmentById(R.id.detail_video_fragment)).isReady());

        ViewGroup facts = (ViewGroup) d.findViewById(R.id.digest_summary_facts_layout);
        assertEquals(3, facts.getChildCount()); // title and two facts
        // Child 0 is the title, so fact index i sits at child i + 1: child 2 is the second fact.
        assertEquals("Its thick clouds trap heat hotter than an oven.", text(facts.getChildAt(2), R.id.digest_summary_facts_text));
        assertEquals("1:11", text(facts.getChildAt(2), R.id.digest_summary_facts_duration));

        DetailVideoFragment.DetailVideoJavaScriptInterface bridge =
                (DetailVideoFragment.DetailVideoJavaScriptInterface) shadowOf(web).getJavascriptInterface("app");
        // Fact index 1 in the message maps to child 2, which is highlighted between fact:start and
        // fact:end.
        bridge.postMessage("{\"message\":\"fact:start\",\"data\":{\"index\":1}}");
        assertTrue(facts.getChildAt(2).isActivated());
        bridge.postMessage("{\"message\":\"fact:end\",\"data\":{\"index\":1}}");
        assertFalse(facts.getChildAt(2).isActivated());
        // rotation is allowed while the video plays
        bridge.postMessage("{\"message\":\"media:play\"}");
        // Playback unlocks sensor rotation, and pausing locks the screen back to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, d.getRequestedOrientation());
        bridge.postMessage("{\"message\":\"media:pause\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, d.getRequestedOrientation());

        // tapping a fact takes the player to where it starts
        facts.getChildAt(1).performClick();
        assertEquals("javascript:Curiosity.messageFromNative('goToTime', {time: 12.0});", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void detailTurnedSidewaysGivesTheVideoTheScreen() {
        // The controller is kept so a configuration change can be delivered to the running
        // activity.
        ActivityController<DetailsActivity> c = Robolectric.buildActivity(DetailsActivity.class, detailsIntent(0, 0)).setup();
        DetailsActivity d = c.get();
        idle(Duration.ofMillis(200));
        // The +land qualifier switches the resources to landscape before configurationChange
        // passes the new configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        idle(Duration.ofMillis(200));
        // In landscape the summary fragment is hidden, the back button's row is gone and the video
        // frame grows by the landscape controls height.
        assertTrue(d.getFragmentManager().findFragmentById(R.id.detail_summary_fragment).isHidden());
        assertEquals(View.GONE, ((View) d.findViewById(R.id.btn_detail_back).getParent()).getVisibility());
        assertEquals(videoFrameHeight(d, R.dimen.digest_detail_video_actions_height_landscape), videoFrame(d).getLayoutParams().height);
    }

    @Test
    public void detailLinksPauseThePlayerAndOpenInTheApp() {
        DetailsActivity d = AppRunner.launch(DetailsActivity.class, detailsIntent(0, 0));
        WebView web = (WebView) d.findViewById(R.id.digest_video_layout);

        d.findViewById(R.id.digest_summary_wiki_article_link).performClick();
        // Opening a link first sends pause to the player, so the video does not keep playing
        // behind the in-app browser.
        assertEquals("javascript:Curiosity.messageFromNative('pause', false);", shadowOf(web).getLastLoadedUrl());
        Intent wiki = shadowOf(d).getNextStartedActivity();
        assertEquals(InternalWebViewActivity.class.getName(), wiki.getComponent().getClassName());
        assertTrue(wiki.getStringExtra("url"), wiki.getStringExtra("url").endsWith("/subjects/physics"));

        // a wiki article's text opens and closes
        TextView toggle = (TextView) d.findViewById(R.id.digest_summary_wiki_article_toggle);
        View copy = d.findViewById(R.id.digest_summary_wiki_article_copy);
        // The collapsed height is recorded so the second toggle can be checked to restore exactly
        // this value.
        int collapsed = copy.getLayoutParams().height;
        toggle.performClick();
        assertEquals(d.getString(R.string.less), toggle.getText().toString());
        // Expanding sets WRAP_CONTENT so the whole article text shows; the toggle's label changes
        // to "less" at the same time.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, copy.getLayoutParams().height);
        toggle.performClick();
        assertEquals(d.getString(R.string.expand), toggle.getText().toString());
        assertEquals(collapsed, copy.getLayoutParams().height);

        d.findViewById(R.id.digest_summary_references_link).performClick();
        assertEquals("https://www.example.org/reading/scattering", shadowOf(d).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void detailShareNeedsTheNetwork() {
        DetailsActivity d = AppRunner.launch(DetailsActivity.class, detailsIntent(0, 0));
        DetailVideoFragment.DetailVideoJavaScriptInterface bridge = (DetailVideoFragment.DetailVideoJavaScriptInterface)
                shadowOf((WebView) d.findViewById(R.id.digest_video_layout)).getJavascriptInterface("app");
        // The player's share message opens the share chooser while the device is online, via the
        // support fragment manager.
        bridge.postMessage("{\"message\":\"media:share\"}");
        idle(Duration.ofMillis(100));
        assertNotNull(d.getSupportFragmentManager().findFragmentByTag(ShareChooserFragment.TAG));

        ConnectivityManager cm = (ConnectivityManager) d.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        d.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ofMillis(500));
        View alert = ((ViewGroup) d.findViewById(R.id.offline_alert_fragment_container)).getChildAt(0);
        // The alert showing confirms the screen has registered it is offline before share is tried
        // a second time.
        assertEquals(View.VISIBLE, alert.getVisibility());
        bridge.postMessage("{\"message\":\"media:share\"}");
        // While offline, share is refused with a toast instead of opening the chooser.
        assertEquals(d.getString(R.string.not_allowed_while_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smarterGridListsTheTopicsTheReaderLikedWithTheirCounts() {
        UserApi reader = signIn("example.org");
        // Topic ids as the content server knows them.
        String octopus = "101", lightning = "102";
        RecommendsUtils likes = RecommendsUtils.getInstance();
        // One flag per asynchronous call, each set from its listener. A failed call leaves its
        // flag false, so the wait below times out and the assertion fails.
        boolean[] done = new boolean[2];
        // counts as a topic screen loads them, then a like
        likes.getTopicLikesByIds(new ArrayList<>(Arrays.asList(octopus, lightning)), new RecommendsUtils.SimpleRecommendsListener<ContentApi>() {
            @Override
            public void onGetRecommendsForIds(List<ContentApi.RecommendCountItem> items, boolean success) {
                done[0] = success;
            }
        });
        assertTrue(AppRunner.idleUntil(() -> done[0], 10000));
        likes.like(octopus, RecommendsUtils.TYPE_TOPIC, new RecommendsUtils.SimpleRecommendsListener<ContentApi>() {
            @Override
            public void onRecommended(ContentApi.RecommendCountItem item, boolean success) {
                done[1] = success;
            }
        });
        assertTrue(AppRunner.idleUntil(() -> done[1], 10000));

        // the grid's caller may hand it a topic to like first
        SmarterGridActivity a = AppRunner.launch(SmarterGridActivity.class,
                new Intent(app(), SmarterGridActivity.class).putExtra("actionTopic", lightning));
        RecyclerView grid = (RecyclerView) a.findViewById(R.id.smarter_gridview);
        // Both liked topics must arrive from the server before the cells are read.
        assertTrue(AppRunner.idleUntil(() -> grid.getAdapter().getItemCount() == 2, 10000));
        // Drawing frames lays out and binds the grid's children, which getChildAt depends on.
        drawFrames(a);
        assertEquals(reader.getFullName(), text(a.getWindow().getDecorView(), R.id.smarter_header_username));
        assertEquals(View.VISIBLE, grid.getVisibility());
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each cell is read as "caption count" so that order, titles and counts are compared
            // in one list.
            cells.add(text(grid.getChildAt(i), R.id.recommend_item_meme_text) + " " + text(grid.getChildAt(i), R.id.recommend_item_count_text));
        }
        assertEquals(Arrays.asList("How Does Lightning Find Its Path? 1", "Why Does an Octopus Have Three Hearts? 1"), cells);
    }

    @Test
    public void smarterGridWithoutLikesInvitesTheReaderToGoLearn() {
        signIn("example.org");
        // A freshly signed-up reader has no likes, so the grid shows its empty state instead of
        // the list.
        SmarterGridActivity a = AppRunner.launch(SmarterGridActivity.class, new Intent(app(), SmarterGridActivity.class));
        View empty = a.findViewById(R.id.no_results_layout);
        assertTrue(AppRunner.idleUntil(() -> empty.getVisibility() == View.VISIBLE, 10000));
        assertEquals(a.getString(R.string.smarter_empty_copy), text(empty, R.id.no_results_textview));
        assertEquals(View.GONE, a.findViewById(R.id.smarter_gridview).getVisibility());
        // The empty state's button closes the grid and sends the reader back to learn.
        empty.findViewById(R.id.btn_no_results_tap).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void hologramShowsFourViewsAQuarterTurnApart() {
        HologramActivity a = AppRunner.launch(HologramActivity.class, new Intent(app(), HologramActivity.class));
        int[] ids = {R.id.hologram_image_top, R.id.hologram_image_right, R.id.hologram_image_bottom, R.id.hologram_image_left};
        for (int i = 0; i < ids.length; i++) {
            View v = a.findViewById(ids[i]);
            assertEquals(View.VISIBLE, v.getVisibility());
            // The rotation is brought into 0..360, so a left view turned by -90 or by 270 both
            // match i * 90 = 270; top, right and bottom expect 0, 90 and 180.
            assertEquals(i * 90f, (v.getRotation() + 360f) % 360f, 0f);
        }
    }

    @Test
    public void termsAreAcceptedOncePerUser() {
        UserApi first = signIn("example.org");
        // The hologram screen only serves as a host activity for the dialog.
        HologramActivity host = AppRunner.launch(HologramActivity.class, new Intent(app(), HologramActivity.class));
        TermsAndConditionsDialog terms = showTerms(host);
        assertTrue(terms.isAdded());
        // Not cancelable, so the reader cannot dismiss the terms without accepting them.
        assertFalse(terms.isCancelable());
        terms.getDialog().findViewById(R.id.view_terms_btn).performClick();
        Intent page = shadowOf(host).getNextStartedActivity();
        // View terms opens the web terms page as the intent's data URI.
        assertEquals(AppConfig.getWebUrl() + "/terms", page.getDataString());

        terms.getDialog().findViewById(R.id.accept_terms_btn).performClick();
        idle(Duration.ofMillis(100));
        assertFalse(terms.isAdded());
        // Accepted user ids are stored as a string set in the "terms_and_conditions" preferences;
        // the signed-in user's id must be in it.
        assertTrue(app().getSharedPreferences("terms_and_conditions", Context.MODE_PRIVATE)
                .getStringSet("accepted_terms_user_ids", null).contains(first.getId()));
        // Showing the dialog again for the same user does not add it, because the id is already
        // stored.
        assertFalse("accepted already", showTerms(host).isAdded());

        signIn("example.org");
        // signIn registers a new account, whose id is not yet stored, so the dialog is shown
        // again.
        assertTrue("another reader is asked", showTerms(host).isAdded());
    }

    @Test
    public void locationRationaleAsksForCoarseLocation() {
        SmarterGridActivity host = AppRunner.launch(SmarterGridActivity.class, new Intent(app(), SmarterGridActivity.class));
        // The rationale dialog is shown on the support fragment manager, and its positive button
        // makes the permission request.
        new LocationPermissionDialogFragment().show(host.getSupportFragmentManager(), "location");
        idle(Duration.ofMillis(100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(Duration.ofMillis(100));
        // Robolectric records the last permission request; its code and permission list must match
        // the fragment's constants.
        ShadowActivity.PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertEquals(LocationPermissionDialogFragment.REQUEST_LOCATION, asked.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION), Arrays.asList(asked.requestedPermissions));
    }

    // ---------------------------------------------------------------------------------------------

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Signs out as the older screens do (Session.clear) and signs a new account in: registered
     * through the app's auth service, then authorized by the older Session from the session cookie.
     */
    private static UserApi signIn(String emailDomain) {
        // Clearing first means a previous test's or caller's account cannot answer the authorize
        // call below.
        Session.get().clear();
        // Each call signs up a new account, so two calls with the same domain yield two different
        // users.
        AppRunner.signUp(emailDomain);
        UserApi[] user = new UserApi[1];
        // The callback stores the user in a one-element array, since the lambda-like inner class
        // can only write through a final reference; onError fails the test at once instead of
        // waiting for the timeout.
        Session.get().authorize(app(), new Session.SessionCallbackImpl() {
            @Override
            public void onSuccess(UserApi u) {
                user[0] = u;
            }

            @Override
            public void onError() {
                fail("authorize");
            }
        });
        // Authorization completes on the looper, so this polls for up to 10 s.
        assertTrue(AppRunner.idleUntil(() -> user[0] != null, 10000));
        return user[0];
    }

    /** The intent the digest page builds for one of its memes (DigestFragment.startWatchIntent), for a day offset. */
    private static Intent detailsIntent(int day, int index) {
        // Offset 0 is today and -1 yesterday, formatted the same way the digest page passes its
        // date.
        String date = DateUtils.getDefaultDateFormat().format(DateUtils.getDateOffset(null, day));
        // The digest is loaded through the app's DigestUtils, and AppRunner.call returns what its
        // callback delivers. The index must lie within digest.memes, or get throws.
        CuriosityClient.DigestResult digest = AppRunner.call(done -> DigestUtils.getsInstance(app()).getDigestResults(date, done));
        return new Intent(app(), DetailsActivity.class)
                .putExtra(DigestFragment.ARG_DATE, date)
                .putExtra(DigestFragment.ARG_INDEX, index)
                .putExtra(DigestFragment.ARG_MEME, DigestUtils.getsInstance(app()).getGson().toJson(digest.memes.get(index)));
    }

    private static View videoFrame(DetailsActivity d) {
        // The frame is the root view of the video fragment in the platform fragment manager; it is
        // null before the fragment has created its view.
        return d.getFragmentManager().findFragmentById(R.id.detail_video_fragment).getView();
    }

    /** A letter box as wide as the screen, plus the player's controls. */
    private static int videoFrameHeight(DetailsActivity d, int controls) {
        Point size = new Point();
        // getRealSize gives the full display size, with no decoration removed.
        d.getWindowManager().getDefaultDisplay().getRealSize(size);
        // The width times 0.56225 is truncated before the controls dimension is added, and the sum
        // is truncated again. A width of 480 gives 269.88, then 269; with controls of 48.0 the
        // height is 317.
        return (int) ((int) (size.x * 0.56225f) + d.getResources().getDimension(controls));
    }

    private static String assetText(Context context, String name) {
        // try-with-resources closes the stream; a missing asset returns null, so the caller's
        // assertNotNull fails instead of an exception escaping.
        try (InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private static TermsAndConditionsDialog showTerms(Activity host) {
        TermsAndConditionsDialog terms = new TermsAndConditionsDialog();
        // The dialog's show takes the host activity as well; the idle lets its fragment
        // transaction run. The dialog is returned whether or not it was added, so callers decide
        // by isAdded.
        terms.show(host.getFragmentManager(), "terms", host);
        idle(Duration.ofMillis(100));
        return terms;
    }

    private static DigestsActivity startDigests() {
        return AppRunner.launch(DigestsActivity.class, new Intent(app(), DigestsActivity.class));
    }

    private static Fragment pageFragment(DigestsActivity a, int position) {
        ViewPager pager = (ViewPager) a.findViewById(R.id.digests_pager);
        // The adapter's instantiateItem is used to reach the fragment at a position without
        // knowing its tag; the result is cast to the support Fragment the pages use.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private static View pageView(DigestsActivity a, int position) {
        // getView is null until the page fragment has created its view, which digestPage polls
        // for.
        return pageFragment(a, position).getView();
    }

    /** The digest page at a pager position, once its memes have arrived from the server. */
    private static View digestPage(DigestsActivity a, int position) {
        View[] page = new View[1];
        // Each poll rereads the page view, because the page may not exist yet or may have been
        // replaced; the page counts as ready once its meme indicator is visible.
        assertTrue("digest page " + position, AppRunner.idleUntil(() -> {
            page[0] = pageView(a, position);
            return page[0] != null && page[0].findViewById(R.id.digest_meme_indicator).getVisibility() == View.VISIBLE;
        }, 10000));
        return page[0];
    }

    /** The caption of the meme on top of the stack (the others are faded out). */
    private static String visibleCaption(View page) {
        ViewGroup captions = (ViewGroup) page.findViewById(R.id.digest_meme_cta_wrapper);
        String shown = null;
        for (int i = 0; i < captions.getChildCount(); i++) {
            // Only a caption with alpha exactly 1 counts as shown, so captions caught mid-fade are
            // ignored; two shown at once fail the test, and none gives null.
            if (captions.getChildAt(i).getAlpha() == 1f) {
                assertNull("one caption at a time", shown);
                shown = ((TextView) captions.getChildAt(i)).getText().toString();
            }
        }
        return shown;
    }

    private static List<String> navItems(DigestsActivity a) {
        ListView nav = (ListView) a.findViewById(R.id.digests_left_drawer);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < nav.getAdapter().getCount(); i++) {
            // The drawer adapter's items are plain strings, which is why they can be matched
            // against "Change date".
            items.add((String) nav.getAdapter().getItem(i));
        }
        return items;
    }

    private static void clickNav(DigestsActivity a, int position) {
        // Cleared so that a started activity read after the click can only come from this click.
        shadowOf(a).clearNextStartedActivities();
        ListView nav = (ListView) a.findViewById(R.id.digests_left_drawer);
        // A fresh item view is built for the click, and the position also serves as the id; the
        // idle lets the click's effects run.
        nav.performItemClick(nav.getAdapter().getView(position, null, nav), position, position);
        idle(Duration.ofMillis(100));
    }

    private static String text(View root, int id) {
        // The view at the id must be a TextView or the cast throws.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String actionBarText(DigestsActivity a, int id) {
        // The action bar's texts sit in its custom view, not in the activity's content.
        return ((TextView) a.getActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /** A finger drag from near the bottom of the view to near its top, then let go. */
    private static void swipeUp(View v) {
        long t = SystemClock.uptimeMillis();
        // The drag runs from 95% to 5% of the height at the horizontal centre. With a height of
        // 1000 it starts at 950, then 10 moves 30 ms apart step 90 px each (860, 770, ... 50), and
        // the finger lifts at 330 ms.
        float x = v.getWidth() / 2f, from = v.getHeight() * 0.95f, to = v.getHeight() * 0.05f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 330, MotionEvent.ACTION_UP, x, to, 0));
        // 500 ms lets the fling and the stack's animation settle before the indicator is read.
        idle(Duration.ofMillis(500));
    }

    /** Lets animations run through a few frames drawn in software, as the screen would draw them. */
    private static void drawFrames(Activity a) {
        View decor = a.getWindow().getDecorView();
        // The bitmap takes the decor's size, so the window must already be laid out; createBitmap
        // throws on a zero width or height.
        Canvas canvas = new Canvas(
                Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Four 200 ms steps, each followed by a software draw, move animations on by 800 ms in
        // total.
        for (int i = 0; i < 4; i++) {
            idle(Duration.ofMillis(200));
            decor.draw(canvas);
        }
    }

    private static void idle(Duration d) {
        // Moves the paused main looper's clock forward by d and runs every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(d);
    }
}
