/*
 * Walks the app under Robolectric through Discover, search, subjects, tag feeds, the Saved profile
 * and offline reading, checking what each screen shows and which screen's intent it starts next.
 * Each test starts the app, moves on by clicking visible labels and following the activity that
 * was started, and seeds server state such as likes and follows through the API service before
 * looking. Each seed request gets a callback that sets one slot of a boolean array, and the test
 * polls that array with idleUntil before going on. The @Before step clears the follow manager's
 * static instance so one test's user does not carry into the next.
 */
package com.ralmetec.dailycuriosity;

import static com.ralmetec.dailycuriosity.AppRunner.assertShows;
import static com.ralmetec.dailycuriosity.AppRunner.click;
import static com.ralmetec.dailycuriosity.AppRunner.findText;
import static com.ralmetec.dailycuriosity.AppRunner.follow;
import static com.ralmetec.dailycuriosity.AppRunner.goOffline;
import static com.ralmetec.dailycuriosity.AppRunner.goOnline;
import static com.ralmetec.dailycuriosity.AppRunner.idleUntil;
import static com.ralmetec.dailycuriosity.AppRunner.nextStarted;
import static com.ralmetec.dailycuriosity.AppRunner.startApp;
import static com.ralmetec.dailycuriosity.AppRunner.startSignedIn;
import static com.ralmetec.dailycuriosity.AppRunner.textShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmetec.dailycuriosity.auth.AuthActivity;
import com.ralmetec.dailycuriosity.model.client.ContentApi;
import com.ralmetec.dailycuriosity.search.service.SuggestionUpdateService;
import com.ralmetec.dailycuriosity.simpleflake.SimpleflakeNative;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.FollowManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Discover, search, subjects, tag feeds, the profile ("Saved") and offline
 * reading, each reached from the app's start (MainActivity) against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverSearchProfileTest {

    /**
     * Each test is a new start of the app, on a device a new process: the follow manager the
     * process keeps has not yet taken the id of an earlier test's user.
     */
    @Before
    public void newProcess() throws Exception {
        // Reads the private static field by reflection; renaming it in FollowManager makes every
        // test fail here in setup.
        Field instance = FollowManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static, and the value null drops the kept
        // instance.
        instance.set(null, null);
    }

    // ---------------------------------------------------------------------------------------------
    // Discover
    // ---------------------------------------------------------------------------------------------

    @Test
    public void discoverShowsItsGroupsAndOpensItemsSearchAndSubjects() {
        Activity discover = discover(startSignedIn());
        // Every group heading, a sample title from each group, and the "All subjects" section must
        // be present on the Discover screen before anything is clicked.
        for (String shown : new String[]{"Spotlight", "The Moon Is Slowly Drifting Away", "Popular subjects",
                "Quick reads", "Why Does Bread Rise?", "Take a closer look", "How Do Volcanoes Build Islands?", "All subjects", "Oceans"}) {
            assertShows(discover, shown);
        }

        click(discover, "The Moon Is Slowly Drifting Away");
        // A topic title starts TopicActivity with the topic's slug, not its title, under the
        // "topic" extra.
        Intent topic = nextStarted(TopicActivity.class);
        assertEquals("the-moon-is-drifting-away", topic.getStringExtra("topic"));

        click(discover, "History");
        // "History" is a subject entry, so it opens a tag feed whose intent carries the lowercase
        // name and the namespace "subject".
        Intent tag = nextStarted(TagFeedActivity.class);
        assertEquals("history", tag.getStringExtra("tagName"));
        assertEquals("subject", tag.getStringExtra("tagNamespace"));

        search(discover, "moon");
        assertEquals("moon", nextStarted(SearchActivity.class).getStringExtra("query"));

        click(discover, "View all subjects");
        assertNotNull(nextStarted(SubjectsActivity.class));
    }

    @Test
    public void aGridCardsShareButtonOffersTheShareChooser() {
        // The cast holds because discover() reaches the screen through tab() with
        // DiscoverFeedActivity as the expected class.
        DiscoverFeedActivity discover = (DiscoverFeedActivity) discover(startSignedIn());
        View card = findText(discover.getWindow().getDecorView(), "Why Does Bread Rise?");
        // Climbs from the title's text view through its parents until one holds a share button,
        // which is taken as the card; if no ancestor has one, the climb ends in an exception and
        // not a silent pass.
        while (card.findViewById(R.id.btn_topic_card_share) == null) {
            card = (View) card.getParent();
        }
        card.findViewById(R.id.btn_topic_card_share).performClick();
        // The chooser appears as a fragment added later, so the test polls the fragment manager
        // for its tag, and the second argument bounds the wait.
        assertTrue(idleUntil(() -> discover.getSupportFragmentManager()
                .findFragmentByTag(com.ralmetec.dailycuriosity.fragments.ShareChooserFragment.TAG) != null, 5000));
    }

    // ---------------------------------------------------------------------------------------------
    // Search
    // ---------------------------------------------------------------------------------------------

    @Test
    public void searchShowsArticlesVideosAndSubjectsAndOffersTheQueryAgain() {
        Activity discover = discover(startSignedIn());
        search(discover, "space");
        Activity results = follow(SearchActivity.class);
        TabLayout tabs = results.findViewById(R.id.search_tab_layout);

        assertShows(results, "The Moon Is Slowly Drifting Away");
        // Tab 1 holds videos, so the video title shows only after it is selected.
        tabs.getTabAt(1).select();
        assertShows(results, "A Day on Venus Lasts Longer Than Its Year");
        tabs.getTabAt(2).select();
        // Tab 2 lists subjects, and "1 Articles" is the count printed on the matching subject's
        // row.
        assertShows(results, "1 Articles");
        click(results, "Space");
        assertEquals("space", nextStarted(TagFeedActivity.class).getStringExtra("tagName"));

        // next time the search box is opened (emptied), the query is offered as a recent search
        results.findViewById(R.id.action_empty_btn).performClick();
        // Emptying the box brings up the recent searches list, where the earlier query "space"
        // must be offered.
        assertShows(results, "Recent searches");
        click(results, "space");
        assertEquals("space", nextStarted(SearchActivity.class).getStringExtra("query"));
    }

    @Test
    public void searchSortReordersResultsServerTermsAreSuggestedAndAnEmptyQueryIsNotSent() {
        Activity discover = discover(startSignedIn());
        search(discover, "moon");
        Activity results = follow(SearchActivity.class);
        assertShows(results, "by Relevance");
        List<String> titles = topicTitles(results);
        // indexOf gives -1 for a missing title; passing titles.toString() as the message prints
        // the whole list on failure.
        assertTrue(titles.toString(), titles.indexOf("The Moon Is Slowly Drifting Away") < titles.indexOf("Why Does the Sky Turn Red at Sunset?"));

        click(results, "by Relevance");
        // The sort label opens an AlertDialog whose list row 1 is "Newest"; the click is made with
        // a row view built from the adapter, at position 1 and id 1.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = ((AlertDialog) dialog).getListView();
        assertEquals("Newest", options.getAdapter().getItem(1));
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        assertShows(results, "by Newest");
        List<String> newest = topicTitles(results);
        assertTrue(newest.toString(), newest.indexOf("Why Does the Sky Turn Red at Sunset?") < newest.indexOf("The Moon Is Slowly Drifting Away"));
        // The comparison above only compares positions, and a missing moon topic would sit at -1,
        // so this line checks that the topic is still listed.
        assertTrue(newest.toString(), newest.indexOf("The Moon Is Slowly Drifting Away") >= 0);

        // the terms the server suggests (stored by the service the app starts once the user is known) show while typing
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // getNextStartedService removes one recorded intent per call and returns null once none
        // are left, so any other services the app started are skipped and dropped here.
        while (service != null && !SuggestionUpdateService.class.getName().equals(service.getComponent().getClassName())) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(service);
        // Robolectric records started services but does not run them, so the service is built from
        // the recorded intent and driven by hand through create and startCommand with flags 0 and
        // start id 1.
        SuggestionUpdateService terms = Robolectric.buildService(SuggestionUpdateService.class, service).create().startCommand(0, 1).get();
        // The service stopping itself is the sign that it has finished storing the server's terms.
        assertTrue(idleUntil(() -> shadowOf(terms).isStoppedBySelf(), 5000));
        EditText box = results.findViewById(R.id.search_layout_edittext);
        box.requestFocus();
        // The prefix "glac" must bring up the stored term "glaciers" under a "Suggestions"
        // heading.
        box.setText("glac");
        assertShows(results, "Suggestions");
        assertShows(results, "glaciers");

        // an empty query opens no results and asks the server nothing
        box.setText("");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // An empty query still starts a search screen, and it is followed here so its state can be
        // checked.
        Activity empty = follow(SearchActivity.class);
        // The condition never holds, so this call only lets queued work run for the given span,
        // and its result is ignored.
        idleUntil(() -> false, 500);
        ViewPager pager = empty.findViewById(R.id.search_results_pager);
        // A pager with no adapter means no result pages were built and no search was run.
        assertNull(pager.getAdapter());
    }

    // ---------------------------------------------------------------------------------------------
    // Subjects
    // ---------------------------------------------------------------------------------------------

    @Test
    public void subjectsListsEverySubjectAndOpensOne() {
        Activity discover = discover(startSignedIn());
        click(discover, "View all subjects");
        Activity subjects = follow(SubjectsActivity.class);
        RecyclerView list = subjects.findViewById(R.id.subjects_recyclerview);
        assertShows(subjects, "Biology");
        // The adapter must hold exactly ten subjects.
        assertEquals(10, list.getAdapter().getItemCount());
        // RecyclerView only lays out rows near the visible range, so the last row (index 9) is
        // scrolled into view before "Weather" can be found.
        list.scrollToPosition(9);
        assertShows(subjects, "Weather");

        click(subjects, "Weather");
        Intent tag = nextStarted(TagFeedActivity.class);
        assertEquals("weather", tag.getStringExtra("tagName"));
        // The name goes in lowercase, while the label keeps the case shown on screen.
        assertEquals("Weather", tag.getStringExtra("tagLabel"));
    }

    @Test
    public void discoverAndSubjectsOfferARetryWhenTheServerCannotBeReached() {
        Activity daily = startSignedIn();
        // Going offline before the tab is tapped makes the Discover screen's first load fail.
        goOffline();
        Activity discover;
        try {
            discover = tab(daily, "Discover", DiscoverFeedActivity.class);
            assertShows(discover, "Nothing could be loaded.");
        } finally {
            // Restores the connection even if the assertion above throws.
            goOnline();
        }
        // Tapping the empty-state layout retries the load, which now succeeds, and the layout must
        // then be hidden.
        discover.findViewById(R.id.no_results_layout).performClick();
        assertShows(discover, "View all subjects");
        assertFalse(discover.findViewById(R.id.no_results_layout).isShown());

        // The click only starts the intent while online; the subjects screen is created by
        // follow() after going offline, so its load is the one that fails.
        click(discover, "View all subjects");
        goOffline();
        Activity subjects;
        try {
            subjects = follow(SubjectsActivity.class);
            assertShows(subjects, "Tap to retry");
        } finally {
            goOnline();
        }
        // The retry runs after the connection is back, so the list loads.
        click(subjects, "Tap to retry");
        assertShows(subjects, "Biology");
    }

    // ---------------------------------------------------------------------------------------------
    // Tag feed
    // ---------------------------------------------------------------------------------------------

    @Test
    public void tagFeedShowsHeroTopicsVideosRelatedSubjectsAndFollows() {
        Activity discover = discover(startSignedIn());
        click(discover, "View all subjects");
        Activity subjects = follow(SubjectsActivity.class);
        assertShows(subjects, "Oceans");
        click(subjects, "Oceans");
        Activity tag = follow(TagFeedActivity.class);

        // The follow manager was cleared before the test and this user follows nothing yet, so the
        // count starts at zero.
        assertShows(tag, "0 followers");
        TextView heroTitle = tag.findViewById(R.id.feed_hero_title);
        assertEquals("Oceans", heroTitle.getText().toString());
        assertShows(tag, "Why Does an Octopus Have Three Hearts?");
        TabLayout tabs = tag.findViewById(R.id.feed_hero_tab_layout);
        tabs.getTabAt(1).select();
        assertShows(tag, "How Coral Reefs Grow");
        tabs.getTabAt(2).select();
        // Tab 2 lists related subjects, and "Biology" is among them.
        assertShows(tag, "1 subject");
        click(tag, "Biology");
        assertEquals("biology", nextStarted(TagFeedActivity.class).getStringExtra("tagName"));

        tag.findViewById(R.id.tag_feed_follow_button).performClick();
        assertShows(tag, "1 followers");
        // Tab id "4" is the id this test checks on the server after tapping follow on the Oceans
        // feed.
        assertTrue(followed("4"));
    }

    @Test
    public void tagFeedSortPutsTheMostLikedTopicFirst() {
        Activity discover = discover(startSignedIn());
        boolean[] done = new boolean[1];
        // Likes the lightning topic on the server first, so that it has the most likes when the
        // Physics feed is sorted.
        CuriosityClient.getApiV3Service().createContentLikeForUser(new Object(), "topic", "how-lightning-finds-its-path",
                UserManager.getInstance().getCurrentUser().getAnalyticsId(), callback(done, 0));
        assertTrue(idleUntil(() -> done[0], 5000));
        click(discover, "View all subjects");
        Activity subjects = follow(SubjectsActivity.class);
        assertShows(subjects, "Physics");
        click(subjects, "Physics");
        Activity tag = follow(TagFeedActivity.class);
        assertShows(tag, "by Newest");
        List<String> newest = topicTitles(tag);
        // A position above 0 means the topic is listed but not first in the default newest order.
        assertTrue(newest.toString(), newest.indexOf("How Does Lightning Find Its Path?") > 0);

        click(tag, "by Newest");
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 2 of the sort dialog is "Most popular", and choosing it must move the liked topic to
        // the top.
        assertEquals("Most popular", options.getAdapter().getItem(2));
        options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
        assertShows(tag, "by Most popular");
        assertEquals("How Does Lightning Find Its Path?", topicTitles(tag).get(0));
    }

    @Test
    public void aTagFeedRotatedWhileItsTagIsStillLoadingShowsTheTagOnceLoaded() {
        Activity discover = discover(startSignedIn());
        click(discover, "History");
        // Android rebuilds the screen (a rotation) before the tag has come back from the server
        ActivityController<TagFeedActivity> tag = Robolectric.buildActivity(TagFeedActivity.class, nextStarted(TagFeedActivity.class)).create().recreate();
        assertShows(tag.get(), "History");
        // The hero title of the rebuilt screen must carry the tag's label once the answer arrives.
        assertEquals("History", ((TextView) tag.get().findViewById(R.id.feed_hero_title)).getText().toString());
    }

    // ---------------------------------------------------------------------------------------------
    // Profile ("Saved")
    // ---------------------------------------------------------------------------------------------

    @Test
    public void profileShowsLikedArticlesVideosAndFollowedSubjectsAndSavesLikedTopics() {
        Activity daily = startSignedIn();
        Activity discover = discover(daily);
        View title = findText(discover.getWindow().getDecorView(), "Why Does Bread Rise?");
        View card = title;
        // Climbs from the title to the first ancestor that holds the like button, which is taken
        // as the card.
        while (card.findViewById(R.id.topic_card_smarter_button) == null) {
            card = (View) card.getParent();
        }
        // This tap is how the bread topic gets liked; the wait below checks the like reached the
        // server through likedOnServer.
        card.findViewById(R.id.topic_card_smarter_button).performClick();
        String user = UserManager.getInstance().getCurrentUser().getAnalyticsId();
        boolean[] done = new boolean[2];
        CuriosityClient.getApiV3Service().createContentLikeForUser(new Object(), "video", "a-day-on-venus", user, callback(done, 0));
        // Follows tag id "9", which the subjects tab of the profile must then show as "Earth
        // Science".
        CuriosityClient.getApiV3Service().createContentFollowForUser(new Object(), "9", user, callback(done, 1));
        // Waits for both seed requests and for the tapped like to be seen on the server.
        assertTrue(idleUntil(() -> done[0] && done[1] && likedOnServer("why-bread-rises"), 5000));

        Activity profile = tab(discover, "Saved", ProfileActivity.class);
        assertShows(profile, "Why Does Bread Rise?");
        TabLayout tabs = profile.findViewById(R.id.profile_tab_layout);
        tabs.getTabAt(1).select();
        assertShows(profile, "A Day on Venus Lasts Longer Than Its Year");
        tabs.getTabAt(2).select();
        assertShows(profile, "Earth Science");
        // Opening the profile must also store the liked topic locally, where getSavedTopic can
        // find it.
        assertTrue(idleUntil(() -> ContentRepository.getSavedTopic("why-bread-rises") != null, 5000));

        click(profile, "Why Does Bread Rise?");
        assertEquals("why-bread-rises", nextStarted(TopicActivity.class).getStringExtra("topic"));
    }

    @Test
    public void profileArticlesFilterByTitleAndBackClearsTheFilter() {
        Activity profile = savedWithBreadAndBeesLiked();
        assertShows(profile, "Why Does Bread Rise?");
        assertShows(profile, "How Do Bees See Colors?");

        // The filter is an appcompat SearchView, so its text field is found by the appcompat
        // library's id.
        EditText filter = profile.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // The uppercase query still matches "Bread", so the title match ignores case.
        filter.setText("BREAD");
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Lets the filter apply before the visibility checks; the result is ignored.
        idleUntil(() -> false, 500);
        assertTrue(textShown(profile, "Why Does Bread Rise?"));
        assertFalse(textShown(profile, "How Do Bees See Colors?"));

        // back first clears the filter, and leaves the screen only when there is none
        profile.onBackPressed();
        assertShows(profile, "How Do Bees See Colors?");
        // The first back press only clears the filter, so the screen keeps running.
        assertFalse(profile.isFinishing());
        profile.onBackPressed();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void profileArticlesFilterTypedAndClearedWithoutSearchingKeepsEveryLikedArticle() {
        Activity profile = savedWithBreadAndBeesLiked();
        assertShows(profile, "Why Does Bread Rise?", "How Do Bees See Colors?");

        EditText filter = profile.findViewById(android.support.v7.appcompat.R.id.search_src_text);
        // The text is typed and cleared without pressing search; the list must still hold both
        // liked articles afterwards.
        filter.setText("bre");
        filter.setText("");
        idleUntil(() -> false, 500);
        assertShows(profile, "Why Does Bread Rise?", "How Do Bees See Colors?");
    }

    /** Signs in, likes "Why Does Bread Rise?" and "How Do Bees See Colors?" and opens Saved. */
    private Activity savedWithBreadAndBeesLiked() {
        // Each like is sent through the API with its own slot in the done array, and the profile
        // is opened only after both have succeeded.
        Activity daily = startSignedIn();
        String user = UserManager.getInstance().getCurrentUser().getAnalyticsId();
        boolean[] done = new boolean[2];
        CuriosityClient.getApiV3Service().createContentLikeForUser(new Object(), "topic", "why-bread-rises", user, callback(done, 0));
        CuriosityClient.getApiV3Service().createContentLikeForUser(new Object(), "topic", "how-bees-see-colors", user, callback(done, 1));
        assertTrue(idleUntil(() -> done[0] && done[1], 5000));
        Activity profile = tab(daily, "Saved", ProfileActivity.class);
        return profile;
    }

    @Test
    public void anonymousProfileAsksToSignIn() {
        // Skips sign-in under a freshly generated id, so the app starts with an anonymous user.
        AppRunner.skipLogin(SimpleflakeNative.generateSimpleflakeId());
        Activity profile = tab(startApp(), "Saved", ProfileActivity.class);

        assertShows(profile, "Anonymous");
        // The sign-in prompt replaces the profile pager, so one view is shown and the other is
        // not.
        assertTrue(profile.findViewById(R.id.skip_login_profile_view).isShown());
        assertFalse(profile.findViewById(R.id.profile_content_pager).isShown());
        profile.findViewById(R.id.profile_skip_login_btn).performClick();
        assertNotNull(nextStarted(AuthActivity.class));
    }

    // ---------------------------------------------------------------------------------------------
    // Offline
    // ---------------------------------------------------------------------------------------------

    @Test
    public void offlineTheFeedOffersSavedArticlesAndTheSnackbarShows() {
        Activity daily = startSignedIn();
        boolean[] done = new boolean[1];
        // Likes the volcano topic and then opens Saved, which stores it locally for reading
        // offline.
        CuriosityClient.getApiV3Service().createContentLikeForUser(new Object(), "topic", "how-volcanoes-build-islands",
                UserManager.getInstance().getCurrentUser().getAnalyticsId(), callback(done, 0));
        assertTrue(idleUntil(() -> done[0], 5000));
        Activity online = tab(daily, "Saved", ProfileActivity.class);
        assertTrue(idleUntil(() -> ContentRepository.getSavedTopic("how-volcanoes-build-islands") != null, 5000));
        // Marks the tour taken in the prefs of the app, using the profile screen as the context.
        AppPrefs.setTourTaken(online, true);

        goOffline();
        try {
            // A fresh start while offline must offer the saved articles instead of the feed.
            Activity offlineDaily = startApp();
            assertShows(offlineDaily, offlineDaily.getString(R.string.see_saved_articles));
            click(offlineDaily, offlineDaily.getString(R.string.see_saved_articles));
            Activity profile = follow(ProfileActivity.class);
            // The saved topic is listed from local storage, since the server cannot be reached.
            assertShows(profile, "How Do Volcanoes Build Islands?");

            click(profile, "How Do Volcanoes Build Islands?");
            Activity topic = follow(TopicActivity.class);
            // Sends the system connectivity broadcast with the no-connectivity flag set, and the
            // open topic screen must answer with its offline message.
            Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            lost.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
            topic.sendBroadcast(lost);
            assertShows(topic, "You are offline. Check your connection and try again.");
        } finally {
            // Restores the connection even if an assertion in the try block throws.
            goOnline();
        }
    }

    @Test
    public void aSearchLinkOpensTheSearchScreenWithItsQuery() {
        startSignedIn();
        // Opens the start screen with a search deep link whose path segment "volcano" is the
        // query.
        AppRunner.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("curiosity://search/volcano")));
        // Advances the main looper's clock by 1600 ms so that the delayed work of the start screen
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        follow(DailyFeedActivity.class);
        Intent search = nextStarted(SearchActivity.class);
        // The query travels under the standard SearchManager.QUERY extra.
        assertEquals("volcano", search.getStringExtra(SearchManager.QUERY));
        // The intent is launched as given to check that it leads to matching results.
        assertShows(AppRunner.launch(SearchActivity.class, search), "How Do Volcanoes Build Islands?");
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation and input, as a user meets them
    // ---------------------------------------------------------------------------------------------

    private static Activity discover(Activity daily) {
        // "View all subjects" is awaited as the sign that the Discover groups have loaded.
        Activity discover = tab(daily, "Discover", DiscoverFeedActivity.class);
        assertShows(discover, "View all subjects");
        return discover;
    }

    /** Taps an item of the screen's bottom navigation (shown once the screen has loaded). */
    private static Activity tab(Activity screen, String label, Class<? extends Activity> expected) {
        // The label is matched against the bottom navigation of the screen passed in, and follow()
        // returns the activity that the tap started.
        AppRunner.tab(screen, label).performClick();
        return follow(expected);
    }

    private static void search(Activity screen, String query) {
        EditText box = screen.findViewById(R.id.search_layout_edittext);
        // The box gets focus before text is set, as it would when a user taps it.
        box.requestFocus();
        box.setText(query);
        // Sends the keyboard's search action, which is what submits the query.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static List<String> topicTitles(Activity results) {
        List<String> titles = new ArrayList<>();
        // Collects the visible topic row titles of the whole window, so rows in tabs or pages that
        // are not shown are skipped.
        collect(results.getWindow().getDecorView(), R.id.search_tab_results_topic_row_title, titles);
        return titles;
    }

    private static void collect(View view, int id, List<String> out) {
        // isShown is false if the view or any ancestor is hidden; a view with the id that is not a
        // TextView makes the cast throw.
        if (view.getId() == id && view.isShown()) {
            out.add(((TextView) view).getText().toString());
        }
        // Walks the tree depth-first, so titles come out in view-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    private static <T> Callback<T> callback(boolean[] done, int index) {
        return new Callback<T>() {
            @Override
            public void success(T result, Response response) {
                // Each callback sets only its own slot, so one array can track several requests at
                // once.
                done[index] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request throws instead of setting its flag, so a wait on that flag
                // cannot succeed.
                throw new AssertionError(error);
            }
        };
    }

    private static boolean likedOnServer(String slug) {
        // Asks the server for the current user's like state of a single topic slug through
        // AppRunner.answer.
        CuriosityClient.ObjectsResponse<ContentApi.RecommendCountItem> likes = AppRunner.answer(done -> CuriosityClient.getApiV3Service()
                .getContentLikesForIds("topic", slug, UserManager.getInstance().getCurrentUser().getAnalyticsId(), done));
        // A null answer counts as not liked; otherwise the first object is read, since only one
        // slug was asked for.
        return likes != null && likes.objects.get(0).liked;
    }

    private static boolean followed(String tagId) {
        // Asks the server whether the current user follows the given tag id.
        CuriosityClient.ObjectsResponse<ContentApi.FollowingItem> follows = AppRunner.answer(done -> CuriosityClient.getApiV3Service()
                .getContentFollowsForIds(tagId, UserManager.getInstance().getCurrentUser().getAnalyticsId(), done));
        // A null answer counts as not followed; otherwise the first object answers for the single
        // id that was sent.
        return follows != null && follows.objects.get(0).followed;
    }
}
