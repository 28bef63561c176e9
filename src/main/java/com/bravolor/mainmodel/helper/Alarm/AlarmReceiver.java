package com.bravolor.mainmodel.helper.Alarm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.Prefs;
import com.bravolor.model.R;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import ja.lingo.readers.dsl.DslConverter;

/**
 * Gets the alarms AlarmController sets: at a reminder's time it shows a word from the reminder's
 * source as a notification that opens the word in MainActivity, then sets the reminder's next
 * time. After a reboot or a clock change it sets all reminders' alarms again.
 */
public class AlarmReceiver extends BroadcastReceiver {
    static final String ACTION_REMINDER = "com.bravolor.mainmodel.action.REMINDER";
    static final String EXTRA_ALARM_ID = "alarm_id";
    static final String EXTRA_TIME = "alarm_time";
    public static final String CHANNEL_ID = "reminders";
    private static final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmController controller = new AlarmController(context);
        if (!ACTION_REMINDER.equals(intent.getAction())) {
            controller.scheduleAll();
            return;
        }
        AlarmItem item = controller.getAlarmItem(intent.getIntExtra(EXTRA_ALARM_ID, 0));
        if (item == null || !item.enabled) return;

        DictItem word = null;
        try {
            DatabaseHelper databaseHelper = DatabaseHelper.newInstance(context, null);
            AlarmSource source = item.sourceSet == null ? null : item.sourceSet.get();
            int itemId = source == null ? 0 : source.pickItemId(databaseHelper);
            if (itemId > 0) word = databaseHelper.getItem(itemId, false, false);
        } catch (SQLiteException e) {
            Log.w(TAG, "no word for reminder " + item.id + ": " + e.getMessage());
        }
        if (word != null) notify(context, item, word);

        // The next time counts from the time this alarm was set for, should it come early.
        Calendar from = Calendar.getInstance();
        long setFor = intent.getLongExtra(EXTRA_TIME, 0);
        if (setFor > from.getTimeInMillis()) from.setTimeInMillis(setFor);
        controller.schedule(item, from);
    }

    private static void notify(Context context, AlarmItem item, DictItem word) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminder_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, MainActivity.class).putExtra(MainActivity.EXTRA_ITEM_ID, word.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        String text = description(context, word);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(word.title)
                .setContentText(text)
                .setSubText(item.title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(PendingIntent.getActivity(context, item.id, open, flags))
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(context).notify(item.id, builder.build());
        } catch (SecurityException e) {
            // Android 13+ without the notification permission.
            Log.w(TAG, "reminder " + item.id + " not shown: " + e.getMessage());
        }
    }

    /** The meaning as plain text on one line: unpacked when the store keeps it compressed, then converted from DSL. */
    static String description(Context context, DictItem word) {
        if (word.body == null) return "";
        String text;
        try {
            // Only bodies from the shipped data are compressed; edited and added ones are plain.
            text = Prefs.isCompressorSupported(context) && !word.isEdited && !word.isAdded
                    ? Helper.decompress(word.body) : new String(word.body, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.w(TAG, "body of " + word.id + ": " + e.getMessage());
            return "";
        }
        String html = new DslConverter(context).convertBody(word.title, text);
        return Helper.fromHtml(html).toString().replaceAll("[\\s\\u00a0]+", " ").trim();
    }
}
