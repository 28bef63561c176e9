package logging;

import android.util.Log;

/**
 * The app's one logger; log.Logger, og.Logger and app.log.Logger name this class too.
 */
public final class Logger {
    private static final String TAG = "Dictionary";

    private Logger() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void warn(String message) {
        Log.w(TAG, String.valueOf(message));
    }
}
