package com.firebase.ui.auth;

import android.content.Intent;

/** Stand-in for FirebaseUI's sign-in result (see AuthUI): it only ever carries an error. */
public class IdpResponse {

    private static final String EXTRA_ERROR = "com.firebase.ui.auth.error";

    private final FirebaseUiException error;

    private IdpResponse(FirebaseUiException error) {
        this.error = error;
    }

    static Intent errorIntent(String message) {
        return new Intent().putExtra(EXTRA_ERROR, message);
    }

    /** Null when the sign-in screen returned nothing (e.g. the user backed out). */
    public static IdpResponse fromResultIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_ERROR))
            return null;
        return new IdpResponse(new FirebaseUiException(data.getStringExtra(EXTRA_ERROR)));
    }

    public FirebaseUiException getError() {
        return error;
    }
}
