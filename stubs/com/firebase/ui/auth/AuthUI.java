package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

/**
 * Stand-in for FirebaseUI's sign-in screens (not served; the sign-in service is not rebuilt).
 * The sign-in intent opens SignInActivity, which signs in the user by the email they type, for
 * either provider.
 */
public class AuthUI {

    private static final AuthUI INSTANCE = new AuthUI();

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class IdpConfig {
        final String providerId;

        IdpConfig(String providerId) {
            this.providerId = providerId;
        }

        public static class EmailBuilder {
            public IdpConfig build() {
                return new IdpConfig("password");
            }
        }

        public static class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig("google.com");
            }
        }
    }

    public static class SignInIntentBuilder {
        private List<IdpConfig> providers;
        private int theme;

        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            this.providers = providers;
            return this;
        }

        public SignInIntentBuilder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        /** The intent for startActivityForResult. */
        public Intent build() {
            Intent intent = new Intent(SignInActivity.ACTION);
            intent.putExtra("theme", theme);
            intent.putExtra("provider", providers == null || providers.isEmpty() ? "" : providers.get(0).providerId);
            return intent;
        }
    }
}
