package com.bravolor.mainmodel.helper.wordle

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.cardview.widget.CardView

/**
 * A key of the Wordle keyboard. resetColor gives it back the background colour it was created
 * with (from its layout or the theme).
 */
class KeyboardCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : CardView(context, attrs) {

    private val defaultColor: ColorStateList = cardBackgroundColor

    fun resetColor() {
        setCardBackgroundColor(defaultColor)
    }
}
