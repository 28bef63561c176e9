package autobackup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Schedules the automatic backups with AlarmManager: once a day, inexact, each kind under its own
 * alarm. BackupReceiver runs the backup when the alarm goes off.
 */
public final class BackupScheduler {

    static final String ACTION_OFFLINE_BACKUP = "autobackup.action.OFFLINE_BACKUP";
    static final String ACTION_ONLINE_BACKUP = "autobackup.action.ONLINE_BACKUP";

    private BackupScheduler() {
    }

    /** Backup file at the chosen path (the "backup_path" setting). */
    public static void scheduleOfflineBackup(Context context) {
        schedule(context, ACTION_OFFLINE_BACKUP);
    }

    public static void cancelOfflineBackup(Context context) {
        cancel(context, ACTION_OFFLINE_BACKUP);
    }

    /** Upload to the signed-in user's cloud backup. */
    public static void scheduleOnlineBackup(Context context) {
        schedule(context, ACTION_ONLINE_BACKUP);
    }

    public static void cancelOnlineBackup(Context context) {
        cancel(context, ACTION_ONLINE_BACKUP);
    }

    private static PendingIntent pendingIntent(Context context, String action, int flags) {
        Intent intent = new Intent(context, BackupReceiver.class).setAction(action);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, flags);
    }

    private static void schedule(Context context, String action) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, pendingIntent(context, action, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private static void cancel(Context context, String action) {
        PendingIntent intent = pendingIntent(context, action, PendingIntent.FLAG_NO_CREATE);
        if (intent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(intent);
            intent.cancel();
        }
    }
}
