package com.bravolor.mainmodel.helper;

import android.content.Context;

/**
 * The other version's name for Prefs, which the backup dialog and the tab dialog use. It is
 * Prefs; the few members below are the ones those callers name that Prefs keeps elsewhere or
 * under other names.
 */
public class AppSettings extends Prefs {

    /** Whether the backup holds this page's data (favourites 3, bookmarks 5, history 2, notes 8). */
    public static boolean isBackupItemEnabled(Context context, int pageId) {
        return Configuration.getPageAvailability(context, pageId);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceStore.getDefaultPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        PreferenceStore.getDefaultPreferences(context).edit().putString(key, value).apply();
    }

    public static Integer getInt(Context context, String key, int defaultValue) {
        return PreferenceStore.getDefaultPreferences(context).getInt(key, defaultValue);
    }

    public static Long getLong(Context context, String key, long defaultValue) {
        return PreferenceStore.getDefaultPreferences(context).getLong(key, defaultValue);
    }

    public static void remove(Context context, String key) {
        PreferenceStore.getDefaultPreferences(context).edit().remove(key).apply();
    }
}
