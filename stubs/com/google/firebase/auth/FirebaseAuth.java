package com.google.firebase.auth;

/**
 * Stand-in for Firebase Authentication, which is not served and whose service this app cannot
 * reach: nobody is ever signed in, so every feature that needs an account asks the user to sign
 * in and goes no further.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Always null: there is no sign-in service. */
    public FirebaseUser getCurrentUser() {
        return null;
    }
}
