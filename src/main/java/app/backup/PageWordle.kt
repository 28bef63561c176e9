/*
 * A fragment that runs a word-guessing game with a countdown to the next word. It builds a
 * WordleViewModel over a database-backed WordleDataSource, and a CountDownViewModel, then observes
 * their LiveData to redraw a WordleBoard grid and an on-screen KeyboardBuilder. Key presses go
 * through the listener callbacks into the view model. Its UiEvent and UiState emissions come back
 * as toasts, board updates and FlexibleAlertDialog dialogs for win, loss, statistics, settings and
 * errors. setupObservers must run in onCreateView before onResume or onPause read the lateinit
 * view models. The countdown runs from onResume to onPause, and restarts the game when it
 * finishes.
 */
package app.backup

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import ads.AdCallback
import ads.AdProvider
import ads.AdProviderFactory
import config.AppConfig
import app.model.AppLog
import com.bravolor.mainmodel.helper.FragmentConnection
import databinding.PageWordleBinding
import app.dialog.FlexibleAlertDialog
import extensions.formatTextNumber
import logging.Logger
import res.LayoutIds
import res.MenuRes
import res.StringIds
import res.ViewIds
import util.enumByIndex
import util.enumByOrdinal
import viewmodel.CountDownViewModel
import app.wordle.UiEvent
import app.wordle.KeyboardBuilder
import app.wordle.LocaleSelector
import app.wordle.UiState
import wordle.WordleBoard
import app.wordle.WordleViewModel
import com.bravolor.mainmodel.helper.DatabaseHelper
import com.bravolor.mainmodel.helper.ComponentBox
import com.bravolor.mainmodel.helper.Helper
import com.bravolor.mainmodel.helper.Prefs
import com.bravolor.mainmodel.helper.wordle.WordleDataSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registered as the keyboard's click listener in buildGameScene, so onLetter, onEnter and
 * onBackspace pass each key straight to the view model.
 */
class PageWordle : FragmentConnection(), KeyboardBuilder.OnKeyboardClickListener {

    /**
     * Inflated in onCreateView and always read with safe calls, so view work attempted without a
     * binding does nothing instead of throwing.
     */
    private var binding: PageWordleBinding? = null

    /**
     * Replaced by a new instance on every buildGameScene call and null until the first Playing or
     * GameOver state arrives, so earlier board calls are skipped.
     */
    private var board: WordleBoard? = null

    /**
     * Rebuilt together with the board. Enabled or disabled by the Ready, Checking, Idle and
     * GameOver states.
     */
    private var keyboard: KeyboardBuilder? = null

    /**
     * Assigned in setupObservers. Reading it earlier, for example from a lifecycle callback,
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: WordleViewModel

    private lateinit var countDownViewModel: CountDownViewModel

    /**
     * Created and loaded in onCreate. When the factory returns null, the rewarded-ad action in
     * showRewardedAd does nothing and its callback is never called.
     */
    private var adProvider: AdProvider? = null

    /**
     * Opened lazily on first access, which needs an attached context because requireContext throws
     * otherwise.
     */
    private val preferences: SharedPreferences by lazy { requireContext().getSharedPreferences("wordle_game_data", Context.MODE_PRIVATE) }

    /**
     * With two languages supported, a level-5 game in language 1 shows "<level 5 label> / <second
     * language title>". Otherwise only the difficulty label is shown, and that label is empty for
     * levels outside 4..7.
     */
    private fun updateTitle() {
        // set title
        binding?.header?.difficultyText?.text =
            if (getLanguageText().isNotEmpty())
                "${getDifficultyText()} / ${getLanguageText()}"
            else
                getDifficultyText()
    }

