package com.google.firebase.auth;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for Firebase Authentication, whose service this app cannot reach. The user signed in
 * on FirebaseUI's stand-in screen (com.firebase.ui.auth.SignInActivity) is kept in this install's
 * own preferences, so it stays signed in until the app's data is cleared. The context comes from
 * FirebaseInitProvider when the app starts, as in the real library.
 */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String PREFERENCES = "firebase_auth_stand_in";

    private Context context;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Called by FirebaseInitProvider at the app's start. */
    public static void initialize(Context context) {
        INSTANCE.context = context.getApplicationContext();
    }

    /** Null until somebody signs in. */
    public FirebaseUser getCurrentUser() {
        if (context == null)
            return null;
        String email = preferences(context).getString("email", null);
        return email == null ? null : new FirebaseUser(email);
    }

    /** Called by the stand-in sign-in screen with the email the user gave. */
    public void signIn(Context context, String email) {
        initialize(context);
        preferences(context).edit().putString("email", email).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
