// Stand-in for the CleverTap SDK (analytics service): tells whether a push payload is CleverTap's own.
package com.clevertap.android.sdk;

public final class NotificationInfo {
    public final boolean fromCleverTap;

    NotificationInfo(boolean fromCleverTap) {
        this.fromCleverTap = fromCleverTap;
    }
}
