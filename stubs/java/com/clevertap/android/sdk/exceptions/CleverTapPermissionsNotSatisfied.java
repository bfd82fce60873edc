// Stand-in for the CleverTap SDK (analytics service, the code's 3.x era is not served): declared by CleverTapAPI.getInstance.
package com.clevertap.android.sdk.exceptions;

public class CleverTapPermissionsNotSatisfied extends Exception {
    public CleverTapPermissionsNotSatisfied(String message) {
        super(message);
    }
}
