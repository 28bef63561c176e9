package com.firebase.ui.auth;

/** Stand-in for FirebaseUI's sign-in error (see AuthUI). */
public class FirebaseUiException extends Exception {

    public FirebaseUiException(String message) {
        super(message);
    }
}
