package com.google.firebase.database;

/**
 * Stand-in for Firebase Realtime Database, whose service this app cannot reach. The database is
 * the JSON file "database.json" in the folder that the system property "firebase.dir" names (by
 * default "firebase" in the temporary folder), and queries read it for real; no file is an empty
 * database. The app only reads it.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
