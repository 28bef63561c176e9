package app.widget

import android.content.Context
import android.content.SharedPreferences

/**
 * Settings and state of each placed widget, kept under its widget id, so removing one instance
 * clears only its own values.
 */
object WidgetPreferences {
    private const val PREFS_NAME = "word_of_day_widget"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun prefix(widgetId: Int) = "$widgetId:"

    fun getWidgetPref(context: Context, widgetId: Int, key: String, default: Int): Int =
        prefs(context).getInt(prefix(widgetId) + key, default)

    fun getWidgetPref(context: Context, widgetId: Int, key: String, default: Boolean): Boolean =
        prefs(context).getBoolean(prefix(widgetId) + key, default)

    fun putWidgetPref(context: Context, widgetId: Int, key: String, value: Int) {
        prefs(context).edit().putInt(prefix(widgetId) + key, value).apply()
    }

    fun putWidgetPref(context: Context, widgetId: Int, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(prefix(widgetId) + key, value).apply()
    }

    fun clearWidgetPrefs(context: Context, widgetId: Int) {
        val prefs = prefs(context)
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith(prefix(widgetId)) }.forEach { editor.remove(it) }
        editor.apply()
    }
}
