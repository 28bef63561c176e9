/*
 * Robolectric tests for the Apps tab of MainActivity and the promoted-app card on the description
 * page. Before each test, an AppListServer is started with the bytes of stubs/server/apps.json and
 * its URL is saved under app_list_url. The activity is then started without internet, and the test
 * waits for the start-up AppAds update to end and selects the Apps tab. Tests switch the network
 * with setOnline, trigger updates through the renew menu item, and read the list rows, the latest
 * toast and the intents the activity started. The @After step stops the server.
 */
package com.bravolor.mainmodel.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.mainmodel.appads.AppAdsLayout;
import com.bravolor.mainmodel.appads.AppItem;
import server.AppListServer;
import com.bravolor.mainmodel.helper.PreferenceStore;
import com.bravolor.model.R;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The Apps tab with the apps the stand-in server lists (stubs/server/apps.json), and the promoted-app card. */
@RunWith(RobolectricTestRunner.class)
public class PageAppsTest {

    private MainActivity main;
    /**
     * Started anew before each test and stopped after it; a test may stop it earlier to make a
     * refresh fail.
     */
    private AppListServer server;

    @Before
    public void startOnTheAppsTab() throws Exception {
        // Reset before the activity is built, because the tests later fetch the page through the
        // static PageApps.newInstance().
        PageApps.finish();
        server = AppListServer.start(0, Files.readAllBytes(Paths.get("stubs/server/apps.json")));
        // commit() writes synchronously, so the activity built next already reads the server's
        // URL.
        PreferenceStore.getDefaultPreferences(RuntimeEnvironment.getApplication()).edit().putString("app_list_url", server.url()).commit();
        // Android creates the manifest's providers at process start; Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.bravolor.english.com.squareup.picasso");
        // starts offline (Robolectric's default network has no internet capability)
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity runs an app-list update when it starts. It fails offline, and every test
        // relies on it having ended before the tab is touched.
        waitForUpdate();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Finds the tab by its shown title rather than by index, and selects each tab whose text
        // matches.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (getString(R.string.nav_apps_title).equals(tabs.getTabAt(i).getText().toString()))
                tabs.getTabAt(i).select();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // 7 is the page id MainActivity reports once the Apps tab is selected.
        assertEquals(7, main.getCurrentPageId());
    }

    @After
    public void stopTheServer() {
        server.stop();
    }

    /**
     * A new NetworkCapabilities has no capabilities. Only online adds NET_CAPABILITY_INTERNET, and
     * the result replaces what the active network had, so setOnline(false) undoes an earlier
     * setOnline(true).
     */
    public static void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    private String getString(int id) {
        return main.getString(id);
    }

