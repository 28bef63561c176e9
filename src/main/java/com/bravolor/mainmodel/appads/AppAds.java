package com.bravolor.mainmodel.appads;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravolor.mainmodel.helper.ActivityConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import settings.SettingStore;

/**
 * The maker's list of other apps, as the pages see the outcome of an update.
 *
 * An update needs a network connection; on a worker thread it fetches the list as JSON (an array
 * of AppItem) from the address of the app_list_url setting (see README, "The app list server"),
 * keeps it when it differs from the one kept before, and tells the host's pages through
 * appAdsUpdateStarted/appAdsUpdateFinished. On a failure the kept list stays.
 */
public class AppAds {

    public enum AppAdsResultEnum {SUCCESS, NO_INTERNET, NO_NEW_APPS, ERROR}

    /** Outcome of one update; showToast asks the page to tell the user about it. */
    public static class AppAdsResult {
        public AppAdsResultEnum result;
        public boolean showToast;

        public AppAdsResult(AppAdsResultEnum result, boolean showToast) {
            this.result = result;
            this.showToast = showToast;
        }
    }

    private static final String PREFS_NAME = "app_ads";
    private static final String KEY_APPS = "apps";
    private static final String KEY_REQUESTS = "requests";
    private static final String KEY_PROMOTED = "promoted";
    private static final String KEY_LIST_URL = "app_list_url";
    private static final int TIMEOUT_MS = 10000;

    private static AppAds instance;

    private final Context context;
    private final SharedPreferences preferences;
    private WeakReference<ActivityConnection> host = new WeakReference<>(null);
    private List<AppItem> apps;
    private String appsJson;

    /** True while an update runs; a second one is not started then. */
    public boolean isRunning = false;

    private AppAds(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        appsJson = preferences.getString(KEY_APPS, "[]");
        apps = fromJson(appsJson);
    }

    /** The shared instance; an activity host passed here is the one told about updates. */
    public static synchronized AppAds getInstance(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != application)
            instance = new AppAds(application);
        if (context instanceof ActivityConnection)
            instance.host = new WeakReference<>((ActivityConnection) context);
        return instance;
    }

    /** A copy of the kept apps, in the order the list gives them. */
    public List<AppItem> getAppsForList() {
        return new ArrayList<>(apps);
    }

    /**
     * The next kept app that is not installed here, taking them in turn on each call; null when
     * there is none.
     */
    public AppItem getPromotedApp() {
        List<AppItem> candidates = new ArrayList<>();
        for (AppItem item : apps) {
            if (!item.url.isEmpty() || !Helper.isPackageInstalled(item.packageId, context.getPackageManager()))
                candidates.add(item);
        }
        if (candidates.isEmpty())
            return null;
        int turn = preferences.getInt(KEY_PROMOTED, 0) % candidates.size();
        preferences.edit().putInt(KEY_PROMOTED, turn + 1).apply();
        return candidates.get(turn);
    }

    /** Counts a request and updates on every requests-th one, or at once while nothing is kept. */
    public void initializeAndUpdateEachRequest(int requests) {
        int count = preferences.getInt(KEY_REQUESTS, 0) + 1;
        boolean update = apps.isEmpty() || count >= requests;
        preferences.edit().putInt(KEY_REQUESTS, update ? 0 : count).apply();
        if (update)
            initializeAndUpdate(false);
    }

    /** Reads the list again on a worker thread unless an update is running already. */
    public void initializeAndUpdate(final boolean showToast) {
        if (isRunning)
            return;
        isRunning = true;
        ActivityConnection started = host.get();
        if (started != null)
            started.appAdsUpdateStarted(-1);

        new GetItemsAsysn() {
            AppAdsResultEnum result;
            String json;

            @Override
            protected String doInBackground(String... params) {
                if (!Helper.isOnline(context)) {
                    result = AppAdsResultEnum.NO_INTERNET;
                    return null;
                }
                try {
                    json = new Gson().toJson(readApps());
                    result = json.equals(appsJson) ? AppAdsResultEnum.NO_NEW_APPS : AppAdsResultEnum.SUCCESS;
                } catch (IOException | JsonParseException e) {
                    result = AppAdsResultEnum.ERROR;
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (result == AppAdsResultEnum.SUCCESS) {
                    appsJson = json;
                    apps = fromJson(json);
                    preferences.edit().putString(KEY_APPS, json).apply();
                }
                isRunning = false;
                ActivityConnection finished = host.get();
                if (finished != null)
                    finished.appAdsUpdateFinished(-1, new AppAdsResult(result, showToast));
            }
        }.execute("");
    }

    /** The apps the server lists, less this app itself; each needs a package and a title. */
    private List<AppItem> readApps() throws IOException {
        String address = SettingStore.getString(KEY_LIST_URL, context.getString(R.string.app_list_url), context);
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("the app list server answered " + connection.getResponseCode());
            List<AppItem> result = new ArrayList<>();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                List<AppItem> items = new Gson().fromJson(reader, new TypeToken<List<AppItem>>() {}.getType());
                if (items == null)
                    throw new JsonParseException("no app list");
                for (AppItem item : items) {
                    if (item == null || item.packageId == null || item.title == null)
                        throw new JsonParseException("an app needs a package and a title");
                    if (item.url == null)
                        item.url = "";
                    if (!item.packageId.equals(context.getPackageName()))
                        result.add(item);
                }
            }
            return result;
        } finally {
            connection.disconnect();
        }
    }

    private static List<AppItem> fromJson(String json) {
        List<AppItem> items = new Gson().fromJson(json, new TypeToken<List<AppItem>>() {}.getType());
        return items != null ? items : new ArrayList<AppItem>();
    }
}
