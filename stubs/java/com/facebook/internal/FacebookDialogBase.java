// Stand-in for the Facebook SDK (not served here): a Facebook dialog; none can be shown here, so
// show only logs.
package com.facebook.internal;

import android.util.Log;

public abstract class FacebookDialogBase<CONTENT> {
    public void show(CONTENT content) {
        Log.i("FacebookDialogBase", "Facebook is not available here; nothing shown for " + content);
    }
}
