package com.ralmetec.dailycuriosity;

import android.content.Context;

import com.ralmetec.dailycuriosity.model.cache.UserEntity;
import com.ralmetec.dailycuriosity.model.client.UserApi;
import com.ralmetec.dailycuriosity.util.CookieUtils;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The signed-in (or anonymous) user of this process. loadUser asks the server for the user of the
 * current session cookie and keeps a copy in the local store, which stands in for it offline.
 */
public class UserManager {

    private static UserManager instance;

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    private UserApi currentUser;
    private final List<String> sessionCookies = new ArrayList<>();

    public interface UserAuthListener {
        void onUserLoaded(UserApi user);

        void onError();
    }

    public UserApi getCurrentUser() {
        return currentUser;
    }

    /**
     * A session cookie is held, whether or not its user could be loaded.
     */
    public boolean isLoggedIn() {
        return !sessionCookies.isEmpty() || !CookieUtils.getInstance().getCookies().isEmpty();
    }

    public void saveTopics(List<String> cookies) {
        sessionCookies.clear();
        sessionCookies.addAll(cookies);
    }

    public void clearSession() {
        currentUser = null;
        sessionCookies.clear();
        CookieUtils.getInstance().clearCookies();
        UserEntity.deleteAll();
    }

    public void loadUser(Context context, final UserAuthListener listener) {
        CuriosityClient.getAuthService().getUser(new Callback<CuriosityClient.ObjectResponse<UserApi>>() {
            @Override
            public void success(CuriosityClient.ObjectResponse<UserApi> response, Response raw) {
                if (response == null || response.result == null) {
                    listener.onError();
                    return;
                }
                currentUser = response.result;
                // the store keeps one user: the last one loaded
                UserEntity.deleteAll();
                Realm realm = Realm.getDefaultInstance();
                realm.executeTransaction(r -> r.copyToRealm(UserEntity.fromApi(currentUser)));
                realm.close();
                listener.onUserLoaded(currentUser);
            }

            @Override
            public void failure(RetrofitError error) {
                // offline, the stored copy of the last user stands in for it
                if (error.getKind() == RetrofitError.Kind.NETWORK) {
                    Realm realm = Realm.getDefaultInstance();
                    UserEntity cached = UserEntity.findFirst(realm);
                    if (cached != null) {
                        currentUser = UserApi.fromRealm(cached);
                    }
                    realm.close();
                }
                listener.onError();
            }
        });
    }
}
