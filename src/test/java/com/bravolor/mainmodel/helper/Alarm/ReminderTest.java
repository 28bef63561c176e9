/*
 * Tests word reminders end to end: the Reminders tab list and its edit dialog, the alarms
 * AlarmController schedules through AlarmManager, and the notification a fired alarm posts. start
 * waits for SplashScreenActivity to hand over its MainActivity intent. It then keeps the
 * application context, the database and the shadow AlarmManager that the tests inspect. openTab
 * closes any earlier activity before opening tab 11. reminder stores an item directly through
 * AlarmController, so tests can begin with existing reminders. nextTime is checked on its own with
 * fixed calendars.
 */
package com.bravolor.mainmodel.helper.Alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.SplashScreenActivity;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.pages.PageReminder;
import com.bravolor.model.R;
import com.dpro.widgets.WeekdaysPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** Word reminders on the Reminders tab (11) of MainActivity, their alarms and notifications. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    Context context;
    Intent launch;
    MainActivity main;
    ActivityController<MainActivity> controller;
    DatabaseHelper db;
    ShadowAlarmManager alarms;

    /** Lets the splash copy the dictionary. */
    @Before
    public void start() throws Exception {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Polls up to 200 times, advancing the looper clock 50 ms each time, until the splash has
        // requested its next activity.
        for (int i = 0; i < 200 && shadowOf(splash.get()).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        launch = shadowOf(splash.get()).getNextStartedActivity();
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.newInstance(context, null);
        // The shadow records every scheduled alarm and lets a test fire one.
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Closes MainActivity: its tabs are singletons, which a later start with other tabs must not find attached. */
    @After
    public void closeTab() {
        // There is nothing to close when no tab was opened. Resetting controller lets openTab call
        // this first without closing twice.
        if (controller == null) return;
        main.finish();
        controller.pause().stop().destroy();
        controller = null;
    }

    /** Starts MainActivity on the Reminders tab. */
    void openTab() {
        closeTab();
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        main = controller.get();
        // Switching tabs posts work, so the looper is idled before the page is looked up.
        main.gotoTab(11);
        shadowOf(Looper.getMainLooper()).idle();
    }

    View page() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof PageReminder) return f.getView();
        throw new AssertionError("no Reminders page");
    }

    RecyclerView list() {
        RecyclerView list = page().findViewById(R.id.recycler_view);
        // Measuring and laying out the list makes the RecyclerView create its rows.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    View dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is found by its fragment tag after idling, so a dialog opened by a click has
        // been attached.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alarm_dialog");
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** Fills in the open dialog and saves it. */
    void save(View dialog, String title, int hour, int minute, List<Integer> days, int source) {
        ((TextView) dialog.findViewById(R.id.title)).setText(title);
        TimePicker time = dialog.findViewById(R.id.timepicker);
        time.setHour(hour);
        time.setMinute(minute);
        WeekdaysPicker picker = dialog.findViewById(R.id.weekdays_picker);
        // Each day view's tag is compared with the wanted days, and a day is clicked only when its
        // selected state differs. The picker thus ends on the wanted days whatever it started
        // with.
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (picker.getSelectedDays().contains(picker.getChildAt(i).getTag()) != days.contains(picker.getChildAt(i).getTag()))
                picker.getChildAt(i).performClick();
        }
        Spinner sources = dialog.findViewById(R.id.source_compat_spinner);
        // Spinner items are string resource ids, compared with source to pick the matching
        // position.
        for (int i = 0; i < sources.getCount(); i++)
            if (sources.getItemAtPosition(i).equals(source)) sources.setSelection(i);
        // Idling lets the spinner's selection listener run before save is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A reminder on Mondays at 8:00 with a favourite as its word, stored and set as the dialog does. */
    AlarmItem reminder(String title) {
        AlarmController controller = new AlarmController(context);
        AlarmItem item = new AlarmItem(controller.getNextId(), title);
        item.enabled = true;
        item.hour = 8;
        item.selectedDays = Arrays.asList(Calendar.MONDAY);
        item.sourceSet = new AlarmItem.SourceSet(new AlarmSource.AlarmFavoriteSet());
        // Stores the item and sets its alarm the way the dialog does, so the tab shows it as
        // enabled.
        controller.addAlarmItem(item);
        return item;
    }

    @Test
    public void aReminderAddedWithTheFloatingButtonIsListedAndSetForItsNextDay() {
        // Entry 3 is made a favourite so the favourite source has a word.
        db.updateFavorite(3, true);
        openTab();
        main.findViewById(R.id.fab).performClick();
        save(dialog(), "Morning words", 7, 45, Arrays.asList(Calendar.TUESDAY, Calendar.SATURDAY), R.string.flashcard_set_favorite);

        View row = list().getChildAt(0);
        assertEquals("Morning words", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The list row shows the time in 12-hour form with a lower-case "am".
        assertEquals("7:45 am", ((TextView) row.findViewById(R.id.time)).getText().toString());
        assertTrue(((SwitchCompat) row.findViewById(R.id.SwitchCompat)).isChecked());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // The first alarm falls at 7:45 on a Tuesday or Saturday, less than a week ahead.
        assertTrue(Arrays.asList(Calendar.TUESDAY, Calendar.SATURDAY).contains(at.get(Calendar.DAY_OF_WEEK)));
        assertTrue(at.getTimeInMillis() - System.currentTimeMillis() < 7 * 24 * 3600 * 1000L);
        assertEquals(AlarmSource.SourceType.Favorite, new AlarmController(context).getAlarmItems().get(0).sourceSet.source());
    }

    @Test
    public void tappingAReminderEditsIt() {
        AlarmItem item = reminder("Old");
        openTab();
        list().getChildAt(0).performClick();
        View dialog = dialog();
        assertEquals("Old", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // Changes the reminder to Sunday at 21:05 with the random source.
        save(dialog, "New", 21, 5, Arrays.asList(Calendar.SUNDAY), R.string.flashcard_set_random);

        assertEquals("New", ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());
        AlarmItem stored = new AlarmController(context).getAlarmItem(item.id);
        assertEquals(21, stored.hour);
        assertEquals(Arrays.asList(Calendar.SUNDAY), stored.selectedDays);
        assertEquals(AlarmSource.SourceType.Random, stored.sourceSet.source());
        // Only one alarm remains, so the edit replaced the old one rather than adding another.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void itsSwitchTurnsAReminderOffAndCancelsItsAlarm() {
        AlarmItem item = reminder("Words");
        openTab();
        assertTrue(AlarmController.hasAlarm(context, item.id));
        // The switch both disables the stored item and cancels its alarm.
        list().getChildAt(0).findViewById(R.id.SwitchCompat).performClick();

        assertFalse(new AlarmController(context).getAlarmItem(item.id).enabled);
        assertFalse(AlarmController.hasAlarm(context, item.id));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(((SwitchCompat) list().getChildAt(0).findViewById(R.id.SwitchCompat)).isChecked());
    }

    @Test
    public void clearAllRemovesEveryReminderAndItsAlarm() {
        reminder("One");
        reminder("Two");
        openTab();
        shadowOf(main).clickMenuItem(R.id.clear_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, list().getChildCount());
        assertEquals(View.VISIBLE, page().findViewById(R.id.result_layout).getVisibility());
        assertTrue(new AlarmController(context).getAlarmItems().isEmpty());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void disableAllAndEnableAllTurnEveryReminderOffAndOn() {
        reminder("One");
        reminder("Two");
        openTab();
        // disable_all is confirmed through a prompt, while enable_all acts at once; afterwards
        // both reminders are scheduled again.
        shadowOf(main).clickMenuItem(R.id.disable_all);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((SwitchCompat) list().getChildAt(1).findViewById(R.id.SwitchCompat)).isChecked());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        shadowOf(main).clickMenuItem(R.id.enable_all);
        assertTrue(((SwitchCompat) list().getChildAt(1).findViewById(R.id.SwitchCompat)).isChecked());
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void theSettingsItemOpensTheAppsNotificationSettings() {
        openTab();
        shadowOf(main).clickMenuItem(R.id.settings);
        shadowOf(Looper.getMainLooper()).idle();
        // The settings item starts the system screen for this app's notification settings.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void theAlarmPostsAWordOfItsSourceThatOpensTheAppAndIsSetAgain() {
        // Entry 5 is the only favourite set here, so the posted word is expected to be its title.
        db.updateFavorite(5, true);
        AlarmItem item = reminder("Evening");
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // Firing the alarm runs its receiver; idling lets the notification be posted.
        alarms.fireAlarm(first);
        shadowOf(Looper.getMainLooper()).idle();

        // The notification id is the reminder's id.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(item.id);
        assertEquals(db.getItem(5, false, false).title, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens MainActivity on entry 5.
        assertEquals(5, open.getIntExtra(MainActivity.EXTRA_ITEM_ID, 0));
        // A week later, give or take a change of daylight saving time.
        assertEquals(7, Math.round((alarms.peekNextScheduledAlarm().getTriggerAtMs() - first.getTriggerAtMs()) / (24 * 3600 * 1000.0)));
    }

    @Test
    public void theNextTimeIsOnTheNextChosenWeekdayAfterNow() {
        AlarmItem item = new AlarmItem(1, "t");
        item.hour = 10;
        item.selectedDays = Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY);
        Calendar wednesday = new GregorianCalendar(2024, Calendar.DECEMBER, 25, 9, 0);
        // A Wednesday at 9:00 with Monday and Friday chosen at 10:00 gives that week's Friday at
        // 10:00.
        assertEquals(new GregorianCalendar(2024, Calendar.DECEMBER, 27, 10, 0).getTimeInMillis(), AlarmController.nextTime(item, wednesday));
        Calendar friday = new GregorianCalendar(2024, Calendar.DECEMBER, 27, 10, 0);
        // At exactly Friday 10:00 that moment does not count, so the result is the following
        // Monday at 10:00.
        assertEquals(new GregorianCalendar(2024, Calendar.DECEMBER, 30, 10, 0).getTimeInMillis(), AlarmController.nextTime(item, friday));
        item.selectedDays = Arrays.asList(Calendar.WEDNESDAY);
        // When the current weekday is chosen and the hour is still ahead, the alarm falls later
        // the same day.
        assertEquals(new GregorianCalendar(2024, Calendar.DECEMBER, 25, 10, 0).getTimeInMillis(), AlarmController.nextTime(item, wednesday));
        item.selectedDays = Arrays.<Integer>asList();
        // With no weekday chosen, nextTime returns -1.
        assertEquals(-1, AlarmController.nextTime(item, wednesday));
    }

    @Test
    public void theSourceSectionFollowsTheChosenSourceWhenAPageIsHidden() {
        // Page 3 is hidden before the tab opens, and the asserts expect spinner position 1 then to
        // hold the bookmark source.
        Configuration.setPageVisibility(context, 3, false);
        openTab();
        main.findViewById(R.id.fab).performClick();
        View dialog = dialog();
        Spinner sources = dialog.findViewById(R.id.source_compat_spinner);
        sources.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.string.flashcard_set_bookmark, sources.getSelectedItem());
        // Choosing the bookmark source shows its section in the dialog.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bookmark_source_layout).getVisibility());
    }

    @Test
    public void aReminderWhoseAlarmWasLostShowsOffUntilARebootSetsItAgain() {
        AlarmItem item = reminder("Lost");
        // What a reboot does to the alarms.
        Intent operation = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_REMINDER);
        // FLAG_NO_CREATE fetches the existing PendingIntent for this id, receiver and action, and
        // cancelling it makes the alarm look lost.
        PendingIntent.getBroadcast(context, item.id, operation, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE).cancel();
        openTab();
        // With no alarm behind it, the enabled reminder is shown switched off.
        assertFalse(((SwitchCompat) list().getChildAt(0).findViewById(R.id.SwitchCompat)).isChecked());

        // The boot broadcast is limited to this package; afterwards the reminder's alarm is set
        // again.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AlarmController.hasAlarm(context, item.id));
    }
}
