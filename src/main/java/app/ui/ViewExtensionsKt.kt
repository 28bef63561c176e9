/*
 * Small Android helpers: dp-to-pixel conversion, a SharedPreferences-backed Int delegate, margin
 * setting, RemoteViews visibility and string padding.
 */
package app.ui

import android.content.Context
import android.content.SharedPreferences
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Scales by display density and truncates; for example, 10 dp at density 2.5 gives 25 px.
 */
fun Context.dpToPx(dp: Float): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics
).toInt()

fun View.dpToPx(dp: Float): Int = context.dpToPx(dp)


/**
 * The preference key is the given key, or the property name when it is null.
 */
fun SharedPreferences.intPreference(def: Int, key: String?) =
    object : ReadWriteProperty<Any, Int> {
        private var cachedValue: Int? = null
        override fun getValue(thisRef: Any, property: KProperty<*>): Int {
            var value = cachedValue
            // The cache is filled only by setValue, so reads before any write go to
            // SharedPreferences every time.
            if (value == null)
                value = this@intPreference.getInt(key ?: property.name, def)
            return value
        }

        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
            cachedValue = value
            // apply() writes asynchronously; the cached value makes the new number visible to
            // getValue at once.
            this@intPreference.edit().putInt(key ?: property.name, value).apply()
        }

    }

fun View.setMargins(
    left: Float? = null,
    top: Float? = null,
    right: Float? = null,
    bottom: Float? = null
) {

    // variable for holding view's LayoutParams
    val params = layoutParams
    // Nothing changes unless the params support margins; a null argument leaves that side's margin
    // as it was.
    if (params is ViewGroup.MarginLayoutParams) {
        left?.let {
            params.leftMargin = dpToPx(it)
        }
        top?.let {
            params.topMargin = dpToPx(it)
        }
        right?.let {
            params.rightMargin = dpToPx(it)
        }
        bottom?.let {
            params.bottomMargin = dpToPx(it)
        }
    }
}

fun RemoteViews.setViewVisibilityFlag(viewId: Int, isVisible: Boolean) {
    // False maps to GONE, which frees the view's space rather than only hiding it.
    setViewVisibility(viewId, if (isVisible) View.VISIBLE else View.GONE)
}


fun String.padStart(length: Int, character: String): String {
    // Prepends character at most once, whatever the gap; for example, "5".padStart(3, "0") gives
    // "05".
    return if (this.length < length) character + this else this
}
