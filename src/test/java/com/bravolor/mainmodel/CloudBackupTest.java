/*
 * Runs sign-in and cloud backup end to end under Robolectric. Each test opens MainActivity,
 * reaches SettingActivity through the settings menu item, signs in through the prompt, the chooser
 * and the sign-in activity, then clicks preferences on the backup page. The cloud is a per-test
 * TemporaryFolder whose path goes to storage through the firebase.dir property, so an upload shows
 * up as a file there. pref, latestAlert, await and the user-data helpers come from
 * SettingActivityTest. The two shows methods check for an exact text, either in a view tree or on
 * a page of a main screen.
 */
package com.bravolor.mainmodel;

import static com.bravolor.mainmodel.SettingActivityTest.addUserData;
import static com.bravolor.mainmodel.SettingActivityTest.assertUserDataBack;
import static com.bravolor.mainmodel.SettingActivityTest.await;
import static com.bravolor.mainmodel.SettingActivityTest.clearUserData;
import static com.bravolor.mainmodel.SettingActivityTest.latestAlert;
import static com.bravolor.mainmodel.SettingActivityTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.pages.PageAppsTest;
import com.bravolor.model.R;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/** Signing in and the cloud backup, reached from Settings as a user does. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

    @Rule
    public TemporaryFolder cloud = new TemporaryFolder();

    ActivityController<MainActivity> main;
    SettingActivity settings;

    @Before
    public void openSettings() throws Exception {
        // This is set before any activity is built, so whatever reads the property sees this
        // test's folder from the first call.
        System.setProperty("firebase.dir", cloud.getRoot().getPath());
        PageAppsTest.setOnline(true);
        main = Robolectric.buildActivity(MainActivity.class, StartTest.launch(new Intent())).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        // Settings is built from the intent that the menu click started, just as the system would
        // launch it.
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // Main is paused and stopped, as it would be under Settings. The controller is kept so a
        // test can finish and destroy it later.
        main.pause().stop();
    }

    /** Settings' backup entry: the sign-in prompt, the chooser and the stand-in sign-in screen. */
    PreferenceFragmentCompat signInAndOpenBackup(String email) {
        pref(settings, R.string.prefs_key_backup).performClick();
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click only records the start of the sign-in activity, so the test builds that
        // activity by hand from the captured intent.
        latestAlert().findViewById(R.id.buttonSignInWithGoogle).performClick();
        Intent signIn = shadowOf(settings).getNextStartedActivity();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, new Intent(signIn)).setup().get();
        // The form is the first child of the content view. Child 0 is the email field and child 1
        // is the button that finishes the screen with a result.
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText(email);
        form.getChildAt(1).performClick();
        // Robolectric does not pass results between activities, so the result is handed to
        // Settings by hand. Idling then runs the sign-in callbacks that show the toast.
        shadowOf(settings).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.sign_in_success), ShadowToast.getTextOfLatestToast());
        Fragment page = settings.getSupportFragmentManager().findFragmentByTag("page_backup");
        assertNotNull(page);
        // The backup page is a fragment tagged page_backup, and its first child fragment holds the
        // preferences used below.
        return (PreferenceFragmentCompat) page.getChildFragmentManager().getFragments().get(0);
    }

    @Test
    public void cloudBackupIsListedAndRestoresTheDataAfterSigningInAgain() throws Exception {
        DatabaseHelper db = DatabaseHelper.newInstance(settings, null);
        addUserData(db);

        PreferenceFragmentCompat backup = signInAndOpenBackup("reader@example.com");
        backup.findPreference("backup_to_cloud").performClick();
        // Waits until the summary counts one favourite, which shows the upload finished and the
        // listing was read back.
        await(() -> String.valueOf(backup.findPreference("online_backup_category").getSummary())
                .contains(settings.getString(R.string.cloud_favorites) + ": 1"));
        // Checked once, without waiting, because the notes count sits in the same summary that the
        // wait above already found filled.
        assertTrue(String.valueOf(backup.findPreference("online_backup_category").getSummary())
                .contains(settings.getString(R.string.cloud_notes) + ": 1"));

        // As on a fresh install: no data and nobody signed in.
        clearUserData(db);
        // Emptying this preferences file drops the signed-in user. Closing the page then makes the
        // next sign-in open a new one.
        settings.getSharedPreferences("firebase_auth_stand_in", 0).edit().clear().commit();
        closeBackupPage();

        // This address differs from the first only in one capital letter, and the test expects the
        // backup made under the first address to be found.
        PreferenceFragmentCompat again = signInAndOpenBackup("Reader@example.com");
        again.findPreference("restore_from_cloud").performClick();
        // The restart prompt comes once the downloaded backup is imported.
        String restart = settings.getString(R.string.restart_required);
        // The wait matches the dialog by its text, not only by its type, because a different
        // AlertDialog can be the latest before the import ends.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && shows(latestAlert().getWindow().getDecorView(), restart));
        // The database is checked before the restart button is pressed, so this proves the import
        // itself wrote the data.
        assertUserDataBack(DatabaseHelper.newInstance(settings, null));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reopen = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());

        // Android clears the task only for NEW_TASK with CLEAR_TASK (Robolectric leaves that to the
        // test): the old main screen, stopped under Settings, is finished and destroyed.
        int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Only when both flags are set does the old controller get finished and destroyed. With
        // other flags it stays stopped, as a real task would keep it.
        if ((reopen.getFlags() & clearTask) == clearTask) {
            main.get().finish();
            main.destroy();
        }
        // The restarted screen must show the restored texts on pages 3, 8 and 5, each reached
        // through the shows helper below.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, reopen).setup().get();
        shows(restarted, 3, db.getItem(2, false, false).title);
        shows(restarted, 8, "walk");
        shows(restarted, 5, "Animals");
    }

    /** Selects the tab of this page and waits until the page shows the text. */
    static void shows(MainActivity main, int pageId, String text) throws InterruptedException {
        // The page may fill in asynchronously, so the wait needs a current page, its view and the
        // text, all at once.
        main.gotoTab(pageId);
        await(() -> main.getCurrentPage() != null && main.getCurrentPage().getView() != null
                && shows(main.getCurrentPage().getView(), text));
    }

    @Test
    public void closingTheBackupPageWhileItsCloudSummaryLoadsKeepsSettingsRunning() throws Exception {
        // One favourite gives the summary something to count before the backup is made.
        DatabaseHelper.newInstance(settings, null).updateFavorite(2, true);
        PreferenceFragmentCompat backup = signInAndOpenBackup("reader@example.com");
        backup.findPreference("backup_to_cloud").performClick();
        await(() -> String.valueOf(backup.findPreference("online_backup_category").getSummary())
                .contains(settings.getString(R.string.cloud_favorites) + ": 1"));
        closeBackupPage();

        // a slow connection: the summary arrives once the page has been closed again
        Field io = FirebaseStorage.class.getDeclaredField("IO");
        io.setAccessible(true);
        CountDownLatch connection = new CountDownLatch(1);
        AtomicBoolean answered = new AtomicBoolean();
        ((Executor) io.get(null)).execute(() -> {
            try {
                connection.await();
            } catch (InterruptedException ignored) {
            }
        });
        pref(settings, R.string.prefs_key_backup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Executor) io.get(null)).execute(() -> answered.set(true));
        closeBackupPage();
        // The page is removed before the latch opens, so the summary answer arrives at a fragment
        // that is no longer attached.
        connection.countDown();
        await(answered::get);
        // the late summary meets a closed page: it is dropped, and nothing is thrown here
        shadowOf(Looper.getMainLooper()).idle();
    }

    void closeBackupPage() {
        // commitNow removes the page synchronously, so the next step already sees it gone.
        settings.getSupportFragmentManager().beginTransaction().remove(settings.getSupportFragmentManager()
                .findFragmentByTag("page_backup")).commitNow();
    }

    @Test
    public void restoringWithNoCloudBackupSaysThatNoneWasMade() throws Exception {
        // A fresh address has never uploaded anything into the cloud folder, so the restore has
        // nothing to find.
        PreferenceFragmentCompat backup = signInAndOpenBackup("new@example.com");
        backup.findPreference("restore_from_cloud").performClick();
        String none = settings.getString(R.string.backups_failed);
        // Here the page is used as a DialogFragment, and the message is looked for inside its
        // dialog's window.
        android.app.Dialog page = ((androidx.fragment.app.DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("page_backup")).getDialog();
        await(() -> shows(page.getWindow().getDecorView(), none));
    }

    @Test
    public void automaticCloudBackupUploadsWhenItsAlarmGoesOff() throws Exception {
        DatabaseHelper.newInstance(settings, null).updateFavorite(2, true);
        PreferenceFragmentCompat backup = signInAndOpenBackup("reader@example.com");
        // Switching on the automatic backup schedules an alarm. Its PendingIntent is sent directly
        // below instead of waiting for the alarm time.
        backup.findPreference("online_auto_backup").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // The upload is expected at storage/default/<uid>/apps/<package>/data.backup under the
        // temporary folder, keyed by the signed-in user's uid.
        File upload = new File(cloud.getRoot(), "storage/default/" + FirebaseAuth.getInstance().getCurrentUser().getUid()
                + "/apps/" + settings.getPackageName() + "/data.backup");
        await(upload::isFile);
    }

    /**
     * Needs the whole text of one TextView to match, compared with contentEquals, and returns at
     * the first match. Unlike AppTour's walk, it does not skip invisible views.
     */
    static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
