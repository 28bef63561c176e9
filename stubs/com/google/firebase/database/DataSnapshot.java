package com.google.firebase.database;

/** Stand-in for a Firebase Realtime Database read result (see FirebaseDatabase: there never is one). */
public abstract class DataSnapshot {

    public abstract long getChildrenCount();

    public abstract Iterable<DataSnapshot> getChildren();

    public abstract String getKey();

    public abstract DataSnapshot child(String path);

    public abstract Object getValue();
}
