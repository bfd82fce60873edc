/*
 * Runs the sign-in screen, offering Google, Facebook, Twitter, email login, email sign-up,
 * password reset, account merge, completion of a social sign-up and an anonymous skip, and it
 * swaps fragments in one container to show each form. Every server call goes through an
 * AuthCallback subclass, which either shows a failure dialog or passes the reply to onResponse; on
 * the sign-in paths that step loads the user, records analytics, opens the daily feed and
 * finishes. On social sign-in, server replies 404 and 409 open the completion and merge fragments,
 * whose submits come back through the listener methods here. One GoogleApiClient handles Google
 * sign-in and reading and saving credentials, and it is rebuilt when a stored Google credential
 * names an account; authResolving, authCredential and credentialToSave survive recreation through
 * the saved state. showProgress and hideProgress animate the logo frames on a main-thread Handler
 * while a request is pending.
 */
package com.ralmetec.dailycuriosity.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.ralmetec.dailycuriosity.AppConfig;
import com.ralmetec.dailycuriosity.CuriosityAnalytics;
import com.ralmetec.dailycuriosity.CuriosityClient;
import com.ralmetec.dailycuriosity.CuriosityClient.AuthResponse;
import com.ralmetec.dailycuriosity.DailyFeedActivity;
import com.ralmetec.dailycuriosity.R;
import com.ralmetec.dailycuriosity.UserManager;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.search.service.SuggestionUpdateService;
import com.ralmetec.dailycuriosity.simpleflake.SimpleflakeNative;
import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.ChromeTabUtils;
import com.ralmetec.dailycuriosity.util.CookieUtils;
import com.ralmetec.dailycuriosity.util.DeepLinks;
import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.PushPreferenceMigration;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.ralmetec.dailycuriosity.view.SpriteImageView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the listener for the login, sign-up, forgot-password, complete-sign-up and merge
 * fragments, so each form's submit lands in a method here that starts the matching server call. It
 * also receives GoogleApiClient connection events, which drive the pending credential save and the
 * sign-out after a logout.
 */
