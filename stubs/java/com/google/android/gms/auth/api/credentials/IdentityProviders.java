// Stand-in for Google Play services auth (not served here): account type names.
package com.google.android.gms.auth.api.credentials;

public final class IdentityProviders {
    public static final String GOOGLE = "https://accounts.google.com";

    private IdentityProviders() {
    }
}
