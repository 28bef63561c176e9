package app.wordle

/**
 * What the Wordle page shows, as WordleViewModel reports it. wordLength is the game's letter
 * count and locale its language (0 first, 1 second).
 */
sealed class UiState {

    /** No game could be loaded: too few words or no keyboard for this length and language. */
    object Idle : UiState()

    /** A game is on; the board and keyboard are built for it. */
    data class Playing(val wordLength: Int, val locale: Int) : UiState()

    /** A guess is being checked; the keyboard takes no input until Ready. */
    object Checking : UiState()

    /** The guess was checked and the game goes on. */
    object Ready : UiState()

    /** The loaded game is over; solved tells whether it was won. */
    data class GameOver(val solved: Boolean, val wordLength: Int, val locale: Int) : UiState()
}
