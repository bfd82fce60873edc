/*
 * Keeps one process-wide session that holds the signed-in user, loads it lazily from Realm, and
 * clears it along with cookies and recommendations. authorize copies the current cookie strings
 * into the cookie store and preferences, then asks the auth service for the user.
 * AuthorizeCallback saves a returned user to Realm, sets the session's user and reports success.
 * Network failures while online are retried on a background executor, sharing retryCount across
 * attempts. Being offline, or having no cookies, falls back to the Realm user that matches the
 * stored session email. The nested Version type compares dotted numeric versions for the minimum
 * app version check.
 */
package com.ralmetec.dailycuriosity;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ralmetec.dailycuriosity.messaging.SubscriptionManager;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.model.cache.UserEntity;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.CookieUtils;
import com.ralmetec.dailycuriosity.util.PreferenceUtils;
import com.ralmetec.dailycuriosity.util.RecommendsUtils;
import com.ralmetec.dailycuriosity.util.ThreadUtils;

import io.realm.Realm;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Session {
  public static final String TAG = Session.class.getSimpleName();

  private static Session sInstance;

  /**
   * Shared by every AuthorizeCallback in a retry chain, so the limit counts across repeated
   * authorize calls; it is reset to 0 on success or when the limit is reached.
   */
  private volatile int retryCount = 0;

  private UserApi user;

  /**
   * Creates the singleton on first use; synchronized so concurrent first calls get the same
   * instance.
   */
  public static synchronized Session get() {
    if (sInstance == null) {
      sInstance = new Session();
    }

    return sInstance;
  }

  public class Version implements Comparable<Version> {

    private String value;

    public final String get() {
      return this.value;
    }

    public Version(String version) {
      if(version == null)
        throw new IllegalArgumentException("Version can not be null");
      // Accepts only dot-separated runs of digits such as "3.6.0"; empty parts like "3..6" or a
      // trailing dot are rejected.
      if(!version.matches("[0-9]+(\\.[0-9]+)*"))
        throw new IllegalArgumentException("Invalid version format");
      this.value = version;
    }

    public int compareTo(Version that) {
      if(that == null)
        return 1;
      String[] thisParts = this.get().split("\\.");
      String[] thatParts = that.get().split("\\.");
      // Missing trailing parts count as zero, so "3.6" equals "3.6.0"; parts compare as numbers,
      // so "3.6.0" is less than "3.10" because 6 < 10.
      int length = Math.max(thisParts.length, thatParts.length);
      for(int i = 0; i < length; i++) {
        int thisPart = i < thisParts.length ?
                Integer.parseInt(thisParts[i]) : 0;
        int thatPart = i < thatParts.length ?
                Integer.parseInt(thatParts[i]) : 0;
        if(thisPart < thatPart)
          return -1;
        if(thisPart > thatPart)
          return 1;
      }
      return 0;
    }

    @Override
    public boolean equals(Object that) {
      if(this == that)
        return true;
      if(that == null)
        return false;
      if(this.getClass() != that.getClass())
        return false;
      // Equality follows compareTo, so versions that differ only by trailing zeros are equal.
      return this.compareTo((Version) that) == 0;
    }

  }

  private Session() { }

  public boolean userHasMinimumAppVersion(){
    // With no session user there is nothing to compare, so the check passes.
    if(getUser() != null) {
      int greaterFlag = 0;

      try {
        Version appCurrentVersion = new Version("3.6.0");
        Version appMinimumVersion = new Version(user.getMinimumAndroidAppVersion());
        greaterFlag = appCurrentVersion.compareTo(appMinimumVersion);
      }catch (IllegalArgumentException e) {
        String message = "userHasMinimumAppVersion: version-" + user.getMinimumAndroidAppVersion();
        Crashlytics.log(Log.WARN, TAG, message);
        return true;
      }
      //check if the current version is the same or greater than the minimum
      return greaterFlag >= 0;
    } else return true;
  }

  /**
   * Updates local session cookies and attempts to authorize with the cookies and retrieved user from API.
   * If the request fails due to a network error while connected, retries up to 4 times; while offline, falls back
   * to the cached user.
   * If all retries have been exhausted or the failure was not as result of a network connectivity issue, invokes the error
   * callback.
   *
   */
  public void authorize(Context context, SessionCallbackImpl callback) {
    // With no cookies no request is made, and only the offline cached-user path can succeed.
    boolean hasCookies = false;
    List<String> cookies = CookieUtils.getInstance().getCookieStrings();
    if (!cookies.isEmpty()) {
      hasCookies = true;
      setCookies(cookies);
      PreferenceUtils.setSessionCookies(context, cookies);
    }

    AuthorizeCallback authorizeCallback = new AuthorizeCallback(context, callback);
    if (hasCookies) {
      // The result of the request arrives in AuthorizeCallback.success or failure.
      CuriosityClient.getAuthService().getUser(authorizeCallback);
    } else {
      authorizeCallback.fallbackToCachedUser();
    }
  }

  public boolean isActive() {
    UserApi user = getUser();
    // A user loaded without an id still counts as inactive.
    return user != null && user.getId() != null;
  }

  public UserApi getUser() {
    // Cached in the field after the first Realm read; when Realm has no user the field stays null,
    // and each call queries Realm again.
    if (user == null) {
      user = loadUserFromRealm();
    }
    return user;
  }

  public String getUserPhotoUrl() {
    UserApi user = getUser();
    return user == null ?
      "https://cdn.example/profile-default.gif" : user.getPhotoUrl();
  }

  public void setCookies(List<String> cookies) {
    if (!cookies.isEmpty()) {
      CookieUtils.getInstance().addCookies(cookies);
    }
  }

  /**
   * Inserts or replaces the stored entity in one transaction, then closes this thread's Realm
   * instance.
   */
  private void saveUserToRealm(UserApi user) {
    Realm realm = Realm.getDefaultInstance();
    realm.beginTransaction();
    realm.copyToRealmOrUpdate(UserEntity.fromApi(user));
    realm.commitTransaction();
    realm.close();
  }

  private UserApi loadUserFromRealm() {
    Realm realm = Realm.getDefaultInstance();
    UserEntity userRealm = UserEntity.findFirst(realm);
    UserApi user = userRealm != null ? UserApi.fromRealm(userRealm) : null;
    realm.close();
    return user;
  }

  public void clear() {
    // Nulling the field makes the next getUser reload from Realm, which the following line
    // empties, so getUser then returns null.
    user = null;
    UserEntity.deleteAll();
    CookieUtils.getInstance().clearCookies();
    RecommendsUtils.getInstance().clear();
  }

  public interface SessionCallbackImpl {
    void onSuccess(UserApi user);
    void onError();
  }

  /**
   * Implements the raw Callback, so success receives an untyped object that is cast to a user
   * response.
   */
  private class AuthorizeCallback<UserResult> implements Callback {

    /**
     * The caller's context.
     */
    private Context context = null;

    /**
     * Callback to notify the client of success or error in authenticating a user.
     */
    private SessionCallbackImpl callback = null;

    public AuthorizeCallback(Context appContext, SessionCallbackImpl callback) {
      this.context = appContext;
      this.callback = callback;
    }

    public void handleUserResponse(CuriosityClient.ObjectResponse<UserApi> objectResponse,
                                   Response response) {
      // Without a client callback the response is dropped: nothing is saved and the session user
      // is unchanged.
      if (callback != null) {
        UserApi user = objectResponse.result;
        Log.d(TAG, user.getAnalyticsId());
        Log.d(TAG, Boolean.toString(user.getPaidFeatures().ad_free));
        // Persisted before the in-memory user is set and before onSuccess, so listeners and later
        // getUser calls see the same user.
        saveUserToRealm(user);

        SubscriptionManager subMgr = SubscriptionManager.getsInstance(context);
        if (subMgr.isEnabled()) {
          subMgr.checkMessagingToken();
        }

        Session.this.user = user;
        callback.onSuccess(user);
      }
    }

    @Override
    public void success(Object o, Response response) {
      // A success ends any retry chain, so a later authorize starts with a fresh count.
      retryCount = 0;
      handleUserResponse((CuriosityClient.ObjectResponse<UserApi>)o, response);
    }

    @Override
    public void failure(RetrofitError retrofitError) {
      boolean isConnected = NetworkUtils.isNetworkAvailable(context);
      // Only NETWORK failures are retried or fall back to the cache; HTTP and conversion errors go
      // straight to onError.
      if (retrofitError.getKind() == RetrofitError.Kind.NETWORK) {
        if (!isConnected) {
          fallbackToCachedUser();
        } else if (retryCount++ < 4) {
          retryAuthorize();
        } else {
          retryCount = 0;
          callback.onError();
        }
      } else {
        callback.onError();
      }
    }

    private void retryAuthorize() {
      ThreadUtils.getExecutor().execute(new Runnable() {
        @Override
        public void run() {
          try {
            // Waits 1.2 seconds off the calling thread, then re-runs authorize, which re-reads
            // cookies and wraps the same client callback in a fresh AuthorizeCallback; an
            // interrupt ends the chain without notifying the client.
            Thread.sleep(1200);
            authorize(context, callback);
          } catch (InterruptedException e) {
            Log.e(TAG, "performAuthorizeRetry", e);
          }
        }
      });
    }

    private void fallbackToCachedUser() {
      String userEmail = PreferenceUtils.getSessionUserEmail(context);
      // The cached user is used only while offline and when a session email was stored; otherwise
      // the client gets an error.
      if (!NetworkUtils.isNetworkAvailable(context) && userEmail != null) {
        Realm realm = Realm.getDefaultInstance();
        UserEntity cachedUser = realm.where(UserEntity.class).equalTo("email", userEmail).findFirst();

        if (cachedUser != null) {
          user = UserApi.fromRealm(cachedUser);
          if (callback != null) {
            // Realm is closed before onSuccess, and the early return keeps the close at the end
            // from running a second time.
            realm.close();
            callback.onSuccess(user);
            return;
          }
        } else if (callback != null) {
          callback.onError();
        }

        realm.close();
      } else if (callback != null) {
        callback.onError();
      }
    }
  };
}
