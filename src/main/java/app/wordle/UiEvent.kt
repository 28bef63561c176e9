package app.wordle

/**
 * One-shot events WordleViewModel sends to the Wordle page. Letter states are GuessEvaluator's
 * (ABSENT, PRESENT, CORRECT).
 */
sealed class UiEvent {

    /** Too few words (or no keyboard) for the chosen length and language. */
    object LoadFailed : UiEvent()

    /** word is the key just added to the guess; it goes after the letters already typed. */
    data class LetterAdded(val word: String) : UiEvent()

    /** Enter was pressed before the guess had all its letters. */
    object NotEnoughLetters : UiEvent()

    /** The guess is not a word of the dictionary; it is dropped. */
    object InvalidWord : UiEvent()

    /** The letter at column of the guess on row got state. */
    data class LetterEvaluated(val letter: String, val state: Int, val column: Int, val row: Int) : UiEvent()

    /** The keyboard key of key shows state. */
    data class KeyEvaluated(val key: Char, val state: Int) : UiEvent()

    /** The last guess ended the game, won or lost. */
    data class GuessSubmitted(val isWin: Boolean) : UiEvent()
}
