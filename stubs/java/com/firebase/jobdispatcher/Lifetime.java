// Stand-in for the Firebase JobDispatcher library (not served here): how long a scheduled job lives.
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
