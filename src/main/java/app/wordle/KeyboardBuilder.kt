/*
 * Builds an on-screen keyboard from a letter string and recolors its keys by game state. The
 * caller sets view, layoutInflater, letters and the key layout id, then calls buildKeyboard, which
 * clears the container, makes one horizontal row per '|'-separated segment, inflates one key per
 * character and records each key in keys. Clicks pass through handlers that check the enabled flag
 * before forwarding to the registered listener. updateKeyState later finds a key by its character
 * and applies a color state. The default text color lives in the companion object, so every
 * builder shares it.
 */
package app.wordle

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.toColorInt
import com.bravolor.mainmodel.helper.Helper
import com.bravolor.mainmodel.helper.wordle.KeyboardCardView
import resources.ViewIds

class KeyboardBuilder(private val context: Context) {

    private var keyLayoutId: Int = 0
    private var listener: OnKeyboardClickListener? = null
    private val keys = mutableListOf<KeyBoardView>()

    private var enabled = true

    lateinit var view: View
    lateinit var layoutInflater: LayoutInflater
    init {
        // This writes the shared companion field, so the most recently constructed builder sets
        // the Default text color for every key.
        defaultTextColor = Helper.getTextColorPrimary(context)
    }

    lateinit var letters: String

    fun setOnKeyboardClickListener(listener: OnKeyboardClickListener) {
        this.listener = listener
    }

    // Rows are separated by '|'; '-' is the backspace key and '+' the enter key.
    suspend fun buildKeyboard() {
        (view as ViewGroup).removeAllViews()
        // Clearing keys together with the views stops updateKeyState from matching keys left over
        // from an earlier build.
        keys.clear()

        val rows = letters.split("|")

        for (row in 0 until rows.size) {
            val layout = LinearLayout(context)
            layout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layout.orientation = LinearLayout.HORIZONTAL
            layout.gravity = Gravity.CENTER
            // The row's weightSum is its character count, for example 10 for a ten-letter row.
            layout.weightSum = rows[row].length.toFloat()

            for (pos in 0 until rows[row].length) {
                // The local name view shadows the property only inside this loop. The key is
                // inflated with the row as parent but not attached, so it gets LinearLayout params
                // and is added at the end of the loop body. The addView after the loop uses the
                // builder's container.
                val view = layoutInflater.inflate(keyLayoutId, layout, false)
                val keyC = KeyBoardView()
                keyC.card = view.findViewById(ViewIds.keyCard)
                keyC.setTextView(view.findViewById(ViewIds.keyText))

                keys.add(keyC)
                when (rows[row][pos]) {
                    '-' -> {
                        keyC.setText("⌫")
                        keyC.applyState(KeyState.Backspace)

                        keyC.card?.setOnClickListener {
                            handleBackspaceClick(it)
                        }
                    }
                    '+' -> {
                        keyC.setText("⏎")
                        keyC.applyState(KeyState.Enter)

                        keyC.card?.setOnClickListener {
                            handleEnterClick(it)
                        }
                    }
                    else -> {
                        // Only letter keys set data. Backspace and enter keep the default ' ', so
                        // updateKeyState never matches them for a letter.
                        keyC.data = rows[row][pos]
                        keyC.setText(rows[row][pos].toString())
                        keyC.applyState(KeyState.Default)

                        keyC.card?.setOnClickListener {
                            // The lambda captures the row string and position, and
                            // handleLetterClick reads the character from them rather than from
                            // keyC.data.
                            handleLetterClick(rows[row], pos, it)
                        }
                    }
                }

                layout.addView(view)
            }

            (view as ViewGroup).addView(layout)
        }

        view.invalidate()
    }

    fun updateKeyState(value: KeyState, char: Char) {
        // Only the first key whose data equals char changes. If a letter appears twice in letters,
        // later copies keep their color. A char with no key is ignored, and the comparison is
        // case-sensitive.
        keys.firstOrNull {
            it.data == char
        }?.apply {
            applyState(value)
        }
    }

    fun setKeyLayoutId(id: Int) {
        keyLayoutId = id
    }

    /**
     * The click listeners stay attached. The handlers read this flag at click time, so clicks are
     * dropped silently while it is false.
     */
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    private fun handleBackspaceClick(view: View) {
        if (enabled) {
            listener?.onBackspace()
        }
    }

    private fun handleEnterClick(view: View) {
        if (enabled) {
            listener?.onEnter()
        }
    }

    /**
     * The index is always in range, because pos came from iterating this same row string.
     */
    private fun handleLetterClick(letters: String, index: Int, view: View) {
        if (enabled) {
            listener?.onLetter(letters[index].toString())
        }
    }

    enum class KeyType {
        KEY, ENTER, BACKSPACE
    }

    enum class KeyState {
        Absent, Present, Correct, Default, Enter, Backspace
    }

    interface OnKeyboardClickListener {
        fun onLetter(value: String)
        fun onEnter()
        fun onBackspace()
    }

    /**
     * Equality and hashCode use only data, so keys with the same character compare equal.
     * buildKeyboard never passes a type, so every key it builds has KEY.
     */
    class KeyBoardView(
        var data: Char = ' ',
        private val type: KeyType = KeyType.KEY,
        var card: KeyboardCardView? = null,
        private var textView: TextView? = null,
    ) {

        fun setTextView(view: TextView?) {
            textView = view
        }

        /**
         * Default restores the shared default text color and resets the card. Every other state
         * sets white text on a fixed background color.
         */
        fun applyState(value: KeyState) {
            when (value) {
                KeyState.Default -> {
                    textView?.setTextColor(getDefaultTextColor())
                    card?.resetColor()
                }
                KeyState.Absent -> {
                    textView?.setTextColor(Color.WHITE)
                    card?.setCardBackgroundColor("#787c7e".toColorInt())
                }
                KeyState.Correct -> {
                    textView?.setTextColor(Color.WHITE)
                    card?.setCardBackgroundColor("#6aaa64".toColorInt())
                }
                KeyState.Present -> {
                    textView?.setTextColor(Color.WHITE)
                    card?.setCardBackgroundColor("#c9b458".toColorInt())
                }
                KeyState.Enter -> {
                    textView?.setTextColor(Color.WHITE)
                    card?.setCardBackgroundColor("#2196F3".toColorInt())
                }
                KeyState.Backspace -> {
                    textView?.setTextColor(Color.WHITE)
                    card?.setCardBackgroundColor("#F44336".toColorInt())
                }
            }
        }

        fun setText(value: String) {
            textView?.text = value
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as KeyBoardView

            return data == other.data
        }

        override fun hashCode(): Int {
            return data.code
        }

        override fun toString(): String {
            return "KeyBoardView(data=$data, type=$type, view=$card, textView=$textView)"
        }
    }

    companion object {
        /**
         * This stays white until the first builder is constructed.
         */
        private var defaultTextColor : Int = Color.WHITE

        fun getDefaultTextColor(): Int {
            return defaultTextColor
        }
    }
}
