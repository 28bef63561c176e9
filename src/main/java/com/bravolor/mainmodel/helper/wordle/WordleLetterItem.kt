/*
 * Shows one letter tile as a custom LinearLayout. It inflates its layout into itself and reads its
 * XML attributes once in init. It then applies them through the same public setters that callers
 * use later. The item type picks the tile background drawable and, for most types, the text color;
 * the size type picks the width and height dimension resources for the root view. The setters
 * ignore null, so a missing attribute leaves the layout's own values.
 */
package com.bravolor.mainmodel.helper.wordle

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bravolor.mainmodel.helper.Helper
import res.DimenIds
import res.DrawableIds
import res.LayoutIds
import res.StyleableIds
import res.ViewIds

@Suppress("DUPLICATED_CODE")
class WordleLetterItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var textColorList: ColorStateList? = null
    private var backgroundColorList: ColorStateList? = null
    private var itemType: Int? = null
    private var text: String? = null
    private var textSize: Float? = null
    private var itemValue: Int? = null
    private var itemSizeType: Int? = null

    /**
     * Property initializers run in order before init, so the layout is inflated and attached here
     * before the two lookups below and before the attributes are applied.
     */
    private var inflatedView: View =
        View.inflate(context, LayoutIds.wordle_letter_item, this)
    val root = inflatedView.findViewById<View>(ViewIds.root)
    private val textView = inflatedView.findViewById<TextView>(ViewIds.letterText)

    init {
        // Get the styleable attributes from XML
        val typedArray = context.obtainStyledAttributes(
            attrs,
            StyleableIds.WordleLetterItem, 0, 0
        )
        // Defaults: item type 0 and size type 1; an absent text size keeps the layout's own size.
        textColorList =
            typedArray.getColorStateList(StyleableIds.textColor)
        backgroundColorList =
            typedArray.getColorStateList(StyleableIds.backgroundColor)
        itemType =
            typedArray.getInt(StyleableIds.itemType, 0)
        itemSizeType =
            typedArray.getInt(StyleableIds.itemSizeType, 1)
        text =
            typedArray.getString(StyleableIds.text)
        textSize =
            if (typedArray.hasValue(StyleableIds.textSize))
                // getDimension returns pixels; because of the hasValue check, the 5f fallback is
                // never returned.
                typedArray.getDimension(StyleableIds.textSize, 5f) else null
        itemValue =
            typedArray.getInteger(StyleableIds.itemValue, 0)
        // The typed array goes back to the pool here and must not be read after this line.
        typedArray.recycle()

        // Apply the attributes to the letter view

        applyAttributes()
    }

    private fun applyAttributes() {
        // Apply text color, item type, text, size and background color attributes

        setTextColor(textColorList)
        // It runs after setTextColor, so item types 1 to 4 override any XML text color, while type
        // 0 keeps it.
        setItemType(itemType)
        setText(text)
        // The unit is pixels because getDimension already converted the XML size to pixels.
        textSize?.let { textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, it) }
        setItemSize(itemSizeType)

        setBackgroundColor(backgroundColorList)
    }

    fun setItemSize(sizeType: Int?) {
        if (sizeType != null) {
            val width: Int
            val height: Int
            // Any size type other than 0, 1 or 2 falls back to the type-0 dimensions; for example,
            // 7 gives itemWidth0 and itemHeight0.
            when (sizeType) {
                0 -> {
                    width = DimenIds.itemWidth0
                    height = DimenIds.itemHeight0
                }

                1 -> {
                    width = DimenIds.itemWidth1
                    height = DimenIds.itemHeight1
                }

                2 -> {
                    width = DimenIds.itemWidth2
                    height = DimenIds.itemHeight2
                }

                else -> {
                    width = DimenIds.itemWidth0
                    height = DimenIds.itemHeight0
                }
            }

            // The dimension resources are turned into whole pixel sizes for the current screen
            // density before they become the root's layout params.
            root.layoutParams = LayoutParams(
                resources.getDimensionPixelSize(
                    width
                ),
                resources.getDimensionPixelSize(
                    height
                )
            )
        }
    }

    fun setItemType(itemType: Int?) {
        // A null or unknown type changes nothing; type 0 sets only the background and keeps the
        // current text color.
        when (itemType) {
            0 -> {
                root.setBackgroundResource(DrawableIds.itemBackground0)
            }

            1 -> {
                root.setBackgroundResource(DrawableIds.itemBackground1)
                textView.setTextColor(Color.WHITE)
            }

            2 -> {
                root.setBackgroundResource(DrawableIds.itemBackground2)
                textView.setTextColor(Color.WHITE)
            }

            3 -> {
                root.setBackgroundResource(DrawableIds.itemBackground3)
                textView.setTextColor(Color.WHITE)
            }

            4 -> {
                root.setBackgroundResource(DrawableIds.itemBackground4)
                textView.setTextColor(
                    Helper.getTextColorPrimary(context)
                )
            }
        }
    }

    /**
     * A null value keeps the text already shown, so it cannot be used to clear the letter.
     */
    fun setText(text: String?) {
        if (text != null) {
            textView.text = text
        }
    }

    fun setTextColor(textColorList: ColorStateList?) {
        if (textColorList != null) {
            textView.setTextColor(textColorList)
        }
    }

    fun setBackgroundColor(backgroundColorList: ColorStateList?) {
    }

    /**
     * The value is a View visibility constant; hiding the text leaves the tile background showing.
     */
    fun setTextVisibility(visibility: Int) {
        textView.visibility = visibility
    }

    companion object
}
