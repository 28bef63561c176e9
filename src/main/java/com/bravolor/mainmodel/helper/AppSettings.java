package com.bravolor.mainmodel.helper;

import android.content.Context;

/**
 * The other version's name for Prefs, which the backup dialog and the tab dialog use. It is
 * Prefs; the members below are the ones the backup dialog names that have no exact counterpart:
 * the boxed getInt and getLong on the default preferences (Configuration.getString, putString,
 * remove and getInt use the same file) and the backup summary's per-page check.
 */
public class AppSettings extends Prefs {

    /**
     * Whether the backup summary lists this page's count (favourites 3, bookmarks 5, history 2,
     * notes 8): only for pages this app offers. DatabaseHelper.exportData writes every page's data.
     */
    public static boolean isBackupItemEnabled(Context context, int pageId) {
        return Configuration.getPageAvailability(context, pageId);
    }

    public static Integer getInt(Context context, String key, int defaultValue) {
        return PreferenceStore.getDefaultPreferences(context).getInt(key, defaultValue);
    }

    public static Long getLong(Context context, String key, long defaultValue) {
        return PreferenceStore.getDefaultPreferences(context).getLong(key, defaultValue);
    }
}
