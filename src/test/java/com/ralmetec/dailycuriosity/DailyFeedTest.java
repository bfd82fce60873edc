package com.ralmetec.dailycuriosity;

import static com.ralmetec.dailycuriosity.AppRunner.find;
import static com.ralmetec.dailycuriosity.AppRunner.serverGet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.preferences.PreferencesActivity;
import com.ralmetec.dailycuriosity.preferences.PreferencesGeneralFragment;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.view.FollowButton;
import com.ralmetec.dailycuriosity.view.ShareButton;
import com.ralmetec.dailycuriosity.view.SmarterButton;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The daily feed and what it offers, from the app's start
 * (MainActivity loads the session's user and opens DailyFeedActivity) against the content server
 * stand-in, through the feed's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyFeedTest {

    // Row kinds of the feed's adapter (DailyFeedActivity.FeedAdapter)
    private static final int ROW_CARD = 2;
    /**
     * The subjects row, which holds FollowButtons in a nested RecyclerView.
     */
    private static final int ROW_GRID = 4;
    /**
     * The ad row, which collapses to GONE when no ad is served.
     */
    private static final int ROW_AD = 5;

    /**
     * Every wait in this class uses 15 s.
     */
    private static final long WAIT = 15000;

    /** One registered reader per JVM: FollowManager keeps the first user's id for the process. */
    private static boolean registered;

    /**
     * The Robolectric application, refreshed before each test.
     */
    private Context app;

    @Before
    public void signIn() {
        // Done before any launch, because the feed reads these preferences when it starts.
        app = RuntimeEnvironment.getApplication();
        // a reader who touches the screen: no view keeps focus (the list would scroll back to it)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        AppPrefs.setTourTaken(app, true);
        // a reader who has answered the first-run notification ask
        AppPrefs.setNotificationsPermissionShown(app, true);
        // A static flag, so later tests in the same JVM reuse the first reader's session instead
        // of registering again.
        if (!registered) {
            // The name is null; the reader is registered by email and password only.
            AppRunner.register(null, "feed.reader@example.com", "secret-1");
            registered = true;
        }
    }

    /**
     * The first row's slug comes from the server's own answer for today: its first content item is
     * a group, whose first nested item's content carries the slug that TopicActivity must receive.
     */
    @Test
    public void feedShowsTodaysCardsPagesOnScrollAndOpensATopic() throws Exception {
        DailyFeedActivity feed = openFeed();
        assertTrue(AppRunner.idleUntil(() -> AppRunner.screenText(feed).contains("Today"), WAIT));
        JsonObject today = serverGet("/api_v3/feeds/daily/" + isoDate(0) + "?view=app_3.0&offset=0&limit=10");
        String firstSlug = today.getAsJsonArray("content_items").get(0).getAsJsonObject()
                .getAsJsonObject("content").getAsJsonArray("content_items").get(0).getAsJsonObject()
                .getAsJsonObject("content").get("slug").getAsString();

        RecyclerView list = feed.findViewById(R.id.daily_feed_recyclerview);
        // The size of the first page before any scrolling; the check below needs more than five
        // extra rows, so a single added row does not count as a new page.
        int firstPage = list.getAdapter().getItemCount();
        // the reader drags down through the page; near its end the next one is asked for
        assertTrue("next page", AppRunner.idleUntil(() -> {
            // Each pass drags 200 px and then lets the looper run, until the feed asks for and
            // adds the next page or WAIT runs out.
            list.scrollBy(0, 200);
            return list.getAdapter().getItemCount() > firstPage + 5;
        }, WAIT));
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(0, 0);

        View card = row(feed, 0).itemView;
        card.performClick();
        // getNextStartedActivity takes the intent off the queue, so it is read only once.
        Intent topic = shadowOf(feed).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(firstSlug, topic.getStringExtra("topic"));
        // An index of -1 would mean the extra was missing.
        assertEquals(0, topic.getIntExtra("index", -1));
    }

    /**
     * Picking a date 30 days back must bring the day before it into view on scroll. Picking 3 days
     * back, then pulling at the top, must add days 0, -1 and -2 in front of it, newest first.
     */
    @Test
    public void pastDatesFromThePickerThenNewerDaysOnPullUpAndBackToToday() {
        DailyFeedActivity feed = openFeed();
        Toolbar toolbar = feed.findViewById(R.id.daily_feed_toolbar);
        RecyclerView list = feed.findViewById(R.id.daily_feed_recyclerview);
        // a day before the made-up content's first day has a feed too, and scrolling down loads the day before it
        Calendar month = pickDate(feed, -30);
        // The toolbar title uses the same English "weekday, month day" pattern, so this string
        // must match it exactly.
        String monthTitle = new SimpleDateFormat("EEEE, MMMM d", Locale.ENGLISH).format(month.getTime());
        assertTrue(monthTitle, AppRunner.idleUntil(() -> monthTitle.equals(String.valueOf(toolbar.getTitle())), WAIT));
        assertTrue("day before", AppRunner.idleUntil(() -> {
            list.scrollBy(0, 200);
            // Rows read "iso_date id", so a row starting with the date 31 days back comes from the
            // day before the picked one.
            return rows(list).stream().anyMatch(row -> row.startsWith(isoDate(-31)));
        }, WAIT));

        // the picker takes another date after it
        Calendar day = pickDate(feed, -3);
        String title = new SimpleDateFormat("EEEE, MMMM d", Locale.ENGLISH).format(day.getTime());
        assertTrue(title, AppRunner.idleUntil(() -> title.equals(String.valueOf(toolbar.getTitle())), WAIT));
        // The row count for the picked day alone; a larger count later shows that newer days were
        // added.
        int pastCount = rows(list).size();

        // down a little and back up to the top: the newer days go in front, each card once, newest first
        list.scrollBy(0, 40);
        list.scrollBy(0, -40);
        assertTrue("newer days", AppRunner.idleUntil(() -> rows(list).size() > pastCount, WAIT));
        List<String> between = new ArrayList<>();
        // d runs 0, -1, -2 and stops before -3, the picked day, so between holds the expected
        // rows, newest day first.
        for (int d = 0; d > -3; d--) {
            for (JsonElement e : serverGet("/api_v3/feeds/daily/" + isoDate(d) + "?offset=0&limit=10").getAsJsonArray("content_items")) {
                JsonObject item = e.getAsJsonObject(), content = item.getAsJsonObject("content");
                // A group whose group_config theme is "digest" is shown as its nested items, one
                // row each; any other item is one row.
                boolean digest = content != null && content.has("group_config")
                        && "digest".equals(content.getAsJsonObject("group_config").get("theme").getAsString());
                for (JsonElement card : digest ? content.getAsJsonArray("content_items") : Arrays.asList(item)) {
                    between.add(isoDate(d) + " " + card.getAsJsonObject().get("id").getAsString());
                }
            }
        }
        List<String> shown = rows(list);
        // The newer days must be an exact prefix: same order, no duplicates, nothing missing.
        assertEquals(between, shown.subList(0, between.size()));
        // The row right after them must belong to the picked day.
        assertTrue(shown.get(between.size()).startsWith(isoDate(-3)));
        TextView backToToday = feed.findViewById(R.id.daily_feed_refresh_btn);
        // Back-to-today appears once the feed no longer starts at today.
        assertTrue(AppRunner.idleUntil(() -> backToToday.getVisibility() == View.VISIBLE, WAIT));
        assertEquals(feed.getString(R.string.back_to_today), backToToday.getText().toString());

        backToToday.performClick();
        assertTrue(AppRunner.idleUntil(() -> "Today".equals(String.valueOf(toolbar.getTitle())), WAIT));
    }

    /**
     * The earliest day the picker allows has a feed holding only that day, so its next page is
     * empty. After that day's end has been reached, picking another day must still load the page
     * after it.
     */
    @Test
    public void afterScrollingToTheEndOfTheFirstDayAnotherPickedDateStillLoadsItsNextPage() {
        DailyFeedActivity feed = openFeed();
        RecyclerView list = feed.findViewById(R.id.daily_feed_recyclerview);
        // the picker's earliest day is the content's first: its feed holds that day only, so the next page is empty
        pickDate(feed, (int) -ChronoUnit.DAYS.between(LocalDate.of(2016, 1, 2), LocalDate.now()));
        assertTrue("first day", AppRunner.idleUntil(() -> !rows(list).isEmpty() && rows(list).get(0).startsWith("2016-01-02"), WAIT));
        assertTrue("end", AppRunner.idleUntil(() -> {
            list.scrollBy(0, 200);
            // The end counts as reached once every adapter position holds an item and the list
            // cannot scroll further down.
            return list.getAdapter().getItemCount() == rows(list).size() && !list.canScrollVertically(1);
        }, WAIT));
        // one more drag at the end
        list.scrollBy(0, -200);
        list.scrollBy(0, 200);

        // Picking a new day must reset paging: its next page (day -4) must still load on scroll.
        pickDate(feed, -3);
        assertTrue("picked day", AppRunner.idleUntil(() -> !rows(list).isEmpty() && rows(list).get(0).startsWith(isoDate(-3)), WAIT));
        assertTrue("next page", AppRunner.idleUntil(() -> {
            list.scrollBy(0, 200);
            return rows(list).stream().anyMatch(row -> row.startsWith(isoDate(-4)));
        }, WAIT));
    }

    /**
     * A like and then an unlike must move both the shown count and the server's total_count, 0 to
     * 1 and back to 0. This assumes no other test leaves the topic liked.
     */
    @Test
    public void likingATopicChangesItsCountOnTheServerAndTheButton() throws Exception {
        DailyFeedActivity feed = openFeed();
        SmarterButton like = find(row(feed, ROW_CARD).itemView, SmarterButton.class);
        assertTrue("counts shown", AppRunner.idleUntil(() -> like.getVisibility() == View.VISIBLE, WAIT));
        // The like button's tag holds the topic it acts on, which gives the id that likes()
        // queries.
        TopicApi topic = (TopicApi) like.getTag();
        TextView count = find(like, TextView.class);
        // The row is laid out with height, so the count really is on screen.
        assertTrue(count.isShown() && ((View) like.getParent()).getHeight() > 0);
        assertEquals(0, likes(topic));

        toggle(like);
        assertEquals("1", count.getText().toString());
        assertEquals(1, likes(topic));

        toggle(like);
        assertEquals("0", count.getText().toString());
        assertEquals(0, likes(topic));
    }

    /**
     * The like counter starts at 3. Like (4), unlike, like again (5): the nag shows only on the
     * 5th, and the unlike did not count. At 14, an unlike followed by a like gives 15, and no
     * second dialog appears.
     */
    @Test
    public void reviewNagComesOnceOnTheFifthLike() {
        AppPrefs.setSmarterCount(app, 3);
        DailyFeedActivity feed = openFeed();
        SmarterButton like = find(row(feed, ROW_CARD).itemView, SmarterButton.class);
        assertTrue(AppRunner.idleUntil(() -> like.getVisibility() == View.VISIBLE, WAIT));
        int dialogs = ShadowDialog.getShownDialogs().size();

        toggle(like); // the 4th like
        toggle(like);
        // No dialog after the 4th like or after the unlike.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        toggle(like); // the 5th
        assertTrue("nag", AppRunner.idleUntil(() -> isNag(ShadowDialog.getLatestDialog()), WAIT));
        ShadowDialog.getLatestDialog().dismiss();

        // later likes on the repeat rhythm (15th) do not ask again: attempts start at the maximum
        AppPrefs.setSmarterCount(app, 14);
        toggle(like);
        toggle(like);
        assertEquals(15, AppPrefs.getSmarterCount(app));
        // Exactly one dialog more than at the start, the nag at 5.
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        toggle(like); // leaves the topic unliked for the other tests
    }

    /**
     * Liking saves a copy of the topic, which appears once the Saved tab has opened
     * ProfileActivity. Unliking from the feed must drop that copy again.
     */
    @Test
    public void unlikingATopicDropsItsSavedCopy() {
        DailyFeedActivity feed = openFeed();
        SmarterButton like = find(row(feed, ROW_CARD).itemView, SmarterButton.class);
        assertTrue(AppRunner.idleUntil(() -> like.getVisibility() == View.VISIBLE, WAIT));
        TopicApi topic = (TopicApi) like.getTag();
        toggle(like);

        // the Saved tab keeps the liked topics for offline reading
        AppRunner.tab(feed, "Saved").performClick();
        // The Saved tab starts ProfileActivity, and follow starts it as Android would.
        assertEquals(ProfileActivity.class, AppRunner.follow(feed, WAIT).getClass());
        assertTrue("saved", AppRunner.idleUntil(() -> ContentRepository.getSavedTopic(topic.slug) != null, WAIT));

        // The feed activity and its button are still alive behind ProfileActivity, so the same
        // button can unlike.
        toggle(like);
        // toggle already waited for the server's answer, so the copy must be gone at once.
        assertNull(ContentRepository.getSavedTopic(topic.slug));
    }

    /**
     * goOffline points the app at an unreachable server, so loading the picked day fails. finally
     * restores the network so later tests in this JVM can reach the server again.
     */
    @Test
    public void aDayThatCannotLoadShowsNoResultsWithRetry() {
        DailyFeedActivity feed = openFeed();
        AppRunner.goOffline();
        try {
            pickDate(feed, -2);
            View noResults = feed.findViewById(R.id.no_results_layout);
            assertTrue(AppRunner.idleUntil(() -> noResults.getVisibility() == View.VISIBLE, WAIT));
            RecyclerView list = feed.findViewById(R.id.daily_feed_recyclerview);
            // A failed day leaves no rows at all.
            assertEquals(0, list.getAdapter().getItemCount());
            noResults.findViewById(R.id.btn_no_results_tap).performClick();
            // Retry hides the no-results view at once; it shows again when the retry fails too.
            assertEquals(View.GONE, noResults.getVisibility());
            assertTrue("still none", AppRunner.idleUntil(() -> noResults.getVisibility() == View.VISIBLE, WAIT));
        } finally {
            AppRunner.goOnline();
        }
    }

    @Test
    public void dayLinksOpenThatDayAndNeverTheFuture() {
        DailyFeedActivity past = openFeed(new Intent(Intent.ACTION_VIEW, Uri.parse("curiosity://daily/" + isoDate(-3))));
        Toolbar toolbar = past.findViewById(R.id.daily_feed_toolbar);
        String title = new SimpleDateFormat("EEEE, MMMM d", Locale.ENGLISH).format(daysFromToday(-3).getTime());
        assertTrue(title, AppRunner.idleUntil(() -> title.equals(String.valueOf(toolbar.getTitle())), WAIT));

        DailyFeedActivity future = openFeed(new Intent(Intent.ACTION_VIEW, Uri.parse("curiosity://daily/" + isoDate(2))));
        Toolbar futureToolbar = future.findViewById(R.id.daily_feed_toolbar);
        assertTrue(AppRunner.idleUntil(() -> "Today".equals(String.valueOf(futureToolbar.getTitle())), WAIT));
    }

    /**
     * The first subject on the grid must be "Space", which the state path queries as tag_id 1 for
     * this reader's analytics id. Following and then unfollowing must flip the server's followed
     * flag, with total_count 1 while followed.
     */
    @Test
    public void followingASubjectChangesTheServersFollowState() throws Exception {
        DailyFeedActivity feed = openFeed();
        View grid = row(feed, ROW_GRID).itemView;
        FollowButton[] shown = new FollowButton[1];
        assertTrue(AppRunner.idleUntil(() -> (shown[0] = find(grid, FollowButton.class)) != null
                && shown[0].getVisibility() == View.VISIBLE, WAIT));
        FollowButton follow = shown[0];
        View subjectCard = (View) follow.getParent();
        String label = find(subjectCard, TextView.class).getText().toString();
        assertEquals("Space", label);
        String analyticsId = UserManager.getInstance().getCurrentUser().getAnalyticsId();
        String state = "/api_v3/actions/followed/tag?view=app_3.0&tag_id=1&user_id=" + analyticsId;
        assertFalse(followed(state));

        follow.performClick();
        // Waits for both the server state and the button to be free, so the second click does not
        // land while the first is still in flight.
        assertTrue(AppRunner.idleUntil(() -> followed(state) && !follow.isBusy(), WAIT));
        assertEquals(1, serverGet(state).getAsJsonArray("objects").get(0).getAsJsonObject().get("total_count").getAsInt());

        follow.performClick();
        assertTrue(AppRunner.idleUntil(() -> !followed(state) && !follow.isBusy(), WAIT));

        // down the feed and back: the subjects are bound again with one gap between the cards
        RecyclerView list = feed.findViewById(R.id.daily_feed_recyclerview);
        RecyclerView cards = grid.findViewById(R.id.feed_grid_recyclerview);
        // 20 drags of 400 px down and 20 back up scroll the grid out of view and back, so its
        // subjects are bound again.
        for (int i = 0; i < 40; i++) {
            list.scrollBy(0, i < 20 ? 400 : -400);
        }
        // Binding the grid again must not add a second item decoration.
        assertEquals(1, cards.getItemDecorationCount());
    }

    /**
     * The share button opens the share chooser fragment. Its "other" button must start an
     * ACTION_CHOOSER around an ACTION_SEND whose text holds the topic's link, and then close the
     * chooser.
     */
    @Test
    public void sharingATopicOpensTheChooserAndSendsItsLink() {
        DailyFeedActivity feed = openFeed();
        View card = row(feed, ROW_CARD).itemView;
        TopicApi topic = (TopicApi) find(card, SmarterButton.class).getTag();
        find(card, ShareButton.class).performClick();
        assertTrue(AppRunner.idleUntil(() -> shareChooser(feed) != null, WAIT));
        Dialog chooser = shareChooser(feed).getDialog();
        View other = chooser.findViewById(R.id.share_chooser_other);

        // the buttons answer once the share image has loaded
        assertTrue(AppRunner.idleUntil(() -> {
            // The click is repeated on each pass because it does nothing until the share image has
            // loaded; peek leaves the started intent queued for the read below.
            other.performClick();
            return shadowOf(feed).peekNextStartedActivity() != null;
        }, WAIT));
        Intent sent = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent send = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(topic.getLink()));
        // The chooser dialog closes once the share intent has gone out.
        assertFalse(chooser.isShowing());
    }

    /**
     * The Profile tab opens PreferencesActivity. There the preference keyed preference_share must
     * send a chooser whose text holds the app's store link for this package.
     */
    @Test
    public void sharingTheAppFromSettingsSendsItsStoreLink() {
        DailyFeedActivity feed = openFeed();
        AppRunner.tab(feed, "Profile").performClick();
        Activity settings = AppRunner.follow(feed, WAIT);
        assertEquals(PreferencesActivity.class, settings.getClass());
        ListView prefs = settings.getFragmentManager().findFragmentByTag(PreferencesGeneralFragment.TAG).getView().findViewById(android.R.id.list);
        assertTrue(AppRunner.idleUntil(() -> prefs.getChildCount() > 0, WAIT));
        int share = 0;
        // Walks the settings list's adapter to the first Preference with the share key; other
        // entries, such as headers, are skipped.
        while (!(prefs.getAdapter().getItem(share) instanceof Preference)
                || !"preference_share".equals(((Preference) prefs.getAdapter().getItem(share)).getKey())) {
            share++;
        }
        // performItemClick needs a view for the row, so the adapter is asked to build one.
        prefs.performItemClick(prefs.getAdapter().getView(share, null, prefs), share, share);

        Intent sent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent send = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
                send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + feed.getPackageName()));
    }

    /**
     * SellingStore stands in for the billing service, so the offer and the ad-free screen show its
     * price. The purchase result is then fed in by hand; the app must send one receipt to the
     * server, and the server's refusal must leave the reader unsubscribed.
     */
    @Test
    public void aStoreThatWouldSellStillEndsUnpaidAtTheServersReceiptCheck() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Any bind with this action and package now gets SellingStore as the service.
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), new SellingStore(app));
        DailyFeedActivity feed = openFeed();
        Fragment offer = feed.getSupportFragmentManager().findFragmentById(R.id.ad_free_pop_up_fragment);
        assertTrue("offer shown", AppRunner.idleUntil(() -> !offer.isHidden(), WAIT));
        TextView subscribe = offer.getView().findViewById(R.id.ad_free_subscribe_btn);
        // The "$2.99" price from getSkuDetails shows here with "/mo" added, and on the ad-free
        // screen below with "/month".
        assertEquals("$2.99/mo", subscribe.getText().toString());
        subscribe.performClick();
        Activity adFree = AppRunner.follow(feed, WAIT);
        ViewGroup buttons = adFree.findViewById(R.id.subscribe_btn_row);
        assertTrue(AppRunner.idleUntil(() -> buttons.getChildCount() == 1, WAIT));
        assertEquals("$2.99/month", ((TextView) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        // The buy button launches the PendingIntent from getBuyIntent, whose action is store.BUY.
        assertEquals("store.BUY", shadowOf(adFree).getNextStartedActivity().getAction());

        // the store reports the purchase; the app sends the receipt, which the server refuses
        int receipts = AppRunner.server().getReceiptCount();
        Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"subscription_monthly_1\",\"purchaseToken\":\"token-1\"}");
        // Delivers the purchase as an activity result with request code 1001, as if the store had
        // answered the buy intent.
        shadowOf(adFree).callOnActivityResult(1001, Activity.RESULT_OK, bought);
        assertTrue(AppRunner.idleUntil(() -> AppRunner.server().getReceiptCount() == receipts + 1, WAIT));
        // Gives the server's refusal time to come back before the subscription state is checked.
        AppRunner.idleUntil(() -> false, 500);
        assertFalse(UserManager.getInstance().getCurrentUser().isSubscribed());
        // No screen starts after the refused receipt.
        assertNull(shadowOf(adFree).getNextStartedActivity());
    }

    /**
     * The first "no thanks" sets days_to_next_show to 3 and keeps the offer hidden on the next
     * open. Once the last dismissal is moved 4 days back, the offer returns; a second "no thanks"
     * raises the wait to 10 (3 + 7) and the dismissal count to 2.
     */
    @Test
    public void adFreeOfferBacksOffAfterNoThanks() {
        SharedPreferences backOff = app.getSharedPreferences("ad_free_pop_up", Context.MODE_PRIVATE);
        DailyFeedActivity feed = openFeed();
        Fragment offer = feed.getSupportFragmentManager().findFragmentById(R.id.ad_free_pop_up_fragment);
        assertTrue("offer shown", AppRunner.idleUntil(() -> !offer.isHidden(), WAIT));
        offer.getView().findViewById(R.id.ad_free_cancel_btn).performClick();
        assertTrue(AppRunner.idleUntil(offer::isHidden, WAIT));
        assertEquals(3, backOff.getLong("days_to_next_show", 0));

        DailyFeedActivity next = openFeed();
        Fragment kept = next.getSupportFragmentManager().findFragmentById(R.id.ad_free_pop_up_fragment);
        // Six seconds let any delayed show run, so the offer staying hidden is a real result and
        // not an early check.
        AppRunner.idleUntil(() -> false, 6000);
        assertTrue("kept back", kept.isHidden());

        // four days after that "no thanks" it comes again, and the next one waits seven days more
        backOff.edit().putString("sub_pop_up_last_dismissed_at", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss")
                .format(daysFromToday(-4).getTime())).apply();
        DailyFeedActivity later = openFeed();
        Fragment again = later.getSupportFragmentManager().findFragmentById(R.id.ad_free_pop_up_fragment);
        assertTrue("shown again", AppRunner.idleUntil(() -> !again.isHidden(), WAIT));
        again.getView().findViewById(R.id.ad_free_cancel_btn).performClick();
        assertEquals(10, backOff.getLong("days_to_next_show", 0));
        assertEquals(2, backOff.getInt("sub_pop_up_dismiss_count", 0));
    }

    /**
     * With no ad served the ad row collapses to GONE, and the reader stays unsubscribed.
     */
    @Test
    public void adRowsTakeTheirPlaceAndStayEmpty() {
        DailyFeedActivity feed = openFeed();
        View ad = row(feed, ROW_AD).itemView;
        assertTrue("no ad served", AppRunner.idleUntil(() -> ad.getVisibility() == View.GONE, WAIT));
        assertFalse(UserManager.getInstance().getCurrentUser().isSubscribed());
    }

    /**
     * Clearing the flag makes the feed start the notification ask first, and the ad-free offer
     * waits until that ask is answered. With no SellingStore bound, the store gives no price and
     * billing offers nothing to buy, so no receipt is sent.
     */
    @Test
    public void adFreeOfferShowsAfterTheNotificationAskAndBuyingEndsUnpaid() {
        AppPrefs.setNotificationsPermissionShown(app, false);
        int receipts = AppRunner.server().getReceiptCount();
        DailyFeedActivity feed = openFeed();
        Activity ask = AppRunner.follow(feed, WAIT);
        // Compared by class name, since this activity's class is not imported here.
        assertEquals("com.ralmetec.dailycuriosity.notifications.NotificationPermissionActivity", ask.getClass().getName());
        ask.findViewById(R.id.btn_notifications_ask_later).performClick();

        Fragment offer = feed.getSupportFragmentManager().findFragmentById(R.id.ad_free_pop_up_fragment);
        // The offer is still hidden right after "ask later"; it shows a moment later.
        assertTrue(offer.isHidden());
        assertTrue("offer shown", AppRunner.idleUntil(() -> !offer.isHidden(), WAIT));
        TextView subscribe = offer.getView().findViewById(R.id.ad_free_subscribe_btn);
        assertEquals("Subscribe", subscribe.getText().toString()); // no price from the store
        subscribe.performClick();
        Activity adFree = AppRunner.follow(feed, WAIT);
        assertEquals(AdFreeActivity.class, adFree.getClass());
        // Gives billing time to answer before the screen's buttons are counted.
        AppRunner.idleUntil(() -> false, 500);

        // billing answers unpaid: nothing to buy, no receipt, the reader keeps the ads
        ViewGroup buttons = adFree.findViewById(R.id.subscribe_btn_row);
        assertEquals(0, buttons.getChildCount());
        assertEquals(receipts, AppRunner.server().getReceiptCount());
        assertFalse(UserManager.getInstance().getCurrentUser().isSubscribed());
    }

    /**
     * The shutdown notice is a support AlertDialog whose message is text_app_shutting_down. Its
     * positive button must start an ACTION_VIEW for the team's message page.
     */
    @Test
    public void shutdownNoticeShowsOnTheFeedAndLearnMoreOpensTheMessage() {
        DailyFeedActivity feed = openFeed();
        String text = feed.getString(R.string.text_app_shutting_down);
        android.support.v7.app.AlertDialog notice = null;
        // Goes through every dialog shown so far in the test; if several match, the last one wins.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d instanceof android.support.v7.app.AlertDialog && message != null && text.contentEquals(message.getText())) {
                notice = (android.support.v7.app.AlertDialog) d;
            }
        }
        assertNotNull(notice);
        assertTrue(notice.isShowing());

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work run on the looper before the started intent is read.
        AppRunner.idleUntil(() -> false, 100);
        Intent page = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.publisher.example/about-us/a-message-from-the-team", page.getDataString());
    }

    // ---- helpers ----

    /** Test-only: a Play store in this process that would sell the monthly subscription. */
    private static final class SellingStore extends Binder implements IInAppBillingService {
        /**
         * The context that getBuyIntent uses to build its PendingIntent.
         */
        private final Context context;

        SellingStore(Context context) {
            this.context = context;
            // Registers this object under the billing interface's descriptor, so a lookup of the
            // local interface returns it directly and calls never cross a parcel.
            attachInterface(this, "com.android.vending.billing.IInAppBillingService");
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            Bundle details = new Bundle();
            // RESPONSE_CODE 0 is a success answer, carrying one monthly product priced at $2.99.
            details.putInt("RESPONSE_CODE", 0);
            details.putStringArrayList("DETAILS_LIST", new ArrayList<>(Arrays.asList(
                    "{\"productId\":\"subscription_monthly_1\",\"price\":\"$2.99\"}")));
            return details;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle buy = new Bundle();
            buy.putInt("RESPONSE_CODE", 0);
            // The intent's action, store.BUY, is what the purchase test checks after the buy
            // button is tapped.
            buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
            return buy;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    private DailyFeedActivity openFeed() {
        // The plain launcher start, with no link.
        return openFeed(new Intent(Intent.ACTION_MAIN));
    }

    /** MainActivity as launched: it loads the session's user and opens the feed, whose first page arrives. */
    private DailyFeedActivity openFeed(Intent launch) {
        // MainActivity loads the session's user and then starts the feed; follow starts that
        // activity as Android would.
        Activity main = AppRunner.launch(MainActivity.class, launch);
        Activity next = AppRunner.follow(main, WAIT);
        assertTrue(String.valueOf(next), next instanceof DailyFeedActivity);
        RecyclerView[] list = new RecyclerView[1];
        // Waits for an adapter, at least one item and at least one laid-out child, so callers can
        // go straight to rows.
        assertTrue("first page", AppRunner.idleUntil(() -> (list[0] = next.findViewById(R.id.daily_feed_recyclerview)).getAdapter() != null
                && list[0].getAdapter().getItemCount() > 0 && list[0].getChildCount() > 0, WAIT));
        return (DailyFeedActivity) next;
    }

    /** The first row of that kind (or, for 0, the first row), scrolled into view and laid out. */
    private static RecyclerView.ViewHolder row(Activity feed, int kind) {
        // Kind 0 stands for the first row. Any other kind is searched from position 0 to its first
        // match, so the feed must already hold such a row.
        RecyclerView list = feed.findViewById(R.id.daily_feed_recyclerview);
        int position = 0;
        while (kind != 0 && list.getAdapter().getItemViewType(position) != kind) {
            position++;
        }
        int at = position;
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPositionWithOffset(at, 0);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        // The holder exists only after the scroll has been laid out.
        assertTrue(AppRunner.idleUntil(() -> (holder[0] = list.findViewHolderForAdapterPosition(at)) != null, WAIT));
        // An extra 300 ms lets the row's content finish binding, such as like counts and follow
        // buttons.
        AppRunner.idleUntil(() -> false, 300);
        return holder[0];
    }

    /** One tap on the like button, once it is free, and its answer from the server. */
    private static void toggle(SmarterButton like) {
        // The count TextView inside the like button; its text changing is the sign that the server
        // answered.
        TextView count = find(like, TextView.class);
        // Waits out any running animation first, since a tap during one might not toggle.
        assertTrue(AppRunner.idleUntil(() -> !like.isAnimating(), WAIT));
        String before = count.getText().toString();
        like.performClick();
        // Done once the count differs from before and the animation has ended, which is one full
        // round trip.
        assertTrue(AppRunner.idleUntil(() -> !before.contentEquals(count.getText()) && !like.isAnimating(), WAIT));
    }

    private static boolean isNag(Dialog dialog) {
        // A null dialog, or one without a message view, is not the nag.
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message != null && dialog.isShowing()
                && message.getText().toString().equals(dialog.getContext().getString(R.string.review_nag_copy));
    }

    private static com.ralmetec.dailycuriosity.fragments.ShareChooserFragment shareChooser(DailyFeedActivity feed) {
        // Null until the share button has added the chooser fragment under its tag.
        return (com.ralmetec.dailycuriosity.fragments.ShareChooserFragment) feed.getSupportFragmentManager()
                .findFragmentByTag(com.ralmetec.dailycuriosity.fragments.ShareChooserFragment.TAG);
    }

    private static int likes(TopicApi topic) {
        // The server's like total for the topic's a9Id, read from the first entry of objects.
        JsonObject counts = serverGet("/api_v3/likes/topic?view=app_3.0&content_id=" + topic.a9Id);
        return counts.getAsJsonArray("objects").get(0).getAsJsonObject().get("total_count").getAsInt();
    }

    private static boolean followed(String path) {
        // The followed flag from the first entry of objects.
        return serverGet(path).getAsJsonArray("objects").get(0).getAsJsonObject().get("followed").getAsBoolean();
    }

    /** The feed's rows as "iso_date id", in the adapter's order. */
    private static List<String> rows(RecyclerView list) {
        // Walks positions from 0 until getItem returns null, so the list stops at the first
        // position without an item.
        DailyFeedActivity.FeedAdapter adapter = (DailyFeedActivity.FeedAdapter) list.getAdapter();
        List<String> rows = new ArrayList<>();
        ContentApi.ContentItem item;
        for (int i = 0; (item = adapter.getItem(i)) != null; i++) rows.add(item.iso_date + " " + item.id);
        return rows;
    }

    /** Picks the day that many days from today in the feed's date picker. */
    private static Calendar pickDate(DailyFeedActivity feed, int days) {
        // The first ImageButton in the toolbar opens the date picker.
        find(feed.findViewById(R.id.daily_feed_toolbar), ImageButton.class).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = daysFromToday(days);
        // Calendar's month is zero-based, and updateDate takes it the same way.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return day;
    }

    private static Calendar daysFromToday(int days) {
        // Calendar.add rolls across month and year, so -3 from the 2nd of a month lands near the
        // end of the month before.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    private static String isoDate(int days) {
        // Locale.US keeps the digits ASCII, so these strings match the server paths and the feed's
        // iso_date values.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(daysFromToday(days).getTime());
    }
}
