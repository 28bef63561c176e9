package util;

/**
 * Whether the app's screens draw behind the system bars. The app targets SDK 34, where a window
 * fits inside the bars unless it asks otherwise, so "false" keeps that default.
 */
public final class WindowHelper {
    private static boolean edgeToEdge;

    private WindowHelper() {
    }

    public static void setEdgeToEdge(boolean enabled) {
        edgeToEdge = enabled;
    }

    public static boolean isEdgeToEdge() {
        return edgeToEdge;
    }
}
