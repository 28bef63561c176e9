package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for a Firebase Realtime Database query (see FirebaseDatabase): reading it fails. */
public class Query {

    public Query orderByChild(String path) {
        return this;
    }

    public Query equalTo(String value) {
        return this;
    }

    public Task<DataSnapshot> get() {
        return Tasks.forException(new Exception("The online database is not available in this app"));
    }
}
