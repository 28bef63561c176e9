package settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravolor.mainmodel.helper.PreferenceStore;

/**
 * Stands in for a remote configuration service: the app has no server, so a setting is looked up
 * in the app's own data. A value stored under the key in the default preferences wins; otherwise
 * a resource of the same name (bool, integer or string); otherwise the caller's default.
 */
public final class SettingStore {

    private SettingStore() {
    }

    public static boolean getBoolean(String key, boolean defaultValue, Context context) {
        if (context == null)
            return defaultValue;

        SharedPreferences prefs = PreferenceStore.getDefaultPreferences(context);
        if (prefs.contains(key)) {
            try {
                return prefs.getBoolean(key, defaultValue);
            } catch (ClassCastException ignored) {
                // stored under another type: fall through to the resource
            }
        }

        int id = context.getResources().getIdentifier(key, "bool", context.getPackageName());
        return id != 0 ? context.getResources().getBoolean(id) : defaultValue;
    }

    public static int getInt(String key, int defaultValue, Context context) {
        if (context == null)
            return defaultValue;

        SharedPreferences prefs = PreferenceStore.getDefaultPreferences(context);
        if (prefs.contains(key)) {
            try {
                return prefs.getInt(key, defaultValue);
            } catch (ClassCastException ignored) {
                // stored under another type: fall through to the resource
            }
        }

        int id = context.getResources().getIdentifier(key, "integer", context.getPackageName());
        return id != 0 ? context.getResources().getInteger(id) : defaultValue;
    }

    // settings: text settings (the live-update link and package)
    public static String getString(String key, String defaultValue, Context context) {
        if (context == null)
            return defaultValue;

        SharedPreferences prefs = PreferenceStore.getDefaultPreferences(context);
        if (prefs.contains(key)) {
            try {
                return prefs.getString(key, defaultValue);
            } catch (ClassCastException ignored) {
                // stored under another type: fall through to the resource
            }
        }

        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getResources().getString(id) : defaultValue;
    }
}
