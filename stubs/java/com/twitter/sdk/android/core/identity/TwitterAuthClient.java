// Stand-in for Twitter Kit (not served here): no Twitter screen returns a result to handle.
package com.twitter.sdk.android.core.identity;

import android.content.Intent;

public class TwitterAuthClient {
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
