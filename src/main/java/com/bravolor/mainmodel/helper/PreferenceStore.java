package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Names the SharedPreferences files the settings code reads and writes. Prefs and Configuration
 * keep the same keys; Configuration keeps them in the default preferences, so the app, settings,
 * flag and export stores are that same file. A value written through one class is then read
 * back through the other, and the "data cleared" flags SettingActivity writes are the ones
 * Configuration.isNeedContentUpdate reads.
 */
public final class PreferenceStore {

    private PreferenceStore() {
    }

    /** The file the settings screen (PreferenceFragmentCompat) writes to. */
    public static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPreferences(Context context) {
        return getDefaultPreferences(context);
    }

    /** A named file, such as "filter_mode_preferences". */
    public static SharedPreferences getPreferences(String name, Context context) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * User state such as the primary language, the favourite list position and the toolbar item
     * states; Configuration keeps the same keys in the default preferences.
     */
    public static SharedPreferences getAppPreferences(Context context) {
        return getDefaultPreferences(context);
    }

    public static SharedPreferences getSettingsPreferences(Context context) {
        return getDefaultPreferences(context);
    }

    /** Read-and-clear flags ("key_up_his" and the like), read by Configuration.isNeedContentUpdate. */
    public static SharedPreferences getFlagPreferences(Context context) {
        return getDefaultPreferences(context);
    }

    /** The export counter, which Configuration.increaseExportVersion keeps here too. */
    public static SharedPreferences getExportPreferences(Context context) {
        return getDefaultPreferences(context);
    }
}
