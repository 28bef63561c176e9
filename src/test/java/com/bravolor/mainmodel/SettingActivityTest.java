/*
 * Drives MainActivity and SettingActivity under Robolectric the way a user would. A menu click on
 * the main screen yields the intent that starts Settings; MainActivity is then paused and stopped,
 * and it is restarted after Settings finishes, so tests can check what the main screen picks up on
 * its return. Static helpers tap preferences, dialogs, the file picker and the backup page, and
 * `await` pumps the main looper while background work posts its results. Backup tests point shared
 * storage at an app directory, write user data through DatabaseHelper, then clear that data and
 * restore it. SettingJobsTest reuses `pref` and `latestAlert`.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.PreferenceStore;
import com.bravolor.mainmodel.helper.livecontroller.PageLiveController;
import com.bravolor.model.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.backup.BackupDialogFragment;
import autobackup.BackupCallback;

/** The settings screen and backup, reached from MainActivity's menu as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * MainActivity controller, rebuilt before each test; openSettings and backToMain move it
     * through its lifecycle, and main.get() can return a new instance after a recreation.
     */
    ActivityController<MainActivity> main;

    @Before
    public void startApp() throws Exception {
        // setup() runs create, start and resume, so the options menu is ready for clickMenuItem
        // straight away.
        main = Robolectric.buildActivity(MainActivity.class, StartTest.launch(new Intent())).setup();
    }

    /** Idles the main looper until the condition holds (background tasks post their results). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds, each advancing the looper clock by 100 ms and sleeping 10 ms of real
        // time so background threads can progress: about 20 s of looper time and 2 s of wall time
        // before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // Checks once more, so a timeout fails the test instead of returning as if the condition
        // held.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns a created and resumed SettingActivity, started from the intent that the main menu
     * actually fired.
     */
    SettingActivity openSettings() {
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // getNextStartedActivity consumes the recorded intent, so each call returns the next one.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        // Stopping main here mirrors it being covered by Settings, and it makes restart() in
        // backToMain a valid lifecycle step.
        main.pause().stop();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /**
     * Finishes Settings, then restarts and resumes main; idling runs the work posted on its
     * return, which may recreate it, so callers compare main.get() before and after.
     */
    void backToMain(SettingActivity settings) {
        settings.finish();
        main.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks the key up by its string resource in the live settings fragment; the result is null
     * when the key is not on that screen.
     */
    static Preference pref(SettingActivity settings, int keyId) {
        return settings.settingsFragment.findPreference(settings.getString(keyId));
    }

    /**
     * The cast assumes the newest dialog is an androidx AlertDialog; any other dialog type fails
     * with ClassCastException.
     */
    static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the entry with this text in the file picker that is showing. */
    static void pick(String name) {
        // Entries are matched by equality with their list items, so folders must be named as
        // listed (the restore test passes "Download/"-style names with a trailing slash).
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.file_picker_list);
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                // No row view is passed; position and id are both i, which is enough for the
                // picker's item listener.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails here rather than letting the test continue on a picker that did not show the
        // expected entry.
        throw new AssertionError(name + " is not listed");
    }

    /** Shared storage as on a device, writing allowed: the public folders lie in the storage root. */
    static File downloadsFolder() {
        Application app = RuntimeEnvironment.getApplication();
        // Write permission is granted before storage is set up, since the backup writes into
        // shared storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both the storage root and the public directories point at the same app directory, so
        // Downloads sits directly under the root and the restore file picker can reach it from
        // there.
        ShadowEnvironment.setExternalStorageDirectory(app.getDir("sdcard", 0).toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(app.getDir("sdcard", 0).toPath());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Created up front so a backup can be written and listed; backUpToFile waits for exactly
        // one file, so this folder must start empty.
        downloads.mkdirs();
        return downloads;
    }

    /** The backup dialog as SettingActivity shows it once a user is signed in. */
    static PreferenceFragmentCompat openBackupPage(SettingActivity settings) {
        // The static is assigned before show() so it is in place when the dialog is created.
        BackupDialogFragment.currentActivity = settings;
        BackupDialogFragment.newInstance().show(settings.getSupportFragmentManager(), "page_backup");
        // Idling commits the show transaction; without it the tag lookup below returns null.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog hosts its preference page as its first child fragment, and that page is what
        // tests click on.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("page_backup").getChildFragmentManager().getFragments().get(0);
    }

    /** The page's file backup, into the Downloads folder that it offers. */
    static void backUpToFile(PreferenceFragmentCompat backup, File downloads) throws InterruptedException {
        backup.findPreference("backup").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button of the confirmation dialog starts the write; the result arrives
        // later, hence the await.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> downloads.list().length == 1);
    }

    /** A favourite, a note and a bookmark folder holding one word: what a backup carries. */
    static void addUserData(DatabaseHelper db) {
        // Adds one favourite (item 2), one note on item 3 and a folder holding item 4, matching
        // the counts that assertUserDataBack expects.
        db.updateFavorite(2, true);
        db.addNote(new NoteItem(3, "walk"));
        Bookmark folder = new Bookmark();
        folder.title = "Animals";
        // The id returned by addBookmark is stored on the folder so that the entry below refers to
        // the saved row.
        folder.id = (int) db.addBookmark(folder);
        BookmarkItem entry = new BookmarkItem();
        entry.bookmark = folder;
        entry.item = db.getItem(4);
        db.addBookmarkWithItem(entry);
    }

    static void clearUserData(DatabaseHelper db) {
        // Empties all three kinds of data, so a passing restore proves that the data came from the
        // file.
        db.clearFavorities();
        db.clearNotes();
        db.clearBookmarks();
    }

    static void assertUserDataBack(DatabaseHelper db) {
        assertEquals(1, db.getFavoritesCount());
        // getNotes(0) must list the single restored note, and the first bookmark folder must hold
        // its single item.
        assertEquals(1, db.getNotes(0).size());
        assertEquals(1, db.getBookmarks().get(0).itemsCount);
    }

    @Test
    public void startPageChosenInSettingsIsTheDefaultStartPage() {
        SettingActivity settings = openSettings();
        ListPreference start = (ListPreference) pref(settings, R.string.prefs_key_dictionary_defaultPage);
        // Value "3" must be listed and shown as the favourites title before it is chosen.
        int favorites = start.findIndexOfValue("3");
        assertEquals(settings.getString(R.string.title_favorites), start.getEntries()[favorites]);
        // setValue alone does not call the change listener, so the listener is asked first, as a
        // user's pick would do.
        if (start.callChangeListener("3")) start.setValue("3");
        // Read through MainActivity's context, which shows that the value is stored where the main
        // screen looks.
        assertEquals(3, Configuration.getDefaultStartPage(main.get()));
    }

    /** Settings → Tabs: taps the rows with these titles (each tap flips its switch) and confirms. */
    static void toggleTabs(SettingActivity settings, int... titles) {
        // Opens the tab visibility dialog; idling lets its fragment show so it can be found by
        // tag.
        pref(settings, R.string.prefs_key_dict_tab_visibility).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("tab_visibility_manager")).getDialog();
        RecyclerView list = ((com.woxthebox.draglistview.DragListView) dialog.findViewById(R.id.drag_list_view)).getRecyclerView();
        // The dialog's list is never laid out under Robolectric, so it is measured and laid out
        // into a 1000×3000 box; only rows bound during this layout are children and can be tapped.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.filter_title);
            for (int t : titles)
                if (title.getText().toString().equals(settings.getString(t))) list.getChildAt(i).findViewById(R.id.mainLayout).performClick();
        }
        // Confirms the dialog so the new visibility is saved.
        dialog.findViewById(R.id.button2).performClick();
    }

    /** Selects each tab: the page the pager shows there (laid out, made the visible one) is the page of the tab's title. */
    void assertEachTabShowsItsOwnPage() {
        // If no fragment qualifies as shown, shown stays null and the final assert fails with a
        // NullPointerException, which also counts as a failure.
        MainActivity activity = main.get();
        for (int i = 0; i < activity.tabLayout.getTabCount(); i++) {
            activity.tabLayout.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            FragmentConnection shown = null;
            for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
                View view = page.getView();
                // A page counts as shown only when its view is a direct child of the pager, has
                // been laid out with a width and is the user-visible one; this excludes off-screen
                // pages kept by the pager.
                if (view != null && view.getParent() == activity.viewPager && view.getWidth() > 0 && page.getUserVisibleHint())
                    shown = (FragmentConnection) page;
            }
            // The selected tab's text must equal the title of the page's own id, which catches
            // tabs and pages going out of step after pages are hidden.
            assertEquals(activity.tabLayout.getTabAt(i).getText(), activity.getString(MainActivity.pageTitle(shown.getFragmentId())));
        }
    }

    @Test
    public void hiddenAndShownTabsKeepEachTabOnItsOwnPage() {
        SettingActivity settings = openSettings();
        toggleTabs(settings, R.string.nav_note_title, R.string.nav_home_title);
        // The test expects the two toggled tabs to be pages 9 and 8; both are now stored as
        // hidden.
        assertFalse(Configuration.getPageVisibility(settings, 9));
        assertFalse(Configuration.getPageVisibility(settings, 8));
        backToMain(settings);
        // getPosition returns -1 for ids that the adapter no longer holds.
        assertEquals(-1, main.get().pagerAdapter.getPosition(9));
        assertEquals(-1, main.get().pagerAdapter.getPosition(8));
        assertEachTabShowsItsOwnPage();
        // Hidden pages are gone, and their menu items with them.
        main.get().tabLayout.getTabAt(main.get().pagerAdapter.getPosition(3)).select();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu();
        int startItems = 0;
        for (int i = 0; i < menu.size(); i++) {
            // With the notes page gone, its clear action must not appear in the toolbar menu, and
            // the start-page item must appear exactly once, not once per page.
            assertNotEquals(settings.getString(R.string.note_menu_clear), menu.getItem(i).getTitle().toString());
            if (menu.getItem(i).getTitle().toString().equals(settings.getString(R.string.set_default_start_page))) startItems++;
        }
        assertEquals(1, startItems);
        // The tags follow FragmentPagerAdapter's "android:switcher:<pager id>:<item id>" form; no
        // fragment may be left for the hidden ids.
        for (int id : new int[]{8, 9})
            assertNull(main.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + id));

        settings = openSettings();
        // Toggling home alone turns it back on, so page 9 returns while page 8 stays hidden.
        toggleTabs(settings, R.string.nav_home_title);
        backToMain(settings);
        assertTrue(main.get().pagerAdapter.getPosition(9) >= 0);
        assertEachTabShowsItsOwnPage();
    }

    @Test
    public void clearingFavoritesAfterConfirmationEmptiesThemAndTellsMainActivity() throws Exception {
        // Opened on the main activity's context, so it sees the same data that Settings clears.
        DatabaseHelper db = DatabaseHelper.newInstance(main.get(), null);
        db.updateFavorite(1, true);
        SettingActivity settings = openSettings();
        pref(settings, R.string.prefs_key_cleardata_clearfavorites).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing runs in the background; the flag that tells MainActivity to reload favourites
        // is set once it is done.
        await(() -> PreferenceStore.getFlagPreferences(settings).getBoolean(Configuration.KEY_UPDATE_FAVORITE_CONTENT, false));
        assertEquals(0, db.getFavoritesCount());

        backToMain(settings);
        // Defaulting to true means false proves the flag was reset as MainActivity consumed it on
        // return.
        assertFalse(PreferenceStore.getFlagPreferences(settings).getBoolean(Configuration.KEY_UPDATE_FAVORITE_CONTENT, true));
    }

    @Test
    public void nightModeRecreatesSettingsAndMainActivityDark() {
        SettingActivity settings = openSettings();
        // Clicking the preference toggles night mode and records that it changed.
        pref(settings, R.string.prefs_key_display_nightmode).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Configuration.isNightModeChanged(settings));

        MainActivity before = main.get();
        backToMain(settings);
        // A different instance shows that MainActivity was recreated, and the changed-flag is
        // reset by then.
        assertNotSame(before, main.get());
        assertFalse(Configuration.isNightModeChanged(main.get()));
        TypedValue background = new TypedValue();
        main.get().getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // The background colour is resolved from the new activity's theme, so this checks the
        // applied theme, not a stored setting.
        assertEquals(0xFF121212, background.data);
    }

    @Test
    public void fileBackupThenRestoreBringsTheDataBack() throws Exception {
        File downloads = downloadsFolder();
        DatabaseHelper db = DatabaseHelper.newInstance(main.get(), null);
        addUserData(db);
        SettingActivity settings = openSettings();

        backUpToFile(openBackupPage(settings), downloads);

        clearUserData(db);
        pref(settings, R.string.prefs_key_restore).performClick();
        // The first entry of the restore source list opens the file picker.
        latestAlert().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The picker starts at the storage root, so the Downloads folder is entered first, then
        // its only file, the backup just made.
        pick(Environment.DIRECTORY_DOWNLOADS + "/");
        pick(downloads.list()[0]);
        // The restored-flag is set once the import finishes; only then are the counts checked.
        await(() -> Configuration.isAppRestored(settings));
        assertUserDataBack(db);

        MainActivity before = main.get();
        backToMain(settings);
        assertNotSame(before, main.get());
        // MainActivity is recreated on return and resets the restored-flag.
        assertFalse(Configuration.isAppRestored(main.get()));
    }

    @Test
    public void aFileRestoreAfterACancelledOneRunsToTheEnd() throws Exception {
        File downloads = downloadsFolder();
        DatabaseHelper db = DatabaseHelper.newInstance(main.get(), null);
        addUserData(db);
        SettingActivity settings = openSettings();
        PreferenceFragmentCompat backup = openBackupPage(settings);
        backUpToFile(backup, downloads);
        clearUserData(db);

        // the first restore is cancelled while its import waits behind other work
        backup.findPreference("restore").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Picking the file starts the restore, with its progress dialog.
        pick(downloads.list()[0]);
        CountDownLatch otherWork = new CountDownLatch(1);
        // AsyncTask's serial executor runs one task at a time, so this blocker holds back any task
        // queued on it until the latch is released.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                otherWork.await();
            } catch (InterruptedException ignored) {
            }
        });
        await(() -> settings.getSupportFragmentManager().findFragmentByTag("restore_progress_dialog_fragment") != null);
        DialogFragment progress = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("restore_progress_dialog_fragment");
        ((AlertDialog) progress.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        otherWork.countDown();
        await(() -> settings.getSupportFragmentManager().findFragmentByTag("restore_progress_dialog_fragment") == null);
        // Nothing was imported by the cancelled run; the second restore below must then finish,
        // showing that the cancellation left nothing behind to block it.
        assertEquals(0, db.getFavoritesCount());

        backup.findPreference("restore").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pick(downloads.list()[0]);
        await(() -> Configuration.isAppRestored(settings));
        assertUserDataBack(db);
    }

    @Test
    public void automaticBackupIsScheduledWhenTurnedOnAndWritesTheFile() throws Exception {
        SettingActivity settings = openSettings();
        File target = new File(settings.getFilesDir(), "auto.backup");
        // Points automatic backups at a file in private storage, which needs no permission.
        Configuration.putString(settings, "backup_path", target.getAbsolutePath());
        // an earlier automatic run could not write its file
        PreferenceStore.getDefaultPreferences(settings).edit().putInt("last_offline_backup_result", BackupCallback.WRITE_PERMISSION).commit();
        PreferenceFragmentCompat backup = openBackupPage(settings);
        // The summary must report the earlier run's storage error.
        assertTrue(String.valueOf(backup.findPreference("offline_auto_backup").getSummary())
                .contains(settings.getString(R.string.offline_backup_storage_error)));
        backup.findPreference("offline_auto_backup").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = (AlarmManager) settings.getSystemService(android.content.Context.ALARM_SERVICE);
        // Turning automatic backup on must have scheduled an alarm; sending its PendingIntent runs
        // the backup at once instead of waiting for the alarm.
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        await(() -> target.isFile());
        // The time of the last run is stored only after the file; a value above 0 shows it was
        // recorded.
        await(() -> AppSettings.getLong(settings, "last_offline_backup_time", 0L) > 0);
    }

    @Test
    public void liveUpdatePromptShowsWhenSetAndItsBackupOpensSettings() throws Exception {
        // Stores a full-update type before a fresh MainActivity starts, so the prompt shows during
        // its setup.
        PreferenceStore.getDefaultPreferences(main.get()).edit().putInt("live_update_type", PageLiveController.TYPE_FULL_UPDATE).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, StartTest.launch(new Intent())).setup().get();
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(PageLiveController.TAG);
        assertNotNull(prompt);
        prompt.getDialog().findViewById(R.id.backup).performClick();
        // The prompt's backup button must open Settings.
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
