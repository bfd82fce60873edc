// Stand-in for Twitter Kit (not served here): a Twitter login fails on the main thread, as no
// Twitter sign-in is possible here; sessions are kept in memory.
package com.twitter.sdk.android.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TwitterCore {
    private static TwitterCore instance;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>() {
        private TwitterSession activeSession;

        @Override
        public synchronized TwitterSession getActiveSession() {
            return activeSession;
        }

        @Override
        public synchronized void setActiveSession(TwitterSession session) {
            activeSession = session;
        }

        @Override
        public synchronized void clearActiveSession() {
            activeSession = null;
        }
    };

    public static synchronized TwitterCore getInstance() {
        if (instance == null)
            instance = new TwitterCore();
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    /**
     * The activity goes unused and no session is ever set here; the real call runs Twitter sign-in
     * from that activity and stores the new session.
     */
    public void logIn(Activity activity, final Callback<TwitterSession> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.failure(new TwitterException("Twitter sign-in is not available"));
            }
        });
    }

    public void logOut() {
        sessionManager.clearActiveSession();
    }
}
