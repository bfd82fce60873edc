// Stand-in for the Facebook SDK (not served here): a Facebook login is reported cancelled, on the
// main thread, to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    // Weak, as the real SDK keeps the callback in the caller's CallbackManager, not for good.
    private WeakReference<FacebookCallback<LoginResult>> callback = new WeakReference<>(null);

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = new WeakReference<>(callback);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback.get();
        if (target == null)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                target.onCancel();
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
