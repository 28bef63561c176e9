package com.google.firebase.database;

/** Stand-in for a Firebase Realtime Database location (see FirebaseDatabase). */
public class DatabaseReference extends Query {

    public DatabaseReference child(String path) {
        return new DatabaseReference();
    }
}
