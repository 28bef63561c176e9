package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth). The same email gives
 * the same uid on every install, as one account does, so a backup stored under the uid is found
 * again after signing in anew.
 */
public class FirebaseUser {

    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getUid() {
        return UUID.nameUUIDFromBytes(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** The part of the email before the @. */
    public String getDisplayName() {
        return email.substring(0, email.indexOf('@'));
    }

    public String getEmail() {
        return email;
    }
}
