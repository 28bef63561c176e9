package app.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.bravolor.mainmodel.widget.WordOfDayWidget
import java.util.Calendar

/**
 * The daily alarm that sends the widgets their UPDATE action after midnight, when the entry of
 * the day changes. It is set while at least one widget is placed.
 */
object WidgetAlarmScheduler {
    const val ACTION_UPDATE = "com.bravolor.mainmodel.widget.WordOfDayWidget.action.UPDATE"

    /** Setting it again replaces the alarm, so calling this for each widget or after a reboot is safe. */
    fun scheduleAlarms(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Inexact and not waking the device: a late alarm still finds the new day, as any redraw does.
        alarmManager.setInexactRepeating(AlarmManager.RTC, nextMidnight(), AlarmManager.INTERVAL_DAY, updateIntent(context))
    }

    fun cancelAlarms(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(updateIntent(context))
    }

    private fun updateIntent(context: Context): PendingIntent {
        val intent = Intent(context, WordOfDayWidget::class.java).setAction(ACTION_UPDATE)
        return PendingIntent.getBroadcast(context, 0, intent, WidgetUpdater.PENDING_INTENT_FLAGS)
    }

    private fun nextMidnight(): Long {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
}
