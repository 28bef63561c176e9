package com.google.firebase.database;

/** Stand-in for a Firebase Realtime Database location (see FirebaseDatabase). */
public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(this.path.isEmpty() ? path : this.path + "/" + path);
    }
}
