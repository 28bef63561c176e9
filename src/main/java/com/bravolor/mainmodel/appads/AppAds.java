package com.bravolor.mainmodel.appads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.bravolor.mainmodel.helper.ActivityConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The maker's list of other apps, as the pages see the outcome of an update.
 *
 * Stands in for the maker's app-list server: the list ships in the app's own resources
 * (res/xml/apps.xml). An update, like the server's, needs a network connection; it reads the list
 * on a worker thread, keeps it when it differs from the one kept before, and tells the host's
 * pages through appAdsUpdateStarted/appAdsUpdateFinished.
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
                } catch (XmlPullParserException | IOException | Resources.NotFoundException e) {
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

    /**
     * res/xml/apps.xml: &lt;app package url featured language language2 icon title
     * description&gt;; texts may be @string references, the icon a @drawable or an address. This
     * app itself is left out.
     */
    private List<AppItem> readApps() throws XmlPullParserException, IOException {
        List<AppItem> result = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.apps);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"app".equals(parser.getName()))
                    continue;
                AppItem item = new AppItem();
                item.packageId = parser.getAttributeValue(null, "package");
                item.title = text(parser, "title");
                if (item.packageId == null || item.title == null)
                    throw new XmlPullParserException("an app needs a package and a title", parser, null);
                if (item.packageId.equals(context.getPackageName()))
                    continue;
                item.description = text(parser, "description");
                String url = parser.getAttributeValue(null, "url");
                item.url = url != null ? url : "";
                item.isFeatured = parser.getAttributeBooleanValue(null, "featured", false);
                String locale1 = parser.getAttributeValue(null, "language");
                if (locale1 != null) {
                    item.language = new AppItem.Language();
                    item.language.locale1 = locale1;
                    item.language.locale2 = parser.getAttributeValue(null, "language2");
                }
                item.icon = icon(parser);
                result.add(item);
            }
        } finally {
            parser.close();
        }
        return result;
    }

    private String text(XmlResourceParser parser, String name) {
        int id = parser.getAttributeResourceValue(null, name, 0);
        return id != 0 ? context.getString(id) : parser.getAttributeValue(null, name);
    }

    /** A @drawable as an android.resource address Picasso loads, or the address as given. */
    private String icon(XmlResourceParser parser) {
        int id = parser.getAttributeResourceValue(null, "icon", 0);
        if (id == 0)
            return parser.getAttributeValue(null, "icon");
        Resources resources = context.getResources();
        return "android.resource://" + resources.getResourcePackageName(id) + "/"
                + resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id);
    }

    private static List<AppItem> fromJson(String json) {
        List<AppItem> items = new Gson().fromJson(json, new TypeToken<List<AppItem>>() {}.getType());
        return items != null ? items : new ArrayList<AppItem>();
    }
}
