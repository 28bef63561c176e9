package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for FirebaseUI's sign-in screen (see AuthUI): it shows nothing and returns at once,
 * cancelled, with the error that sign-in is not available.
 */
public class SignInUnavailableActivity extends Activity {

    public static final String ACTION = "com.firebase.ui.auth.action.SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, IdpResponse.errorIntent("Sign-in is not available in this app"));
        finish();
    }
}
