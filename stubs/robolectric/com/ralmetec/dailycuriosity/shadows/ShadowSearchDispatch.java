// Stand-in for the platform's search dispatch on the Robolectric host, whose SearchManager has no
// searchable configuration to read: triggerSearch starts the searchable activity with the query,
// as Android does for an activity that declares android.intent.action.SEARCH.
package com.ralmetec.dailycuriosity.shadows;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

@Implements(SearchManager.class)
public class ShadowSearchDispatch extends ShadowSearchManager {

    @Implementation
    protected void triggerSearch(String query, ComponentName launchActivity, Bundle appSearchData) {
        Intent intent = new Intent(Intent.ACTION_SEARCH)
                .setComponent(launchActivity)
                .putExtra(SearchManager.QUERY, query)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (appSearchData != null) {
            intent.putExtra(SearchManager.APP_DATA, appSearchData);
        }
        RuntimeEnvironment.getApplication().startActivity(intent);
    }
}
