/*
 * Drives a word-guessing game screen by holding the loaded game, the submitted rows and the
 * letters being typed as LiveData, and by sending one-shot UiEvents for the view to animate.
 * loadGame pulls a GameModel from the WordleDataSource and restores its rows and typed letters.
 * addLetter and clearGuess edit the typed letters, and submitGuess checks, scores and reveals a
 * full guess, then marks the game finished on a win or when the rows run out. Changes reach
 * storage only through saveGame, which first copies the LiveData lists onto the GameModel. Editing
 * and submitting do nothing once the game is finished.
 */
package app.wordle

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import app.model.AppLog
import app.ui.SingleEventLiveData
import app.ui.clear
import com.bravolor.mainmodel.extension.Pair
import com.bravolor.mainmodel.helper.wordle.GameModel
import com.bravolor.mainmodel.helper.wordle.WordleDataSource
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Both word length and the number of rows a game allows come from dataSource.letterCount.
 */
class WordleViewModel(
    private val dataSource: WordleDataSource,
    private val timeManager: LocaleSelector
) : ViewModel() {

    class ViewModelFactory(
        private val dataSource: WordleDataSource,
        private val timeManager: LocaleSelector,
    ) : ViewModelProvider.Factory {
        /**
         * Builds a WordleViewModel by unchecked cast, whatever modelClass asks for.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            WordleViewModel(dataSource, timeManager) as T
    }

    /**
     * Each pair holds a submitted word and its per-letter states, matched index for index.
     */
    private val enteredWords = MutableLiveData<MutableList<Pair<String, List<Int>>>>(mutableListOf())
    fun getEnteredWordsLiveData(): LiveData<MutableList<Pair<String, List<Int>>>> = enteredWords
    val events = SingleEventLiveData<UiEvent>()

    private val currentGuess = MutableLiveData(mutableListOf<String>())
    fun getCurrentGuessLiveData(): LiveData<MutableList<String>> = currentGuess

    private val state = MutableLiveData<UiState>()
    fun getUiState(): LiveData<UiState> = state
    private val loading = MutableLiveData(false)

    /**
     * Stays null until loadGame gets a model, and the finished checks below treat null as not
     * finished.
     */
    private val game = MutableLiveData<GameModel?>()

    // A correct letter is always added; any other state only for the letter's first entry.
    private val keyboardStates = enteredWords.switchMap { list ->
        val result = mutableListOf<Pair<Char, Int>>()
        list.forEach { pair ->
            pair.first.forEachIndexed { pos, ch ->
                val state = pair.second[pos]
                if (state == GuessEvaluator.CORRECT) {
                    result.add(Pair(ch, state))
                } else if (result.none { it.first == ch }) {
                    result.add(Pair(ch, state))
                }
            }
        }
        // Each recomputation hands back a fresh LiveData holding the rebuilt list.
        MutableLiveData(result)
    }

    fun getKeyboardStates(): LiveData<MutableList<Pair<Char, Int>>> = keyboardStates

    val language: Int get() = dataSource.language

    val difficultyLevel: Int get() = dataSource.letterCount

    fun getCurrentTime() = timeManager.now()

    fun getStatsPair() = dataSource.getStats()

    fun loadGame() {
        viewModelScope.launch {
            AppLog.begin("viewModelInit")
            setLoading(true)
            // Saves the game being replaced so that its progress is stored before the data source
            // is read again.
            if(game.value != null) saveGame()
            // Fewer than two stored words, or no letter characters, aborts with LoadFailed and the
            // Idle state.
            if (dataSource.getWordleCount() < 2) {
                events.value = UiEvent.LoadFailed
                state.value = UiState.Idle; setLoading(false)
                return@launch
            }
            if (dataSource.getLetterCharacters().isEmpty()) {
                events.value = UiEvent.LoadFailed
                state.value = UiState.Idle; setLoading(false)
                return@launch
            }
            game.value = dataSource.getGameModel()
            val gm = game.value ?: run { state.value = UiState.Idle; setLoading(false); return@launch }
            if (gm.isFinished) {
                state.value = UiState.GameOver(gm.isWon, dataSource.letterCount, dataSource.language)
            } else {
                state.value = UiState.Playing(dataSource.letterCount, dataSource.language)
            }
            // toMutableList copies the model's lists, so edits here reach the model only when
            // saveGame writes them back.
            enteredWords.value = gm.enteredWords?.toMutableList() ?: mutableListOf()
            currentGuess.value = gm.enteredCharacters?.toMutableList() ?: mutableListOf()
            setLoading(false)
            AppLog.end("viewModelInit")
        }
    }

    fun isGameOver(): Boolean = game.value?.isFinished == true

    fun getLoading(): LiveData<Boolean> = loading

    /**
     * postValue applies the value later on the main thread, so a read right after this call may
     * still see the old value.
     */
    private fun setLoading(v: Boolean) {
        loading.postValue(v)
    }

    fun clearGuess() {
        if(game.value?.isFinished==true) return
        currentGuess.clear()
    }

    fun reset() {
        dataSource.resetGames()
        // The lists are cleared in place before restart, so the save inside restart writes empty
        // rows and saveGame's empty check skips persisting.
        currentGuess.value?.clear(); enteredWords.value?.clear()
        restart()
    }

    fun restart() {
        viewModelScope.launch {
            // loadGame launches its own coroutine and saves again first when a game is loaded, so
            // this path saves twice.
            saveGame()
            loadGame()
        }
    }

    fun saveGame() {
        AppLog.mark("viewmodel save")
        game.value?.let { g ->
            currentGuess.value?.let { g.enteredCharacters = it }
            enteredWords.value?.let { g.enteredWords = it }
            // A game with no submitted rows is never persisted, even if letters have been typed.
            if (g.enteredWords.isNotEmpty())
                dataSource.saveGame(g)
        }
        AppLog.mark("viewmodel save")
    }

    fun addLetter(key: String) {
        if(game.value?.isFinished==true) return
        // With letterCount 5, a sixth letter is dropped without an event, and LetterAdded is sent
        // before the letter joins the list.
        if ((currentGuess.value?.size ?: 0) < dataSource.letterCount) {
            events.value = UiEvent.LetterAdded(key)
            currentGuess.value?.add(key)
        }
    }

    fun setLanguage(value: Int) {
        // Only the data source changes, and the UiState keeps the values it was built with until
        // loadGame runs again.
        dataSource.language = value
    }

    fun setDifficultyLevel(value: Int) {
        dataSource.letterCount = value
    }

    fun submitGuess() {
        if(game.value?.isFinished==true) return
        Log.v("alex", "alex: submit: 1: ${currentGuess.value?.size} - ${dataSource.letterCount}")
        // For example, three letters against letterCount 5 sends NotEnoughLetters and keeps the
        // letters.
        if ((currentGuess.value?.size ?: 0) < dataSource.letterCount) {
            events.value = UiEvent.NotEnoughLetters
            return
        }
        val guess = currentGuess.value?.joinToString("") ?: ""
        viewModelScope.launch {
            Log.v("alex", "alex: submit: $guess - ${game.value?.wordTitle}")
            // An unknown word clears the typed letters rather than keeping them for editing.
            if (!dataSource.isValidWord(guess)) {
                events.value = UiEvent.InvalidWord
                currentGuess.clear()
                return@launch
            }
            state.value = UiState.Checking

            val g = game.value
            // Lowercasing follows the game language's locale rules before the guess is scored and
            // compared with wordTitle.
            val checkGuess = guess.lowercase(Locale(dataSource.getLanguageCode()))
            val result = g?.let { GuessEvaluator.evaluate(it, checkGuess) }

            val title = game.value?.wordTitle
            val isCorrect = title.equals(checkGuess)

            // result is null only when no game is loaded.
            if (result == null) {
                events.value = UiEvent.InvalidWord
                state.value = UiState.Ready
                return@launch
            }

            enteredWords.value?.add(Pair(guess, result))
            // A game allows letterCount + 1 rows, so with 5 letters the sixth row ends it.
            val isGameOver = (enteredWords.value?.size ?: 0) > dataSource.letterCount

            currentGuess.value?.clear()
            // Each letter gets its own LetterEvaluated event, 500 ms apart, carrying its state,
            // its column and the zero-based index of the row just added.
            guess.forEachIndexed { pos, ch ->
                events.value = UiEvent.LetterEvaluated(
                    ch.toString(), result[pos],
                    pos,
                    (enteredWords.value?.size ?: 1) - 1
                )
                delay(500)
            }

            // Same rule as keyboardStates: a correct letter is always kept, any other state only
            // for a letter's first entry.
            val map = mutableSetOf<Pair<Char, Int>>()
            enteredWords.value?.forEach {
                it.first.forEachIndexed { index, c ->
                    val r = it.second[index]
                    if (r == GuessEvaluator.CORRECT) {
                        map.add(Pair(c, r))
                    } else if(map.none { it.first == c }){
                        map.add(Pair(c, r))
                    }
                }
            }
            // Key events go out only after the whole row has been revealed, in the order the set
            // was filled.
            map.forEach {
                events.value = UiEvent.KeyEvaluated(it.first, it.second)
            }

            // A wrong guess with rows left returns to Ready. Otherwise GuessSubmitted fires and
            // the model is marked finished and won or lost before saving.
            if (!isGameOver && !isCorrect) {
                state.value = UiState.Ready
            } else {
                events.value = UiEvent.GuessSubmitted(isCorrect)
                game.value?.isFinished = true
                game.value?.isWon = isCorrect
            }
            saveGame()
        }
    }

    val shareText: String?
        get() {
            val g = game.value ?: return null
            // Each row becomes one line with one symbol per letter, chosen by that letter's state
            // code.
            val history = g.enteredWords.joinToString("\n") { w ->
                w.first.toList().zip(w.second).joinToString("") { (c, s) ->
                    when (s) {
                        1 -> "\uD83D\uDFE8"
                        2 -> "\uD83D\uDFE9"
                        3 -> ""
                        else -> "\u2B1C"
                    }
                }
            }
            // The header is the part of uniqueId before the first underscore, then the rows used
            // on a win or X, over the row limit. For example, a win in 4 rows with 5 letters gives
            // 4/6.
            return " ${g.uniqueId.split("_")[0]} ${if (g.isWon) g.enteredWords.size else "X"}/${(g.letterCount + 1)} \n$history"
        }

    fun getRowScore(row: Int): Int? {
        // Returns null when that row doesn't exist yet, and otherwise the data source's id for the
        // row's word.
        return (enteredWords.value?.elementAtOrNull(row)
            ?.first)?.let {
                dataSource.findWordId(it)
            }
    }

}
