// Stand-in for Twitter Kit (not served here): the kit's entry point; it hands out TwitterCore's sessions.
package com.twitter.sdk.android;

import android.content.Context;
import android.util.Log;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

public class Twitter {
    /** Start-up call (AppConfig.initTwitter): the stand-in kit needs no keys, so this only logs. */
    public static void initialize(Context context) {
        Log.i("Twitter", "Twitter Kit stand-in: nothing to initialize");
    }

    public static SessionManager<TwitterSession> getSessionManager() {
        return TwitterCore.getInstance().getSessionManager();
    }
}
