package app.model;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

import logging.Logger;

/**
 * Timing log of the Wordle screens: log writes a line, begin/end time a named section and mark
 * starts a named section or, when it runs, ends it. Lines go to logging.Logger.
 */
public final class AppLog {
    private static final Map<String, Long> started = new HashMap<>();

    private AppLog() {
    }

    public static void log(String message) {
        Logger.log(message);
    }

    public static synchronized void begin(String section) {
        started.put(section, SystemClock.elapsedRealtime());
        Logger.debug(section + ": begin");
    }

    public static synchronized void end(String section) {
        Long start = started.remove(section);
        Logger.debug(section + (start == null ? ": end" : ": " + (SystemClock.elapsedRealtime() - start) + " ms"));
    }

    public static synchronized void mark(String section) {
        if (started.containsKey(section)) end(section);
        else begin(section);
    }
}