    /**
     * Polls the shared AppAds instance's isRunning flag up to 2000 times, idling the looper and
     * sleeping 5 ms each round, for at most about 10 s of real time. It idles once more at the end
     * so results posted as the update ends are handled before the assert.
     */
    private void waitForUpdate() throws InterruptedException {
        AppAds appAds = AppAds.getInstance(main);
        for (int i = 0; i < 2000 && appAds.isRunning; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the update did not finish", !appAds.isRunning);
    }

    /**
     * Lays the page's list out 1080 px wide with unlimited height, so the rows the tests read
     * exist as children in adapter order and getChildAt(i) is row i.
     */
    private RecyclerView list() {
        RecyclerView list = PageApps.newInstance().getView().findViewById(R.id.list_app);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the renew item, checks that the "process started" toast appears at once, and then
     * waits for the update. Callers read the outcome from whatever toast is latest afterwards.
     */
    private void refresh() throws InterruptedException {
        shadowOf(main).clickMenuItem(R.id.menu_apps_renew);
        assertEquals(getString(R.string.process_started), ShadowToast.getTextOfLatestToast());
        waitForUpdate();
    }

    /** Goes online and refreshes: the list gets the apps the server lists. */
    private void fill() throws InterruptedException {
        setOnline(true);
        refresh();
    }

    @Test
    public void startedOfflineTheTabIsEmptyAndARefreshOnlineFillsIt() throws InterruptedException {
        // the start update failed silently: the Apps tab was not on screen then
        assertNull(ShadowToast.getTextOfLatestToast());
        View page = PageApps.newInstance().getView();
        // While the list is empty, app_result is visible; the test checks at the end that it turns
        // INVISIBLE once rows exist.
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, page.findViewById(R.id.app_result).getVisibility());

        fill();
        // After a successful refresh the start toast is still the latest one, so success adds no
        // toast of its own.
        assertEquals(getString(R.string.process_started), ShadowToast.getTextOfLatestToast());
        RecyclerView list = list();
        // The four apps of apps.json in list order. Titles are numbered from 1, so the fourth row
        // reads "4. Word Games".
        assertEquals(4, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("1. " + "English \u21c4 French Dictionary", text(first, R.id.app_title));
        assertEquals("Look up English and French words offline, with examples and pronunciation.", text(first, R.id.app_description));
        assertEquals("\uD83C\uDDFA\uD83C\uDDF8 \uD83C\uDDEB\uD83C\uDDF7  English, French", text(first, R.id.app_language));
        assertEquals(View.VISIBLE, first.findViewById(R.id.app_featured_badge).getVisibility());
        assertEquals("4. " + "Word Games", text(list.getChildAt(3), R.id.app_title));
        // The fourth app shows no link badge, while the first shows the featured badge.
        assertEquals(View.GONE, list.getChildAt(3).findViewById(R.id.app_link_badge).getVisibility());
        assertEquals(View.INVISIBLE, page.findViewById(R.id.app_result).getVisibility());
    }

    @Test
    public void aRefreshOfAnUnchangedListSaysThereAreNoNewApps() throws InterruptedException {
        fill();
        // A second refresh against the same server data gives the "no new apps" toast and keeps
        // the four rows.
        refresh();
        assertEquals(getString(R.string.no_new_apps), ShadowToast.getTextOfLatestToast());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void aRefreshWithoutNetworkSaysSoAndKeepsTheList() throws InterruptedException {
        fill();
        setOnline(false);
        // Offline, the refresh reports no internet connection and leaves the four loaded rows in
        // place.
        refresh();
        assertEquals(getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void aRefreshWithTheServerStoppedReportsAnErrorAndKeepsTheList() throws InterruptedException {
        fill();
        // The server is stopped after the list is filled, so the next request fails and the error
        // toast is shown while the rows stay.
        server.stop();
        refresh();
        assertEquals(getString(R.string.error_occurs), ShadowToast.getTextOfLatestToast());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void aTapLaunchesAnInstalledAppAndOpensTheStorePageOfAnother() throws Exception {
        fill();
        install("com.example.dictionary.enes");
        RecyclerView list = list();

        list.getChildAt(1).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the intent
        // from the following click.
        Intent launched = shadowOf(main).getNextStartedActivity();
        assertEquals("com.example.dictionary.enes", launched.getComponent().getPackageName());

        list.getChildAt(0).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.example.dictionary.enfr"), store.getData());
    }

    @Test
    public void anEntryInTheDescriptionShowsAnAppNotInstalledWhoseCardOpensItsStorePageAndCloses() throws Exception {
        fill();
        // The first listed app is installed, so the card must promote a different one that is not
        // installed: the package of row 1.
        install("com.example.dictionary.enfr");
        main.showDescription(1, 9);
        shadowOf(Looper.getMainLooper()).idle();
        View page = main.getSupportFragmentManager().findFragmentByTag("description").requireView();
        View card = page.findViewById(R.id.native_ad_layout);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("English \u21c4 Spanish Dictionary", text(page, R.id.desc_app_title));
        assertEquals("An offline English-Spanish dictionary with favourites and flashcards.", text(page, R.id.desc_app_description));

        // Tapping the card opens the promoted package's store page and hides the card at once.
        card.performClick();
        assertEquals(Uri.parse("market://details?id=com.example.dictionary.enes"), shadowOf(main).getNextStartedActivity().getData());
        assertEquals(View.GONE, card.getVisibility());

        // the next entry promotes the next app; the card's info dialog closes it
        main.showDescription(2, 9);
        shadowOf(Looper.getMainLooper()).idle();
        page = main.getSupportFragmentManager().findFragmentByTag("description").requireView();
        assertEquals("Vocabulary Flashcards", text(page, R.id.desc_app_title));
        // The info icon opens an AlertDialog. Its positive button hides the card once the looper
        // has run.
        page.findViewById(R.id.desc_app_ads_info).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, page.findViewById(R.id.native_ad_layout).getVisibility());
    }

    @Test
    public void submitWritesTheIdeaToTheDeveloper() {
        // The started intent carries the mail intent in EXTRA_INTENT, and the test unwraps it to
        // check the address and subject.
        PageApps.newInstance().getView().findViewById(R.id.submit).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:" + getString(R.string.contact_developer_email)), mail.getData());
        assertEquals("English Dictionary: an idea", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** Installs a package with a launcher activity. */
    private void install(String packageId) throws Exception {
        // A bare PackageInfo makes the package known to the shadow PackageManager. A launcher
        // activity with a MAIN/LAUNCHER filter is then added so getLaunchIntentForPackage returns
        // an intent, which the last line checks.
        PackageInfo info = new PackageInfo();
        info.packageName = packageId;
        shadowOf(main.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(packageId, packageId + ".Main");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        assertNotNull(main.getPackageManager().getLaunchIntentForPackage(packageId));
    }
}
