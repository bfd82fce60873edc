package com.ralmetec.dailycuriosity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmetec.dailycuriosity.model.client.TopicApi;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.view.FollowButton;
import com.ralmetec.dailycuriosity.view.ShareButton;
import com.ralmetec.dailycuriosity.view.SmarterButton;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The daily feed and what it offers (jobs J4, J7, J8, J14, J19, J22, J23), from the app's start
 * (MainActivity loads the session's user and opens DailyFeedActivity) against the content server
 * stand-in, through the feed's own views.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyFeedTest {

    // Row kinds of the feed's adapter (DailyFeedActivity.FeedAdapter)
    private static final int ROW_CARD = 2;
    private static final int ROW_GRID = 4;
    private static final int ROW_AD = 5;

    private static final long WAIT = 15000;

    /** One registered reader per JVM: FollowManager keeps the first user's id for the process. */
    private static boolean registered;

    private Context app;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        AppPrefs.setTourTaken(app, true);
        // a reader who has answered the first-run notification ask
        AppPrefs.setNotificationsPermissionShown(app, true);
        if (!registered) {
            boolean[] done = new boolean[2];
            CuriosityClient.getAuthService().register(null, "feed.reader@example.com", "secret-1",
                    new Callback<CuriosityClient.AuthResponse>() {
                        @Override
                        public void success(CuriosityClient.AuthResponse r, Response raw) {
                            done[0] = done[1] = true;
                        }

                        @Override
                        public void failure(RetrofitError e) {
                            done[0] = true;
                        }
                    });
            runUntil(() -> done[0], WAIT);
            assertTrue("registered", done[1]);
            registered = true;
        }
    }

    @Test
    public void feedShowsTodaysCardsPagesOnScrollAndOpensATopic() throws Exception {
        DailyFeedActivity feed = openFeed();
        assertTrue(runUntil(() -> AppRunner.screenText(feed).contains("Today"), WAIT));
        JsonObject today = serverGet("/api_v3/feeds/daily/" + isoDate(0) + "?view=app_3.0&offset=0&limit=10");
        String firstSlug = today.getAsJsonArray("content_items").get(0).getAsJsonObject()
                .getAsJsonObject("content").getAsJsonArray("content_items").get(0).getAsJsonObject()
                .getAsJsonObject("content").get("slug").getAsString();

        RecyclerView list = feed.findViewById(R.id.daily_feed_recyclerview);
        int firstPage = list.getAdapter().getItemCount();
        list.scrollToPosition(firstPage - 1);
        assertTrue("next page", runUntil(() -> list.getAdapter().getItemCount() > firstPage + 5, WAIT));
        list.scrollToPosition(0);

        View card = row(feed, 0).itemView;
        card.performClick();
        Intent topic = shadowOf(feed).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(firstSlug, topic.getStringExtra("topic"));
        assertEquals(0, topic.getIntExtra("index", -1));
    }

    @Test
    public void pastDateFromThePickerThenNewerDaysOnPullUpAndBackToToday() {
        DailyFeedActivity feed = openFeed();
        Toolbar toolbar = feed.findViewById(R.id.daily_feed_toolbar);
        find(toolbar, ImageButton.class).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -2);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String title = new SimpleDateFormat("EEEE, MMMM d", Locale.ENGLISH).format(day.getTime());
        assertTrue(title, runUntil(() -> title.contentEquals(toolbar.getTitle()), WAIT));
        RecyclerView list = feed.findViewById(R.id.daily_feed_recyclerview);
        int pastCount = list.getAdapter().getItemCount();

        // down a little and back up to the top: the two newer days go in front
        list.scrollBy(0, 40);
        list.scrollBy(0, -40);
        assertTrue("newer days", runUntil(() -> list.getAdapter().getItemCount() > pastCount + 10, WAIT));
        TextView backToToday = feed.findViewById(R.id.daily_feed_refresh_btn);
        assertTrue(runUntil(() -> backToToday.getVisibility() == View.VISIBLE, WAIT));
        assertEquals(feed.getString(R.string.back_to_today), backToToday.getText().toString());

        backToToday.performClick();
        assertTrue(runUntil(() -> "Today".contentEquals(toolbar.getTitle()), WAIT));
    }

    @Test
    public void likingATopicChangesItsCountOnTheServerAndTheButton() throws Exception {
        DailyFeedActivity feed = openFeed();
        SmarterButton like = find(row(feed, ROW_CARD).itemView, SmarterButton.class);
        assertTrue("counts shown", runUntil(() -> like.getVisibility() == View.VISIBLE, WAIT));
        TopicApi topic = (TopicApi) like.getTag();
        TextView count = find(like, TextView.class);
        assertEquals(0, likes(topic));

        toggle(like);
        assertEquals("1", count.getText().toString());
        assertEquals(1, likes(topic));

        toggle(like);
        assertEquals("0", count.getText().toString());
        assertEquals(0, likes(topic));
    }

    @Test
    public void reviewNagComesOnceOnTheFifthLike() {
        AppPrefs.setSmarterCount(app, 3);
        DailyFeedActivity feed = openFeed();
        SmarterButton like = find(row(feed, ROW_CARD).itemView, SmarterButton.class);
        assertTrue(runUntil(() -> like.getVisibility() == View.VISIBLE, WAIT));
        int dialogs = ShadowDialog.getShownDialogs().size();

        toggle(like); // the 4th like
        toggle(like);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        toggle(like); // the 5th
        assertTrue("nag", runUntil(() -> isNag(ShadowDialog.getLatestDialog()), WAIT));
        ShadowDialog.getLatestDialog().dismiss();

        // later likes on the repeat rhythm (15th) do not ask again: attempts start at the maximum
        AppPrefs.setSmarterCount(app, 14);
        toggle(like);
        toggle(like);
        assertEquals(15, AppPrefs.getSmarterCount(app));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void followingASubjectChangesTheServersFollowState() throws Exception {
        DailyFeedActivity feed = openFeed();
        FollowButton follow = find(row(feed, ROW_GRID).itemView, FollowButton.class);
        assertEquals(View.VISIBLE, follow.getVisibility());
        View subjectCard = (View) follow.getParent();
        String label = find(subjectCard, TextView.class).getText().toString();
        assertEquals("Space", label);
        String analyticsId = UserManager.getInstance().getCurrentUser().getAnalyticsId();
        String state = "/api_v3/actions/followed/tag?view=app_3.0&tag_id=1&user_id=" + analyticsId;
        assertFalse(followed(state));

        follow.performClick();
        assertTrue(runUntil(() -> followed(state) && !follow.isBusy(), WAIT));
        assertEquals(1, serverGet(state).getAsJsonArray("objects").get(0).getAsJsonObject().get("total_count").getAsInt());

        follow.performClick();
        assertTrue(runUntil(() -> !followed(state) && !follow.isBusy(), WAIT));
    }

    @Test
    public void sharingATopicOpensTheChooserAndSendsItsLink() {
        DailyFeedActivity feed = openFeed();
        View card = row(feed, ROW_CARD).itemView;
        TopicApi topic = (TopicApi) find(card, SmarterButton.class).getTag();
        find(card, ShareButton.class).performClick();
        assertTrue(runUntil(() -> shareChooser(feed) != null, WAIT));
        Dialog chooser = shareChooser(feed).getDialog();
        View other = chooser.findViewById(R.id.share_chooser_other);

        // the buttons answer once the share image has loaded
        assertTrue(runUntil(() -> {
            other.performClick();
            return shadowOf(feed).peekNextStartedActivity() != null;
        }, WAIT));
        Intent sent = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
        Intent send = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(topic.getLink()));
        assertFalse(chooser.isShowing());
    }

    @Test
    public void adRowsTakeTheirPlaceAndStayEmpty() {
        DailyFeedActivity feed = openFeed();
        View ad = row(feed, ROW_AD).itemView;
        assertTrue("no ad served", runUntil(() -> ad.getVisibility() == View.GONE, WAIT));
        assertFalse(UserManager.getInstance().getCurrentUser().isSubscribed());
    }

    @Test
    public void adFreeOfferShowsAfterTheNotificationAskAndBuyingEndsUnpaid() {
        AppPrefs.setNotificationsPermissionShown(app, false);
        DailyFeedActivity feed = openFeed();
        Activity ask = AppRunner.follow(feed, WAIT);
        assertEquals("com.ralmetec.dailycuriosity.notifications.NotificationPermissionActivity", ask.getClass().getName());
        ask.findViewById(R.id.btn_notifications_ask_later).performClick();

        Fragment offer = feed.getSupportFragmentManager().findFragmentById(R.id.ad_free_pop_up_fragment);
        assertTrue(offer.isHidden());
        assertTrue("offer shown", runUntil(() -> !offer.isHidden(), WAIT));
        offer.getView().findViewById(R.id.ad_free_subscribe_btn).performClick();
        Activity adFree = AppRunner.follow(feed, WAIT);
        assertEquals(AdFreeActivity.class, adFree.getClass());
        runUntil(() -> false, 500);

        // billing answers unpaid: nothing to buy, no receipt, the reader keeps the ads
        ViewGroup buttons = adFree.findViewById(R.id.subscribe_btn_row);
        assertEquals(0, buttons.getChildCount());
        assertEquals(0, AppRunner.server().getReceiptCount());
        assertFalse(UserManager.getInstance().getCurrentUser().isSubscribed());
    }

    @Test
    public void shutdownNoticeShowsOnTheFeedAndLearnMoreOpensTheMessage() {
        DailyFeedActivity feed = openFeed();
        String text = feed.getString(R.string.text_app_shutting_down);
        android.support.v7.app.AlertDialog notice = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d instanceof android.support.v7.app.AlertDialog && message != null && text.contentEquals(message.getText())) {
                notice = (android.support.v7.app.AlertDialog) d;
            }
        }
        assertNotNull(notice);
        assertTrue(notice.isShowing());

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> false, 100);
        Intent page = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.publisher.example/about-us/a-message-from-the-team", page.getDataString());
    }

    // ---- helpers ----

    /** MainActivity as launched: it loads the session's user and opens the feed, whose first page arrives. */
    private DailyFeedActivity openFeed() {
        Activity main = AppRunner.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity next = AppRunner.follow(main, WAIT);
        assertTrue(String.valueOf(next), next instanceof DailyFeedActivity);
        RecyclerView[] list = new RecyclerView[1];
        assertTrue("first page", runUntil(() -> (list[0] = next.findViewById(R.id.daily_feed_recyclerview)).getAdapter() != null
                && list[0].getAdapter().getItemCount() > 0 && list[0].getChildCount() > 0, WAIT));
        return (DailyFeedActivity) next;
    }

    /** The first row of that kind (or, for 0, the first row), scrolled into view and laid out. */
    private static RecyclerView.ViewHolder row(Activity feed, int kind) {
        RecyclerView list = feed.findViewById(R.id.daily_feed_recyclerview);
        int position = 0;
        while (kind != 0 && list.getAdapter().getItemViewType(position) != kind) {
            position++;
        }
        int at = position;
        list.scrollToPosition(at);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        boolean found = runUntil(() -> (holder[0] = list.findViewHolderForAdapterPosition(at)) != null, WAIT);
        if (!found) { System.out.println("DBG row " + at + " children " + list.getChildCount()); for (int i = 0; i < list.getChildCount(); i++) System.out.println("DBG  " + list.getChildAdapterPosition(list.getChildAt(i)) + " " + list.getChildAt(i)); }
        assertTrue(found);
        runUntil(() -> false, 300);
        return holder[0];
    }

    /** One tap on the like button, once it is free, and its answer from the server. */
    private static void toggle(SmarterButton like) {
        TextView count = find(like, TextView.class);
        assertTrue(runUntil(() -> !like.isAnimating(), WAIT));
        String before = count.getText().toString();
        like.performClick();
        assertTrue(runUntil(() -> !before.contentEquals(count.getText()) && !like.isAnimating(), WAIT));
    }

    private static boolean isNag(Dialog dialog) {
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message != null && dialog.isShowing()
                && message.getText().toString().equals(dialog.getContext().getString(R.string.review_nag_copy));
    }

    private static com.ralmetec.dailycuriosity.fragments.ShareChooserFragment shareChooser(DailyFeedActivity feed) {
        return (com.ralmetec.dailycuriosity.fragments.ShareChooserFragment) feed.getSupportFragmentManager()
                .findFragmentByTag(com.ralmetec.dailycuriosity.fragments.ShareChooserFragment.TAG);
    }

    private static int likes(TopicApi topic) throws Exception {
        JsonObject counts = serverGet("/api_v3/likes/topic?view=app_3.0&content_id=" + topic.a9Id);
        return counts.getAsJsonArray("objects").get(0).getAsJsonObject().get("total_count").getAsInt();
    }

    private static boolean followed(String path) {
        try {
            return serverGet(path).getAsJsonArray("objects").get(0).getAsJsonObject().get("followed").getAsBoolean();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String isoDate(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    /** A GET on the server stand-in, as its own client (the test's look at server state). */
    private static JsonObject serverGet(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.server().getBaseUrl() + path).openConnection();
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        } finally {
            c.disconnect();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the main looper run with its clock moving on, so delayed posts come due, until the condition holds. */
    private static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
