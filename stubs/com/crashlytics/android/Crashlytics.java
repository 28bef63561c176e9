package com.crashlytics.android;

import android.util.Log;

/**
 * Stands in for Fabric's old Crashlytics kit (com.crashlytics.android.Crashlytics), which is not
 * served any more. Nothing is sent anywhere: reported exceptions are written to logcat.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    /** Records a caught exception locally, with its stack trace. */
    public static void logException(Throwable throwable) {
        if (throwable == null) return;
        Log.w(TAG, "caught exception", throwable);
    }
}