public class AuthActivity extends AppCompatActivity
    implements View.OnClickListener,
    CompleteSignUpFragment.OnCtfListener,
    ForgotPasswordFragment.OnForgotPasswordListener,
    LoginFragment.OnLoginListener,
    MergeFragment.OnMergeSubmitListener,
    SignUpFragment.OnSignUpListener,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener
{
    public static final String TAG = "AuthActivity";

    // Activity request codes
    private static final int RC_GOOGLE_SIGN_IN = 9001;
    /**
     * Both credential codes tag resolution intents started from a credential Status, and
     * onActivityResult clears authResolving when either one returns, so the next onStart may
     * request credentials again.
     */
    private static final int RC_CREDENTIALS_READ = 9002;
    private static final int RC_CREDENTIALS_SAVE = 9003;
    /**
     * Results arriving with this code are forwarded to facebookCallbackManager, which is how the
     * LoginManager outcome reaches facebookCallback.
     */
    private static final int RC_FACEBOOK_SIGN_IN = 64206;
    /**
     * Results arriving with this code are passed to the onActivityResult of a newly created
     * TwitterAuthClient.
     */
    private static final int RC_TWITTER_SIGN_IN = 140;

    /**
     * Created while the activity is constructed on the main thread, so its posts run on the main
     * looper. showErrorDialog and the progress animation post here, which lets callbacks running
     * on a worker thread still reach views.
     */
    private final Handler handler = new Handler();
    /**
     * Application context, set early in onCreate; the analytics, preference, user-loading and
     * token calls all take this rather than the activity.
     */
    Context appContext;
    /**
     * Replaced by buildGoogleApiClient when a stored Google credential names an account. Every
     * sign-in intent, silent sign-in, sign-out, credential request and credential save uses
     * whichever instance is current.
     */
    private GoogleApiClient googleApiClient;
    private CallbackManager facebookCallbackManager;
    private TwitterAuthClient twitterAuthClient;
    /**
     * Non-null only between registration in onResume and unregistration in onPause, which stops
     * the receiver from being registered twice or unregistered when it is absent.
     */
    private NetworkUtils.OfflineSnackbarReceiver connectivityReceiver;
    /**
     * True while a credential resolution started by resolveCredentialStatus is on screen. It is
     * saved in onSaveInstanceState, so a recreated activity neither opens a second resolution nor
     * requests credentials again in onStart.
     */
    private volatile boolean authResolving;
    /**
     * Credential waiting to be stored through the credentials API. saveCredential records it here
     * first, so onConnected can store it if the client was not yet connected, and it survives
     * recreation through the saved state.
     */
    private Credential credentialToSave;

    /**
     * Read from the launching intent's fromLogout extra. When true, onStart skips credential
     * retrieval, and onConnected signs out of Google and turns off automatic sign-in.
     */
    private boolean fromLogout;

    // Auth Animation Utils
    private SpriteImageView logoView;
    private ImageView typeView;
    /**
     * Guards showingProgress together with posting or removing progressRunnable, so a hide cannot
     * slip between the runnable's flag check and its next post.
     */
    private final Object progressLock = new Object();
    /**
     * True from showProgress until the delayed hide runs; progressRunnable reschedules itself only
     * while it stays true.
     */
    private volatile boolean showingProgress;

    // Smart Lock Credentials
    private CredentialRequest credentialRequest;
    /**
     * Last credential passed to onCredentialRetrieved, kept across recreation through the saved
     * state.
     */
    private Credential authCredential;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_activity);
        appContext = getApplicationContext();

        // fromLogout and the restored fields are set before the client is built; onConnected later
        // reads fromLogout and credentialToSave.
        fromLogout = getIntent().getBooleanExtra("fromLogout", false);
        if (savedInstanceState != null)
        {
            authResolving = savedInstanceState.getBoolean("authResolving", false);
            authCredential = savedInstanceState.getParcelable("authCred");
            credentialToSave = savedInstanceState.getParcelable("authCredToSave");
        }

        // The callback manager is registered with LoginManager once, here. onActivityResult
        // forwards the Facebook result code into it, and LoginManager then calls facebookCallback.
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, facebookCallback);
        // Builds the first client with no account name; enableAutoManage ties its connection to
        // this activity's lifecycle.
        buildGoogleApiClient(null);

        // On recreation the fragment manager restores whichever form was showing, so the start
        // fragment is added only on a fresh launch.
        if (savedInstanceState == null)
        {
            AuthFragment authFragment = AuthFragment.newInstance(true);
            getSupportFragmentManager().beginTransaction()
                .add(R.id.auth_fragment_container, authFragment, "auth")
                .commit();
        }

        setupViews();

        // Clears the stored session user ids on entry; onPause stores them again from the current
        // cookies when any exist.
        AppPrefs.setSessionUserIds(appContext, null);

        // Track screen name
        CuriosityAnalytics.getInstance(appContext)
            .trackScreen("auth");
    }

    /**
     * Persists the resolution flag and both credentials, so that a resolution returning to a
     * recreated activity, or a save that was still pending, keeps its state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("authResolving", authResolving);
        outState.putParcelable("authCred", authCredential);
        outState.putParcelable("authCredToSave", credentialToSave);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Attempt Smart Lock retrieval
        if (RemoteConfigManager.getInstance().getRemoteConfig().getBoolean("auth_smart_lock") &&
            !authResolving &&
            !fromLogout)
        {
            // Progress starts before the request. The failure branch hides it right away, while
            // onCredentialRetrieved hides it after starting any Google sign-in.
            showProgress();

            // Asks for password logins as well as Google accounts, but onCredentialRetrieved acts
            // only on the Google account type.
            credentialRequest = new CredentialRequest.Builder()
                .setPasswordLoginSupported(true)
                .setAccountTypes(IdentityProviders.GOOGLE)
                .build();

            // A returned credential goes to onCredentialRetrieved. Any other outcome is passed to
            // resolveCredentialStatus with RC_CREDENTIALS_READ, and the picker's result later
            // comes back through onActivityResult.
            Auth.CredentialsApi.request(googleApiClient, credentialRequest)
                .setResultCallback(new ResultCallback<CredentialRequestResult>()
                {
                    @Override
                    public void onResult(CredentialRequestResult result)
                    {
                        if (result != null && result.getStatus().isSuccess())
                            onCredentialRetrieved(result.getCredential());
                        else
                        {
                            resolveCredentialStatus(result.getStatus(), RC_CREDENTIALS_READ);
                            hideProgress();
                        }
                    }
                });
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers a receiver, built on the auth layout view, for connectivity broadcasts. It is
        // created only when the field is null, and onPause unregisters it and clears the field.
        if (connectivityReceiver == null)
        {
            connectivityReceiver = new NetworkUtils.OfflineSnackbarReceiver(
                this, findViewById(R.id.auth_layout));
            registerReceiver(connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Copies the current cookie strings into the user's topics and the session user ids
        // whenever any cookies exist. With no cookies the prefs keep their current value, which is
        // the null set in onCreate unless an earlier pause stored some.
        List<String> cookies = CookieUtils.getInstance().getCookieStrings();
        if (!cookies.isEmpty())
        {
            UserManager.getInstance().saveTopics(cookies);
            AppPrefs.setSessionUserIds(appContext, cookies);
        }

        if (connectivityReceiver != null)
        {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager != null)
        {
            // Any form other than the start one is replaced by a fresh start fragment sliding in
            // from the left, so Back from login, sign-up, reset, completion or merge returns to
            // the start screen. showFragment adds nothing to the back stack, which is why the
            // start form is rebuilt here instead of popped.
            if (fragmentManager.findFragmentByTag("auth") == null)
            {
                fragmentManager.beginTransaction()
                    .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right)
                    .replace(R.id.auth_fragment_container,
                        new AuthFragment(),
                        "auth")
                    .commitAllowingStateLoss();
            }
            else
            {
                // On the start screen the default Back handling runs, which closes the activity
                // when the back stack is empty.
                fragmentManager.popBackStack();
                super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result that has data goes to the superclass first, so results for fragment requests
        // are delivered. A Google sign-in result with null data is logged along with whether Play
        // services are available, and handling stops there after hiding progress. Null data for
        // any other code continues to the switch.
        if (data != null)
            super.onActivityResult(requestCode, resultCode, data);
        else if (requestCode == RC_GOOGLE_SIGN_IN)
        {
            int play = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(appContext);
            boolean gms = play == ConnectionResult.SUCCESS;
            Crashlytics.log(Log.WARN, TAG,
                String.format("AuthActivity callback passed null data.  User has Google Play Services installed? %b", gms));
            hideProgress();

            return;
        }

        // A cancelled result from any flow stops the progress animation before the
        // request-specific handling below.
        if (resultCode == RESULT_CANCELED)
            hideProgress();

        switch (requestCode)
        {
            // Result returned from launching the Intent to resolve credentials
            case RC_CREDENTIALS_READ:
                // Clearing the flag lets a later onStart request credentials again. With RESULT_OK
                // the picked credential is read from the standard extra and handled like a
                // retrieved one.
                authResolving = false;
                if (resultCode == RESULT_OK)
                {
                    onCredentialRetrieved(
                        data.<Credential>getParcelableExtra(Credential.EXTRA_KEY));
                }
                break;
            case RC_CREDENTIALS_SAVE:
                authResolving = false;
                break;

            // Google Sign In Result Callback
            case RC_GOOGLE_SIGN_IN:
                // Converts the sign-in intent into a result, then continues in
                // handleGoogleSignInResult, the same path that a silent sign-in takes.
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleSignInResult(result);
                break;

            case RC_FACEBOOK_SIGN_IN:
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
                break;

            case RC_TWITTER_SIGN_IN:
                twitterAuthClient = new TwitterAuthClient();
                twitterAuthClient.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // Only replaces the stored intent. openDailyFeed reads deep-link extras from getIntent, so
        // a link delivered to a running instance is carried into the feed.
        setIntent(intent);
    }

    private void setupViews()
    {
        logoView = (SpriteImageView) findViewById(R.id.auth_logo);
        // The logo sprite has 74 frames and rests on frame 37, the midpoint; hideProgress returns
        // it to the same frame after animating.
        logoView.setTotalSteps(74);
        logoView.setStep(37);
        typeView = (ImageView) findViewById(R.id.auth_type);
        // The logo and type images each fade to full opacity over 500 ms. The logo starts 500 ms
        // after setup and the type 750 ms after, so the type appears a quarter second after the
        // logo begins.
        logoView.animate()
            .alpha(1)
            .setStartDelay(500)
            .setDuration(500)
            .setListener(null);
        typeView.animate()
            .alpha(1)
            .setStartDelay(750)
            .setDuration(500)
            .setListener(null);
        findViewById(R.id.lbl_auth_tos)
            .setOnClickListener(this);

        String currentEnv = AppPrefs.getCurrentEnv(appContext);
        // The environment label is shown only when the stored environment differs from the first
        // entry of AppConfig.environmentNames. If the stored value equals that first entry the
        // label stays hidden; any other value is displayed as text.
        if (!AppConfig.environmentNames[0].equals(currentEnv))
        {
            TextView envView = (TextView) findViewById(R.id.auth_env);
            envView.setText(currentEnv);
            envView.setVisibility(View.VISIBLE);
        }
        // Skip has its own listener rather than going through the onClick switch, so the
        // disabled-container check there does not apply to it.
        Button skipBtn = (Button) findViewById(R.id.skip_btn);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipLogin();
            }
        });
    }

    /**
     * Swaps the fragment in the single container without adding to the back stack. The swap is
     * skipped once the activity is finishing or destroyed, because network callbacks can arrive
     * late. It commits allowing state loss, so a callback arriving after onSaveInstanceState still
     * switches the form.
     */
    private void showFragment(android.support.v4.app.Fragment fragment, String fragIdentifier)
    {
        if (!isFinishing() && !isDestroyed())
        {
            getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left)
                .replace(R.id.auth_fragment_container, fragment, fragIdentifier)
                .commitAllowingStateLoss();
        }
    }

    final void openDailyFeed()
    {
        Intent aIntent = getIntent();
        Intent deepLinkToDigest = new Intent(this, DailyFeedActivity.class);
        // Extras are forwarded only when the launching intent carries one of the recognised
        // deep-link extras; in that case all of its extras are copied, not just the matched one.
        if (DeepLinks.hasDigestExtra(aIntent) || DeepLinks.hasTopicExtra(aIntent) || DeepLinks.hasVideoExtra(aIntent) || DeepLinks.hasSmarterExtra(aIntent) || DeepLinks.hasSubjectsGridExtra(aIntent) || DeepLinks.hasNamespaceTagExtra(aIntent))
            deepLinkToDigest.putExtras(aIntent.getExtras());

        // A failure to start the suggestion service is printed and swallowed, so navigation to the
        // feed still happens.
        try
        {
            startService(new Intent(this, SuggestionUpdateService.class));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        PushPreferenceMigration.migrate(appContext);
        MobileAds.initialize(appContext);
        // Finishing right after starting the feed removes this instance, so Back from the feed
        // does not return to it.
        startActivity(deepLinkToDigest);
        finish();
    }

    /*
     * Google Sign In Via GoogleApiClient
     */
    private void buildGoogleApiClient(@Nullable String accountName)
    {
        // Requests ID, basic profile and email on top of the default sign-in. The email later
        // names the account for the token fetch and for the stored credential.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
            GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestId()
            .requestProfile()
            .requestEmail();
        // An account name, supplied from a stored credential, points silent sign-in at that
        // account.
        if (accountName != null)
        {
            builder.setAccountName(accountName);
        }

        // The previous client must stop being auto-managed before a new one is built, because
        // enableAutoManage allows only one auto-managed client per id on an activity, and the new
        // client uses the same default id.
        if (googleApiClient != null)
        {
            googleApiClient.stopAutoManage((FragmentActivity) this);
        }

        // Registers this activity for connection callbacks, and as the failure listener through
        // enableAutoManage. The same client serves both the credentials API and Google sign-in.
        googleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
            .enableAutoManage(this, this)
            .addApi(Auth.CREDENTIALS_API)
            .addApi(Auth.GOOGLE_SIGN_IN_API, builder.build())
            .build();
    }

    /**
     * Progress stays on while the sign-in intent is open; the cancel, null-data and
     * result-handling paths stop it later.
     */
    private void startGoogleSignIn()
    {
        showProgress();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void signOutOfGoogle()
    {
        // Called from onConnected after a logout. It disables automatic sign-in for the
        // credentials API and signs the Google account out; the empty callback ignores the
        // sign-out status.
        Auth.CredentialsApi.disableAutoSignIn(googleApiClient);
        Auth.GoogleSignInApi.signOut(googleApiClient)
            .setResultCallback(new ResultCallback<Status>()
            {
                @Override
                public void onResult(Status status)
                {
                }
            });
    }

    /*
     * Facebook Sign In / Signup w/ Credential
     */
    private void startFacebookLogin()
    {
        showProgress();
        // Asks only for public profile and email permissions, then records the click for
        // analytics.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(
            "public_profile", "email"));
        CuriosityAnalytics.getInstance(appContext)
            .trackSignInClick("facebook");
    }

    /**
     * Handles the LoginManager outcome. Success sends the access token to the server, cancel only
     * hides progress, and an SDK error is logged and shown in a dialog.
     */
    private final FacebookCallback<LoginResult> facebookCallback =
        new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // Fall back to the current access token when the result has none or an expired one
                final AccessToken token = loginResult.getAccessToken() != null && !loginResult.getAccessToken()
                    .isExpired()
                                             ? loginResult.getAccessToken() : AccessToken.getCurrentAccessToken();

                // The token goes to the server inside an AuthCallback, so a reply with success
                // false shows its message; a successful reply loads the user before anything else
                // happens.
                CuriosityClient.getAuthService().signinWithFacebook(token.getToken(), new AuthCallback<AuthResponse>()
                {
                    @Override
                    protected void onResponse(AuthResponse authResponse, Response response)
                    {
                        UserManager.getInstance()
                            .loadUser(appContext,
                                new UserManager.UserAuthListener()
                                {
                                    @Override
                                    public void onUserLoaded(final UserApi userApi)
                                    {
                                        // Once the user loads, a Graph me request for id, name and
                                        // gender supplies analytics extras. The feed opens from
                                        // inside its completion callback, so it opens even when
                                        // the Graph object is null, only with an empty bundle.
                                        final GraphRequest request = GraphRequest.newMeRequest(token,
                                            new GraphRequest.GraphJSONObjectCallback()
                                            {
                                                @Override
                                                public void onCompleted(JSONObject object,
                                                              GraphResponse response)
                                                {
                                                    Bundle extraBundle = new Bundle();
                                                    if (object != null)
                                                    {
                                                        // The photo URL is the Graph host followed by the
                                                        // user id and /picture; for example, id 42 gives a
                                                        // path ending in /42/picture.
                                                        String profilePicUrl = "https://graph.facebook.com/" +
                                                            object.optString("id") + "/picture";
                                                        extraBundle.putString("Photo",
                                                            profilePicUrl);
                                                        extraBundle.putString("Gender",
                                                            object.optString("gender"));
                                                    }
                                                    CuriosityAnalytics.getInstance(appContext)
                                                        .onUserLoggedIn(userApi, extraBundle);
                                                    CuriosityAnalytics.CleverTapTracker.trackLogin("Facebook");
                                                    openDailyFeed();
                                                }
                                            });
                                        Bundle parameters = new Bundle();
                                        parameters.putString("fields", "id,name,gender");
                                        request.setParameters(parameters);
                                        request.executeAsync();
                                    }

                                    // If the user cannot be loaded after a successful sign-in, the
                                    // failure is recorded with the server response and the general
                                    // Facebook error is shown.
                                    @Override
                                    public void onError()
                                    {
                                        hideProgress();
                                        CuriosityAnalytics.getInstance(appContext)
                                            .trackLoginFailed(response);
                                        showErrorMessage(getString(R.string.auth_facebook_error_general));
                                    }
                                });
                    }

                    @Override
                    protected boolean isSuccessful(AuthResponse authResponse)
                    {
                        return authResponse.success;
                    }

                    @Override
                    protected String getErrorMessage(AuthResponse authResponse)
                    {
                        return authResponse.message;
                    }

                    @Override
                    protected String getDialogTitle()
                    {
                        return getString(R.string.alert_facebook_title);
                    }

                    @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
                    @Override
                    public void failure(RetrofitError error)
                    {
                        Response response = error.getResponse();

                        if (response != null && (response.getStatus() == 404 || response.getStatus() == 409))
                        {
                            // The error body is parsed once for both branches. parseResponseToJson
                            // falls back to an empty object when the body is unreadable.
                            final JsonObject json = parseResponseToJson(response);
                            final String email = JsonHelper.getString(json, "email");
                            final String username = JsonHelper.getString(json, "username");

                            hideProgress();
                            if (response.getStatus() == 404)
                            {
                                // On 404 the profile is fetched first to fill the extras bundle:
                                // name, photo URL and gender. The completion fragment then gets
                                // network code 0, with the server's email used as both the email
                                // and the id argument.
                                final GraphRequest request = GraphRequest.newMeRequest(token,
                                    new GraphRequest.GraphJSONObjectCallback()
                                    {
                                        @Override
                                        public void onCompleted(JSONObject object,
                                                      GraphResponse response)
                                        {
                                            Bundle extraBundle = new Bundle();
                                            if (object != null)
                                            {
                                                extraBundle.putString("Name",
                                                    object.optString("name"));
                                                String profilePicUrl = "https://graph.facebook.com/" +
                                                    object.optString("id") + "/picture";
                                                extraBundle.putString("Photo",
                                                    profilePicUrl);
                                                extraBundle.putString("Gender",
                                                    object.optString("gender"));
                                            }
                                            CompleteSignUpFragment ctf = CompleteSignUpFragment.newInstance(
                                                email, 0,
                                                email, extraBundle);
                                            showFragment(ctf, "ctf");
                                        }
                                    });
                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "id,name,gender");
                                request.setParameters(parameters);
                                request.executeAsync();
                            }
                            else if (response.getStatus() == 409)
                            {
                                // On 409 the merge form opens with the email and username from the
                                // error body; its submit comes back through onMerge.
                                MergeFragment mergeFragment = MergeFragment.newInstance(
                                    email, username);
                                showFragment(mergeFragment, "merge");
                            }
                        }
                        else
                        {
                            switch (error.getKind())
                            {
                                case NETWORK:
                                    hideProgress();
                                    showErrorMessage(getString(R.string.auth_facebook_error_network));
                                    break;

                                default:
                                    hideProgress();
                                    showErrorMessage(getString(R.string.auth_facebook_error_general));
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancel()
            {
                hideProgress();
            }

            // SDK errors are logged and shown through showErrorDialog directly with the Facebook
            // title, outside the AuthCallback path.
            @Override
            public void onError(FacebookException e)
            {
                Log.e(TAG, "onError", e);
                hideProgress();
                showErrorDialog(getString(R.string.alert_facebook_title),
                    getString(R.string.auth_facebook_error_general));
            }
        };

    /*
     * Twitter Sign In / Signup w/ Credential
     */
    private void startTwitterLogin()
    {
        PackageManager pm = getPackageManager();
        try
        {
            // The Twitter app must be installed. A missing package is caught either as a null
            // PackageInfo or as NameNotFoundException, and both show the same dialog and return
            // without starting login.
            if (pm.getPackageInfo("com.twitter.android", 0) == null)
            {
                showErrorDialog("Twitter Not Installed",
                    getString(R.string.auth_twitter_error_not_installed));
                return;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            showErrorDialog("Twitter Not Installed",
                getString(R.string.auth_twitter_error_not_installed));
            return;
        }

        showProgress();
        // Progress starts only after the install check passes; twitterCallback receives the login
        // outcome.
        TwitterCore.getInstance()
            .logIn(this, twitterCallback);
        CuriosityAnalytics.getInstance(appContext)
            .trackSignInClick("twitter");
    }

    /**
     * Turns a finished Twitter login into a server sign-in; a failure reported by the Twitter SDK
     * only hides progress, with no dialog.
     */
    private final Callback<TwitterSession> twitterCallback =
        new Callback<TwitterSession>()
        {
            @Override
            public void success(Result<TwitterSession> result)
            {
                // Token and secret are read from the session manager's active session rather than
                // from the result. They are joined as token:secret and Base64-encoded without line
                // wraps; for example, token abc and secret xyz give abc:xyz, which encodes to
                // YWJjOnh5eg==.
                TwitterAuthToken authConfig = Twitter.getSessionManager()
                    .getActiveSession()
                    .getAuthToken();
                String credentials = authConfig.token + ":" + authConfig.secret;
                final String base64Auth = Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8),
                    Base64.NO_WRAP);
                CuriosityClient.getAuthService().signinWithTwitter(base64Auth, new AuthCallback<AuthResponse>()
                {
                    @Override
                    protected void onResponse(AuthResponse authResponse, Response response)
                    {
                        UserManager.getInstance()
                            .loadUser(appContext,
                                new UserManager.UserAuthListener()
                                {
                                    @Override
                                    public void onUserLoaded(UserApi userApi)
                                    {
                                        CuriosityAnalytics.getInstance(appContext)
                                            .onUserLoggedIn(userApi, null);
                                        CuriosityAnalytics.CleverTapTracker.trackLogin("Twitter");
                                        openDailyFeed();
                                    }

                                    @Override
                                    public void onError()
                                    {
                                        hideProgress();
                                        CuriosityAnalytics.getInstance(appContext)
                                            .trackLoginFailed(response);
                                        showErrorMessage(getString(R.string.auth_curiosity_error_general));
                                    }
                                });
                    }

                    @Override
                    protected boolean isSuccessful(AuthResponse authResponse)
                    {
                        return authResponse.success;
                    }

                    @Override
                    protected String getErrorMessage(AuthResponse authResponse)
                    {
                        return authResponse.message;
                    }

                    @Override
                    protected String getDialogTitle()
                    {
                        return getString(R.string.alert_twitter_title);
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        Response response;
                        // Network errors show the Twitter network message. HTTP 404 opens
                        // completion with no email, network code 1 and the Twitter user id as the
                        // id. HTTP 409 opens the merge form from the error body. HTTP with another
                        // status or no response breaks out to the general message below.
                        switch (error.getKind())
                        {
                            case NETWORK:
                                hideProgress();
                                showErrorMessage(getString(R.string.auth_twitter_error_network));
                                return;

                            case HTTP:
                                response = error.getResponse();
                                if (response != null)
                                {
                                    hideProgress();
                                    if (response.getStatus() == 404)
                                    {
                                        CompleteSignUpFragment ctf = CompleteSignUpFragment.newInstance(
                                            null, 1,
                                            String.valueOf(Twitter.getSessionManager()
                                                               .getActiveSession()
                                                               .getUserId()), null);
                                        showFragment(ctf, "ctf");
                                        return;
                                    }
                                    else if (response.getStatus() == 409)
                                    {
                                        final JsonObject json = parseResponseToJson(response);
                                        MergeFragment mergeFragment = MergeFragment.newInstance(
                                            JsonHelper.getString(json, "email"),
                                            JsonHelper.getString(json, "username"));
                                        showFragment(mergeFragment, "merge");
                                        return;
                                    }
                                }
                                break;

                            default:
                                // Break out of switch, default displays general error
                        }

                        // Reached by the default kind and by HTTP errors that are neither 404 nor
                        // 409; each early return above skips it.
                        hideProgress();
                        showErrorMessage(getString(R.string.auth_twitter_error_general));
                    }
                });
            }

            @Override
            public void failure(TwitterException e)
            {
                hideProgress();
            }
        };

    /*
     * View Click Listener
     */
    @Override
    public void onClick(View view)
    {
        // Clicks routed here do nothing while the fragment container view is disabled.
        if (!findViewById(R.id.auth_fragment_container).isEnabled())
            return;

        // Buttons are told apart by view id. Social buttons start their SDK flows, the email
        // buttons swap in their forms and record analytics, and both back buttons reuse
        // onBackPressed to return to the start form.
        switch (view.getId())
        {
            case R.id.btn_google_login:
                startGoogleSignIn();
                break;
            case R.id.btn_facebook_login:
                startFacebookLogin();
                break;
            case R.id.btn_twitter_login:
                startTwitterLogin();
                break;
            case R.id.btn_login:
                showFragment(new LoginFragment(), "login");
                CuriosityAnalytics.getInstance(appContext)
                    .trackSignInClick("email");
                CuriosityAnalytics.CleverTapTracker.trackViewedPath("/login");
                break;
            case R.id.btn_signup:
                showFragment(new SignUpFragment(), "signup");
                CuriosityAnalytics.CleverTapTracker.trackViewedPath("/register");
                break;
            case R.id.btn_back_to_login:
            case R.id.btn_back_to_signup:
                onBackPressed();
                break;
            case R.id.lbl_auth_tos:
                // Opens the terms page, the configured web base URL with /terms appended, through
                // the tab helper.
                ChromeTabUtils.open(AuthActivity.this,
                    AppConfig.getWebUrl() + "/terms");
                break;
            case R.id.lbl_forgot_password:
                showFragment(new ForgotPasswordFragment(), "forgot_password");
                break;
        }
    }

    /*
     * Smart Lock Callbacks
     */
    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        // After a logout the Google session is ended first. Then any credential left pending by
        // saveCredential, or restored from the saved state, is stored now that the client is
        // connected.
        if (fromLogout)
        {
            signOutOfGoogle();
        }
        saveCredential(credentialToSave);
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    /**
     * Receives connection failures through enableAutoManage and only shows the general Google
     * error dialog.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        showErrorDialog(getString(R.string.alert_google_title),
            getString(R.string.auth_google_error_general));
    }

    private void saveCredential(Credential credential)
    {
        // A null credential is ignored, which lets onConnected pass through when nothing is
        // pending.
        if (credential == null) return;
        credentialToSave = credential;

        // While the client is not connected, the credential is only kept in credentialToSave, and
        // onConnected tries again later.
        if (googleApiClient.isConnected())
        {
            Auth.CredentialsApi.save(googleApiClient, credential)
                .setResultCallback(new ResultCallback<Status>()
                {
                    @Override
                    public void onResult(Status status)
                    {
                        // A failed save that carries a resolution starts it under
                        // RC_CREDENTIALS_SAVE; failures with no resolution are not reported.
                        if (!status.isSuccess() && status.hasResolution())
                        {
                            try
                            {
                                status.startResolutionForResult(AuthActivity.this, RC_CREDENTIALS_SAVE);
                            }
                            catch (IntentSender.SendIntentException e)
                            {
                                Log.e(TAG, "STATUS: Failed to send resolution.", e);
                            }
                        }
                    }
                });
        }
    }

    private void onCredentialRetrieved(Credential credential)
    {
        authCredential = credential;
        // Only the Google account type triggers further work; a null or any other account type is
        // just recorded in authCredential.
        String accountType = credential.getAccountType();
        if (accountType != null)
        {
            switch (accountType)
            {
                // Google Account
                case IdentityProviders.GOOGLE:
                    // The client is rebuilt with the credential's id as the account name before
                    // the silent sign-in, so that sign-in targets the stored account.
                    buildGoogleApiClient(credential.getId());

                    OptionalPendingResult<GoogleSignInResult> opr =
                        Auth.GoogleSignInApi.silentSignIn(googleApiClient);

                    // Whether the result is available at once or arrives later through the
                    // callback, both outcomes go to handleGoogleSignInResult.
                    if (opr.isDone())
                    {
                        // We have a cached sign-in
                        handleGoogleSignInResult(opr.get());
                    }
                    else
                    {
                        // Perform an asynchronous sign-in
                        opr.setResultCallback(new ResultCallback<GoogleSignInResult>()
                        {
                            @Override
                            public void onResult(@NonNull GoogleSignInResult result)
                            {
                                handleGoogleSignInResult(result);
                            }
                        });
                    }
                    break;
            }
        }
        // Progress is hidden here for every account type, including while an asynchronous silent
        // sign-in is still running.
        hideProgress();
    }

    /**
     * Starts at most one resolution at a time: while authResolving is true the status is ignored,
     * and a failed intent send resets the flag.
     */
    private void resolveCredentialStatus(Status status, int requestCode)
    {
        if (!authResolving)
        {
            try
            {
                status.startResolutionForResult(this, requestCode);
                // The flag is set only after the send succeeds, so an exception leaves it false.
                authResolving = true;
            }
            catch (IntentSender.SendIntentException e)
            {
                Log.e(TAG, "Failed to send Credentials intent.", e);
                authResolving = false;
            }
        }
    }

    private void handleGoogleSignInResult(GoogleSignInResult result)
    {
        if (result != null && result.isSuccess())
        {
            final GoogleSignInAccount account = result.getSignInAccount();

            // A successful result moves the token work onto the background executor, because
            // GoogleAuthUtil.getToken blocks and must not run on the main thread. A null or
            // unsuccessful result shows the general Google dialog at once.
            BackgroundExecutor.getExecutor()
                .execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The scope string is oauth2: followed by the granted scopes joined by
                        // spaces; for example, two scopes A and B give oauth2:A B.
                        String scopes = "oauth2:" + TextUtils.join(" ", account.getGrantedScopes());
                        String token = null;
                        try
                        {
                            token = GoogleAuthUtil.getToken(appContext,
                                account.getEmail(), scopes);
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "handleGoogleSigninResult: getToken", e);
                        }
                        catch (GoogleAuthException e)
                        {
                            Log.e(TAG, "handleGoogleSigninResult: getToken", e);
                        }

                        // I/O and auth exceptions are only logged and leave token null, which
                        // leads to the general Google dialog. showErrorDialog posts to the main
                        // handler, so it can be called from this worker thread.
                        if (token != null)
                        {
                            // Set extra data for analytics
                            final Bundle bundle = new Bundle();
                            // Name and photo are added only when present. The same bundle serves
                            // both the login analytics and the completion form on a 404.
                            if (account.getDisplayName() != null)
                                bundle.putString("Name", account.getDisplayName());
                            if (account.getPhotoUrl() != null)
                                bundle.putString("Photo", account.getPhotoUrl()
                                    .toString());

                            CuriosityClient.getAuthService().signinWithGoogle(token, new AuthCallback<AuthResponse>()
                            {
                                @Override
                                protected void onResponse(AuthResponse authResponse, Response response)
                                {
                                    UserManager.getInstance()
                                        .loadUser(appContext,
                                            new UserManager.UserAuthListener()
                                            {
                                                // On a successful load, a Google-type credential
                                                // built from the email, name and photo is handed to
                                                // saveCredential before the feed opens;
                                                // saveCredential keeps it pending if the client is
                                                // not connected.
                                                @Override
                                                public void onUserLoaded(UserApi userApi)
                                                {
                                                    // Save Credential in Smart Lock
                                                    Credential credential = new Credential.Builder(
                                                        account.getEmail())
                                                        .setAccountType(IdentityProviders.GOOGLE)
                                                        .setName(account.getDisplayName())
                                                        .setProfilePictureUri(account.getPhotoUrl())
                                                        .build();
                                                    saveCredential(credential);

                                                    // Track Analytics
                                                    CuriosityAnalytics.getInstance(appContext)
                                                        .onUserLoggedIn(userApi, bundle);
                                                    CuriosityAnalytics.CleverTapTracker.trackLogin("Google");

                                                    openDailyFeed();
                                                }

                                                @Override
                                                public void onError()
                                                {
                                                    hideProgress();
                                                    CuriosityAnalytics.getInstance(appContext)
                                                        .trackLoginFailed(response);
                                                    showErrorMessage(getString(R.string.auth_google_error_general));
                                                }
                                            });
                                }

                                @Override
                                protected boolean isSuccessful(AuthResponse authResponse)
                                {
                                    return authResponse.success;
                                }

                                @Override
                                protected String getErrorMessage(AuthResponse authResponse)
                                {
                                    return authResponse.message;
                                }

                                @Override
                                protected String getDialogTitle()
                                {
                                    return getString(R.string.alert_google_title);
                                }

                                @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
                                @Override
                                public void failure(RetrofitError error)
                                {
                                    // Replaces the shared failure logic, like the Facebook
                                    // handler. Any response hides progress; 404 opens completion
                                    // with network code 2 and the Google account id, and 409 opens
                                    // merge. With no response, the error kind chooses between the
                                    // network and general messages.
                                    Response response = error.getResponse();
                                    if (response != null)
                                    {
                                        hideProgress();
                                        if (response.getStatus() == 404)
                                        {
                                            if (account != null)
                                            {
                                                CompleteSignUpFragment csuf = CompleteSignUpFragment.newInstance(
                                                    account.getEmail(),
                                                    2, account.getId(),
                                                    bundle);
                                                showFragment(csuf, "ctf");
                                            }
                                            else
                                            {
                                                Crashlytics.log(TAG + ": " + response.getReason());
                                                showErrorMessage(getString(R.string.auth_google_error_network));
                                            }
                                        }
                                        else if (response.getStatus() == 409)
                                        {
                                            final JsonObject json = parseResponseToJson(response);

                                            MergeFragment mergeFragment = MergeFragment.newInstance(
                                                JsonHelper.getString(json, "email"),
                                                JsonHelper.getString(json, "username"));
                                            showFragment(mergeFragment, "merge");
                                        }
                                    }
                                    else
                                    {
                                        switch (error.getKind())
                                        {
                                            case NETWORK:
                                                hideProgress();
                                                showErrorMessage(getString(R.string.auth_google_error_network));
                                                break;

                                            default:
                                                hideProgress();
                                                showErrorMessage(getString(R.string.auth_google_error_general));
                                        }
                                    }
                                }
                            });
                        }
                        else
                        {
                            // No token was obtained, so the server is not called.
                            showErrorDialog(getString(R.string.alert_google_title),
                                getString(R.string.auth_google_error_general));
                        }
                    }
                });
        }
        else
        {
            showErrorDialog(getString(R.string.alert_google_title),
                getString(R.string.auth_google_error_general));
        }
    }

    /*
     * Authentication Callback Handles Response from Server
     */
    abstract class AuthCallback<T> implements retrofit.Callback<T>
    {
        /**
         * Common handling for every server reply. A body that fails isSuccessful hides progress
         * and shows getErrorMessage under getDialogTitle; otherwise onResponse gets the body
         * together with the raw response, which the failure tracking later uses.
         */
        @Override
        public void success(T t, Response response)
        {
            if (!isSuccessful(t))
            {
                hideProgress();
                showErrorMessage(getErrorMessage(t));
            }
            else
                onResponse(t, response);
        }

        /**
         * Subclasses put the step that follows success here; most of them load the user and then
         * open the feed.
         */
        protected abstract void onResponse(T t, Response response);

        protected abstract boolean isSuccessful(T t);

        protected abstract String getErrorMessage(T t);

        /**
         * Default failure path: every kind hides progress first. Network errors and unknown kinds
         * show fixed messages, while HTTP errors read the server's body.
         */
        @SuppressWarnings("ThrowableResultOfMethodCallIgnored")
        @Override
        public void failure(RetrofitError error)
        {
            hideProgress();

            switch (error.getKind())
            {
                case NETWORK:
                    showErrorMessage(getString(R.string.auth_curiosity_error_network));
                    break;

                case HTTP:
                    handleFailureResponse(error.getResponse());
                    break;

                default:
                    showErrorMessage(getString(R.string.auth_curiosity_error_general));
            }
        }

        private void handleFailureResponse(Response response)
        {
            // A missing response or a status of 500 shows the general message; other statuses
            // parse the body. For example, {"error":{"email":["taken"]}} shows taken, the first
            // string in the first key's array. If that lookup throws, or error is absent, the
            // top-level message is shown instead.
            if (response != null && response.getStatus() != 500)
            {
                final JsonObject json = parseResponseToJson(response);
                if (!JsonHelper.isNullOrJsonNull(json.get("error")))
                {
                    JsonObject error = json.getAsJsonObject("error");
                    try
                    {
                        // Show the first message listed under the first error key
                        showErrorMessage(JsonHelper.getArray(error,
                            error.entrySet()
                                .iterator()
                                .next()
                                .getKey())
                                             .get(0)
                                             .getAsString());
                    }
                    catch (Exception e)
                    {
                        showErrorMessage(JsonHelper.getString(json, "message"));
                    }
                }
                else
                    showErrorMessage(JsonHelper.getString(json, "message"));
            }
            else
            {
                showErrorMessage(getString(R.string.auth_curiosity_error_general));
            }
        }

        /**
         * Titles every dialog from this callback with getDialogTitle, which subclasses override
         * per flow; the onError listeners inside the subclasses call this same method.
         */
        protected void showErrorMessage(String message)
        {
            String title = getDialogTitle();
            showErrorDialog(title, message);
        }

        /**
         * Fallback title for callbacks that do not override it, such as the merge callback, or
         * completion with an unknown network code.
         */
        protected String getDialogTitle()
        {
            return getString(R.string.alert_auth_title);
        }

    }

    /**
     * Overrides a method from one of the implemented listener interfaces. The dialog is built
     * inside a handler post, so callers on any thread can use it, and nothing is shown once the
     * activity is finishing.
     */
    @Override
    public void showErrorDialog(final String title, final String message)
    {
        if (!isFinishing())
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Lollipop and later use the Material alert theme; older versions fall back to
                    // the dark Holo theme.
                    int theme = VersionUtils.isLollipopOrLater() ? android.R.style.Theme_Material_Dialog_Alert : AlertDialog.THEME_HOLO_DARK;
                    new AlertDialog.Builder(AuthActivity.this, theme)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                }
            });
            // Showing a dialog also schedules the delayed progress stop.
            hideProgress();
        }
    }

    @Override
    public void onLogin(String email, String password)
    {
        // Email login: the animation runs until a failure dialog appears or the feed opens; a
        // successful user load records the login before navigating.
        showProgress();

        CuriosityClient.getAuthService().login(email, password, new AuthCallback<AuthResponse>()
        {
            @Override
            protected boolean isSuccessful(AuthResponse authResponse)
            {
                return authResponse.success;
            }

            @Override
            protected String getErrorMessage(AuthResponse authResponse)
            {
                return authResponse.message;
            }

            @Override
            protected void onResponse(AuthResponse authResponse, Response response)
            {
                UserManager.getInstance()
                    .loadUser(appContext,
                        new UserManager.UserAuthListener()
                        {
                            @Override
                            public void onUserLoaded(UserApi userApi)
                            {
                                // Track Analytics
                                CuriosityAnalytics.getInstance(appContext)
                                    .onUserLoggedIn(userApi, null);
                                CuriosityAnalytics.CleverTapTracker.trackLogin("Curiosity");

                                openDailyFeed();
                            }

                            @Override
                            public void onError()
                            {
                                hideProgress();
                                CuriosityAnalytics.getInstance(appContext)
                                    .trackLoginFailed(response);
                                showErrorMessage(getString(R.string.auth_curiosity_error_general));
                            }
                        });
            }

            @Override
            protected String getDialogTitle()
            {
                return getString(R.string.alert_login_title);
            }
        });
    }

    public void skipLogin ()
    {
        showProgress();
        // Starts an anonymous session from a locally generated simpleflake id. isSuccessful
        // accepts every body, so each successful HTTP reply continues to user loading, while
        // transport and HTTP errors still take the shared failure path.
        String simpleflake = SimpleflakeNative.generateSimpleflakeId();
        CuriosityClient.getAuthService().skipLogin(simpleflake,new AuthCallback<AuthResponse>()
        {
            @Override
            protected boolean isSuccessful(AuthResponse authResponse) {
                Log.d("nologin", "skipped login");
                return true;  // Return false if you want to show an error
            }

            @Override
            protected void onResponse(AuthResponse authResponse, Response response) {
                UserManager.getInstance()
                    .loadUser(appContext,
                        new UserManager.UserAuthListener()
                        {
                            @Override
                            public void onUserLoaded(UserApi userApi)
                            {
                                // Track Analytics
                                CuriosityAnalytics.getInstance(appContext)
                                    .trackRegistrationSkipped(userApi);

                                openDailyFeed();
                            }

                            @Override
                            public void onError()
                            {
                                hideProgress();
                                CuriosityAnalytics.getInstance(appContext)
                                    .trackLoginFailed(response);
                                showErrorMessage(getString(R.string.auth_curiosity_error_general));
                            }
                        });

            }

            @Override
            protected String getErrorMessage(AuthResponse authResponse) {
                return authResponse.message;

            }

            @Override
            protected String getDialogTitle()
            {
                return getString(R.string.alert_signup_title);
            }
        });
    }


    @Override
    public void onSignUp(String username, String email, String password)
    {
        // Registration with username, email and password. A failed user load uses the
        // unknown-error string and the register-failure tracking rather than the login tracking.
        showProgress();

        CuriosityClient.getAuthService().register(username, email, password, new AuthCallback<AuthResponse>()
        {
            @Override
            protected void onResponse(AuthResponse authResponse, Response response)
            {
                UserManager.getInstance()
                    .loadUser(appContext,
                        new UserManager.UserAuthListener()
                        {
                            @Override
                            public void onUserLoaded(UserApi userApi)
                            {
                                // Track Analytics
                                CuriosityAnalytics.getInstance(appContext)
                                    .trackRegistration(userApi, null);
                                CuriosityAnalytics.CleverTapTracker.trackRegistration(userApi, "Curiosity");

                                openDailyFeed();
                            }

                            @Override
                            public void onError()
                            {
                                hideProgress();
                                CuriosityAnalytics.getInstance(appContext)
                                    .trackRegisterFailed(response);
                                showErrorMessage(getString(R.string.auth_curiosity_error_unknown));
                            }
                        });
            }

            @Override
            protected boolean isSuccessful(AuthResponse authResponse)
            {
                return authResponse.success;
            }

            @Override
            protected String getErrorMessage(AuthResponse authResponse)
            {
                return authResponse.message;
            }

            @Override
            protected String getDialogTitle()
            {
                return getString(R.string.alert_signup_title);
            }
        });
    }

    @Override
    public void onResetPassword(String email)
    {
        showProgress();

        CuriosityClient.getAuthService().forgotPassword(email, new AuthCallback<AuthResponse>()
        {
            @Override
            protected void onResponse(AuthResponse authResponse, Response response)
            {
                // On success the reply's message is still shown through the dialog, titled for
                // resets, and onBackPressed then returns to the start form.
                hideProgress();
                this.showErrorMessage(authResponse.message);
                onBackPressed();
            }

            @Override
            protected boolean isSuccessful(AuthResponse authResponse)
            {
                return authResponse.success;
            }

            @Override
            protected String getErrorMessage(AuthResponse authResponse)
            {
                return authResponse.message;
            }

            @Override
            protected String getDialogTitle()
            {
                return getString(R.string.alert_reset_title);
            }
        });
    }

    /*
     * Social Sign Up - Complete User Account
     * Network: 0 = Facebook, 1 = Twitter, 2 = Google
     */
    @Override
    public void onCompleteSignUp(String email, final int network, String id, Bundle bundle)
    {
        showProgress();

        final Bundle extraBundle = bundle;
        // One callback serves all three networks, and the switch below picks the endpoint by code;
        // a code other than 0, 1 or 2 sends no request.
        AuthCallback<AuthResponse> callback = new AuthCallback<AuthResponse>()
        {
            @Override
            protected void onResponse(AuthResponse authResponse, Response response)
            {
                UserManager.getInstance()
                    .loadUser(appContext,
                        new UserManager.UserAuthListener()
                        {
                            @Override
                            public void onUserLoaded(UserApi userApi)
                            {
                                // Track Analytics
                                String networkName;
                                // Maps the network code to an analytics label; for example, 2
                                // gives Google and 5 gives Other.
                                switch (network)
                                {
                                    case 0:
                                        networkName = "Facebook";
                                        break;
                                    case 2:
                                        networkName = "Google";
                                        break;
                                    case 1:
                                        networkName = "Twitter";
                                        break;
                                    default:
                                        networkName = "Other";
                                }
                                CuriosityAnalytics.CleverTapTracker.trackRegistration(userApi, networkName);
                                CuriosityAnalytics.getInstance(appContext)
                                    .trackRegistration(userApi, extraBundle);
                                openDailyFeed();
                            }

                            // A failed user load records the failure, hides progress and shows a
                            // dialog.
                            @Override
                            public void onError()
                            {
                                hideProgress();
                                CuriosityAnalytics.getInstance(appContext)
                                    .trackRegisterFailed(response);
                                showErrorMessage(getString(R.string.auth_curiosity_error_unknown));
                            }
                        });
            }

            @Override
            protected boolean isSuccessful(AuthResponse authResponse)
            {
                return authResponse.success;
            }

            @Override
            protected String getErrorMessage(AuthResponse authResponse)
            {
                return authResponse.message;
            }

            @Override
            protected String getDialogTitle()
            {
                if (network == 0)
                    return getString(R.string.alert_facebook_title);
                else if (network == 1)
                    return getString(R.string.alert_twitter_title);
                else if (network == 2)
                    return getString(R.string.alert_google_title);
                else return super.getDialogTitle();
            }

            @Override
            public void failure(RetrofitError error)
            {
                hideProgress();

                switch (error.getKind())
                {
                    case HTTP:
                        Response response = error.getResponse();
                        if (response != null && response.getStatus() == 409)
                        {
                            final JsonObject json = parseResponseToJson(response);
                            MergeFragment mergeFragment = MergeFragment.newInstance(
                                JsonHelper.getString(json, "email"),
                                JsonHelper.getString(json, "username"));
                            showFragment(mergeFragment, "merge");
                            break;
                        }

                    default:
                        super.failure(error);
                }
            }
        };

        switch (network)
        {
            case 0:
                CuriosityClient.getAuthService().registerWithFacebook(email, id, callback);
                break;
            case 2:
                CuriosityClient.getAuthService().registerWithGoogle(email, id, callback);
                break;
            case 1:
                CuriosityClient.getAuthService().registerWithTwitter(email, id, callback);
                break;
        }

    }

    /**
     * Uses the default dialog title. A failed user load records the failure and shows a dialog.
     */
    @Override
    public void onMerge(String username, String email, String password)
    {
        showProgress();
        // A successful merge loads the user and goes straight to the feed without recording a
        // login event.
        CuriosityClient.getAuthService()
            .mergeUserAccount(username, email, password, new AuthCallback<AuthResponse>()
            {
                @Override
                protected void onResponse(AuthResponse authResponse, Response response)
                {
                    UserManager.getInstance().loadUser(appContext, new UserManager.UserAuthListener()
                    {
                        @Override
                        public void onUserLoaded(UserApi userApi)
                        {
                            openDailyFeed();
                        }

                        @Override
                        public void onError()
                        {
                            hideProgress();
                            CuriosityAnalytics.getInstance(appContext)
                                .trackMergeFailed(response);
                            showErrorMessage(getString(R.string.auth_curiosity_error_general));
                        }
                    });
                }

                @Override
                protected boolean isSuccessful(AuthResponse authResponse)
                {
                    return authResponse.success;
                }

                @Override
                protected String getErrorMessage(AuthResponse authResponse)
                {
                    return authResponse.message;
                }
            });
    }


    /*
     * Progress AutoTweening Runnable
     */
    private final Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Advances the logo one frame per tick and restarts after the last one, so at 50 ms
            // per frame the 74-frame sprite loops about every 3.7 seconds.
            if (logoView.hasNextStep())
                logoView.nextStep();
            else
                logoView.reset();

            // The flag check and the repost share the lock with the delayed hide, so once the hide
            // clears the flag and removes pending posts, this run cannot schedule itself again.
            synchronized (progressLock)
            {
                if (showingProgress)
                    handler.postDelayed(this, 50);
            }
        }
    };

    /*
     * Progress Utils
     */
    private void showProgress()
    {
        // The first frame is posted right away; progressRunnable then repeats every 50 ms while
        // the flag stays true.
        synchronized (progressLock)
        {
            showingProgress = true;
            handler.post(progressRunnable);
        }
    }

    final void hideProgress()
    {
        // Let logo finish animating before moving on
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (progressLock)
                {
                    showingProgress = false;
                    handler.removeCallbacks(progressRunnable);
                }
                logoView.setStep(37);
            }
        }, 750);
    }

    /**
     * Reads the error body leniently as UTF-8 and returns it as a JsonObject. Any read or parse
     * failure, including a body that is not an object, is logged and yields a new empty object, so
     * callers never receive null.
     */
    private JsonObject parseResponseToJson(Response response)
    {
        try
        {
            JsonReader jsonReader = new JsonReader(
                new InputStreamReader(response.getBody().in(), StandardCharsets.UTF_8));
            jsonReader.setLenient(true);

            final JsonObject json = new JsonParser()
                .parse(jsonReader)
                .getAsJsonObject();
            if (json != null)
                return json;
        }
        catch (Exception e)
        {
            Log.e(TAG, "parseResponseForJSON", e);
        }
        return new JsonObject();
    }
}
