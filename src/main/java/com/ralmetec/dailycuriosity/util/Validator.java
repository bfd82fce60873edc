package com.ralmetec.dailycuriosity.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks of the sign-in and sign-up form fields, made before any request is sent.
 */
public class Validator {

    public static final int MIN_PASSWORD_LENGTH = 6;

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * Letters, digits, dots, dashes and underscores, 3 to 30 characters.
     */
    public static boolean isValidUsername(String username) {
        return username != null && username.matches("[A-Za-z0-9._-]{3,30}");
    }
}
