// Stand-in for the Branch attribution SDK (analytics service): records completed actions to android.util.Log.
package io.branch.referral;

import android.content.Context;
import android.util.Log;

public class Branch {
    private static final String TAG = "Branch";

    private static Branch instance;

    private Branch() {
    }

    public static synchronized Branch getInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public void userCompletedAction(String action) {
        Log.i(TAG, "userCompletedAction: " + action);
    }
}
