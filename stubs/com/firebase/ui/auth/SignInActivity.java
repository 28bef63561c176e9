package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;

/**
 * Stand-in for FirebaseUI's sign-in screen (see AuthUI): one email field and a Sign in button.
 * There is no account service, so any well-formed email signs in (FirebaseAuth keeps the user)
 * and the screen returns RESULT_OK; Back returns RESULT_CANCELED with no response.
 */
public class SignInActivity extends Activity {

    public static final String ACTION = "com.firebase.ui.auth.action.SIGN_IN";

    EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra("theme", 0);
        if (theme != 0)
            setTheme(theme);
        super.onCreate(savedInstanceState);
        email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(v -> signIn());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(email);
        layout.addView(signIn);
        setContentView(layout);
    }

    private void signIn() {
        String address = email.getText().toString().trim();
        if (!address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            email.setError("Enter a valid email address");
            return;
        }
        FirebaseAuth.getInstance().signIn(this, address);
        setResult(RESULT_OK, IdpResponse.successIntent(address));
        finish();
    }
}
