package com.firebase.ui.auth;

import android.content.Intent;

/** Stand-in for FirebaseUI's sign-in result (see AuthUI): the email signed in, never an error. */
public class IdpResponse {

    private static final String EXTRA_EMAIL = "com.firebase.ui.auth.email";

    private IdpResponse() {
    }

    static Intent successIntent(String email) {
        return new Intent().putExtra(EXTRA_EMAIL, email);
    }

    /** Null when the sign-in screen returned nothing (the user backed out). */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_EMAIL))
            return null;
        return new IdpResponse();
    }

    /** Always null: the stand-in screen has no failure of its own. */
    public FirebaseUiException getError() {
        return null;
    }
}
