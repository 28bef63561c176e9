package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics, which cannot start without the maker's Firebase project.
 * Events and user properties are recorded locally (kept in memory and written to logcat).
 */
public final class FirebaseAnalytics {
    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String CONTENT_TYPE = "content_type";
    }

    private static FirebaseAnalytics instance;
    private final List<String> recorded = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        record("event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        record("property " + name + "=" + value);
    }

    /** What was recorded so far, oldest first. */
    public synchronized List<String> getRecorded() {
        return new ArrayList<>(recorded);
    }

    private synchronized void record(String line) {
        recorded.add(line);
        Log.i("Analytics", line);
    }
}