    /**
     * Throws away the current board and keyboard, builds new ones for the given word length and
     * locale index, then replays the view model's stored guess, entered rows and key states onto
     * them.
     */
    private fun buildGameScene(wordLength: Int, locale: Int) {
        // The block runs on the main dispatcher inside lifecycleScope, so it is cancelled if the
        // fragment's lifecycle ends first and the view calls stay on the UI thread.
        lifecycleScope.launch {
            withContext(Dispatchers.Main) {
                AppLog.log("buildGameScene")
                updateTitle()
                // board
                board = WordleBoard(requireContext()).apply {
                    // Length, attachment, inflater and item callback are all set before build(),
                    // which creates the cells from them.
                    setWordLength(wordLength)
                    // Attachment happens only while the binding exists; without it the board is
                    // built but never shown.
                    binding?.boardHolder?.board?.let { this.attachTo(it) }

                    setLayoutInflater(this@PageWordle.layoutInflater)
                    setOnItemShow(this@PageWordle::showItem)
                    build()
                }
                // key board
                binding?.keyboardContainer?.visibility = View.GONE
                // The container is hidden while the keys are recreated and shown again once
                // buildKeyboard has finished.
                keyboard = KeyboardBuilder(requireContext()).apply {
                    binding?.keyboardContainer?.let { this.view = it }

                    layoutInflater = this@PageWordle.layoutInflater
                    // Letters are looked up per locale index, so changing language in settings
                    // changes the key set on the next rebuild.
                    letters = Prefs.getKeyboardCharacters(requireActivity(), locale)
                    setKeyLayoutId(LayoutIds.item_keyboard_key)
                    setOnKeyboardClickListener(this@PageWordle)
                    buildKeyboard()
                }
                // LOAD INITIAL CURRENT GUESS (if any)
                binding?.keyboardContainer?.visibility = View.VISIBLE
                // An unfinished guess goes on the row after the completed ones. With two entered
                // words it is drawn in row index 2, with neutral NONE coloring.
                viewModel.getCurrentGuessLiveData().value?.let { currentGuess ->
                    board?.setCurrentGuess(
                        currentGuess,
                        viewModel.getEnteredWordsLiveData().value?.size ?: 0,
                        WordleBoard.State.NONE
                    )
                }
                // LOAD INITIAL ENTERED WORDS
                viewModel.getEnteredWordsLiveData().value?.let { words ->
                    try {
                        // Each entry pairs a word with the ordinal states of its letters, mapped
                        // into WordleBoard.State. An exception while replaying is swallowed,
                        // leaving the rows drawn so far.
                        words.forEachIndexed { index, pair ->
                            board?.addRow(pair.first, index, pair.second.map { enumByOrdinal(WordleBoard.State::class, it) })
                        }
                    } catch (_: Exception) {
                    }
                }
                // Each stored pair is (key, state index). The index is turned into a
                // KeyboardBuilder.KeyState by position, so the view model's numbering must match
                // that enum's order.
                viewModel.getKeyboardStates().value?.forEach { p ->
                    keyboard?.updateKeyState(enumByIndex(KeyboardBuilder.KeyState::class, p.second), p.first)
                }
                AppLog.log("buildGameScene")
            }
        }
    }


