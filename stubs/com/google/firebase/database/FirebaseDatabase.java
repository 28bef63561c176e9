package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database, which is not served and whose service this app cannot
 * reach: queries can be built, and every read fails (see Query).
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference();
    }
}
