package config;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravolor.mainmodel.helper.PreferenceStore;

/**
 * Settings read by key (ad provider, interstitial intervals). The other version of the app fetched
 * them from a remote configuration service; this app has no server, so they are the app's own: a
 * value stored under the key in the default preferences wins, otherwise the app resource of the
 * same name (a string for getString, an integer for getLong), otherwise "" or 0.
 */
public final class AppConfig {
    private static Context appContext;

    /** Runs once the settings are ready; nothing comes from a server, so the flag is false. */
    public interface FetchCallback {
        void onFetched(boolean fromServer);
    }

    private AppConfig() {
    }

    /** Must run before fetch. */
    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The settings are local, so the callback runs at once, on the calling thread. */
    public static void fetch(Context context, FetchCallback callback) {
        if (appContext == null) {
            throw new IllegalStateException("AppConfig.init must run before fetch");
        }
        if (callback != null) {
            callback.onFetched(false);
        }
    }

    public static Values getPrefs(Context context) {
        return new Values(context != null ? context : appContext);
    }

    /** The settings as seen through one context. */
    public static final class Values {
        private final Context context;

        Values(Context context) {
            this.context = context;
        }

        public String getString(String key) {
            if (context == null) {
                return "";
            }
            SharedPreferences prefs = PreferenceStore.getDefaultPreferences(context);
            Object stored = prefs.getAll().get(key);
            if (stored != null) {
                return stored.toString();
            }
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            return id != 0 ? context.getString(id) : "";
        }

        public long getLong(String key) {
            if (context == null) {
                return 0;
            }
            SharedPreferences prefs = PreferenceStore.getDefaultPreferences(context);
            Object stored = prefs.getAll().get(key);
            if (stored instanceof Number) {
                return ((Number) stored).longValue();
            }
            if (stored instanceof String) {
                try {
                    return Long.parseLong(((String) stored).trim());
                } catch (NumberFormatException ignored) {
                    // not a number: fall through to the resource
                }
            }
            int id = context.getResources().getIdentifier(key, "integer", context.getPackageName());
            return id != 0 ? context.getResources().getInteger(id) : 0;
        }
    }
}
