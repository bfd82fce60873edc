// Stand-in for Google Play services auth (not served here): what a Google sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN =
        new Builder().requestId().requestProfile().build();

    private final boolean id;
    private final boolean email;
    private final boolean profile;
    private final String accountName;

    GoogleSignInOptions(Builder builder) {
        this.id = builder.id;
        this.email = builder.email;
        this.profile = builder.profile;
        this.accountName = builder.accountName;
    }

    public static final class Builder {
        private boolean id;
        private boolean email;
        private boolean profile;
        private String accountName;

        Builder() {
        }

        public Builder(GoogleSignInOptions options) {
            this.id = options.id;
            this.email = options.email;
            this.profile = options.profile;
            this.accountName = options.accountName;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        /**
         * The name is stored as given, with no check; the Play services builder rejects an empty
         * account name.
         */
        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(this);
        }
    }
}
