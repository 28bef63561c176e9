package com.bravolor.mainmodel.utilities;

import android.content.Context;

import settings.SettingStore;

/**
 * Stands in for remote configuration. There is no server: every lookup goes to SettingStore,
 * which reads the app's own preferences and resources.
 */
public final class RemoteConfigs {

    private RemoteConfigs() {
    }

    public static boolean getBoolean(String key, boolean defaultValue, Context context) {
        return SettingStore.getBoolean(key, defaultValue, context);
    }

    public static int getInt(String key, int defaultValue, Context context) {
        return SettingStore.getInt(key, defaultValue, context);
    }
}
