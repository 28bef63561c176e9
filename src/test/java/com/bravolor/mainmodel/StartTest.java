/*
 * Runs the app from SplashScreenActivity to MainActivity under Robolectric and holds the two
 * helpers the other test classes share. installDictionary copies the bundled database file to the
 * path DatabaseHelper opens and drops the cached helper and the Prefs cache. launch starts the
 * splash and polls the main looper against wall-clock time until the splash starts an explicit
 * activity intent, which the tests then use to build MainActivity. Before each test, the static
 * page instances are finished so no page carries over from an earlier test. The tests cover the
 * default start tab, saving a different start tab, back handling with the description panel, and a
 * notification payload that opens a URL.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Prefs;
import com.bravolor.mainmodel.pages.PageHome;
import com.bravolor.mainmodel.pages.PageQuiz;
import com.bravolor.mainmodel.pages.PageSearch;
import com.bravolor.model.R;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The pages keep one instance each until their activity finishes; each test starts afresh. */
    @Before
    public void freshPages() {
        PageHome.finish();
        PageSearch.finish();
        PageQuiz.finish();
    }

    /** Puts the shipped database where DatabaseHelper keeps it, as the splash screen's copy does. */
    public static void installDictionary(Context context) throws IOException {
        // The database file name has to be the one DatabaseHelper opens; mkdirs creates the
        // databases directory, which a fresh test application may not have.
        File target = context.getDatabasePath("dictionary66");
        target.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open("database.db")) {
            // REPLACE_EXISTING overwrites whatever is at the target, so the file holds the asset's
            // content after every call.
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // the shared helper of an earlier test points at that test's files
        if (DatabaseHelper.mDatabaseHelper != null) {
            DatabaseHelper.mDatabaseHelper.close();
            DatabaseHelper.mDatabaseHelper = null;
        }
        Prefs.clearCache();
    }

    /** Runs the splash until it starts its target (the database copy runs on a worker thread). */
    public static Intent launch(Intent intent) throws InterruptedException {
        // Android starts the manifest's providers with the app; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
        // Up to a minute: the copy runs on a worker thread, slow on a loaded machine.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; ) {
            // idleFor advances Robolectric's clock by 100 ms and runs the tasks that come due, so
            // delayed work in the splash can fire; peek only looks and leaves the queue as it is.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(splash.get()).peekNextStartedActivity();
            // Only an intent with a component counts as the target; getNextStartedActivity then
            // takes it off the queue and returns it.
            if (next != null && next.getComponent() != null) return shadowOf(splash.get()).getNextStartedActivity();
            // The real sleep gives the worker thread time to finish the copy, since idling the
            // main looper does not run it.
            Thread.sleep(25);
        }
        throw new AssertionError("the splash started nothing");
    }

    @Test
    public void launchReachesMainActivityOnTheDefaultStartTab() throws Exception {
        Intent next = launch(new Intent());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // With no start page saved, MainActivity opens on whatever page Configuration reports as
        // the default.
        assertEquals(Configuration.getDefaultStartPage(main), main.getCurrentPageId());
    }

    @Test
    public void anotherTabSetAsStartPageOpensOnTheNextLaunch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch(new Intent())).setup().get();
        main.gotoTab(12);
        // 500 ms of looper time lets the tab change finish before the menu action reads the
        // current page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(main).clickMenuItem(R.id.set_default_start_page);
        assertEquals(12, Configuration.getDefaultStartPage(main));

        // A second full launch reads the saved start page, so it opens on page 12 and not on the
        // default.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, launch(new Intent())).setup().get();
        assertEquals(12, again.getCurrentPageId());
    }

    @Test
    public void backClosesTheDescriptionPanelBeforeLeavingTheApp() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch(new Intent())).setup().get();
        main.showDescription(1, main.getCurrentPageId());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getDescriptionViewVisibility());
        // The first back only hides the panel and the activity stays open; the second back
        // finishes it.
        main.onBackPressed();
        assertFalse(main.getDescriptionViewVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationOfTypeOneOpensItsUrl() {
        Intent payload = new Intent().putExtra("type", "1").putExtra("data", "https://example.org/word");
        // Neither launch() nor any idling is used: the view intent is expected to be started
        // already while setup() runs.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, payload).setup().get();
        Intent opened = shadowOf(splash).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.org/word"), opened.getData());
    }
}
