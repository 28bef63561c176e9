/*
 * Places WordOfDayWidget on Robolectric's widget host, configures it, clicks its views and fires
 * its daily alarm to check which entry it shows and what it stores. setUp runs the splash through
 * StartTest.launch so the dictionary is copied, then points WidgetUpdater's clock at the field
 * now, so a test moves to the next day by adding DAY; tearDown puts the system clock back because
 * the INSTANCE outlives the test. The helpers read the widget's rendered views, and shownId maps
 * the shown title back to a database id by title lookup. Alarms, boot and removal are driven by
 * broadcasts, and the speaker path is followed into SpeechService with a shadowed text-to-speech
 * engine.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.services.SpeechService;
import com.bravolor.mainmodel.widget.WordOfDayWidget;
import com.bravolor.mainmodel.widget.WordOfDayWidgetConfigureActivity;
import com.bravolor.model.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.Set;

import app.widget.WidgetUpdater;

/** The word-of-the-day widget on Robolectric's widget host, after the app has copied its dictionary. */
@RunWith(RobolectricTestRunner.class)
public class WordOfDayWidgetTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Context context;
    private ShadowAppWidgetManager widgets;
    private ShadowAlarmManager alarms;
    /**
     * Fixed instant the injected clock returns; tests move it forward only by whole days.
     */
    private long now = 1700000000000L;

    @Before
    public void setUp() throws Exception {
        // The returned intent is not needed, only the database copy the splash makes.
        StartTest.launch(new Intent());
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The lambda reads the field on every call, so a later change to now is seen by the next
        // update.
        WidgetUpdater.INSTANCE.setClock(() -> now);
    }

    @After
    public void tearDown() {
        WidgetUpdater.INSTANCE.setClock(System::currentTimeMillis);
    }

    private int place() {
        // Returns the new widget id; the tests read a title right after placement, so the widget
        // already has content by then.
        return widgets.createWidget(WordOfDayWidget.class, R.layout.word_of_day_widget);
    }

    private <T extends View> T view(int widgetId, int viewId) {
        // Looks the view up in what the host rendered for the widget, so it reflects the latest
        // update.
        return widgets.getViewFor(widgetId).findViewById(viewId);
    }

    private String title(int widgetId) {
        return ((TextView) view(widgetId, R.id.widget_title)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int shownId(int widgetId) {
        // Finds the entry by its title, so this id is right only when the shown title belongs to a
        // single entry.
        return DatabaseHelper.newInstance(context, null).getItem(title(widgetId), false, false).id;
    }

    private Activity configure(int widgetId) {
        // Passes the widget id the way a host would when it opens the configuration screen.
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(WordOfDayWidgetConfigureActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void configuringAPlacedWidgetSavesItsLookAndShowsAnEntry() {
        int id = place();
        Activity activity = configure(id);
        // The button reads "create" for a widget that has not been configured yet and "save" once
        // it has.
        assertEquals(context.getString(R.string.create), ((TextView) activity.findViewById(R.id.save_button)).getText().toString());
        click(activity.findViewById(R.id.radio_type_4));
        // Picks the fourth child (index 3) of the scroll_items list.
        click(((LinearLayout) activity.findViewById(R.id.scroll_items)).getChildAt(3));
        // The app-name box starts checked, so this one click unchecks it, which hides the app name
        // and leaves the box unchecked on reopen.
        click(activity.findViewById(R.id.show_app_name_check_box));
        click(activity.findViewById(R.id.save_button));

        // The result carries RESULT_OK and the widget id back to the host.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(shownId(id) > 0);
        TextView description = view(id, R.id.widget_description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertFalse(description.getText().toString().isEmpty());
        assertEquals(Color.WHITE, description.getCurrentTextColor());
        // The white text and this background colour are the look expected from the choices made
        // above.
        assertEquals(0xFF37474F, ((ColorDrawable) view(id, R.id.widget_root).getBackground()).getColor());
        assertEquals(View.GONE, view(id, R.id.widget_app_name).getVisibility());

        Activity again = configure(id);
        assertEquals(context.getString(R.string.save), ((TextView) again.findViewById(R.id.save_button)).getText().toString());
        assertTrue(((CompoundButton) again.findViewById(R.id.radio_type_4)).isChecked());
        assertFalse(((CompoundButton) again.findViewById(R.id.show_app_name_check_box)).isChecked());
    }

    private void fireDailyAlarm() {
        // Fires the next scheduled alarm, the daily one, and runs what its broadcast posts.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nextMovesToAnotherEntryThatStaysForTheDay() {
        int id = place();
        String first = title(id);
        click(view(id, R.id.widget_next));
        String next = title(id);
        assertNotEquals(first, next);

        // The clock has not moved, so the daily update keeps the entry picked by next instead of
        // going back to the day's entry.
        fireDailyAlarm();
        assertEquals(next, title(id));
    }

    @Test
    public void favouriteMarksTheEntryInTheDatabaseAndTakesTheMarkAwayAgain() {
        int id = place();
        int itemId = shownId(id);
        DatabaseHelper db = DatabaseHelper.newInstance(context, null);
        click(view(id, R.id.widget_favorite));
        assertEquals(1, db.getItem(itemId).favorite);
        ImageView favorite = view(id, R.id.widget_favorite);
        // The icon is checked by the resource it was created from, since the drawable itself
        // cannot be compared.
        assertEquals(R.drawable.ic_single_liked, shadowOf(favorite.getDrawable()).getCreatedFromResId());

        click(view(id, R.id.widget_favorite));
        assertEquals(0, db.getItem(itemId).favorite);
        // Unmarking changes the flag but not the shown entry.
        assertEquals(itemId, shownId(id));
    }

    @Test
    public void theEntryOfTheDayStaysAllDayAndChangesTheNextDay() {
        int first = place();
        String today = title(first);
        int second = place();
        // A second widget placed the same day shows the same entry as the first.
        assertEquals(today, title(second));
        fireDailyAlarm();
        assertEquals(today, title(first));

        // Moving the clock one day on makes the next daily update choose a new entry, which both
        // widgets still share.
        now += DAY;
        fireDailyAlarm();
        assertNotEquals(today, title(first));
        assertEquals(title(first), title(second));
    }

    @Test
    public void aRemovedWidgetsSettingsGoAndTheDailyAlarmGoesWithTheLast() {
        int first = place();
        int second = place();
        // Two widgets share a single repeating alarm with a one-day interval.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());

        remove(second);
        Set<String> keys = context.getSharedPreferences("word_of_day_widget", Context.MODE_PRIVATE).getAll().keySet();
        // Settings are stored in "word_of_day_widget" under keys that start with the widget id and
        // a colon, so removal has to take away only that id's keys.
        assertTrue(keys.stream().anyMatch(key -> key.startsWith(first + ":")));
        assertFalse(keys.stream().anyMatch(key -> key.startsWith(second + ":")));
        assertEquals(1, alarms.getScheduledAlarms().size());
        remove(first);
        // The test sends the disabled broadcast itself after removing the last widget; the alarm
        // has to be gone only after that.
        context.sendBroadcast(provider(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private Intent provider(String action) {
        // The explicit component makes the broadcast reach only the widget provider.
        return new Intent(action).setComponent(new ComponentName(context, WordOfDayWidget.class));
    }

    private void remove(int widgetId) {
        context.sendBroadcast(provider(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTapOpensTheEntryInMainActivity() {
        int id = place();
        click(view(id, R.id.widget_root));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The tap has to start MainActivity with the id of the entry shown, passed in
        // EXTRA_ITEM_ID.
        assertEquals(shownId(id), opened.getIntExtra(MainActivity.EXTRA_ITEM_ID, 0));
    }

    @Test
    public void afterARebootTheWidgetShowsTheNewDayAndItsAlarmIsSetAgain() {
        int id = place();
        String before = title(id);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the alarm and moving one day on sets up the state after a reboot: no alarm
        // and a new day.
        alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
        now += DAY;

        // The boot broadcast has to both refresh the widget to the new day's entry and schedule
        // the alarm once more.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(before, title(id));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    private ShadowTextToSpeech speakShownEntry(int id) {
        click(view(id, R.id.widget_speaker));
        Intent speak = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SpeechService.class.getName(), speak.getComponent().getClassName());
        // The started service is built by hand from the intent and run with start id 1, since
        // Robolectric does not run it on its own.
        Robolectric.buildService(SpeechService.class, speak).create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not call its init listener itself, so the test reports a
        // successful init.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return tts;
    }

    @Test
    public void theSpeakerSpeaksTheEntry() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY);
        int id = place();
        // With the US and Germany locales available, the text spoken is the widget's title.
        assertEquals(title(id), speakShownEntry(id).getLastSpokenText());
    }

    @Test
    public void aLanguageTheEngineLacksIsToldOnceAndNothingIsSpoken() {
        int id = place();
        ShadowTextToSpeech tts = speakShownEntry(id);
        // No locale is registered as available here, so nothing is spoken and exactly one toast is
        // shown.
        assertNull(tts.getLastSpokenText());
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
