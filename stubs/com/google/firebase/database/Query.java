package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Firebase Realtime Database query (see FirebaseDatabase): the children of a
 * location whose value at the ordering child equals the given value.
 */
public class Query {

    private static final Executor IO = Executors.newSingleThreadExecutor();

    final String path;
    private String orderBy;
    private String equalTo;

    Query(String path) {
        this.path = path;
    }

    /**
     * Changes and returns this same query, unlike Firebase, where a query is immutable and each
     * call gives a new one.
     */
    public Query orderByChild(String path) {
        orderBy = path;
        return this;
    }

    public Query equalTo(String value) {
        equalTo = value;
        return this;
    }

    public Task<DataSnapshot> get() {
        return Tasks.call(IO, () -> {
            File file = new File(FirebaseInitProvider.folder(), "database.json");
            Object value = new JSONObject(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}");
            for (String key : path.split("/"))
                if (!key.isEmpty())
                    value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
            if (value instanceof JSONObject && orderBy != null) {
                JSONObject matching = new JSONObject();
                for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object child = ((JSONObject) value).get(key);
                    // The values are compared as text, so a number 5 matches "5", unlike Firebase,
                    // where equalTo(String) matches only string values.
                    if (child instanceof JSONObject && String.valueOf(((JSONObject) child).opt(orderBy)).equals(equalTo))
                        matching.put(key, child);
                }
                value = matching;
            }
            return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), value);
        });
    }
}
