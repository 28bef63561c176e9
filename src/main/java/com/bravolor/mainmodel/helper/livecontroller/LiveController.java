package com.bravolor.mainmodel.helper.livecontroller;

import android.content.Context;

import settings.SettingStore;

/**
 * Whether this app is to be replaced by a newer one ("live update"), and where that one is. The
 * app has no server: the settings come from its own preferences and resources (SettingStore).
 * live_update_type 0 means no update, else PageLiveController.TYPE_VERSION_UPDATE or
 * TYPE_FULL_UPDATE.
 */
public final class LiveController {

    private LiveController() {
    }

    public static int getUpdateType(Context context) {
        return SettingStore.getInt("live_update_type", 0, context);
    }

    /** The page to open for the update; null when none is set (the store page is used then). */
    public static String getLiveUrl(Context context) {
        String url = SettingStore.getString("live_url", "", context);
        return url == null || url.trim().isEmpty() ? null : url;
    }

    /** The package of the new app; this app's own when none is set. */
    public static String getLivePackageId(Context context) {
        String packageId = SettingStore.getString("live_package_id", "", context);
        return packageId == null || packageId.trim().isEmpty() ? context.getPackageName() : packageId;
    }

    /** Whether the prompt may be put off ("not now", a tap outside). */
    public static boolean isCancelable(Context context) {
        return SettingStore.getBoolean("live_cancelable", true, context);
    }
}
