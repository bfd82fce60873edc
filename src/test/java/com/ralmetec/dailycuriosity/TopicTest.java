/*
 * Drives TopicActivity end to end under Robolectric through the static helpers of AppRunner: each
 * test signs in or launches, opens a topic with the same intent the feed builds, then checks the
 * shown text, the activities and services started, dialogs and text-to-speech output. Reading
 * tests follow links into TagFeedActivity, other topics and the browser. The video test waits for
 * the player fragment before tapping its poster. The offline test likes a topic and waits for it
 * to be saved before the network is cut, and turns the network back on in a finally block.
 * Listening tests set up a TextToSpeechService whose engine is a ShadowTextToSpeech and set the
 * listening preference before a screen opens.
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
import static com.ralmetec.dailycuriosity.AppRunner.startSignedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.text.Layout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayer;
import com.ralmetec.dailycuriosity.tts.TextToSpeechService;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.TagUtils;
import com.ralmetec.dailycuriosity.view.VideoPlayerFragment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Reading a topic, watching a video and listening to a topic, from the app's start against the
 * content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicTest {

    /**
     * Slug of the topic most tests open; TITLE and SUBTITLE are its heading texts and, in the
     * listening test, the two utterances the engine receives first.
     */
    private static final String TOPIC = "how-volcanoes-build-islands";
    private static final String TITLE = "How Do Volcanoes Build Islands?";
    private static final String SUBTITLE = "Layer after layer of cooled lava climbs out of the sea.";

    // ---- reading a topic ----

    @Test
    public void aTopicLinkShowsTheTopicWithItsModulesAndItsLinksOpen() {
        AppRunner.signUp("example.com");
        AppRunner.launch(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("curiosity://topics/" + TOPIC)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the splash stays 1.5 s for a link
        // The link leads through the daily feed before the topic screen starts, so follow is
        // called in that order of starts.
        follow(DailyFeedActivity.class);
        Activity topic = follow(TopicActivity.class);

        assertShows(topic, TITLE, SUBTITLE,
                "An island in the making",                                          // topic image
                "From seafloor to summit",                                          // section
                "A hot spot at work", "The plate drifts while the hot spot stays put, leaving a chain of islands behind.",
                "More about the planet", "Why Does an Octopus Have Three Hearts?",  // related topics
                "Watch it flow", "How Lava Flows",                                  // related videos
                "Related subjects", "Earth Science",                                // tags
                "Source: Example Earth Notes, Hot spots and island chains");        // references

        // Each click is checked against the start it triggers, and the topic screen stays open, so
        // the next click works on the same screen.
        click(topic, "Earth Science");
        Activity tag = follow(TagFeedActivity.class);
        assertShows(tag, "Earth Science");

        click(topic, "Why Does an Octopus Have Three Hearts?");
        // The related topic is passed on by its id, not its slug: the extra holds 101.
        assertEquals("101", nextStarted(TopicActivity.class).getStringExtra("topic"));

        click(topic, "Source: Example Earth Notes, Hot spots and island chains");
        // The reference opens as a plain VIEW intent with a URI, and the predicate skips any other
        // starts that are queued before it.
        Intent link = nextStarted(i -> Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null);
        assertEquals("https://www.example.org/reading/hot-spots?ref=curiositydotcom", link.getData().toString());
    }

    @Test
    public void aRelatedVideoPlaysAfterItsPosterIsTappedAndJumpsToAKeyFact() {
        Activity topic = openTopic(TOPIC, "topic");
        assertShows(topic, "How Lava Flows");
        click(topic, "How Lava Flows");
        Activity video = follow(TopicActivity.class);
        assertShows(video, "Runny rivers of rock and slow, crunchy crawls.", "Key facts");
        // the player is set up while the poster shows; a tap on the poster starts the video
        View poster = video.findViewById(R.id.detail_video_player_thumbnail);
        // A one-element array lets the lambda below store the fragment it finds, since a lambda
        // can only read effectively final locals.
        VideoPlayerFragment[] player = new VideoPlayerFragment[1];
        // Waits until three things hold together: some ancestor of the poster takes clicks, the
        // fragment tagged youtube-frag exists, and it holds a player.
        assertTrue("player ready", idleUntil(() -> clickableParent(poster) != null
                && (player[0] = (VideoPlayerFragment) video.getFragmentManager().findFragmentByTag("youtube-frag")) != null
                && player[0].getPlayer() != null, 5000));
        // The tap goes to the nearest clickable ancestor, because the thumbnail view itself may
        // carry no listener.
        clickableParent(poster).performClick();
        assertTrue("playing", idleUntil(() -> player[0].getPlayer().isPlaying() && !player[0].isHidden(), 5000));

        // Tapping a key fact seeks the video, which is expected to keep playing at a position of
        // at least 112 000 ms, that is 1 min 52 s.
        click(findTextStarting(video, "Cooler lava breaks into sharp chunks"));
        YouTubePlayer playing = player[0].getPlayer();
        assertTrue(playing.isPlaying());
        assertTrue(String.valueOf(playing.getCurrentTimeMillis()), playing.getCurrentTimeMillis() >= 112_000);
    }

    @Test
    public void offlineALikedTopicOpensFromTheLocalStoreAndAnUnsavedOneReportsTheError() {
        Activity topic = openTopic(TOPIC, "topic");
        View[] like = new View[1];
        // The like button shows its count as text; waiting for 0 first makes sure the count has
        // loaded, so a later 1 comes from this click.
        assertTrue(idleUntil(() -> (like[0] = topic.findViewById(R.id.btn_bottom_share_smarter)) != null && findText(like[0], "0") != null, 5000));
        like[0].performClick();
        assertTrue("liked", idleUntil(() -> findText(like[0], "1") != null, 5000));
        // The profile screen is opened, then the saved store is polled for up to 10 s, and only
        // then is the profile closed again.
        Activity profile = AppRunner.launch(ProfileActivity.class, new Intent(topic, ProfileActivity.class));
        assertTrue("saved", idleUntil(() -> ContentRepository.getSavedTopic(TOPIC) != null, 10000));
        profile.finish();

        // Offline mode is undone in finally, so a failed assertion here does not carry the missing
        // network into later tests.
        goOffline();
        try {
            // Passing the earlier screen as the context skips startSignedIn, so no new sign-in
            // runs while offline.
            Activity saved = openTopic(TOPIC, "topic", topic);
            assertShows(saved, TITLE, SUBTITLE, "From seafloor to summit", "A hot spot at work",
                    "Source: Example Earth Notes, Hot spots and island chains");
            // the live modules (related content, tags) need the network
            assertNull(findText(saved.getWindow().getDecorView(), "More about the planet"));
            assertNull(findText(saved.getWindow().getDecorView(), "Related subjects"));

            // This topic was never liked, so nothing is saved for it; an error dialog shows, and
            // its positive button closes the screen.
            Activity unsaved = openTopic("why-bread-rises", "topic", topic);
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(error.isShowing());
            error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(idleUntil(unsaved::isFinishing, 2000));
        } finally {
            goOnline();
        }
    }

    @Test
    public void aTopicLinkTheServerDoesNotKnowReportsTheLoadErrorAndItsOkClosesTheScreen() {
        // The server does not know this slug, and the dialog can appear only after the load fails,
        // so it is polled for rather than read once.
        Activity unknown = openTopic("no-such-topic", "topic");
        Dialog[] error = new Dialog[1];
        assertTrue("no load error", idleUntil(() -> (error[0] = ShadowDialog.getLatestDialog()) instanceof AlertDialog && error[0].isShowing()
                && findText(error[0].getWindow().getDecorView(), "There seems to be a problem") != null, 5000));
        ((AlertDialog) error[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idleUntil(unknown::isFinishing, 2000));
    }

    @Test
    public void aTopicWithAnAdOpenedWithNoUserShowsItsTitle() {
        // opened straight from a widget or a push with no one signed in
        UserManager.getInstance().clearSession();
        // The intent is built from the application, since no activity exists yet; null and -1 are
        // passed as in every other buildTopicIntent call here.
        Activity topic = AppRunner.launch(TopicActivity.class, ContentRepository.getInstance(RuntimeEnvironment.getApplication())
                .buildTopicIntent("how-lightning-finds-its-path", "topic", null, -1));
        assertShows(topic, "How Does Lightning Find Its Path?", "The return stroke");
    }

    // ---- listening ----

    @Test
    public void listeningSpeaksTheTopicAndPausesAndResumesFromItsControls() {
        // The service is set up before the screen opens, so the screen binds to this instance and
        // its engine.
        ShadowTextToSpeech speech = ttsService();
        setListening(true);
        Activity topic = openTopic(TOPIC, "topic");
        View play = topic.findViewById(R.id.fab_topic_tts);
        assertTrue(idleUntil(play::isShown, 5000));
        assertShows(topic, "½ minute listen");
        // With listening on, opening the topic starts TextToSpeechService; next drains the started
        // services until one names that class.
        assertNotNull(next(RuntimeEnvironment.getApplication(), i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(TextToSpeechService.class.getName())));

        // the engine speaks on the service's own thread; the main looper stands still meanwhile, so the
        // speech does not end (and stop) by itself before the button is tapped again
        play.performClick();
        // The engine gets the title and the subtitle as separate utterances, in that order.
        List<String> spoken = Arrays.asList(TITLE, SUBTITLE);
        assertTrue("speaking", waitOff(() -> speech.getSpokenTextList().equals(spoken), 5000));
        play.performClick();
        assertTrue("paused", waitOff(speech::isStopped, 5000));
        // The condition never holds, so this only runs the main looper for 300 ms and lets work
        // queued by the pause run before the next tap.
        idleUntil(() -> false, 300);

        topic.findViewById(R.id.topic_header_tts_estimate).performClick(); // the listen-time label resumes too
        // Resuming speaks from the start again: the list grows to four entries, and entries 2 and
        // 3 repeat the title and the subtitle.
        assertTrue("resumed", waitOff(() -> speech.getSpokenTextList().size() == 4 && !speech.isStopped(), 5000));
        assertEquals(spoken, speech.getSpokenTextList().subList(2, 4));
    }

    @Test
    public void listeningAfterTheSameTopicWasOpenedAgainAndClosedUpdatesOnlyTheOpenScreen() {
        ShadowTextToSpeech speech = ttsService();
        setListening(true);
        // as on a device, unbinding calls no onServiceDisconnected
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        // One intent serves both screens, so the second screen shows the same topic.
        Intent intent = ContentRepository.getInstance(startSignedIn()).buildTopicIntent(TOPIC, "topic", null, -1);
        org.robolectric.android.controller.ActivityController<TopicActivity> first = Robolectric.buildActivity(TopicActivity.class, intent).setup();
        View play = first.get().findViewById(R.id.fab_topic_tts);
        assertTrue(idleUntil(play::isShown, 5000));

        // the same topic opened again on top, then closed with back
        first.pause().stop();
        org.robolectric.android.controller.ActivityController<TopicActivity> second = Robolectric.buildActivity(TopicActivity.class, intent).setup();
        View closedPlay = second.get().findViewById(R.id.fab_topic_tts);
        assertTrue(idleUntil(closedPlay::isShown, 5000));
        // The second screen is destroyed while the first restarts and resumes, as after pressing
        // back.
        second.pause().stop().destroy();
        first.restart().resume();
        // Lets 1.5 s pass on the main looper so work queued by the restart and resume runs before
        // the tap.
        idleUntil(() -> false, 1500);

        // every playback update enables the button of a screen that gets it: the closed one is marked
        closedPlay.setEnabled(false);
        play.performClick();
        assertTrue(idleUntil(() -> !speech.getSpokenTextList().isEmpty(), 5000));
        idleUntil(() -> false, 500);
        assertFalse(closedPlay.isEnabled());
    }

    @Test
    public void listeningNeedsItsPreferenceAndATopic() {
        ttsService();
        // With the preference off, both the play button and the estimate label stay hidden, even
        // after 1.5 s.
        setListening(false);
        Activity off = openTopic(TOPIC, "topic");
        assertShows(off, TITLE);
        idleUntil(() -> false, 1500);
        assertFalse(off.findViewById(R.id.fab_topic_tts).isShown());
        assertFalse(off.findViewById(R.id.topic_header_tts_estimate).isShown());

        setListening(true);
        // A video item gets no play button and starts no TextToSpeechService, even with listening
        // on.
        Activity video = openTopic("how-lava-flows", "video", off);
        assertShows(video, "How Lava Flows");
        idleUntil(() -> false, 1500);
        assertFalse(video.findViewById(R.id.fab_topic_tts).isShown());
        assertNull(next(RuntimeEnvironment.getApplication(), i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(TextToSpeechService.class.getName())));
    }

    @Test
    public void theListeningNotificationsButtonsReachTheService() {
        // each button of the notification (TextToSpeechService.buildMediaButtonIntent) broadcasts a media key to the
        // app's MediaButtonReceiver, which hands it to the service that takes media buttons
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits delivery to the app's own receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE)));
        // Idling the main looper delivers the broadcast, so the receiver runs before the started
        // services are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent handed = next(app, i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction()));
        assertNotNull(handed);
        assertEquals(TextToSpeechService.class.getName(), handed.getComponent().getClassName());
        // The key event reaches the service unchanged and keeps its pause key code.
        assertEquals(KeyEvent.KEYCODE_MEDIA_PAUSE, ((KeyEvent) handed.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
    }

    // ---- a page with body text ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the text is measured, so a tap finds the link in it
    public void aPageWithBodyTextShowsItsTextAndASubjectLinkInItOpensTheSubject() throws InterruptedException {
        Activity topic = openTopic("how-lightning-finds-its-path", "topic");
        assertShows(topic, "How Does Lightning Find Its Path?", "The return stroke");
        // The body is found by a phrase inside it, since one view holds the whole text.
        TextView text = findText(topic.getWindow().getDecorView(), t -> t.toString().contains("with a bang: thunder."));
        assertNotNull(AppRunner.screenText(topic), text);
        // The expected end shows the body's layout: paragraphs split by a blank line, and list
        // items numbered and indented with two tabs.
        assertTrue(text.getText().toString(), text.getText().toString().endsWith("also splits N2 and O2, a bit of physics you can smell.\n\n"
                + "\t\t1. The flash arrives first.\n\t\t2. The thunder follows, about 3 seconds per kilometre."));

        // The word physics is a link inside the body text; tapping it opens the tag feed under
        // that name.
        tapLink(text, "physics");
        Activity tag = follow(TagFeedActivity.class);
        assertEquals("physics", tag.getIntent().getStringExtra(TagUtils.ARG_NAME));
        assertShows(tag, "How Does Lightning Find Its Path?");
    }

    // ---- helpers ----

    /** From the app's start, the topic or video opened as the feed's cards open it. */
    private static Activity openTopic(String slug, String type) {
        return openTopic(slug, type, startSignedIn());
    }

    /**
     * Builds the intent from the given screen, so callers that already have a screen open need no
     * new sign-in.
     */
    private static Activity openTopic(String slug, String type, Activity from) {
        Intent intent = ContentRepository.getInstance(from).buildTopicIntent(slug, type, null, -1);
        return AppRunner.launch(TopicActivity.class, intent);
    }

    /** The text-to-speech service as the system would run it for the screen that binds it, its engine ready. */
    private static ShadowTextToSpeech ttsService() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks English as available to the shadow engine before the service creates its engine.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        TextToSpeechService service = Robolectric.setupService(TextToSpeechService.class);
        // Binding to TextToSpeechService now hands out this instance's binder instead of creating
        // another service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TextToSpeechService.class), service.onBind(null));
        // The engine the service just created is the last TextToSpeech instance made.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Reporting a successful init by hand makes the engine ready, as the platform would once
        // it had loaded.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return speech;
    }

    private static void setListening(boolean on) {
        // commit writes at once, so the value is in place before the next screen opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preference_content_listening", on).commit();
    }

    /** Taps the link text in the view as a finger would: down, a tenth of a second, up. */
    private static void tapLink(TextView view, String link) throws InterruptedException {
        // The +1 aims one character into the word, so the touch lands inside the link and not on
        // its left edge, which it shares with the previous character.
        int offset = view.getText().toString().indexOf(link) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates are relative to the text, so the padding is added and the scroll
        // subtracted to get view coordinates.
        float x = layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() - view.getScrollX();
        // Vertically the tap lands in the middle of the link's line.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY();
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        Thread.sleep(100); // the link's movement method takes a tap of 50 to 500 ms of the wall clock
        // Both events share the same down time, and the up event is stamped 100 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View clickableParent(View view) {
        // Climbs until a view with a click listener is found; a parent that is not a View, such as
        // the root's, ends the climb with null.
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    private static View findTextStarting(Activity screen, String start) {
        View view = findText(screen.getWindow().getDecorView(), t -> t.toString().startsWith(start));
        assertNotNull(start + " not on screen:\n" + AppRunner.screenText(screen), view);
        return view;
    }

    /** Waits for work on other threads while the main looper stands still. */
    private static boolean waitOff(BooleanSupplier condition, long timeoutMillis) {
        // Uses the wall clock, not the looper's clock, because the awaited work runs on other
        // threads.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and gives up, returning false as on a timeout.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The first service started so far with an intent that matches, or null. */
    private static Intent next(Application app, Predicate<Intent> match) {
        Intent next;
        // Each call takes one intent off the shadow's queue, so intents skipped here are gone for
        // later calls.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (match.test(next)) {
                return next;
            }
        }
        return null;
    }
}
