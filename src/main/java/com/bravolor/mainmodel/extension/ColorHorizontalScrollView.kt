/*
 * A horizontal strip of tappable 40dp swatches, built from an array of color ints and an array of
 * drawable resource ids. The arrays come from XML attributes in init or from the two setters, and
 * each change clears and rebuilds every swatch in a coroutine on the main dispatcher. Color
 * swatches come first, then drawable swatches, and a tap reports the swatch's index and a
 * ChangeEvent to onChangeListener.
 */
package com.bravolor.mainmodel.extension

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import app.ui.dpToPx
import app.ui.setMargins
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import res.LayoutIds
import res.Styleables
import res.ViewIds

class ColorHorizontalScrollView(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0): LinearLayout(context, attrs, defStyle) {
    /**
     * Because this view is passed as the root, the layout is attached to it and the child lookups
     * below search inside it.
     */
    private val inflatedView: View = inflate(context, LayoutIds.colorHorizontalScrollView, this)
    private var defaultColor: Int = Color.RED
    val root = inflatedView.findViewById<View>(ViewIds.scrollRoot)
    /**
     * The default listener ignores every event, so taps do nothing until a caller assigns its own
     * listener.
     */
    var onChangeListener: (Int, ChangeEvent) -> Unit = DefaultChangeListener
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private val itemContainer = inflatedView.findViewById<LinearLayout>(ViewIds.scrollItems)

    var _colorsReference: IntArray? = null

    /**
     * Assigning here rebuilds the strip, while writing _colorsReference directly does not.
     */
    var colorsReference: IntArray?
        get() = _colorsReference
        set(value) { _colorsReference = value; populateItems() }

    var _drawableReference: IntArray? = null

    var drawableReference: IntArray?
        get() = _drawableReference
        set(value) { _drawableReference = value; populateItems() }

    sealed class ChangeEvent(private val type: Int){
        companion object

        class ColorChange(val color: Int): ChangeEvent(1)
        class ResourceChange(val  resId: Int): ChangeEvent(2)
    }

    private object DefaultChangeListener : (Int, ChangeEvent) -> Unit {
        override fun invoke(p1: Int, p2: ChangeEvent) {}
    }

    private fun createItem(
        color: Int?,
        resId: Int?,
        apply: View.() -> Unit
    ){
        // If both a color and a drawable are given, the drawable replaces the color background.
        // The caller's block runs last and attaches the view.
        View(context).apply {
            layoutParams = LayoutParams(
                context.dpToPx(40f),
                context.dpToPx(40f)
            )
            setMargins(10f)
            if (color != null) setBackgroundColor(color)
            if (resId != null) background = AppCompatResources.getDrawable(context, resId)
            isFocusable = true
            isClickable = true
            apply()
        }
    }

    private fun populateItems(){
        CoroutineScope(Dispatchers.Main).launch {
            // Clearing first keeps repeated assignments from stacking duplicate swatches.
            itemContainer.removeAllViews()
            colorsReference?.forEachIndexed { index, color ->
                createItem(
                    color = color,
                    resId = null,
                ){
                    setOnClickListener { onChangeListener(index,ChangeEvent.ColorChange(color)) }
                    itemContainer.addView(this)
                }
            }

            drawableReference?.forEachIndexed { index, drawableResId ->
                createItem(
                    color = null,
                    resId = drawableResId,
                ){
                    // The index restarts at 0 for drawables, so ResourceChange versus ColorChange
                    // tells the two kinds apart.
                    setOnClickListener { onChangeListener(index,ChangeEvent.ResourceChange(drawableResId)) }
                    itemContainer.addView(this)
                }
            }
        }
    }


    init{
        context.obtainStyledAttributes(attrs, Styleables.colorHorizontalScrollViewAttrs,0,0).apply {
            if (hasValue(Styleables.colorHorizontalScrollViewColors)) _colorsReference = getResourceId(Styleables.colorHorizontalScrollViewColors,0).let { getResources().getIntArray(it) }
            if (hasValue(Styleables.colorHorizontalScrollViewDrawables)) _drawableReference = getResourceId(Styleables.colorHorizontalScrollViewDrawables,0).let {
                // Each entry becomes a resource id, with 0 for entries that hold none, and the
                // typed array is recycled once read.
                getResources().obtainTypedArray(it).let { ta ->
                    IntArray(ta.length()) { ta.getResourceId(it,0) }.also { ta.recycle() }
                }
            }
            recycle()
        }
        // itemContainer is declared above this block, so it is already set when the first build
        // runs.
        populateItems()
    }

}
