// Stand-in for Google Play services auth (not served here): Smart Lock has no saved credential and
// Google sign-in is cancelled, since Play services are not present.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class Auth {
    // Status codes of the real services: 0 success, 4 sign-in required, 17 API not connected,
    // 12501 sign-in cancelled.
    private static final int SUCCESS = 0;
    private static final int SIGN_IN_REQUIRED = 4;
    private static final int API_NOT_CONNECTED = 17;
    private static final int SIGN_IN_CANCELLED = 12501;

    public static final Api<Void> CREDENTIALS_API = new Api<>("Auth.CREDENTIALS_API");
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final CredentialsApi CredentialsApi = new CredentialsApi() {
        @Override
        public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
            // Unlike Play services, no saved credential is ever returned: the result always has a
            // null credential and status 4.
            return PendingResults.<CredentialRequestResult>immediatePendingResult(new CredentialRequestResult() {
                @Override
                public Credential getCredential() {
                    return null;
                }

                @Override
                public Status getStatus() {
                    return new Status(SIGN_IN_REQUIRED);
                }
            });
        }

        @Override
        public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
            // Nothing is stored, unlike Play services; each save fails with status 17.
            return PendingResults.immediatePendingResult(new Status(API_NOT_CONNECTED));
        }

        @Override
        public PendingResult<Status> disableAutoSignIn(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(new Status(SUCCESS));
        }
    };

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(client.getContext(), SignInHubActivity.class);
        }

        @Override
        public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            // No cached account is ever found, unlike Play services, so silent sign-in always
            // reports that sign-in is required.
            return PendingResults.immediatePendingResult(
                new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED)));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return PendingResults.immediatePendingResult(new Status(SUCCESS));
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // The data is ignored; each result is a cancelled sign-in with no account, whatever
            // the sign-in screen returned.
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
        }
    };

    private Auth() {
    }
}
