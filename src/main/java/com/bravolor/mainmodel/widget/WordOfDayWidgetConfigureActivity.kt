/*
 * Lets the user pick the layout type, app-name visibility and background of one widget instance,
 * then saves them and redraws it. The widget host starts it with the instance id; without a valid
 * id it finishes at once. Otherwise it loads the stored settings into the controls and the
 * preview. The colour strip keeps colorType and color in step as the user picks. Saving writes
 * every setting, marks the instance as configured, redraws it and returns RESULT_OK with the id.
 * Leaving any other way returns the CANCELED result set at the start.
 */
package com.bravolor.mainmodel.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.content.res.AppCompatResources
import com.bravolor.model.R
import com.bravolor.mainmodel.extension.ColorHorizontalScrollView
import databinding.WidgetConfigureBinding
import app.widget.WidgetPreferences
import app.widget.WidgetUpdater

/**
 * The configuration screen for the [WordOfDayWidget] AppWidget.
 */
class WordOfDayWidgetConfigureActivity : Activity() {

    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, which makes onCreate
     * finish.
     */
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private lateinit var binding: WidgetConfigureBinding
    // 1: plain color, 2: drawable resource
    private var colorType = 2
    /**
     * Read together with colorType: an ARGB colour when the type is 1, a drawable resource id when
     * it is 2. Both defaults describe the default drawable background.
     */
    private var color = DEFAULT_COLOR_RES

    private val saveClickListener = View.OnClickListener { v -> onSaveClicked(v) }


    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)

        binding = WidgetConfigureBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.saveButton.setOnClickListener(saveClickListener)
        // Type and value are always assigned as a pair, so the later save can never store a colour
        // with a resource type or the reverse.
        binding.colorScrollView.onChangeListener = { index, response ->
            val pair = when(response) {
                is ColorHorizontalScrollView.ChangeEvent.ColorChange -> Pair(1, response.color)
                is ColorHorizontalScrollView.ChangeEvent.ResourceChange -> Pair(2, response.resId)
            }
            if(response is ColorHorizontalScrollView.ChangeEvent.ColorChange) {
                binding.preview.setBackgroundColor(response.color)
            }else if(response is ColorHorizontalScrollView.ChangeEvent.ResourceChange) {
              binding.preview.background = AppCompatResources.getDrawable(this, response.resId)
            }

            colorType = pair.first
            color = pair.second
            when(colorType) {
                1 -> {
                    binding.preview.setBackgroundColor(color)

                }
                2 -> {
                    binding.preview.background = AppCompatResources.getDrawable(this, color)
                }
            }

        }

        // Find the widget id from the intent.
        intent.extras?.let {
            // The INVALID default means an extras bundle without the id is treated the same as no
            // extras at all.
            widgetId = it.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        // Type 2 is used when nothing is stored; a stored value outside 1 to 4 leaves every radio
        // button as laid out.
        when(
            WidgetPreferences.getWidgetPref(this, widgetId, "widget_type", 2)
        ) {

            1-> binding.radioType1.isChecked = true
            2-> binding.radioType2.isChecked = true
            3-> binding.radioType3.isChecked = true
            4-> binding.radioType4.isChecked = true
        }

        val showAppName =
            WidgetPreferences.getWidgetPref(
                this,
                widgetId,
                "widget_show_app_name",
                true
            )

        binding.showAppNameCheckBox.isChecked = showAppName
        // Defaults to true, so an instance that was never saved shows the create label;
        // onSaveClicked stores false.
        val notConfigured =
            WidgetPreferences.getWidgetPref(this, widgetId, "widget_new_created", true)

        binding.saveButton.text = if(notConfigured) {
            getString(R.string.create)
        }else {
            getString(R.string.save)
        }

        // When nothing is stored, this restores type 2 with the default drawable; any type other
        // than 1 or 2 leaves the preview background as laid out.
        colorType = WidgetPreferences.getWidgetPref(this, widgetId, "widget_color_type", 2)
        color = WidgetPreferences.getWidgetPref(this, widgetId, "widget_color", DEFAULT_COLOR_RES)
        when(colorType) {
            1 -> {
                binding.preview.setBackgroundColor(color)

            }
            2 -> {
                binding.preview.background = AppCompatResources.getDrawable(this, color)
            }
        }

    }

    private fun onSaveClicked(view: View) {
        val context = this@WordOfDayWidgetConfigureActivity

        // When the button is clicked, store the widget settings
        val widgetType = binding.radioGroup.checkedRadioButtonId.let {
            when(it) {
                R.id.radio_type_1 -> 1
                R.id.radio_type_2 -> 2
                R.id.radio_type_3 -> 3
                R.id.radio_type_4 -> 4
                else -> 2
            }
        }
        val showAppName = binding.showAppNameCheckBox.isChecked
        WidgetPreferences.putWidgetPref(
            this@WordOfDayWidgetConfigureActivity,
            widgetId,
            "widget_type",
            widgetType
        )

        WidgetPreferences.putWidgetPref(
            this@WordOfDayWidgetConfigureActivity,
            widgetId,
            "widget_show_app_name",
            showAppName
        )
        // The type and colour are written one after the other so the stored pair matches what the
        // preview showed.
        WidgetPreferences.putWidgetPref(this@WordOfDayWidgetConfigureActivity, widgetId, "widget_color_type", colorType)
        WidgetPreferences.putWidgetPref(this@WordOfDayWidgetConfigureActivity, widgetId, "widget_color", color)

        WidgetPreferences.putWidgetPref(
            this@WordOfDayWidgetConfigureActivity,
            widgetId,
            "widget_new_created",
            false
        )


            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The instance is redrawn from the preferences just written before the result goes
            // back to the host.
            WidgetUpdater.updateAppWidget(context, appWidgetManager, widgetId)
        // Make sure we pass back the original appWidgetId
        val resultValue = Intent()
        // The host expects the same instance id in the OK result to complete placement.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }


    companion object {
        /**
         * Exposes the default drawable resource to code outside this activity.
         */
        fun getDefaultColorValue(): Int {
            return DEFAULT_COLOR_RES
        }
        private val DEFAULT_COLOR_RES = R.drawable.widget_default_background
    }
}
