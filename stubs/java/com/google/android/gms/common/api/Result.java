// Stand-in for Google Play services base (not served here): a call's result.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
