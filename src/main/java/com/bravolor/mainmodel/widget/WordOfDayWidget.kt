/*
 * Routes home-screen widget events to the shared widget helpers and to the speech service.
 * Enabling the first instance schedules alarms and redraws every instance; disabling the last one
 * cancels those alarms. onReceive lets the base class dispatch the standard widget broadcasts,
 * then handles the custom actions. These refresh every instance, advance one to its next entry,
 * act on a single item, redraw after boot or forward text and locale to SpeechService. Deleting
 * instances clears their stored preferences.
 */
package com.bravolor.mainmodel.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.content.ContextCompat
import com.bravolor.mainmodel.services.SpeechService
import app.widget.WidgetAction
import app.widget.WidgetAlarmScheduler
import app.widget.WidgetPreferences
import app.widget.WidgetUpdater

/**
 * Implementation of App Widget functionality.
 */
class WordOfDayWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {


        // All instance ids are fetched here only to log them beside the ids the system asked to
        // update.
        val thisWidget = ComponentName(context.packageName, WordOfDayWidget::class.java.name)
        val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget)
        WidgetUpdater.logDebug(context, "onUpdate: ${appWidgetIds.joinToString()} -\n ${ids.joinToString()}")
        // Only the requested ids are redrawn, and with no action, so their content is refreshed
        // rather than advanced.
        appWidgetIds.forEach { appWidgetId ->
            WidgetUpdater.updateAppWidget(context, appWidgetManager, appWidgetId)
        }


     }


    override fun onEnabled(context: Context) {
        // Runs when the first instance of this widget is added, so alarms are scheduled once for
        // all instances.
        WidgetAlarmScheduler.scheduleAlarms(context)

        WidgetUpdater.logDebug(context, "onEnabled")
        WidgetUpdater.updateAllAppWidgets(context, AppWidgetManager.getInstance(context))

    }

    /**
     * Alarms are cancelled only when a context is supplied; a null context leaves them scheduled.
     */
    override fun onDisabled(context: Context?) {
        context?.let {
            WidgetAlarmScheduler.cancelAlarms(context)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The base class turns the standard widget broadcasts into onUpdate, onDeleted and the
        // other callbacks. The custom actions below are matched after that.
        super.onReceive(context, intent)

        context?.let {
            WidgetUpdater.logDebug(context, "onReceive " + intent?.action)
            when(intent?.action) {
                "com.bravolor.mainmodel.widget.WordOfDayWidget.action.UPDATE" -> {
                    updateAllWidgets(context)
                }

                "com.bravolor.mainmodel.widget.WordOfDayWidget.action.RELOAD" -> {
                    intent.extras?.let {
                        // Bundle.getInt returns 0 when the id extra is missing, so a malformed
                        // intent targets widget id 0.
                        val widgetId =  it.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
                        WidgetUpdater.updateAppWidget(context, AppWidgetManager.getInstance(context), widgetId, WidgetAction.Next)
                    }
                }
                "com.bravolor.mainmodel.widget.WordOfDayWidget.action.CHANGE_FAVORITE" -> {
                    // Null only when the intent has no extras; an absent key inside the extras
                    // gives 0, not null.
                    val widgetId = intent.extras?.let { it.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID) }
                    val itemId = intent.extras?.getInt(WidgetUpdater.EXTRA_ITEM_ID)

                    // The update happens only when both values came from extras; otherwise the
                    // broadcast is ignored.
                    if(widgetId != null && itemId != null)
                    WidgetUpdater.updateAppWidget(context, AppWidgetManager.getInstance(context), widgetId, WidgetAction.ItemAction(itemId))
                }
                Intent.ACTION_BOOT_COMPLETED -> {
                    WidgetUpdater.updateAllAppWidgets(context, AppWidgetManager.getInstance(context))
                }
                "com.bravolor.mainmodel.widget.WordOfDayWidget.action.SPEAKER" -> {
                        val i = Intent(context, SpeechService::class.java)
                    Log.v("robin", "robinspeech: start service")
                        // Missing extras are passed on as null, which SpeechService turns into
                        // empty strings.
                        i.putExtra("EXTRA_TEXT", intent.extras?.getString("EXTRA_TEXT"))
                        i.putExtra("EXTRA_LOCALE", intent?.extras?.getString("EXTRA_LOCALE"))

                        try {
                            // This can throw a RuntimeException subclass when the platform refuses
                            // a foreground-service start from the background. Exceptions are
                            // logged and dropped so the receiver itself does not crash.
                            ContextCompat.startForegroundService(context, i)
                        }catch (e: RuntimeException) {
                            e.printStackTrace()
                        }catch (e: Exception) {
                            e.printStackTrace()
                        }
                }
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // When the user deletes the widget, delete the preference associated with it.
        appWidgetIds.forEach { appWidgetId ->
            WidgetPreferences.clearWidgetPrefs(context, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        manager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        // Changed options are only logged; the widget is not redrawn here.
        super.onAppWidgetOptionsChanged(context, manager, appWidgetId, newOptions)
        Log.v("robinwidget", "robinwidget: onAppWidgetOptionsChanged")
        context?.let {
            WidgetUpdater.logDebug(context, "onAppWidgetOptionsChanged")
        }
    }

    /**
     * Gathers every instance id and goes through onUpdate, so a manual refresh follows the same
     * path as a system update.
     */
    private fun updateAllWidgets(context: Context) {

        val appWidgetManager = AppWidgetManager.getInstance(context)
        val thisAppWidget = ComponentName(context.packageName, WordOfDayWidget::class.java.name)
        val appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget)
        onUpdate(context, appWidgetManager, appWidgetIds)
    }

    companion object {

    }
}
