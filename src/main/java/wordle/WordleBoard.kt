package wordle

import android.content.Context
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import com.bravolor.mainmodel.helper.Helper
import com.bravolor.mainmodel.helper.wordle.WordleLetterItem
import com.bravolor.model.R

/**
 * The Wordle board: one row per try (the word's length plus one), one WordleLetterItem per
 * letter. Rows are numbered from 0, as are columns. A click on a checked row reports
 * (row, column, letter) to the listener set with setOnItemShow.
 */
class WordleBoard(private val context: Context) {

    /** A letter's look; the ordinals are GuessEvaluator's letter states. */
    enum class State { ABSENT, PRESENT, CORRECT, NONE }

    private var wordLength = 5
    private var parent: ViewGroup? = null
    private var inflater: LayoutInflater = LayoutInflater.from(context)
    private var onItemShow: ((Int, Int, String) -> Unit)? = null
    private val cells = mutableListOf<List<WordleLetterItem>>()
    private val letters = mutableListOf<Array<String>>()
    private val states = mutableListOf<Array<State>>()

    fun setWordLength(length: Int) {
        wordLength = length
    }

    fun attachTo(parent: ViewGroup) {
        this.parent = parent
    }

    fun setLayoutInflater(inflater: LayoutInflater) {
        this.inflater = inflater
    }

    fun setOnItemShow(listener: (Int, Int, String) -> Unit) {
        onItemShow = listener
    }

    /** Replaces what the parent holds with empty rows. */
    fun build() {
        val parent = parent ?: return
        parent.removeAllViews()
        cells.clear()
        letters.clear()
        states.clear()
        for (row in 0..wordLength) {
            val line = LinearLayout(context)
            line.orientation = LinearLayout.HORIZONTAL
            val items = (0 until wordLength).map { column ->
                val item = inflater.inflate(R.layout.wordle_board_cell, line, false) as WordleLetterItem
                item.setOnClickListener { showItem(row, column) }
                line.addView(item)
                item
            }
            parent.addView(line)
            cells.add(items)
            letters.add(Array(wordLength) { "" })
            states.add(Array(wordLength) { State.NONE })
        }
    }

    private fun showItem(row: Int, column: Int) {
        if (states[row].any { it != State.NONE }) onItemShow?.invoke(row, column, letters[row][column])
    }

    /** Shows the letters typed so far on row; the rest of the row is emptied. */
    fun setCurrentGuess(guess: List<String>, row: Int, state: State) {
        if (row !in cells.indices) return
        for (column in 0 until wordLength) setItem(row, column, guess.getOrNull(column) ?: "", state, false)
    }

    /** Shows a checked word on row with each letter's state. */
    fun addRow(word: String, row: Int, rowStates: List<State>) {
        if (row !in cells.indices) return
        for (column in 0 until wordLength) {
            setItem(row, column, word.getOrNull(column)?.toString() ?: "", rowStates.getOrElse(column) { State.NONE }, false)
        }
    }

    /** Keeps the first count rows and empties the others. */
    fun setRowCount(count: Int) {
        for (row in count until cells.size) {
            for (column in 0 until wordLength) setItem(row, column, "", State.NONE, false)
        }
    }

    /** Shows letter at row and column, e.g. a key just typed. */
    fun showRowResult(letter: String, row: Int, column: Int, state: State, animate: Boolean) {
        updateRow(letter, row, column, state, animate)
    }

    /** Shows letter at row and column in state. */
    fun updateRow(letter: String, row: Int, column: Int, state: State, animate: Boolean) {
        if (row !in cells.indices || column !in 0 until wordLength) return
        setItem(row, column, letter, state, animate)
    }

    private fun setItem(row: Int, column: Int, letter: String, state: State, animate: Boolean) {
        val item = cells[row][column]
        letters[row][column] = letter
        states[row][column] = state
        if (state == State.NONE) item.setTextColor(ColorStateList.valueOf(Helper.getTextColorPrimary(context)))
        // WordleLetterItem's types: 0 empty, 1 absent, 2 present, 3 correct.
        item.setItemType(
            when (state) {
                State.NONE -> 0
                State.ABSENT -> 1
                State.PRESENT -> 2
                State.CORRECT -> 3
            }
        )
        item.setText(letter)
        if (animate) {
            item.rotationX = 90f
            item.animate().rotationX(0f).setDuration(FLIP_MILLIS).start()
        }
    }

    companion object {
        private const val FLIP_MILLIS = 250L
    }
}
