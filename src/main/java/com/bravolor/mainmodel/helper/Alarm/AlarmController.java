package com.bravolor.mainmodel.helper.Alarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Keeps the reminders (as JSON in their own preferences) and keeps the system alarms in step with
 * them: every enabled reminder has one alarm, set for its next time on one of its weekdays, which
 * AlarmReceiver gets; a disabled or removed reminder has none.
 */
public class AlarmController {
    static final String PREFERENCES = "alarm_reminders";
    static final String KEY_ITEMS = "alarm_items";
    static final int REQUEST_NOTIFICATION_PERMISSION = 1211;

    private final Context context;
    private final Gson gson = new Gson();

    public AlarmController(Context context) {
        this.context = context;
    }

    public List<AlarmItem> getAlarmItems() {
        String json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_ITEMS, null);
        List<AlarmItem> items = json == null ? null : gson.<List<AlarmItem>>fromJson(json, new TypeToken<List<AlarmItem>>() {}.getType());
        return items == null ? new ArrayList<AlarmItem>() : items;
    }

    public AlarmItem getAlarmItem(int id) {
        for (AlarmItem item : getAlarmItems()) {
            if (item.id == id) return item;
        }
        return null;
    }

    /** One more than the highest id in use, so ids stay unique and above 0. */
    public int getNextId() {
        int max = 0;
        for (AlarmItem item : getAlarmItems()) max = Math.max(max, item.id);
        return max + 1;
    }

    public void addAlarmItem(AlarmItem item) {
        List<AlarmItem> items = getAlarmItems();
        items.add(item);
        save(items);
        schedule(item);
        if (item.enabled) askNotificationPermission();
    }

    /** Replaces the stored reminder with the same id and sets its alarm anew. */
    public void updateAlarmItem(AlarmItem item) {
        List<AlarmItem> items = getAlarmItems();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id == item.id) items.set(i, item);
        }
        save(items);
        schedule(item);
    }

    public void removeAlarmItem(int id) {
        List<AlarmItem> items = getAlarmItems();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).id == id) items.remove(i);
        }
        save(items);
        cancel(id);
    }

    public void enableAlarmItem(AlarmItem item, boolean enabled) {
        item.enabled = enabled;
        updateAlarmItem(item);
        if (enabled) askNotificationPermission();
    }

    public void enableAll() {
        setAllEnabled(true);
        askNotificationPermission();
    }

    public void disableAll() {
        setAllEnabled(false);
    }

    private void setAllEnabled(boolean enabled) {
        List<AlarmItem> items = getAlarmItems();
        for (AlarmItem item : items) item.enabled = enabled;
        save(items);
        for (AlarmItem item : items) schedule(item);
    }

    public void clearAll() {
        for (AlarmItem item : getAlarmItems()) cancel(item.id);
        save(new ArrayList<AlarmItem>());
    }

    /** Sets the alarms of all enabled reminders again (after a reboot or a clock change). */
    void scheduleAll() {
        for (AlarmItem item : getAlarmItems()) schedule(item);
    }

    /** Whether the reminder with this id has its alarm set. */
    public static boolean hasAlarm(Context context, int id) {
        return pendingIntent(context, id, PendingIntent.FLAG_NO_CREATE, 0) != null;
    }

    /**
     * The first time after now at the reminder's hour and minute on one of its weekdays, or -1
     * when it has no weekday.
     */
    static long nextTime(AlarmItem item, Calendar now) {
        for (int day = 0; day <= 7; day++) {
            Calendar time = (Calendar) now.clone();
            time.add(Calendar.DAY_OF_YEAR, day);
            time.set(Calendar.HOUR_OF_DAY, item.hour);
            time.set(Calendar.MINUTE, item.minute);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            if (time.after(now) && item.selectedDays != null && item.selectedDays.contains(time.get(Calendar.DAY_OF_WEEK)))
                return time.getTimeInMillis();
        }
        return -1;
    }

    /** Sets the alarm of an enabled reminder for its next time; a disabled one loses its alarm. */
    void schedule(AlarmItem item) {
        schedule(item, Calendar.getInstance());
    }

    /** The same, with the next time counted from the given moment. */
    void schedule(AlarmItem item, Calendar from) {
        long time = item.enabled ? nextTime(item, from) : -1;
        if (time < 0) {
            cancel(item.id);
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = pendingIntent(context, item.id, PendingIntent.FLAG_UPDATE_CURRENT, time);
        // Exact where the user allows it (Android 12+ asks), else as close as the system likes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, operation);
        }
    }

    private void cancel(int id) {
        PendingIntent operation = pendingIntent(context, id, PendingIntent.FLAG_NO_CREATE, 0);
        if (operation == null) return;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
        operation.cancel();
    }

    /** From Android 13 a reminder can only show once the user lets the app post notifications. */
    private void askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context instanceof Activity
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    private void save(List<AlarmItem> items) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_ITEMS, gson.toJson(items)).apply();
    }

    /** The broadcast of a reminder's alarm; the reminder's id tells one from another, the time is only carried along. */
    private static PendingIntent pendingIntent(Context context, int id, int flags, long time) {
        Intent intent = new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_REMINDER)
                .putExtra(AlarmReceiver.EXTRA_ALARM_ID, id).putExtra(AlarmReceiver.EXTRA_TIME, time);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, id, intent, flags);
    }
}
