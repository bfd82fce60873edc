package com.ralmetec.dailycuriosity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralmetec.dailycuriosity.stubserver.ContentServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The host's part for tests and the start command: runs the content server stand-in in this JVM,
 * points the app's dev environment at it, starts activities the way Android would and lets the
 * main looper run while the app waits for the network. Below, the steps the tests share: reading
 * and tapping the screen, following started activities, signing a reader in through the app's
 * client and taking the network away.
 */
public final class AppRunner {

    private static final long WAIT = 10000;

    private static ContentServer server;
    private static final AtomicInteger readers = new AtomicInteger();
    private static NetworkInfo network;

    private AppRunner() {
    }

    /** Starts the server once per JVM (HostApplication does, before the app); port 0 picks a free port. */
    public static synchronized ContentServer server(int port) {
        if (server == null) {
            server = ContentServer.start(port);
            System.setProperty(AppConfig.SERVER_PROPERTY, server.getBaseUrl());
        }
        return server;
    }

    public static ContentServer server() {
        return server(0);
    }

    /**
     * Lets the main looper run until the condition holds (network replies arrive meanwhile); its
     * clock moves on as real time passes, so delayed messages run too.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Waits for the activity to start another one and starts it in turn, as Android would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from, long timeoutMillis) {
        Intent next = nextStartedBy(from, timeoutMillis);
        if (next == null) {
            return null;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return launch(cls, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts on screen, one per line, with their views' class names. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        appendTexts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void appendTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), out);
            }
        }
    }

    // ---- the screen ----

    /** The first view of that class in the tree (depth first), or null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View root, Class<T> cls) {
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

    /** The first shown text view in the tree whose text matches, or null. */
    public static TextView findText(View root, Predicate<CharSequence> text) {
        if (root instanceof TextView && root.isShown() && text.test(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first shown text view in the tree with exactly this text, or null. */
    public static TextView findText(View root, String text) {
        return findText(root, t -> text.contentEquals(t));
    }

    /** Whether the screen shows this text now. */
    public static boolean textShown(Activity screen, String text) {
        return findText(screen.getWindow().getDecorView(), text) != null;
    }

    /** Waits for the screen to show each of the texts (10 s at most each). */
    public static void assertShows(Activity screen, String... texts) {
        for (String text : texts) {
            assertTrue(text + " not on screen:\n" + screenText(screen), idleUntil(() -> textShown(screen, text), WAIT));
        }
    }

    /** Taps the text on screen (see click(View)). */
    public static void click(Activity screen, String text) {
        View view = findText(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not on screen:\n" + screenText(screen), view);
        click(view);
    }

    /** Taps the view as a finger would (its nearest clickable view up the tree takes it) and lets the app answer. */
    public static void click(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idleUntil(() -> false, 300);
    }

    /** The bottom navigation's item with this label, once the screen has filled its bar (tap it to go there). */
    public static View tab(Activity screen, String label) {
        TextView[] item = new TextView[1];
        assertTrue(label, idleUntil(() -> (item[0] = findText(screen.findViewById(R.id.bottom_navigation_layout), label)) != null, WAIT));
        return (View) item[0].getParent();
    }

    // ---- started activities ----

    private static Intent nextStartedBy(Activity from, long timeoutMillis) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMillis);
        return next[0];
    }

    /** The next activity the screen starts (10 s at most). */
    public static Intent startedBy(Activity from) {
        Intent next = nextStartedBy(from, WAIT);
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), next);
        return next;
    }

    /** The next activity started with an intent that matches (others started meanwhile are passed over). */
    public static Intent nextStarted(Predicate<Intent> match) {
        return nextStarted(match, "no matching activity");
    }

    /** The next started activity of that class (others started meanwhile are passed over). */
    public static Intent nextStarted(Class<? extends Activity> cls) {
        return nextStarted(i -> i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()), cls.getSimpleName());
    }

    private static Intent nextStarted(Predicate<Intent> match, String what) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (match.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, WAIT);
        assertNotNull(what + " not started", found[0]);
        return found[0];
    }

    /** Starts the next started activity of that class, as Android would. */
    public static <T extends Activity> T follow(Class<T> cls) {
        return launch(cls, nextStarted(cls));
    }

    /** MainActivity as the launcher starts it: with a session it loads the user and opens the daily feed. */
    public static Activity startApp() {
        Activity main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertNotNull(main);
        return follow(DailyFeedActivity.class);
    }

    /** A new reader signs up and the app starts (the daily feed). */
    public static Activity startSignedIn() {
        signUp("example.com");
        return startApp();
    }

    // ---- the app's client ----

    /** Sends a request through the app's client and waits for its answer (15 s at most): the result, or null if it failed. */
    public static <T> T answer(Consumer<Callback<T>> request) {
        Object got = send(request);
        return got instanceof RetrofitError ? null : unchecked(got);
    }

    /** Sends a request through the app's client and returns its result; a failed request fails the test. */
    public static <T> T call(Consumer<Callback<T>> request) {
        Object got = send(request);
        if (got instanceof RetrofitError) {
            throw new AssertionError(got);
        }
        return unchecked(got);
    }

    @SuppressWarnings("unchecked")
    private static <T> T unchecked(Object result) {
        return (T) result;
    }

    private static <T> Object send(Consumer<Callback<T>> request) {
        Object[] got = new Object[1];
        boolean[] done = new boolean[1];
        request.accept(new Callback<T>() {
            @Override
            public void success(T result, Response response) {
                got[0] = result;
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                got[0] = error;
                done[0] = true;
            }
        });
        assertTrue("no answer", idleUntil(() -> done[0], 15000));
        return got[0];
    }

    /** An account registered through the app's client, which keeps its session cookie. */
    public static CuriosityClient.AuthResponse register(String name, String email, String password) {
        return call(done -> CuriosityClient.getAuthService().register(name, email, password, done));
    }

    /** A new account with an email at that domain, registered through the app's client. */
    public static CuriosityClient.AuthResponse signUp(String emailDomain) {
        String name = "reader" + readers.incrementAndGet() + "x" + (System.nanoTime() % 100000);
        return register(name, name + "@" + emailDomain, "secret1234");
    }

    /** An anonymous session, started through the app's client as the sign-in screen's "skip" does. */
    public static CuriosityClient.AuthResponse skipLogin(String deviceId) {
        return call(done -> CuriosityClient.getAuthService().skipLogin(deviceId, done));
    }

    /** A GET on the server stand-in, as its own client (the test's look at server state). */
    public static JsonObject serverGet(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server().getBaseUrl() + path).openConnection();
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                return new JsonParser().parse(in).getAsJsonObject();
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- the network ----

    /** No network: the device reports none and the server cannot be reached. */
    public static void goOffline() {
        ConnectivityManager connectivity = connectivity();
        network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        System.setProperty(AppConfig.SERVER_PROPERTY, "http://localhost:1");
        AppConfig.useDevConfig();
        CuriosityClient.initServices();
    }

    /** The network back: the device reports it again and the server can be reached. */
    public static void goOnline() {
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        System.setProperty(AppConfig.SERVER_PROPERTY, server().getBaseUrl());
        AppConfig.useDevConfig();
        CuriosityClient.initServices();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
