/*
 * Loads and saves word games in a private SharedPreferences file. The chosen letter count and
 * language are kept as int preferences, and all games are kept as one JSON list under a single
 * key. Each game is keyed as "timeId_language_letterCount", so changing the language or the letter
 * count points at a different game for the same time id. getGameModel returns the saved game, or
 * builds a new unsaved one from the database word. saveGame and resetGames read the whole list,
 * change it and write it back with apply.
 */
package com.bravolor.mainmodel.helper.wordle

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.bravolor.mainmodel.helper.Prefs
import com.bravolor.mainmodel.helper.DatabaseHelper
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import logging.Logger
import app.wordle.LocaleSelector
import app.ui.intPreference
import utils.removeWhere
import java.util.Locale

class WordleDataSource(
    val context: Context,
    private val databaseHelper: DatabaseHelper,
    private val timeManager: LocaleSelector,
) {
    val sharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences(
            GAME_DATA_FILE_NAME,
            Context.MODE_PRIVATE
        )
    }
    var letterCount by sharedPreferences.intPreference(DEFAULT_NUMBER_OF_CHARACTERS, GAME_DATA_LETTER_COUNT_KEY)
    /**
     * The default is worked out once at construction: 1 when two languages are supported but the
     * wordle-first option is not, otherwise 0.
     */
    var language by sharedPreferences.intPreference(getDefaultLanguage(), GAME_DATA_LANGUAGE_KEY)

    private fun getDefaultLanguage(): Int {
        return if (Prefs.isTwoLanguageSupported(context) && !Prefs.isWordleFirstSupported(context)) 1 else 0
    }

    fun getLetterCharacters(): String {
        // The cast needs context to be an Activity; a Context of any other type throws
        // ClassCastException.
        return Prefs.getCharacters(context as Activity?, language)
    }

    /**
     * For time id 12, language 1 and letter count 5, the key is "12_1_5". A game built here has no
     * guesses and both flags false, and it is stored only once saveGame is called.
     */
    fun getGameModel(targetGameId: Int = timeManager.getTimeId()): GameModel? {
        val gameId =
            "$targetGameId${GAME_DATA_ID_SEPARATOR}${language}${GAME_DATA_ID_SEPARATOR}${letterCount}"

        // Saved games are stored as a JSON list; unreadable data counts as no games
        var games: List<GameModel> = emptyList()
        val json = sharedPreferences.getString(GAME_DATA_VALUE_KEY, null)
        if (json != null) {
            try {
                val type = object : TypeToken<List<GameModel>>() {}.type
                // Stored JSON that cannot be parsed leaves the list empty, so it reads as if no
                // game were saved; filterIsInstance drops null elements.
                games = Gson().fromJson<List<GameModel>>(json, type).filterIsInstance<GameModel>()
            } catch (e: JsonSyntaxException) {
            }
        }

        return games.firstOrNull { it.uniqueId == gameId } ?: kotlin.run {
            val baseItem = databaseHelper.getWordleWord(
                language,
                letterCount,
                targetGameId,
                getLetterCharacters()
            )
            if (baseItem != null) {
                val languageCode = getLanguageCode()
                // Lowercasing uses the locale of the current language, so its own case rules apply
                // to the letters of the word.
                val wordTitle = baseItem.title.lowercase(Locale(languageCode))
                GameModel(
                    gameId,
                    language,
                    baseItem.id,
                    letterCount,
                    wordTitle
                )
            } else {
                // There is no game when the database has no word for this language, letter count
                // and time id.
                null
            }
        }
    }

    fun findWordId(title: String): Int? {
        return databaseHelper.getWordIdByTitle("$title", language)
    }

    fun getWordleCount(): Int {
        val count = databaseHelper.getWordleWordCount(
            language,
            letterCount,
            getLetterCharacters()
        )
        Logger.debug("wordle count:$count")
        return count
    }

    fun getLanguageCode(): String {
        return if (language == 1) {
            Prefs.getSecondLanguageCode(context)
        } else {
            Prefs.getFirstLanguageCode(context)
        }
    }

    /**
     * Counts every saved game across all languages and letter counts; any game not won, unfinished
     * ones included, counts as a loss. With 3 wins and 2 others the result is (5, 3): total first,
     * wins second.
     */
    fun getStats(): Pair<Int, Int> {
        var win = 0
        var lose = 0
        var games: List<GameModel> = emptyList()
        val json = sharedPreferences.getString(GAME_DATA_VALUE_KEY, null)
        if (json != null) {
            try {
                val type = object : TypeToken<List<GameModel>>() {}.type
                games = Gson().fromJson<List<GameModel>>(json, type).filterIsInstance<GameModel>()
            } catch (e: JsonSyntaxException) {
            }
        }
        games.forEach { game -> if (game.isWon) win++ else lose++ }

        return Pair(win + lose, win)
    }

    fun isValidWord(word: String): Boolean {
        return databaseHelper.containsWord(word, language)
    }

    /**
     * Drops only the game for the current time id, language and letter count, so the next
     * getGameModel builds a fresh game from the database word.
     */
    fun resetGames() {
        Logger
            .debug("rewared reset")
        var savedGames: List<GameModel> = emptyList()
        val json = sharedPreferences.getString(GAME_DATA_VALUE_KEY, null)
        if (json != null) {
            try {
                val type = object : TypeToken<List<GameModel>>() {}.type
                savedGames = Gson().fromJson<List<GameModel>>(json, type).filterIsInstance<GameModel>()
            } catch (e: JsonSyntaxException) {
            }
        }
        // The parsed list is copied into a mutable list so that entries can be removed before the
        // whole list is written back.
        val games = savedGames.toMutableList()
        val gameId =
            "${timeManager.getTimeId()}${GAME_DATA_ID_SEPARATOR}${language}${GAME_DATA_ID_SEPARATOR}${letterCount}"
        Logger
            .debug("rewared game id: $gameId")
        Logger
            .debug("rewared reset: " + games.size)
        games.removeWhere { game -> game.uniqueId == gameId }
        Logger
            .debug("rewared reset: " + games.size)
        val editor = sharedPreferences.edit()
        editor.putString(
            GAME_DATA_VALUE_KEY,
            Gson().toJson(games)
        )
        editor.apply()
    }

    /**
     * The whole stored list is rewritten on each save; apply commits in memory at once and writes
     * to disk in the background. If the stored JSON could not be parsed, the new list holds only
     * this game.
     */
    fun saveGame(dataHolder: GameModel) {
        Log.v("devuser", "devuser: save datasource: 1")
        var savedGames: List<GameModel> = emptyList()
        val json = sharedPreferences.getString(GAME_DATA_VALUE_KEY, null)
        if (json != null) {
            try {
                val type = object : TypeToken<List<GameModel>>() {}.type
                savedGames = Gson().fromJson<List<GameModel>>(json, type).filterIsInstance<GameModel>()
            } catch (e: JsonSyntaxException) {
            }
        }
        val games = savedGames.toMutableList()
        // `in` uses GameModel.equals, which compares only uniqueId; the old entry is removed and
        // the new state is appended at the end.
        if (dataHolder in games) {
            games.removeWhere { game -> game.uniqueId == dataHolder.uniqueId }
            games.add(dataHolder)
        } else {
            games.add(dataHolder)
        }
        val editor = sharedPreferences.edit()
        editor.putString(
            GAME_DATA_VALUE_KEY,
            Gson().toJson(games)
        )
        editor.apply()
    }

    companion object {
        private const val GAME_DATA_FILE_NAME = "wordle_game_data"
        private const val GAME_DATA_LETTER_COUNT_KEY = "wordle_letter_count"
        private const val GAME_DATA_LANGUAGE_KEY = "wordle_language"
        /**
         * All games, for every language and letter count, share this one key.
         */
        private const val GAME_DATA_VALUE_KEY = "list"
        private const val GAME_DATA_ID_SEPARATOR = "_"
        private const val DEFAULT_NUMBER_OF_CHARACTERS = 4
    }
}
