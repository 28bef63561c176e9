package app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteException
import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.content.ContextCompat
import app.ui.setViewVisibilityFlag
import com.bravolor.mainmodel.MainActivity
import com.bravolor.mainmodel.helper.Configuration
import com.bravolor.mainmodel.helper.DatabaseHelper
import com.bravolor.mainmodel.helper.DictItem
import com.bravolor.mainmodel.helper.Helper
import com.bravolor.mainmodel.helper.Prefs
import com.bravolor.mainmodel.widget.WordOfDayWidget
import com.bravolor.mainmodel.widget.WordOfDayWidgetConfigureActivity
import com.bravolor.model.R
import ja.lingo.readers.dsl.DslConverter
import java.nio.charset.StandardCharsets
import java.util.TimeZone

/**
 * Draws the word-of-the-day widgets: the entry of the day from the dictionary (the same one all
 * day, another one the next day) or the entry the user moved on to that day, in the look chosen in
 * WordOfDayWidgetConfigureActivity, with the intents of its buttons.
 */
object WidgetUpdater {
    private const val TAG = "WordOfDayWidget"

    const val ACTION_RELOAD = "com.bravolor.mainmodel.widget.WordOfDayWidget.action.RELOAD"
    const val ACTION_CHANGE_FAVORITE = "com.bravolor.mainmodel.widget.WordOfDayWidget.action.CHANGE_FAVORITE"
    const val ACTION_SPEAKER = "com.bravolor.mainmodel.widget.WordOfDayWidget.action.SPEAKER"
    const val EXTRA_ITEM_ID = "EXTRA_ITEM_ID"

    private const val KEY_ITEM_ID = "widget_item_id"
    private const val KEY_DAY = "widget_day"

    /** Spreads consecutive days over the dictionary instead of walking it in order. */
    private const val DAY_STEP = 7919

    val PENDING_INTENT_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

    /** The wall clock the day is read from. */
    var clock: () -> Long = { System.currentTimeMillis() }

    fun logDebug(context: Context, message: String) {
        Log.d(TAG, context.packageName + ": " + message)
    }

    fun updateAllAppWidgets(context: Context, manager: AppWidgetManager) {
        val ids = manager.getAppWidgetIds(ComponentName(context, WordOfDayWidget::class.java))
        // Alarms do not outlive a reboot, which also ends up here.
        if (ids.isNotEmpty()) WidgetAlarmScheduler.scheduleAlarms(context)
        ids.forEach { updateAppWidget(context, manager, it) }
    }

    fun updateAppWidget(context: Context, manager: AppWidgetManager, widgetId: Int, action: WidgetAction? = null) {
        val today = today()
        val item = try {
            val db = DatabaseHelper.newInstance(context, null)
            // The entry shown stays for the day it was picked on.
            var itemId = if (WidgetPreferences.getWidgetPref(context, widgetId, KEY_DAY, -1) == today)
                WidgetPreferences.getWidgetPref(context, widgetId, KEY_ITEM_ID, 0) else 0
            when (action) {
                is WidgetAction.ItemAction -> db.updateFavorite(action.itemId, false)
                WidgetAction.Next -> itemId = db.getItemsIdRandom(2, 2, null).firstOrNull { it != itemId } ?: itemId
                null -> {}
            }
            (if (itemId > 0) db.getItem(itemId) else null) ?: entryOfDay(db, today)
        } catch (e: SQLiteException) {
            // No dictionary yet: the app copies it on its first start.
            logDebug(context, "no entry: " + e.message)
            null
        }
        if (item != null) {
            WidgetPreferences.putWidgetPref(context, widgetId, KEY_ITEM_ID, item.id)
            WidgetPreferences.putWidgetPref(context, widgetId, KEY_DAY, today)
        }
        manager.updateAppWidget(widgetId, buildViews(context, widgetId, item))
    }

    /** Days since 1970 in the device's time zone, so the entry changes at local midnight. */
    private fun today(): Int {
        val now = clock()
        return ((now + TimeZone.getDefault().getOffset(now)) / DateUtils.DAY_IN_MILLIS).toInt()
    }

