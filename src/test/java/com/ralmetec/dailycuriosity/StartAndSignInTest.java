/*
 * Drives the app in Robolectric from its launcher activity through the tour and the sign-in
 * screen, and checks which activity each step starts and what the user manager, preferences,
 * dialogs and local content server hold afterwards. Every test begins in setUp, which clears the
 * session and, once per class, hooks a request counter in front of the server's auth endpoints.
 * The helpers click and type wait for a view to appear before acting on it. dialogTitled polls for
 * the newest alert with a given title and dismisses it. Server-side accounts are made over plain
 * HTTP by serverAccount, and the Facebook path runs by calling the callback the app registered
 * with LoginManager.
 */
package com.ralmetec.dailycuriosity;

import static com.ralmetec.dailycuriosity.AppRunner.server;
import static com.ralmetec.dailycuriosity.AppRunner.startedBy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.ralmetec.dailycuriosity.auth.AuthActivity;
import com.ralmetec.dailycuriosity.fragments.LoaderFragment;
import com.ralmetec.dailycuriosity.search.provider.SearchProviderContract;
import com.ralmetec.dailycuriosity.search.service.SuggestionUpdateService;
import com.ralmetec.dailycuriosity.stubserver.ContentServer;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.CookieUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * From the app's start: splash, tour, sign-in (email, anonymous, password reset, Facebook) against the
 * content server stand-in. Accounts stay on the server for the whole class, so each test uses its own email.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest {

    /**
     * Total of requests to /api_v2/auth/ across all tests of the class; it is never reset, so
     * tests compare a before/after difference rather than an absolute value.
     */
    private static final AtomicInteger authRequests = new AtomicInteger();
    /**
     * Set once the counting context exists; HttpServer.createContext throws
     * IllegalArgumentException if a context for the same path is already registered, so a second
     * setup must be skipped.
     */
    private static boolean counting;

    /**
     * Read anew in each setUp from the application Robolectric provides for that test.
     */
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // a fresh install: no session cookie and no user left over from an earlier test of this process
        UserManager.getInstance().clearSession();
        // Must run before any test action so that every auth request of the test passes through
        // the counter.
        countAuthRequests();
    }

    // ---- start ----

    @Test
    public void startWithoutSessionShowsSplashThenTourOrSignIn() {
        MainActivity main = AppRunner.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // The splash fragment is checked while MainActivity is still up, before the next screen
        // covers it.
        LoaderFragment splash = (LoaderFragment) main.getSupportFragmentManager().findFragmentById(R.id.loader_fragment);
        assertTrue(splash.isVisible());
        // With no session and the tour flag unset, the start leads to the tour.
        assertStarted(TourActivity.class, startedBy(main));

        // Marking the tour as taken makes the next start go straight to sign-in.
        AppPrefs.setTourTaken(app, true);
        MainActivity again = AppRunner.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        assertStarted(AuthActivity.class, startedBy(again));
    }

    @Test
    public void storedSessionOpensTheDailyFeedWithTheDeepLinkAndBackLeavesTheApp() throws Exception {
        // signed in before (anonymously): the sign-in screen stores the session cookie when it pauses
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, new Intent(app, AuthActivity.class)).setup();
        // Skip signs in anonymously, which gives the session a cookie to store.
        auth.get().findViewById(R.id.skip_btn).performClick();
        assertStarted(DailyFeedActivity.class, startedBy(auth.get()));
        // Pausing the sign-in screen is what writes the cookie into AppPrefs.
        auth.pause();
        // the process ends; the next start restores the cookie from AppPrefs
        CookieUtils.getInstance().clearCookies();
        // Clearing the in-memory cookies and re-running the service setup leaves AppPrefs as the
        // only source of the session, as after a real restart.
        app.initServices();

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("curiosity://topics/the-moon-is-drifting-away"));
        MainActivity main = AppRunner.launch(MainActivity.class, link);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); // the splash stays 1.5 s for a link
        Intent feed = startedBy(main);
        assertStarted(DailyFeedActivity.class, feed);
        // The feed receives the topic slug taken from the link path, plus a label naming the link
        // as its source.
        assertEquals("the-moon-is-drifting-away", feed.getStringExtra("dl__topic"));
        assertEquals("direct link", feed.getStringExtra("fromNotificationRef"));

        // the splash leaves the back stack once the feed covers it, so Back on the feed leaves the app
        assertEquals(ActivityInfo.FLAG_NO_HISTORY, app.getPackageManager().getActivityInfo(main.getComponentName(), 0).flags & ActivityInfo.FLAG_NO_HISTORY);
        // The feed is launched with the exact intent the splash built, so Back is tested on the
        // screen the user would really see.
        DailyFeedActivity daily = AppRunner.launch(DailyFeedActivity.class, feed);
        daily.onBackPressed();
        assertTrue(daily.isFinishing());
    }

    // ---- tour ----

    @Test
    public void swipingOrSkippingTheTourReachesSignIn() {
        TourActivity tour = AppRunner.launch(TourActivity.class, new Intent(app, TourActivity.class));
        // The tour opens on its first slide.
        assertTrue(AppRunner.screenText(tour).contains(app.getString(R.string.tour_slide_title_1)));
        ViewPager pager = tour.findViewById(R.id.tour_content_pager);
        // Moving through pages 1 to 3 switches the skip button's label to the closing wording
        // checked next.
        for (int page = 1; page <= 3; page++) {
            pager.setCurrentItem(page);
        }
        assertEquals(app.getString(R.string.got_it_lets_learn), ((Button) tour.findViewById(R.id.btn_skip_tour)).getText().toString());
        // Moving to page 4 ends the tour: sign-in starts and the tour is stored as taken.
        pager.setCurrentItem(4);
        assertStarted(AuthActivity.class, startedBy(tour));
        assertTrue(AppPrefs.isTourTaken(app));

        TourActivity skipped = AppRunner.launch(TourActivity.class, new Intent(app, TourActivity.class));
        // The skip button leaves the tour from its first page without any swiping.
        skipped.findViewById(R.id.btn_skip_tour).performClick();
        assertStarted(AuthActivity.class, startedBy(skipped));
    }

    // ---- sign-in ----

    @Test
    public void registerWithEmailAndPassword() {
        AuthActivity auth = openSignIn();
        click(auth, R.id.btn_signup);
        type(auth, R.id.signup_email, "ann@example.com");
        type(auth, R.id.signup_password, "secret1");
        click(auth, R.id.btn_signup_submit);

        assertStarted(DailyFeedActivity.class, startedBy(auth));
        assertEquals("ann@example.com", UserManager.getInstance().getCurrentUser().getEmail());
        // An email sign-up gives the user the "registered" tier.
        assertEquals("registered", UserManager.getInstance().getCurrentUser().getTier());
    }

    @Test
    public void logInWithEmailAndPassword() throws Exception {
        // The account exists on the server before the app starts, so the login below exercises
        // only the login path.
        serverAccount("bob@example.com", "secret2");
        AuthActivity auth = openSignIn();
        click(auth, R.id.btn_login);
        type(auth, R.id.login_email, "bob@example.com");
        type(auth, R.id.login_password, "secret2");
        click(auth, R.id.btn_login_submit);

        assertStarted(DailyFeedActivity.class, startedBy(auth));
        assertEquals("bob@example.com", UserManager.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void skipSignsInAnonymouslyAndKeepsTheDeepLink() {
        // the tour hands over the extras of the link the app was opened with
        Intent fromTour = new Intent(app, AuthActivity.class).putExtra("dl__topic", "how-lightning-finds-its-path");
        // The tour passes the deep-link extras on, so the sign-in screen gets the topic slug
        // directly.
        AuthActivity auth = AppRunner.launch(AuthActivity.class, fromTour);
        click(auth, R.id.skip_btn);

        Intent feed = startedBy(auth);
        assertStarted(DailyFeedActivity.class, feed);
        assertEquals("how-lightning-finds-its-path", feed.getStringExtra("dl__topic"));
        assertTrue(UserManager.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void signingInStartsTheSearchSuggestionsUpdate() {
        AuthActivity auth = openSignIn();
        click(auth, R.id.skip_btn);
        assertStarted(DailyFeedActivity.class, startedBy(auth));

        Intent update = null;
        // Robolectric only records started services and does not run them, so all recorded starts
        // are drained and the last suggestion update is kept.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (SuggestionUpdateService.class.getName().equals(started.getComponent().getClassName())) {
                update = started;
            }
        }
        assertNotNull("the suggestion update was not started", update);
        // The service is built and run by hand with the recorded intent; startCommand's flags of 0
        // and start id of 1 only satisfy the call.
        Robolectric.buildService(SuggestionUpdateService.class, update).create().startCommand(0, 1);
        // Waits up to 5 s for the suggestion rows filled from the server to include the expected
        // entry.
        assertTrue(AppRunner.idleUntil(() -> suggestions().contains("octopus"), 5000));
    }

    @Test
    public void forgotPasswordShowsTheServersMessage() throws Exception {
        serverAccount("cid@example.com", "secret3");
        AuthActivity auth = openSignIn();
        click(auth, R.id.btn_login);
        click(auth, R.id.lbl_forgot_password);
        type(auth, R.id.reset_email, "cid@example.com");
        click(auth, R.id.btn_forgot_password_submit);

        AlertDialog dialog = dialogTitled(app.getString(R.string.alert_reset_title));
        assertEquals("We sent an email to cid@example.com with a link to reset your password.",
                shadowOf(dialog).getMessage().toString());
        // The server's outbox entries start with the recipient address and a colon, and the newest
        // entry must be for this user.
        assertTrue(server().getOutbox().get(server().getOutbox().size() - 1).startsWith("cid@example.com:"));
        // After the dialog closes, the "auth" fragment is still present, so the user remains on
        // the sign-in screen.
        assertNotNull(auth.getSupportFragmentManager().findFragmentByTag("auth"));
    }

    @Test
    public void facebookSignInOfANewAccountCompletesTheSignUp() throws Exception {
        AuthActivity auth = openSignIn();
        // The token handed over is the email itself; the server answers with that address for an
        // account it does not yet know.
        facebookSignsIn("dee@example.com");

        // A new account leads to the "ctf" form, prefilled with the address the server returned.
        AppRunner.idleUntil(() -> auth.getSupportFragmentManager().findFragmentByTag("ctf") != null, 5000);
        assertEquals("dee@example.com", ((EditText) auth.findViewById(R.id.ctf_email)).getText().toString());
        click(auth, R.id.btn_ctf_submit);

        assertStarted(DailyFeedActivity.class, startedBy(auth));
        assertEquals("dee@example.com", UserManager.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void facebookSignInOfAnExistingEmailMergesTheAccounts() throws Exception {
        serverAccount("eve@example.com", "secret4");
        AuthActivity auth = openSignIn();
        facebookSignsIn("eve@example.com");

        // An address that is already registered leads to the "merge" form instead, which asks for
        // that account's password.
        AppRunner.idleUntil(() -> auth.getSupportFragmentManager().findFragmentByTag("merge") != null, 5000);
        assertEquals("eve@example.com", ((TextView) auth.findViewById(R.id.merge_existing_email)).getText().toString());
        type(auth, R.id.merge_password, "secret4");
        click(auth, R.id.btn_merge_submit);

        assertStarted(DailyFeedActivity.class, startedBy(auth));
        assertEquals("eve@example.com", UserManager.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void formsRefuseEmptyOrBadEntriesBeforeAnyRequest() {
        AuthActivity auth = openSignIn();
        // Snapshot of the shared counter; the test checks only the requests it sends itself.
        int before = authRequests.get();

        click(auth, R.id.btn_signup);
        // Each refused case must raise a dialog whose title names the fault, e.g. "fay@example"
        // lacks a dot after the @ and gets invalid_email.
        signUpRefused(auth, "", "secret5", R.string.invalid_email);
        signUpRefused(auth, "fay@example", "secret5", R.string.invalid_email);
        signUpRefused(auth, "fay@example.com", "", R.string.invalid_password);
        // A five-character password such as "12345" is refused like an empty one.
        signUpRefused(auth, "fay@example.com", "12345", R.string.invalid_password);
        // Back leaves the sign-up form for the choice of forms, where the login button can be
        // found.
        auth.onBackPressed();
        click(auth, R.id.btn_login);
        type(auth, R.id.login_email, "");
        type(auth, R.id.login_password, "secret5");
        click(auth, R.id.btn_login_submit);
        // An empty email on the login form is reported under the invalid_login title, not
        // invalid_email.
        dialogTitled(app.getString(R.string.invalid_login));
        type(auth, R.id.login_email, "fay@example.com");
        type(auth, R.id.login_password, "");
        click(auth, R.id.btn_login_submit);
        dialogTitled(app.getString(R.string.invalid_password));
        click(auth, R.id.lbl_forgot_password);
        // The reset form refuses an address without an @.
        type(auth, R.id.reset_email, "fay at example.com");
        click(auth, R.id.btn_forgot_password_submit);
        dialogTitled(app.getString(R.string.invalid_email));

        // a well-formed entry then goes out: the only request of this test
        type(auth, R.id.reset_email, "fay@example.com");
        click(auth, R.id.btn_forgot_password_submit);
        dialogTitled(app.getString(R.string.alert_reset_title));
        // Only the final well-formed reset reached the server, so the counter rose by exactly one.
        assertEquals(before + 1, authRequests.get());
    }

    @Test
    public void serverRefusalsAreShownAndKeepTheForm() throws Exception {
        serverAccount("gus@example.com", "secret6");
        AuthActivity auth = openSignIn();
        click(auth, R.id.btn_login);
        type(auth, R.id.login_email, "gus@example.com");
        type(auth, R.id.login_password, "wrong-password");
        click(auth, R.id.btn_login_submit);
        // The server's own wording is shown as the dialog message.
        assertEquals("The email or password you entered is incorrect.",
                shadowOf(dialogTitled(app.getString(R.string.alert_login_title))).getMessage().toString());

        auth.onBackPressed();
        click(auth, R.id.btn_signup);
        type(auth, R.id.signup_email, "gus@example.com");
        type(auth, R.id.signup_password, "secret6");
        click(auth, R.id.btn_signup_submit);
        assertEquals("This email address is already registered.",
                shadowOf(dialogTitled(app.getString(R.string.alert_signup_title))).getMessage().toString());
        // Neither refusal started any activity, so both forms stayed open.
        assertNull(shadowOf(auth).getNextStartedActivity());
    }

    // ---- helpers ----

    /** The sign-in screen as the tour and the start open it. */
    private AuthActivity openSignIn() {
        return AppRunner.launch(AuthActivity.class, new Intent(app, AuthActivity.class));
    }

    private static void click(Activity activity, int id) {
        // Forms appear through fragment transactions, so the view may exist only after the main
        // looper has run for a while; this waits up to 2 s.
        AppRunner.idleUntil(() -> activity.findViewById(id) != null, 2000);
        // performClick returns true only when a click listener ran, which catches clicks on views
        // that have no handler.
        assertTrue(activity.findViewById(id).performClick());
        // Runs the work the click posted, such as fragment changes and network callbacks delivered
        // to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        // Unlike click, typing does not idle afterwards, since setText has no posted work to wait
        // for.
        AppRunner.idleUntil(() -> activity.findViewById(id) != null, 2000);
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private void signUpRefused(Activity auth, String email, String password, int title) {
        // Expects the sign-up form to be open already; the fields are overwritten on each call.
        type(auth, R.id.signup_email, email);
        type(auth, R.id.signup_password, password);
        click(auth, R.id.btn_signup_submit);
        dialogTitled(app.getString(title));
    }

    private static void assertStarted(Class<? extends Activity> expected, Intent started) {
        assertNotNull("no activity was started", started);
        // Class names are compared because the started intent carries only a component name, not a
        // class object.
        assertEquals(expected.getName(), started.getComponent().getClassName());
    }

    /** Waits for the newest dialog to carry the title, and dismisses it. */
    private static AlertDialog dialogTitled(String title) {
        // A one-element array lets the polling lambda hand the matching dialog back out.
        AlertDialog[] found = new AlertDialog[1];
        AppRunner.idleUntil(() -> {
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // A dismissed or hidden latest dialog does not count, so a later call cannot match the
            // dialog this one already dismissed; String.valueOf turns a missing title into "null".
            found[0] = d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
            return found[0] != null;
        }, 5000);
        assertNotNull("no dialog titled " + title + ", latest: " + ShadowAlertDialog.getLatestAlertDialog(), found[0]);
        found[0].dismiss();
        return found[0];
    }

    /** The suggestion rows (is_history = 0) the search box offers. */
    private List<String> suggestions() {
        List<String> out = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(SearchProviderContract.SearchHistoryTable.CONTENT_URI,
                new String[]{"query"}, "is_history = ?", new String[]{"0"}, null)) {
            // A null cursor yields an empty list.
            while (c != null && c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /** An account made on the server beforehand, not through the app. */
    private static void serverAccount(String email, String password) throws Exception {
        String form = "email=" + URLEncoder.encode(email, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        // The same register endpoint the app uses, called directly with java.net.http.
        HttpResponse<String> res = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server().getBaseUrl() + "/api_v2/auth/register"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
        // The response body serves as the failure message, so a refusal shows the server's reason.
        assertEquals(res.body(), 200, res.statusCode());
    }

    /**
     * What the Facebook SDK hands the callback the app registered once the user has signed in on Facebook's own
     * screen (the stand-in has no such screen and reports a cancel).
     */
    @SuppressWarnings("unchecked")
    private static void facebookSignsIn(String token) throws Exception {
        // LoginManager keeps the app's registered callback in a private field holding a
        // WeakReference, read here by reflection.
        Field registered = LoginManager.class.getDeclaredField("callback");
        registered.setAccessible(true);
        FacebookCallback<LoginResult> callback =
                ((WeakReference<FacebookCallback<LoginResult>>) registered.get(LoginManager.getInstance())).get();
        // A LoginResult carrying only the token string, with no permission sets, is enough for the
        // app's success path.
        callback.onSuccess(new LoginResult(new AccessToken(token, null), null, null));
    }

    /** Counts the requests reaching the server's /api_v2/auth/ endpoints (the server stand-in keeps no such count). */
    private static synchronized void countAuthRequests() throws Exception {
        if (counting) {
            return;
        }
        ContentServer server = server();
        // The server's HttpServer and its private dispatch method are reached by reflection so
        // that requests can be counted and still answered as before.
        Field http = ContentServer.class.getDeclaredField("http");
        http.setAccessible(true);
        Method handle = ContentServer.class.getDeclaredMethod("handle", HttpExchange.class);
        handle.setAccessible(true);
        ((HttpServer) http.get(server)).createContext("/api_v2/auth/", exchange -> {
            authRequests.incrementAndGet();
            try {
                handle.invoke(server, exchange);
            } catch (ReflectiveOperationException e) {
                // An HttpHandler may only throw IOException, so reflection failures are wrapped in
                // it.
                throw new IOException(e);
            }
        });
        counting = true;
    }
}
