// Stand-in for the Firebase Messaging SDK (not served here): a push message built from the
// extras of the intent that delivers it. Keys starting "gcm.n." form the notification part
// (gcm.n.title, gcm.n.body, gcm.n.icon, gcm.n.picture, gcm.n.click_action); other string extras
// outside the "gcm."/"google." namespaces are the data part.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.")) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    /**
     * The notification part. The names of c() and d() are the shrunken ones the app calls: which
     * real getters they are is not clear from the app's use (it reads them as image and thumbnail).
     */
    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTitle() {
            return bundle.getString("gcm.n.title");
        }

        public String getBody() {
            return bundle.getString("gcm.n.body");
        }

        public String c() {
            return bundle.getString("gcm.n.icon");
        }

        public String d() {
            return bundle.getString("gcm.n.picture");
        }

        public String getClickAction() {
            return bundle.getString("gcm.n.click_action");
        }
    }
}
