package app.wordle

import com.bravolor.mainmodel.helper.wordle.GameModel

/**
 * Marks each letter of a guess against the game's word: CORRECT in the same place, PRESENT when
 * the word has that letter elsewhere (each letter of the word answers for one guess letter only,
 * correct places first), ABSENT otherwise.
 */
object GuessEvaluator {
    const val ABSENT = 0
    const val PRESENT = 1
    const val CORRECT = 2

    /**
     * guess must be lower-cased like the game's word. Null when its length differs from the
     * word's.
     */
    fun evaluate(game: GameModel, guess: String): MutableList<Int>? {
        val word = game.wordTitle
        if (guess.length != word.length) return null
        val result = MutableList(guess.length) { ABSENT }
        val unmatched = mutableMapOf<Char, Int>()
        word.forEachIndexed { i, c ->
            if (guess[i] == c) result[i] = CORRECT else unmatched[c] = (unmatched[c] ?: 0) + 1
        }
        guess.forEachIndexed { i, c ->
            val left = unmatched[c] ?: 0
            if (result[i] != CORRECT && left > 0) {
                result[i] = PRESENT
                unmatched[c] = left - 1
            }
        }
        return result
    }
}
