// Stand-in for Google Play services auth (not served here): what kinds of saved credential are asked for.
package com.google.android.gms.auth.api.credentials;

public final class CredentialRequest {
    private final boolean passwordLoginSupported;
    private final String[] accountTypes;

    CredentialRequest(Builder builder) {
        this.passwordLoginSupported = builder.passwordLoginSupported;
        this.accountTypes = builder.accountTypes;
    }

    public static final class Builder {
        private boolean passwordLoginSupported;
        private String[] accountTypes = new String[0];

        public Builder setPasswordLoginSupported(boolean passwordLoginSupported) {
            this.passwordLoginSupported = passwordLoginSupported;
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            this.accountTypes = accountTypes;
            return this;
        }

        /**
         * Unlike Play services, this never throws when neither password login nor any account type
         * is requested.
         */
        public CredentialRequest build() {
            return new CredentialRequest(this);
        }
    }
}
