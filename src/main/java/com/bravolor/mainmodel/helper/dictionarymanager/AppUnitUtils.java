package com.bravolor.mainmodel.helper.dictionarymanager;

import android.content.Context;

import com.bravolor.mainmodel.helper.PreferenceStore;

/**
 * State of a unit on this device, by uid. A unit's database is the file "&lt;uid&gt;.db" in the
 * app's databases folder.
 */
public final class AppUnitUtils {

    private AppUnitUtils() {
    }

    public static boolean isDatabaseFileAvailable(String uid, Context context) {
        if (uid == null || uid.trim().isEmpty() || context == null)
            return false;
        return context.getDatabasePath(uid + ".db").isFile();
    }

    /** A unit the app knows whose database file is present. */
    public static boolean isInstalledAndAvailable(String uid, Context context) {
        if (context == null)
            return false;
        return DictionaryConfiguration.findAppUnitByUid(uid, context) != null
                && isDatabaseFileAvailable(uid, context);
    }

    /** When the unit was pinned to the top of the list; 0 when it is not pinned. */
    public static long getPinnedTimeStamp(String uid, Context context) {
        if (uid == null || context == null)
            return 0;
        return PreferenceStore.getDefaultPreferences(context).getLong("pinned_time_" + uid, 0);
    }
}