    /**
     * Removes the dialog fragment tagged "flexible_alert_dialog" from the child manager. It is
     * called from onPause and before super.onSaveInstanceState, and any exception from the lookup
     * or commit is swallowed.
     */
    private fun dismissAlertDialog() {
        try {
            // FlexibleAlertDialog kontrolü ve dismiss
            val flexibleDialog = childFragmentManager.findFragmentByTag("flexible_alert_dialog")
            flexibleDialog?.let {
                childFragmentManager.beginTransaction().remove(it).commit()
                return
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Treats its argument as milliseconds. For example, 3,725,000 becomes 3725 seconds, then 1
     * hour, 2 minutes and 5 seconds, and each part goes through formatTextNumber(2, "0") into the
     * wordle_time_format string. Hours are not wrapped at 24.
     */
    private fun formatTime(timestamp: Long): String {

        val totalSeconds = timestamp / 1000
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        return getString(
            StringIds.wordle_time_format,
            hours.toString().formatTextNumber(2, "0"),
            minutes.toString().formatTextNumber(2, "0"),
            seconds.toString().formatTextNumber(2, "0")
        )
    }

    /**
     * Only levels 4 to 7 have labels; any other value yields an empty string, which also makes
     * updateTitle drop the level part.
     */
    private fun getDifficultyText(): String {
        return when (viewModel.difficultyLevel) {
            4 -> getString(StringIds.difficulty_level_4_text)
            5 -> getString(StringIds.difficulty_level_5_text)
            6 -> getString(StringIds.difficulty_level_6_text)
            7 -> getString(StringIds.difficulty_level_7_text)
            else -> ""
        }
    }

    /**
     * Language index 1 selects the second title and any other index the first. Without
     * two-language support the result is empty, so callers omit the language.
     */
    private fun getLanguageText(): String {
        return if (Prefs.isTwoLanguageSupported(requireContext())) {
            if (viewModel.language == 1)
                Prefs.getSecondLanguageTitle(requireContext())
            else
                Prefs.getFirstLanguageTitle(requireContext())
        } else {
            ""
        }
    }


    /**
     * Fills three text views with HTML, each made by placing an example string into its formatted
     * resource text. Also opened automatically the first time a Playing state arrives.
     */
    private fun showInformationDialog() {


        Logger.log("mira: showInformationDialog")
        // The dialog is placed in the dialogParent view, or given -1 as parent id when there is no
        // binding.
        FlexibleAlertDialog.Builder(requireContext())
            .setCancelable(true)
            .setTitle(StringIds.wordle_how_to_play_title)
            .setParentId(binding?.dialogParent?.id ?: -1)
            .setContentLayout(LayoutIds.dialog_wordle_info)
            .setFragmentManager(childFragmentManager)
            .setPositiveButton { it.dismiss() }
            .setOnEvent { callbacks, _ ->
                callbacks.onViewCreated = {
                    it.findViewById<TextView>(ViewIds.info_text_1).text =
                        Html.fromHtml(getString(StringIds.wordle_info_text_1, getString(StringIds.wordle_info_example_1)))
                    it.findViewById<TextView>(ViewIds.info_text_2).text =
                        Html.fromHtml(getString(StringIds.wordle_info_text_2, getString(StringIds.wordle_info_example_2)))
                    it.findViewById<TextView>(ViewIds.info_text_3).text =
                        Html.fromHtml(getString(StringIds.wordle_info_text_3, getString(StringIds.wordle_info_example_3)))
                }
            }
            .show(binding?.dialogParent?.id ?: -1)
    }


    /**
     * Passed to the board as its item callback. Only wordLength feeds the score lookup, and
     * nothing is shown when the view model returns null or the activity is not a ComponentBox.
     */
    private fun showItem(wordLength: Int, maxAttempts: Int, key: String) {
        val score = viewModel.getRowScore(wordLength)
        if (score != null) {
            (activity as? ComponentBox)?.showDescription(score)
        }
    }


    /**
     * Opened for a losing guess. Offers sharing, a rewarded ad (hidden when rewarded ads are
     * disabled in Prefs) and a live countdown to the next word.
     */
    private fun showResetDialog() {
        FlexibleAlertDialog.Builder(requireContext())
            .setCancelable(true)
            .setParentId(binding?.dialogParent?.id ?: -1)
            .setContentLayout(LayoutIds.dialog_wordle_lose)
            .setFragmentManager(childFragmentManager)
            .setPositiveButton { it.dismiss() }
            .setOnEvent { callbacks, dialog ->
                callbacks.onViewCreated = {
                    it.findViewById<View>(ViewIds.share_button).setOnClickListener {
                        shareWord()
                    }
                    val rewardedButton = it.findViewById<View>(ViewIds.rewarded_ad_button)
                    rewardedButton.setOnClickListener {
                        // The dialog closes only on success. Cancelling the ad hint reports false,
                        // and an ad error reports nothing, so in both cases the dialog stays open.
                        showRewardedAd { isSucceed ->
                            if (isSucceed) {
                                dialog.dismiss()
                            }
                        }
                    }
                    if (!Prefs.isRewardedAdEnabled(requireContext())) {
                        // The rewarded button is still wired before being hidden, so the listener
                        // exists but cannot be tapped.
                        rewardedButton.visibility = View.GONE
                    }
                    val timerText0 = it.findViewById<Button>(ViewIds.countdown_button)
                    countDownViewModel.seconds.observe(dialog.viewLifecycleOwner) { secs ->
                        timerText0.text = getString(StringIds.next_word_in, formatTime(secs))
                    }
                }
            }
            .show(binding?.dialogParent?.id ?: -1)
    }

    /**
     * Einstellungen
     */
    private fun showSettingsDialog() {

        // Choices are kept in locals captured by the popup and button closures. Nothing reaches
        // the view model until the apply button is pressed; the plain OK button discards them.
        FlexibleAlertDialog.Builder(requireContext())
            .setCancelable(true)
            .setTitle(StringIds.settings_title)
            .setParentId(binding?.dialogParent?.id ?: -1)
            .setContentLayout(LayoutIds.dialog_wordle_settings)
            .setFragmentManager(childFragmentManager)
            .setPositiveButton(getString(StringIds.ok_button)) { }
            .setOnEvent { callbacks, dialog ->
                var difficultyText: TextView? = null
                // Read by the popup listener to show the chosen title next to the language button.
                var languageText: TextView? = null
                // Null means the user did not pick a level, and then the view model keeps its
                // current one on apply.
                var selectedDifficultyLevel: Int? = null
                // Null means no language was picked, which also skips both language-availability
                // checks on apply.
                var selectedLocale: Int? = null
                callbacks.onViewCreated = { view ->
                    // setup

                    difficultyText = view.findViewById(ViewIds.difficulty_level_text)
                    languageText = view.findViewById(ViewIds.language_text)

                    difficultyText?.text = getDifficultyText()
                    languageText?.text = getLanguageText()
                    val languageButton = view.findViewById<View>(ViewIds.language_button)
                    languageButton.visibility = if (Prefs.isTwoLanguageSupported(requireContext())) View.VISIBLE else View.GONE
                    languageButton.setOnClickListener { btn ->
                        // 创建 PopupMenu
                        val popup = PopupMenu(requireContext(), btn, Gravity.BOTTOM)

                        // 填充 XML
                        popup.inflate(MenuRes.menu_wordle_language)

                        // The first two menu items are retitled from Prefs by position, so the
                        // menu resource must list first_language and second_language in that
                        // order.
                        popup.menu.getItem(0)?.setTitle(Prefs.getFirstLanguageTitle(requireContext()))
                        popup.menu.getItem(1)?.setTitle(Prefs.getSecondLanguageTitle(requireContext()))

                        // 设置点击监听
                        popup.setOnMenuItemClickListener { item ->
                            selectedLocale =
                                if (item.itemId != ViewIds.first_language && item.itemId == ViewIds.second_language) 1 else 0
                            // The choice just stored is 1 only for the second_language item and 0
                            // for every other item id. The label copies the tapped item's title.
                            languageText?.text = item.title
                            true
                        }

                        // 显示菜单
                        popup.show()
                    }


                    view.findViewById<View>(ViewIds.difficulty_level_button).setOnClickListener { btn ->
                        // 创建 PopupMenu
                        val popup = PopupMenu(this@PageWordle.requireContext(), btn, Gravity.BOTTOM)

                        // 填充 XML
                        popup.inflate(MenuRes.menu_wordle_difficulty)

                        // 设置点击监听
                        popup.setOnMenuItemClickListener { item ->
                            selectedDifficultyLevel = when (item.itemId) {
                                // Menu item ids map to levels 4 to 7, and any unrecognised id
                                // falls back to level 5.
                                ViewIds.difficulty_level_4 -> 4
                                ViewIds.difficulty_level_5 -> 5
                                ViewIds.difficulty_level_6 -> 6
                                ViewIds.difficulty_level_7 -> 7
                                else -> 5
                            }
                            difficultyText?.text = item.title
                            true
                        }

                        // 显示菜单
                        popup.show()
                    }

                    if (!Prefs.isWordleFirstSupported(requireContext()) || !Prefs.isWordleSecondSupported(requireContext())) {
                        // Unless both languages have word lists, the language button is disabled,
                        // although two-language mode can still leave it visible.
                        languageButton.isEnabled = false
                    }


                    view.findViewById<View>(ViewIds.apply_button).setOnClickListener {
                        // The settings dialog closes first. A chosen language without a word list
                        // opens the error dialog instead, dropping both choices; the error
                        // dialog's button reopens settings.
                        dialog.dismiss()
                        if (selectedLocale == 0 && !Prefs.isWordleFirstSupported(requireContext())) {
                            showErrorDialog(getString(StringIds.language_not_available))
                        } else if (selectedLocale == 1 && !Prefs.isWordleSecondSupported(requireContext())) {
                            showErrorDialog(getString(StringIds.language_not_available))
                        } else {
                            // Level is set before language, and both before restart, so the new
                            // game uses the new configuration.
                            selectedDifficultyLevel?.let { viewModel.setDifficultyLevel(it) }
                            selectedLocale?.let { viewModel.setLanguage(it) }
                            // Restart runs even when nothing was chosen, starting a fresh game
                            // with the current settings.
                            viewModel.restart()
                        }
                    }
                }
            }
            .show(binding?.dialogParent?.id ?: -1)
    }

    /**
     * The show flag is true only from the header hint button, and it hides the rewarded button.
     * Win percent is second*100/first, truncated: 7 and 10 give 70. With a first value of 0 the
     * float division gives NaN, and toInt turns that into 0.
     */
    private fun showGameOverDialog(show: Boolean) {

        FlexibleAlertDialog.Builder(requireContext())
            .setCancelable(true)
            .setTitle(StringIds.statistics_title)
            .setParentId(binding?.dialogParent?.id ?: -1)
            .setContentLayout(LayoutIds.dialog_wordle_statistics)
            .setFragmentManager(childFragmentManager)
            .setPositiveButton { it.dismiss() }
            .setOnEvent { callbacks, dialog ->
                callbacks.onViewCreated = {
                    val stats = viewModel.getStatsPair()
                    it.findViewById<TextView>(ViewIds.played_count).text = stats.first.toString()
                    it.findViewById<TextView>(ViewIds.win_percent).text =
                        ((stats.second * 100).toFloat() / stats.first).toInt().toString()

                    it.findViewById<View>(ViewIds.rewarded_ad_button).apply {
                        setOnClickListener {
                            showRewardedAd { isSucceed ->
                                if (isSucceed) {
                                    dialog.dismiss()
                                }
                            }
                        }
                        // Hidden when opened from the hint button or when rewarded ads are
                        // disabled.
                        visibility = if (show || !Prefs.isRewardedAdEnabled(requireContext())) View.GONE else View.VISIBLE
                    }

                    it.findViewById<View>(ViewIds.share_button).setOnClickListener {
                        shareWord()
                    }

                    val s = it.findViewById<View>(ViewIds.result_layout)
                    s.visibility = if (viewModel.isGameOver()) View.VISIBLE else View.GONE

                    val timerText0 = it.findViewById<Button>(ViewIds.countdown_button)
                    countDownViewModel.seconds.observe(dialog.viewLifecycleOwner) { secs ->
                        timerText0.text = getString(StringIds.next_word_in, formatTime(secs))
                    }


                }
            }
            .show(binding?.dialogParent?.id ?: -1)
    }

    /**
     * Opened for a winning guess. Shows the win layout with a share button and the next-word
     * countdown.
     */
    private fun showQuitDialog() {
        FlexibleAlertDialog.Builder(requireContext())
            .setCancelable(true)
            .setParentId(binding?.dialogParent?.id ?: -1)
            .setContentLayout(LayoutIds.dialog_wordle_win)
            .setFragmentManager(childFragmentManager)
            .setPositiveButton { it.dismiss() }
            .setOnEvent { callbacks, dialog ->
                callbacks.onViewCreated = {
                    it.findViewById<View>(ViewIds.share_button).setOnClickListener {
                        shareWord()
                    }
                    val timerText0 = it.findViewById<Button>(ViewIds.countdown_button)
                    countDownViewModel.seconds.observe(dialog.viewLifecycleOwner) { secs ->
                        timerText0.text = getString(StringIds.next_word_in, formatTime(secs))
                    }
                }
            }
            .show(binding?.dialogParent?.id ?: -1)
    }

    /**
     * The countdown view model must exist before startCountdown runs in onResume. loadGame is
     * called only after every observer below is registered.
     */
    private fun setupObservers() {
        // Scoped to this fragment, so it outlives view recreation while the fragment is retained.
        countDownViewModel = ViewModelProvider(this)[CountDownViewModel::class.java]
        // 观察 CountDownViewModel
        countDownViewModel.seconds.observe(viewLifecycleOwner) { seconds ->
            updateCountdownText(seconds)
        }
        // When the countdown ends, the game restarts and resetCountdown starts a new countdown
        // from the view model's fresh remaining time.
        countDownViewModel.finished.observe(viewLifecycleOwner) {
            if (it) {
                viewModel.restart()
                resetCountdown()
            }
        }
        // ViewModel
        val selector = LocaleSelector()
        // One LocaleSelector instance is shared by the data source and the factory, so both see
        // the same locale choice.
        val helper = DatabaseHelper.newInstance(requireContext(), null)
        val wordleDataSource = WordleDataSource(requireContext(), helper, selector)
        val factory = WordleViewModel.ViewModelFactory(wordleDataSource, selector)
        // The factory is used only when no WordleViewModel exists yet in this fragment's store.
        viewModel = ViewModelProvider(this, factory)[WordleViewModel::class.java]


        // OBSERVE STATE
        viewModel.getLoading().observe(viewLifecycleOwner) { loading ->
            getBinding()?.footer?.root?.visibility = if (loading) View.VISIBLE else View.GONE
        }
        // One-off events: submitted guesses open the win or loss dialog, rejected words show
        // toasts, and letter and key evaluations animate single cells and keys.
        viewModel.events.observe(viewLifecycleOwner) { effect ->
            when (effect) {
                is UiEvent.GuessSubmitted -> {
                    // A winning guess opens showQuitDialog and a losing one opens showResetDialog.
                    if (effect.isWin) {
                        showQuitDialog()
                    } else {
                        showResetDialog()
                    }
                }

                // WORD NOT IN LIST HANDLING
                is UiEvent.InvalidWord -> {
                    showToast(StringIds.not_in_word_list)
                    // The board is cut back to the rows of accepted words, so with 3 entered words
                    // it keeps 3 rows and drops the rejected attempt.
                    board?.setRowCount(viewModel.getEnteredWordsLiveData().value?.size ?: 0)
                }

                is UiEvent.LoadFailed -> {
                    showToast(StringIds.word_not_found)
                    // A failed load trims the board back to the entered-word rows, the same way as
                    // a rejected word.
                    board?.setRowCount(viewModel.getEnteredWordsLiveData().value?.size ?: 0)
                }

                is UiEvent.LetterAdded -> {

                    // Redraws the typing row at index equal to the number of entered words, with
                    // the current guess length as the filled column count, in NONE state and with
                    // the final true flag set.
                    board?.showRowResult(
                        effect.word,
                        viewModel.getEnteredWordsLiveData().value?.size ?: 0,
                        viewModel.getCurrentGuessLiveData().value?.size ?: 0,
                        WordleBoard.State.NONE,
                        true
                    )

                }

                is UiEvent.LetterEvaluated ->
                    board?.updateRow(
                        effect.letter,
                        effect.row,
                        effect.column,
                        enumByOrdinal(WordleBoard.State::class, effect.state),
                        true
                    )

                is UiEvent.KeyEvaluated -> {
                    // The event's state index is mapped by position into KeyboardBuilder.KeyState,
                    // the same way as the stored key states.
                    keyboard?.updateKeyState(enumByIndex(KeyboardBuilder.KeyState::class, effect.state), effect.key)
                }

                is UiEvent.NotEnoughLetters -> {
                    showToast(StringIds.not_enough_letters)
                }
            }
        }


        // Idle means no word could be loaded: the error dialog opens and keys are disabled.
        // GameOver shows statistics and then rebuilds the scene for the finished game. Checking
        // and Ready disable and re-enable typing around an evaluation.
        viewModel.getUiState().observe(viewLifecycleOwner) { state ->
            when (state) {
                is UiState.Idle -> {
                    showErrorDialog()
                    hideKeyboard()
                }

                is UiState.GameOver -> {
                    showGameOverDialog(state.solved)
                    hideKeyboard()
                    buildGameScene(state.wordLength, state.locale)
                }

                is UiState.Playing -> {
                    // The how-to-play dialog opens only the first time a Playing state arrives;
                    // the stored flag stops it from reappearing.
                    if (!Prefs.getFilterModePreference(requireContext(), "is_showed_information_message_first_time", false)) {
                        showInformationDialog()
                        Prefs.setPreference(requireContext(), "is_showed_information_message_first_time", true)
                    }
                    // Each Playing emission rebuilds the board and keyboard from scratch with the
                    // emitted word length and locale.
                    buildGameScene(state.wordLength, state.locale)

                }

                is UiState.Checking -> {

                    hideKeyboard()
                }

                is UiState.Ready -> {

                    enableKeyboard()
                }
            }
        }


        // OBSERVE CURRENT GUESS (for typing)
        viewModel.getCurrentGuessLiveData().observe(viewLifecycleOwner) { guess ->
            board?.setCurrentGuess(guess, viewModel.getEnteredWordsLiveData().value?.size ?: 0, WordleBoard.State.NONE)
        }

        // OBSERVE ENTERED WORDS (for rendered rows)
        viewModel.getEnteredWordsLiveData().observe(viewLifecycleOwner) { words ->
            words.forEachIndexed { index, pair ->
                board?.addRow(pair.first, index, pair.second.map { enumByOrdinal(WordleBoard.State::class, it) })
            }
        }

        // OBSERVE KEYBOARD STATES
        viewModel.getKeyboardStates().observe(viewLifecycleOwner) { states ->
            states.forEach { p ->
                keyboard?.updateKeyState(enumByIndex(KeyboardBuilder.KeyState::class, p.second), p.first)
            }
        }

        // Initial load
        viewModel.loadGame()
    }


    /**
     * Keys are disabled, not hidden; the container stays visible.
     */
    private fun hideKeyboard() {
        keyboard?.setEnabled(false)
    }

    /**
     * The only outside access to the binding, returning null before onCreateView.
     */
    fun getBinding(): PageWordleBinding? = binding

    /**
     * Dialogs are removed before the pause, the countdown stops, and the game is saved so it can
     * be reloaded later.
     */
    override fun onPause() {
        dismissAlertDialog()
        super.onPause()
        stopCountdown()
        viewModel.saveGame()
    }

    /**
     * The countdown starts from the view model's current remaining time on every resume.
     */
    override fun onResume() {
        super.onResume()
        startCountdown()


    }


    /**
     * The dialog is removed before super saves state, so its removal is committed while the
     * transaction is still allowed.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        dismissAlertDialog()
        super.onSaveInstanceState(outState)
    }

    /**
     * A remaining time of zero or less only shows formatTime(0) and starts nothing.
     */
    private fun startCountdown() {
        val remaining = viewModel.getCurrentTime()
        if (remaining <= 0) {
            updateCountdownText(0)
            return
        }
        // Passes the remaining value to the countdown view model, whose seconds updates drive the
        // header text through the observer in setupObservers.
        countDownViewModel.start(remaining)
    }

    private fun stopCountdown() {
        countDownViewModel.stop()
    }


    /**
     * Called on the Ready state so typing resumes after a guess has been checked.
     */
    private fun enableKeyboard() {
        keyboard?.setEnabled(true)
    }


    /**
     * Feeds the countdown value through formatTime into the header timer.
     */
    private fun updateCountdownText(seconds: Long) {
        binding?.header?.timerText?.text = formatTime(seconds)
    }

    /**
     * The first call shows a one-time explanation. The flag is saved before the dialog appears, so
     * cancelling it still counts as seen, and cancel reports false to the caller.
     */
    private fun showRewardedAd(callBack: (Boolean) -> Unit) {
        val hintShowed = Prefs.getFilterModePreference(requireContext(), "wordle_rewarded_ad_hint_showed", false)
        val action = {
            adProvider?.show(RewardAdCallback(callBack, this))
        }
        if (!hintShowed) {
            Prefs.setPreference(requireContext(), "wordle_rewarded_ad_hint_showed", true)
            AlertDialog.Builder(requireContext())
                .setMessage(StringIds.wordle_rewarded_ad_hint_message)
                .setPositiveButton(StringIds.watch_ad) { _, _ -> action() }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callBack(false) }
                .create()
                .show()
        } else {
            action()
        }
    }

    /**
     * Keeps a reference to the page. A reward reports true and then resets the game; an error only
     * shows a toast and never calls the callback.
     */
    private class RewardAdCallback(private val callback: (Boolean) -> Unit, private val page: PageWordle) : AdCallback {
        override fun onRewardEarned() {
            // User earned the reward
            callback(true)
            Logger.log("reward: User earned the reward. rewardAmount")
            // Reads the page's lateinit view model, which exists once the page's view has been
            // created.
            page.viewModel.reset()
        }

        override fun onError() {
            // The rewarded ad wasn't ready yet.
            Logger.log("reward: The rewarded ad wasn't ready yet.")
            // With the page detached its context is null, and the toast is skipped.
            page.context?.let { Toast.makeText(it, StringIds.rewarded_ad_not_ready, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Stops any running countdown before starting a new one, so only one countdown is active.
     */
    private fun resetCountdown() {
        stopCountdown()
        startCountdown()
    }

    /**
     * Does nothing while the view model has no share text.
     */
    private fun shareWord() {

        viewModel.shareText?.let { shareText ->
            Helper.shareText(shareText, requireActivity())
        }
    }

    /**
     * Without a message it shows the no-words-for-this-configuration text. Its button closes the
     * dialog and opens settings so another level or language can be picked.
     */
    private fun showErrorDialog(message: String? = null) {
        FlexibleAlertDialog.Builder(requireContext())
            .setCancelable(true)
            .setTitle(StringIds.error_title)
            .setMessage(message ?: getString(StringIds.no_words_for_this_configuration))
            .setParentId(binding?.dialogParent?.id ?: -1)
            .setFragmentManager(childFragmentManager)
            .setPositiveButton { dialog ->
                dialog.dismiss()
                showSettingsDialog()
            }
            .show(binding?.dialogParent?.id ?: -1)
    }

    /**
     * The toast is centred on screen rather than placed at the default bottom position.
     */
    fun showToast(messageResId: Int) {
        val toast = Toast.makeText(requireContext(), messageResId, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    /**
     * Each key press passes its letter to the view model, which reports it back as a LetterAdded
     * event.
     */
    override fun onLetter(letter: String) {
        viewModel.addLetter(letter)
    }

    /**
     * Submitting is judged by the view model and answered through GuessSubmitted, InvalidWord or
     * NotEnoughLetters events.
     */
    override fun onEnter() {
        viewModel.submitGuess()
    }

    /**
     * The backspace key is mapped to the view model's clearGuess.
     */
    override fun onBackspace() {
        viewModel.clearGuess()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance survives configuration changes, so adProvider and the loaded ad are
        // kept instead of being created again.
        setRetainInstance(true)
        setHasOptionsMenu(true)
        // A provider from the app_ad_provider setting is created and loaded at once.
        adProvider = run {
            // The provider name is read from the app_ad_provider config string; if the factory
            // returns a provider, it starts loading at once.
            AdProviderFactory(AppConfig.getPrefs(requireContext()).getString("app_ad_provider"), requireActivity()).create()?.apply { load() }
        }
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuRes.menu_wordle, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The binding is inflated first because the header listeners and setupObservers both read it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = PageWordleBinding.inflate(inflater, container, false)

        with(binding!!.header) {
            infoButton.setOnClickListener {
                showInformationDialog()

            }
            settingsButton.setOnClickListener { showSettingsDialog() }
            // Opens statistics with show set to true, which hides the rewarded-ad button.
            hintButton.setOnClickListener { showGameOverDialog(true) }
        }

        Logger.log("BuildConfig.DEBUG1: false")

        // Must run before onResume, which reads both view models, and it ends by calling loadGame.
        setupObservers()

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    fun getPageTitle(): String {
        return getString(StringIds.nav_wordle_title)
    }

    /**
     * A fixed id that identifies this page to FragmentConnection.
     */
    override fun getFragmentId(): Int {
        return 14
    }

    /** Shown in the toolbar while this tab is selected. */
    override fun customizeToolbar() {
        (activity as? ComponentBox)?.setAppTitle(getPageTitle())
    }

    /**
     * newInstance takes no arguments, so every instance starts with default state.
     */
    companion object {
        /** MainActivity's tab 14. */
        @JvmStatic
        fun newInstance(): PageWordle = PageWordle()
    }
}