    /** Ids run from 1 to the number of entries; one missing from the dictionary is skipped. */
    private fun entryOfDay(db: DatabaseHelper, day: Int): DictItem? {
        val count = db.getItemsCount()
        if (count <= 0) return null
        val step = if (DAY_STEP % count == 0) 1 else DAY_STEP
        val first = (day.toLong() * step).mod(count.toLong()).toInt()
        for (i in 0 until count) {
            val item = db.getItem((first + i) % count + 1)
            if (item != null) return item
        }
        return null
    }

    private fun buildViews(context: Context, widgetId: Int, item: DictItem?): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.word_of_day_widget)
        // Types 1 and 3 show the word alone, 2 and 4 also its meaning; 3 and 4 have light text for
        // dark backgrounds.
        val type = WidgetPreferences.getWidgetPref(context, widgetId, "widget_type", 2)
        val textColor = ContextCompat.getColor(context, if (type >= 3) R.color.widget_text_light else R.color.widget_text_dark)
        listOf(R.id.widget_app_name, R.id.widget_title, R.id.widget_description).forEach { views.setTextColor(it, textColor) }
        views.setViewVisibilityFlag(R.id.widget_app_name, WidgetPreferences.getWidgetPref(context, widgetId, "widget_show_app_name", true))

        val color = WidgetPreferences.getWidgetPref(context, widgetId, "widget_color", WordOfDayWidgetConfigureActivity.getDefaultColorValue())
        if (WidgetPreferences.getWidgetPref(context, widgetId, "widget_color_type", 2) == 1) {
            views.setInt(R.id.widget_root, "setBackgroundColor", color)
        } else {
            views.setInt(R.id.widget_root, "setBackgroundResource", color)
        }

        views.setOnClickPendingIntent(R.id.widget_next, broadcast(context, widgetId, ACTION_RELOAD, Intent()))
        if (item == null) {
            views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_no_entry))
            views.setViewVisibility(R.id.widget_description, View.GONE)
            views.setViewVisibility(R.id.widget_favorite, View.GONE)
            views.setViewVisibility(R.id.widget_speaker, View.GONE)
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, widgetId, it, PENDING_INTENT_FLAGS))
            }
            return views
        }

        views.setTextViewText(R.id.widget_title, item.title)
        views.setTextViewText(R.id.widget_description, description(context, item))
        views.setViewVisibilityFlag(R.id.widget_description, type % 2 == 0)
        views.setViewVisibility(R.id.widget_favorite, View.VISIBLE)
        views.setImageViewResource(R.id.widget_favorite, if (item.favorite == 1) R.drawable.ic_single_liked else R.drawable.ic_single_not_liked)
        views.setOnClickPendingIntent(R.id.widget_favorite, broadcast(context, widgetId, ACTION_CHANGE_FAVORITE,
                Intent().putExtra(EXTRA_ITEM_ID, item.id)))
        views.setViewVisibilityFlag(R.id.widget_speaker, Configuration.isTtsSupport(context))
        val locale = context.getString(if (item.lang == 0) R.string.tts_first_lang else R.string.tts_second_lang)
        views.setOnClickPendingIntent(R.id.widget_speaker, broadcast(context, widgetId, ACTION_SPEAKER,
                Intent().putExtra("EXTRA_TEXT", item.title).putExtra("EXTRA_LOCALE", locale)))

        val open = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ITEM_ID, item.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        views.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(context, widgetId, open, PENDING_INTENT_FLAGS))
        return views
    }

    /** A broadcast to this widget's provider; the widget id as request code keeps each instance's own extras. */
    private fun broadcast(context: Context, widgetId: Int, action: String, extras: Intent): PendingIntent {
        val intent = Intent(context, WordOfDayWidget::class.java).setAction(action).putExtras(extras)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        return PendingIntent.getBroadcast(context, widgetId, intent, PENDING_INTENT_FLAGS)
    }

    /** The meaning as plain text on one line: the body unpacked when the store keeps it compressed, then converted from DSL. */
    private fun description(context: Context, item: DictItem): String {
        val body = item.body ?: return ""
        val text = try {
            // Only bodies from the shipped data are compressed; edited and added ones are plain.
            if (Prefs.isCompressorSupported(context) && !item.isEdited && !item.isAdded) Helper.decompress(body)
            else String(body, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            logDebug(context, "body of ${item.id}: " + e.message)
            ""
        }
        if (text.isBlank()) return ""
        val html = DslConverter(context).convertBody(item.title, text)
        return Helper.fromHtml(html).toString().replace(Regex("[\\s\\u00a0]+"), " ").trim()
    }
}
