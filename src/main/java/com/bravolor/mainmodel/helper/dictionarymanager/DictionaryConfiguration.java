package com.bravolor.mainmodel.helper.dictionarymanager;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravolor.mainmodel.helper.PreferenceStore;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.model.R;

/**
 * The dictionary the app is set up for: the fixed settings in its resources, the default unit
 * and the active one (chosen with init, kept across restarts).
 */
public class DictionaryConfiguration {
    private static final String KEY_ACTIVE_UNIT = "active_app_unit_uid";
    private static final ResourceProvider resourceProvider = new ResourceProvider();
    private static AppUnit activeAppUnit;

    /** Reads typed values from the app's own resources by id. */
    public static class ResourceProvider {
        /**
         * Id 0 is what getIdentifier gives for a name with no resource; such a lookup yields the
         * type's empty value (false, 0, "", no entries) instead of throwing.
         */
        public boolean getBoolean(Context context, int id) {
            return id != 0 && context.getResources().getBoolean(id);
        }

        public int getInteger(Context context, int id) {
            return id != 0 ? context.getResources().getInteger(id) : 0;
        }

        public String getString(Context context, int id) {
            return id != 0 ? context.getResources().getString(id) : "";
        }

        public String[] getStringArray(Context context, int id) {
            return id != 0 ? context.getResources().getStringArray(id) : new String[0];
        }
    }

    public static ResourceProvider getResource() {
        return resourceProvider;
    }

    /**
     * The unit named by the string resource default_app_unit_uid; when the resource list has no
     * such unit, a unit of this package with an empty uid.
     */
    public static AppUnit getDefaultAppUnit(Context context) {
        AppUnit unit = findAppUnitByUid(context.getString(R.string.default_app_unit_uid), context);
        if (unit == null) {
            unit = new AppUnit();
            unit.package_id = context.getPackageName();
        }
        return unit;
    }

    /** Makes unit the active one and remembers its uid. */
    public static synchronized void init(Context context, AppUnit unit) {
        activeAppUnit = unit;
        SharedPreferences.Editor e = PreferenceStore.getDefaultPreferences(context).edit();
        if (unit == null)
            e.remove(KEY_ACTIVE_UNIT);
        else
            e.putString(KEY_ACTIVE_UNIT, unit.getUid());
        e.apply();
    }

    /** The unit last passed to init, also after a restart; null when none was chosen. */
    public static synchronized AppUnit getActiveAppUnit(Context context) {
        if (activeAppUnit == null && context != null) {
            String uid = PreferenceStore.getDefaultPreferences(context).getString(KEY_ACTIVE_UNIT, null);
            if (uid != null)
                activeAppUnit = findAppUnitByUid(uid, context);
        }
        return activeAppUnit;
    }

    public static AppUnit findAppUnitByPackageId(String packageId, Context context) {
        if (packageId == null)
            return null;
        for (AppUnit unit : Manager.getInstance(context).getAppUnitObjects()) {
            if (packageId.equals(unit.getPackageId()))
                return unit;
        }
        return null;
    }

    static AppUnit findAppUnitByUid(String uid, Context context) {
        if (uid == null || uid.trim().isEmpty())
            return null;
        for (AppUnit unit : Manager.getInstance(context).getAppUnitObjects()) {
            if (uid.equals(unit.getUid()))
                return unit;
        }
        return null;
    }
}
