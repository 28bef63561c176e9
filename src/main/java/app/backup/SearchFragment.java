/*
 * Search screen fragment: text in the search box drives a background query against the shared
 * DataManager, and the results fill a RecyclerView through ItemListAdapter. Text changes reach
 * runSearch through afterTextChanged. runSearch cancels the previous AsyncTask, bumps
 * searchGeneration and resets offset. Scrolling near the end of the list starts loadResults on a
 * plain thread to append the next batch, and that batch is dropped on the UI thread if a newer
 * search has begun. Category pages nest on pageStack: opening one saves the list position and
 * search text into the page's extras, and popPage restores them. Long-pressed rows start an
 * ActionMode whose actions read the adapter's selected keys. onCreate loads the first list and
 * builds the adapter, which whichever of onCreateView or that load finishes last attaches to the
 * RecyclerView.
 */
package app.backup;

import app.alarm.ui.BookmarkDialog;
import app.alarm.ui.EditItemDialog;
import app.alarm.ui.SearchSettingsDialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.DataManager;
import com.bravolor.mainmodel.helper.DescriptionState;
import com.bravolor.mainmodel.helper.Helper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.Analytics;
import app.model.AppEvents;
import app.model.BaseFragment;
import app.model.BaseItem;
import app.model.CategoryItem;
import app.model.HistoryItem;
import app.model.ItemListAdapter;
import app.model.NoteItem;
import app.model.ResultGroup;
import app.model.TimedItem;

import java.util.ArrayList;
import java.util.List;

import app.tasks.LoadTask;

import app.icons.IconLoader;
import app.res.ColorIds;
import app.res.DrawableIds;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.StringIds;
import app.res.ViewIds;

import app.databinding.DrawableRes;

/**
 * The fragment registers itself as the adapter listener, the click, long-click and touch listener
 * for the search bar widgets, the text watcher of the search input and the callback of edit
 * dialogs, so most entry points below are called back by those views and dialogs.
 */
public class SearchFragment extends BaseFragment implements ItemListAdapter.AdapterListener, View.OnClickListener, EditItemDialog.ItemCallback, TextWatcher, View.OnTouchListener, View.OnLongClickListener {

    /**
     * Key for the last query written by onSaveInstanceState and read back in onCreate.
     */
    public static String KEY_SEARCH_TEXT = "key_search_text";
    /**
     * Key for the created flag, so that AppSettings.onSearchPageFirstCreated runs only when no
     * saved state says the page was created before.
     */
    public static String KEY_FRAGMENT_CREATED = "key_fragment_created";
    /**
     * onCreate writes this key into the incoming saved-state bundle; nothing in this class reads
     * it.
     */
    public static String KEY_ONCREATE_CALLED = "key_oncreate_called";
    /**
     * Cleared around programmatic setText calls so that afterTextChanged updates the action icon
     * but starts no search. Each such block turns it back on right after setText.
     */
    boolean textWatcherEnabled = true;
    String query = "";
    /**
     * Batch produced by the latest loadResults. It is handed to showLoadedResults through the
     * UI-thread post, not read directly across threads.
     */
    List<BaseItem> loadedItems;
    /**
     * Gate for scroll pagination. runSearch and every non-empty appended batch set it to true, and
     * the scroll listener sets it to false when it starts a page load, so at most one page load is
     * pending. An empty batch leaves it false until the next search.
     */
    boolean hasMore;
    ItemListAdapter adapter;
    private DrawableRes binding;
    DataManager repository;
    /**
     * Start position handed to the repository for the next batch. It is reset to 0 by runSearch,
     * resetResults and onCreate, and grows by 100 for each page load.
     */
    int offset;
    /**
     * Incremented by each runSearch. loadResults captures it on its worker thread and compares it
     * on the UI thread, so a page that belongs to an older query is never merged into the new
     * list. It is volatile because it is read off the UI thread.
     */
    volatile int searchGeneration;
    /**
     * The running search. It is cancelled before a new one is created, so only the newest search
     * task is tracked.
     */
    AsyncTask<String, String, String> searchTask;
    /**
     * Set in onCreate so that only the first onCreateView keeps the text guard enabled. Later view
     * recreations arm the guard to skip one text change.
     */
    boolean firstViewPending;
    private ActionMode actionMode;
    MenuItem dropdownMenuItem;
    /**
     * Wraps loadResults so it can be passed to new Thread from the scroll listener and
     * resetResults.
     */
    private Runnable loadTask;
    /**
     * Wraps showLoadedResults. loadResults posts it to the UI thread.
     */
    private Runnable showResultsTask;
    /**
     * List passed to ItemListAdapter when the adapter is built. The code mutates it in place and
     * then calls the adapter's notify methods, so every change here must be followed by a notify
     * call for the list to redraw.
     */
    List<BaseItem> items;
    /**
     * Page requested by showPageWhenVisible while the fragment was not visible. onAttach opens it
     * and clears pendingPageLoad.
     */
    private CategoryItem pendingPage;
    private boolean pendingPageLoad = false;
    boolean created;
    /**
     * Stack of open category pages. The last element is the current page (see getCurrentPage), and
     * an empty stack means the top-level search list.
     */
    List<CategoryItem> pageStack = new ArrayList<>();
    /**
     * Request code used to match the speech-recognition result in onActivityResult.
     */
    final public int speechRequestCode = 100;

    /**
     * Created anew in each onCreateView.
     */
    TextChangeGuard textChangeGuard;

    /**
     * One-shot skip flag for afterTextChanged. When it is false, the next text change starts no
     * search and sets it back to true. onCreateView sets it to false on recreated views, so the
     * text change that comes with a recreated view is skipped.
     */
    public class TextChangeGuard {
        public boolean enabled = true;
    }

    /**
     * Copies the keys of the adapter's selected entries into an int array and opens the export
     * dialog with them. Returns early with no selection. The analytics event is logged even when
     * the activity is finishing and no dialog is shown.
     */
    private void showExportDialog() {
        if (adapter.getSelectedPositions() == null ||
                adapter.getSelectedPositions().size() == 0) {
            return;
        }
        int size = adapter.getSelectedPositions().size();
        // The keys are the same ones deleteItem and addAllToFavorites treat as item ids.
        int[] positions = new int[size];

        for (int i = 0; i < size; i++) {
            positions[i] = adapter.getSelectedPositions().keyAt(i);
        }

        DialogFragment dlg = ExportDialogFragment.newInstance(positions);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                // Showing after the state is saved can throw. The exception is reported to
                // Crashlytics instead of crashing.
                dlg.show(getFragmentManager(), "export_dialog");
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        Analytics.log(Analytics.Screen.page_search, Analytics.Action.EXPORT_DLG, getContext());
    }

    /**
     * When the host activity was started with ACTION_SEND and a text/plain extra, that text
     * becomes the search text. Through the text watcher, this starts a search for it. It runs at
     * the end of each onCreateView, so a recreated view applies the same intent again. Any
     * exception, such as a missing activity, is recorded and ignored.
     */
    private void handleSendIntent() {
        try {
            Intent intent = getActivity().getIntent();
            String action = intent.getAction();
            String type = intent.getType();
            if (Intent.ACTION_SEND.equals(action) &&
                    type != null) {
                if ("text/plain".equals(type)) {
                    String txt = intent.getStringExtra(Intent.EXTRA_TEXT);
                    if (txt != null) {
                        binding.searchBar.searchInput.setText(txt);
                        Analytics.log(Analytics.Screen.page_search, Analytics.Action.EXTERNAL_SEARCH, getContext());
                    }

                }
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Fills the first child of charactersScroll with one button per configured extra character. If
     * the row already has children it returns at once, so repeated calls from updateEmptyState add
     * the buttons only once.
     */
    private void addCharacterButtons() {
        String[] chars = AppSettings.getSearchKeyboardCharacters(getContext());
        ViewGroup linearLayout = (ViewGroup) binding.charactersScroll.getChildAt(0);
        if (chars != null && linearLayout != null) {
            if (linearLayout.getChildCount() > 0) {
                return;
            }
            for (final String letter : chars) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View txt = inflater.inflate(LayoutIds.item_character, null, false);
                TextView txtCharacter = txt.findViewById(ViewIds.character_text);
                View layoutCharacter = txt.findViewById(ViewIds.character_button);
                txtCharacter.setText(letter);
                // This one character gets no text transformation and the medium text appearance.
                // The version split exists because setTextAppearance(int) without a Context is
                // only available from API 23.
                if (letter.equals("ə")) {
                    if (Build.VERSION.SDK_INT < 23) {
                        txtCharacter.setTransformationMethod(null);
                        txtCharacter.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
                    } else {
                        txtCharacter.setTransformationMethod(null);
                        txtCharacter.setTextAppearance(android.R.style.TextAppearance_Medium);
                    }
                }
                layoutCharacter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The button replaces the current selection with its character and puts
                        // the cursor right after it. For text "cat" with "a" selected (1..2) and
                        // the character "x", the result is "cxt" with the cursor at 2. If the edit
                        // throws, the character is appended and the cursor moved to the end
                        // instead.
                        int start = binding.searchBar.searchInput.getSelectionStart();
                        int end = binding.searchBar.searchInput.getSelectionEnd();
                        try {
                            StringBuilder sb = new StringBuilder(binding.searchBar.searchInput.getText());
                            sb.delete(start, end);
                            sb.insert(start, letter);
                            // Setting the text goes through the text watcher, so each character
                            // tap runs a new search.
                            binding.searchBar.searchInput.setText(sb.toString());
                            binding.searchBar.searchInput.setSelection(start + 1);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            binding.searchBar.searchInput.append(letter);
                            binding.searchBar.searchInput.setSelection(binding.searchBar.searchInput.getText().length());
                        }
                        binding.searchBar.searchInput.requestFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
                        inputMethodManager.showSoftInput(binding.searchBar.searchInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
                linearLayout.addView(txt);
            }
        }
    }

    /**
     * Runs on a worker thread started by the scroll listener or resetResults, and fetches the
     * batch at the current offset. The generation is captured before any work, so the UI-thread
     * check below can tell whether runSearch ran in between.
     */
    private void loadResults() {
        final int generation = searchGeneration;
        loadedItems = new ArrayList<>();
        String search = binding.searchBar.searchInput.getText().toString();
        // With an empty query, the alphabet shown and no dark theme, it returns without posting
        // anything. hasMore then stays false and scrolling loads no further batch.
        if (search.isEmpty() && AppSettings.isShowAlphabet(getActivity()) && !AppSettings.isDarkTheme(getActivity())) {
            return;
        }
        CategoryItem page = null;
        // In category mode, the search is scoped to the current page, or to
        // CategoryItem.getInstance() when no page is open. Otherwise the page stays null.
        if (AppSettings.isCategoryModeEnabled(getActivity())) {
            page = getCurrentPage() != null ? getCurrentPage() :
                    CategoryItem.getInstance();
        }
        try {
            // An empty query under the dark theme reads history rows when history is enabled, and
            // an empty list otherwise.
            if (search.isEmpty() && AppSettings.isDarkTheme(getActivity())) {
                if (AppSettings.isHistoryStatus(getContext())) {
                    loadedItems = repository.loadItems(0, offset);
                } else {
                    loadedItems = new ArrayList<>();
                }
            } else {
                try {
                    // A failing search leaves loadedItems as the empty list created above. An
                    // Error is reported to Crashlytics by the outer catch.
                    loadedItems = repository.search(search,
                            offset, page, false);
                } catch (Exception e) {
                }
            }

        } catch (Error ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        if (getActivity() != null) {
            // The batch is copied into a final local because the field can be replaced by another
            // load before the posted runnable runs.
            final List<BaseItem> batch = loadedItems;
            getActivity().runOnUiThread(() -> {
                // A batch that belongs to an earlier search is dropped.
                if (generation == searchGeneration) {
                    loadedItems = batch;
                    showResultsTask.run();
                }
            });
        }
    }

    /**
     * Appends the posted batch to the shared list and re-arms pagination only when the batch had
     * rows. The count-dependent views are refreshed in either case.
     */
    private void showLoadedResults() {
        if (loadedItems != null && loadedItems.size() > 0) {
            items.addAll(loadedItems);
            adapter.notifyDataSetChanged();
            hasMore = true;
        }
        onItemCountChanged(items.size());
    }

    /**
     * Puts the chosen clipboard word into the search box with the cursor at its end. The text
     * watcher then searches for it.
     */
    private void selectSuggestion(final String[] suggestions, final DialogInterface dialog, final int which) {
        binding.searchBar.searchInput.setText(suggestions[which]);
        binding.searchBar.searchInput.setSelection(suggestions[which].length());
    }

    private void onClearClipboardClick(final DialogInterface dialog, final int which) {
        clearClipboard();
    }

    /**
     * Opens the add-word dialog prefilled with word and lang (null and -1 for none). A newly added
     * item is passed to dispatcher.toggleFavorite with this page's search mode. If the word
     * already exists, an alert explains it and, when editing is supported, offers to reopen the
     * item in UPDATE mode.
     */
    private void showAddWordDialog(String word, int lang) {
        EditItemDialog dlg = EditItemDialog.newInstance(0, word, lang, EditItemDialog.Mode.ADD);
        dlg.setItemListener(new EditItemDialog.ItemListener() {
            @Override
            public void onItemAdded(BaseItem item) {
                if (dispatcher != null) {
                    dispatcher.toggleFavorite(item.id, getSearchMode());
                }
            }

            @Override
            public void onExistingItem(BaseItem item) {
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
                builder.setMessage(StringIds.word_already_exists);
                if (AppSettings.isEditWordSupported(getContext())) {
                    builder.setPositiveButton(StringIds.edit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both dialogs use the "edit_dialog" tag. Any one still showing is
                            // dismissed first so two do not stack.
                            Fragment frag = getFragmentManager().findFragmentByTag("edit_dialog");
                            if (frag != null) {
                                DialogFragment dlg = (DialogFragment) frag;
                                dlg.dismiss();
                            }
                            EditItemDialog dlg = EditItemDialog.newInstance(item.id, null, -1, EditItemDialog.Mode.UPDATE);
                            // The update dialog reports back through this fragment's ItemCallback.
                            dlg.setItemCallback(SearchFragment.this);
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }

                            try {
                                dlg.show(getFragmentManager(), "edit_dialog");
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, null);
                } else {
                    builder.setPositiveButton(android.R.string.ok, null);
                }
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                try {
                    builder.create().show();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        try {
            dlg.show(getFragmentManager(), "edit_dialog");
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Handler of the action button. With empty text and speech recognition supported it starts
     * voice search. Otherwise it clears the text, focuses the input and shows the soft keyboard.
     * This matches the icon chosen in afterTextChanged: a mic on empty text, a clear icon
     * otherwise.
     */
    private void showSearchPanel() {
        if (!dispatcher.isSearchFocused()) {
            dispatcher.setSearchVisible(null, true);
        }
        if (binding.searchBar.searchInput.getText().toString().isEmpty() && AppSettings.isSrSupported(getActivity())) {
            startVoiceSearch();
            return;
        }
        binding.searchBar.searchInput.setText("");
        binding.searchBar.searchInput.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(binding.searchBar.searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Shows the search settings dialog. Apply and reset both refresh the filter panel, and they
     * rerun the current query only when updateEmptyState reports that a match-mode filter is
     * present.
     */
    private void showSearchSettings() {
        SearchSettingsDialog dialog = SearchSettingsDialog.newInstance();
        dialog.setListener(new SearchSettingsDialog.SearchSettingsListener() {
            @Override
            public void onApply() {
                if (updateEmptyState()) {
                    runSearch(binding.searchBar.searchInput.getText().toString(), null);
                }
            }

            @Override
            public void onReset() {
                if (updateEmptyState()) {
                    runSearch(binding.searchBar.searchInput.getText().toString(), null);
                }
            }
        });
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        try {
            dialog.show(getFragmentManager(), "search_settings_dialog");
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Restores the search text and the scroll position saved for a page.
     */
    private void restoreState(Bundle savedState) {
        // A null bundle restores an empty search text and no scroll position.
        String searchText = "";
        if (savedState != null) {
            searchText = savedState.getString("searchText", "");
        }
        // The text is set with the watcher off because runSearch is called explicitly below with a
        // listener. A watcher-started search would run without the scroll restore.
        textWatcherEnabled = false;
        binding.searchBar.searchInput.setText(searchText);
        binding.searchBar.searchInput.clearFocus();
        textWatcherEnabled = true;

        runSearch(searchText, new OnFinishListener() {
            @Override
            public void onFinish() {
                // The position is read only after the search finishes, because scrolling before
                // the new rows are in the adapter would target the old list. An index of -1, the
                // default, skips the scroll.
                int index = savedState == null ? -1 : savedState.getInt("positionIndex", -1);
                int top = savedState == null ? 0 : savedState.getInt("topView", 0);
                if (index != -1) {
                    if (binding.recyclerView.getLayoutManager() != null) {
                        ((LinearLayoutManager) binding.recyclerView.getLayoutManager()).scrollToPositionWithOffset(index, top);
                    }
                }
            }
        });
    }

    /**
     * Called from runSearch's onPostExecute after the results are in the adapter.
     */
    interface OnFinishListener {
        void onFinish();
    }

    /**
     * Click handler of the search input. It only asks the dispatcher to show the search panel when
     * it is hidden.
     */
    private void popPageIfAny() {
        if (!dispatcher.isSearchVisible()) {
            dispatcher.setSearchVisible(null, true);
        }
    }

    /**
     * Called on touch-up in the result list, so touching the list hides a visible search panel.
     */
    private void collapseSearchPanel() {
        if (dispatcher.isSearchVisible()) {
            dispatcher.setSearchVisible(null, false);
        }
    }

    /**
     * Called on touch-up in the search input. It focuses the input, shows the soft keyboard and,
     * when the panel is visible, re-asserts that visibility through the dispatcher.
     */
    private void focusSearchBox() {
        binding.searchBar.searchInput.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(getContext().INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(binding.searchBar.searchInput, 0);
        if (dispatcher.isSearchVisible()) {
            dispatcher.setSearchVisible(null, true);
        }
    }

    /**
     * Pastes clipboard text as a search. It turns newlines, tabs and carriage returns into spaces,
     * normalizes the text with Helper.normalizeText, splits it on spaces and keeps the distinct
     * non-blank words. A single word goes straight into the search box. Two or more open a picker,
     * and its positive button clears the clipboard instead. For "cat\ndog cat" the words are [cat,
     * dog], so the picker shows two entries.
     */
    private void pasteFromClipboard() {
        hideKeyboard();
        if (!dispatcher.isSearchFocused()) {
            dispatcher.setSearchVisible(null, false);
        }
        if (binding == null || getContext() == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        // The clip must exist, be text/plain or text/html and have non-null text in its first
        // item. Otherwise nothing is pasted.
        if (!clipboard.hasPrimaryClip() || (!(clipboard.getPrimaryClipDescription().hasMimeType("text/plain")) && !(clipboard.getPrimaryClipDescription().hasMimeType("text/html"))) ||
                clipboard.getPrimaryClip() == null ||
                clipboard.getPrimaryClip().getItemAt(0) == null ||
                clipboard.getPrimaryClip().getItemAt(0).getText() == null) {
            return;
        }
        String content = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        List<String> words = new ArrayList<>();
        content = Helper.normalizeText(content.replace("\n", " ").replace("\t", " ").replace("\r", " "), getContext());
        String[] contentParts = content.trim().split(" ");

        for (String word : contentParts) {
            if (!word.trim().isEmpty() && !words.contains(word)) {
                words.add(word.trim());
            }
        }
        if (words.size() == 0) {
            return;
        }

        if (words.size() == 1) {
            binding.searchBar.searchInput.setText(words.get(0));
            binding.searchBar.searchInput.setSelection(words.get(0).length());
            return;
        }

        final String[] wordArray = new String[words.size()];
        for (int i = 0; i < words.size(); i++) {
            wordArray[i] = words.get(i);
        }

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
        builder.setTitle(StringIds.select_word);
        builder.setItems(wordArray, (di, position) -> selectSuggestion(wordArray, di, position));

        builder.setPositiveButton(StringIds.clear_clipboard, (di, position) -> onClearClipboardClick(di, position));

        builder.create().show();


    }

    /**
     * A long press on the paste button empties the clipboard rather than pasting.
     */
    private void onPasteLongPress() {
        clearClipboard();
    }

    /**
     * Picks the speech-recognition language from the settings. With one language, the configured
     * recognizer language is used. With two, primary language 0 or 1 selects the first or second
     * language, or shows a not-supported message when recognition is unavailable for it. Any other
     * primary value opens a popup anchored on the action button to choose between the two
     * languages.
     */
    private void startVoiceSearch() {

        if (!AppSettings.isTwoLanguageSupported(getContext())) {
            startSpeechRecognition(AppSettings.getSrLanguage(getActivity()));
        } else if (AppSettings.getPrimaryLanguage(getActivity()) == 0) {
            if (AppSettings.isSrLanguage1Supported(getActivity())) {
                startSpeechRecognition(AppSettings.getSrLang1(getActivity()));
            } else {
                Helper.showTextMessage(getView(), getResources().getString(StringIds.speech_language_not_supported, AppSettings.getFirstLanguageTitle(getContext())), null);
            }
        } else if (AppSettings.getPrimaryLanguage(getContext()) == 1) {
            if (AppSettings.isSrLanguage2Supported(getActivity())) {
                startSpeechRecognition(AppSettings.getSrLang2(getActivity()));
            } else {
                Helper.showTextMessage(getView(), getResources().getString(StringIds.speech_language_not_supported, AppSettings.getSecondLanguageTitle(getContext())), null);
            }
        } else {
            PopupMenu popup = new PopupMenu(getContext(), binding.searchBar.actionButton);
            final PopupMenu finalPopup = popup;
            popup.getMenuInflater().inflate(MenuRes.menu_sr_languages, popup.getMenu());

            // Items 0 and 1 of the popup menu get the titles and flag icons of the first and
            // second languages. The icons are loaded by country code.
            if (popup.getMenu().getItem(0) != null) {
                popup.getMenu().getItem(0).setTitle(AppSettings.getFirstLanguageTitle(getContext()));
                popup.getMenu().getItem(0).setIcon(IconLoader.load(getContext(), AppSettings.getFirstLanguageCountryCode(getContext())));
            }
            if (popup.getMenu().getItem(1) != null) {
                popup.getMenu().getItem(1).setTitle(AppSettings.getSecondLanguageTitle(getContext()));
                popup.getMenu().getItem(1).setIcon(IconLoader.load(getContext(), AppSettings.getSecondLanguageCountryCode(getContext())));
            }
            Helper.showMenuIcons(popup);

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == ViewIds.sr_language_first) {
                        if (AppSettings.isSrLanguage1Supported(getActivity())) {
                            startSpeechRecognition(AppSettings.getSrLang1(getActivity()));
                        } else {
                            Helper.showTextMessage(getView(), getResources().getString(StringIds.speech_language_not_supported, AppSettings.getFirstLanguageTitle(getContext())), null);
                        }
                    } else if (item.getItemId() == ViewIds.sr_language_second) {
                        if (AppSettings.isSrLanguage2Supported(getActivity())) {
                            startSpeechRecognition(AppSettings.getSrLang2(getActivity()));
                        } else {
                            Helper.showTextMessage(getView(), getResources().getString(StringIds.speech_language_not_supported, AppSettings.getSecondLanguageTitle(getContext())), null);
                        }
                    }
                    // The popup is dismissed explicitly after either choice.
                    finalPopup.dismiss();
                    return false;
                }
            });
            popup.show();
        }


    }

    /**
     * Called after the history switch turns history on. It empties both lists, scrolls to the top,
     * resets the offset and starts loadResults on a new thread, so the first batch is fetched from
     * offset 0.
     */
    private void resetResults() {
        if (items != null) {
            items.clear();
        }
        if (loadedItems != null) {
            loadedItems.clear();
        }
        binding.recyclerView.scrollToPosition(0);
        offset = 0;
        new Thread(null, loadTask).start();
    }

    /**
     * Close button of the match-mode bar. It removes the ModeFilter from the shared static filter
     * list, found with indexOf on a fresh ModeFilter and so through ModeFilter equality. It reruns
     * the current query only when updateEmptyState still returns true afterwards.
     */
    private void removeFavoriteFilter() {
        if (DescriptionState.FilterStore.filters == null ||
                DescriptionState.FilterStore.filters.size() == 0) {
            return;
        }
        int index = DescriptionState.FilterStore.filters.indexOf(new DescriptionState.ModeFilter());
        if (index > -1) {
            DescriptionState.FilterStore.filters.remove(index);
            if (updateEmptyState()) {
                runSearch(binding.searchBar.searchInput.getText().toString(), null);
            }
        }
    }

    /**
     * Opens the text-to-speech dialog for the keys of the selected entries. It returns when
     * nothing is selected, and logs analytics only when a dialog was attempted.
     */
    private void showTtsDialog() {
        if (adapter.getSelectedPositions() == null || adapter.getSelectedPositions().size() == 0) {
            return;
        }
        int size = adapter.getSelectedPositions().size();
        int[] positions = new int[size];

        for (int i = 0; i < size; i++) {
            positions[i] = adapter.getSelectedPositions().keyAt(i);
        }
        if (size > 0) {
            DialogFragment dlg;
            dlg = TtsDialogFragment.newInstance(positions);

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dlg.show(getFragmentManager(), "tts_dialog");
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            Analytics.log(Analytics.Screen.page_search, Analytics.Action.TTS_PLAYER, getContext());
        }
    }

    /**
     * Keeps the action mode title equal to the selected count, and finishes the mode when the
     * count drops to 0.
     */
    private void updateActionModeTitle() {
        boolean itemsSelected = adapter.getSelectedCount() > 0;
        if (itemsSelected && actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        } else if (!itemsSelected && actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Sets the search text to its current value so that the text watcher reruns the query. The
     * language popup uses this after the primary language changes.
     */
    private void refreshSearchText() {
        if (binding != null) {

            String search = binding.searchBar.searchInput.getText().toString();

            binding.searchBar.searchInput.setText(search);
        }
    }

    /**
     * Callback of the selection ActionMode. Deleting is never offered from this page, and the
     * other actions are hidden according to the settings.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(MenuRes.menu_action_mode, menu);
            menu.findItem(ViewIds.action_delete).setVisible(false);
            if (!AppSettings.isTtsSupported(getActivity())) {
                menu.findItem(ViewIds.action_tts).setVisible(false);
            }
            // Favorite and bookmark actions depend on whether pages 3 and 5 are visible.
            if (!AppSettings.isPageVisible(getContext(), 3)) {
                menu.findItem(ViewIds.action_favorite).setVisible(false);
            }
            if (!AppSettings.isPageVisible(getContext(), 5)) {
                menu.findItem(ViewIds.action_bookmark).setVisible(false);
            }
            if (!AppSettings.isExportSupported(getActivity())) {
                menu.findItem(ViewIds.action_export).setVisible(false);
            }
            // Tells the dispatcher that the action mode is active and refreshes the action bar.
            dispatcher.setActionModeActive(true);
            dispatcher.refreshActionBar();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is fully built in onCreateActionMode and needs no
            // update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Handle action bar item clicks here.

            int id = item.getItemId();

            if (id == ViewIds.action_bookmark) {
                showBookmarkDialog();
            } else if (id == ViewIds.action_favorite) {
                addAllToFavorites();
                //favorite the items
            } else if (id == ViewIds.action_tts) {
                showTtsDialog();
            } else if (id == ViewIds.action_export) {
                showExportDialog();
            }

            return true;
        }

        /**
         * Runs however the mode ends, by the back button or by finish() from the code. It resets
         * the dispatcher state, clears the adapter selection and drops the stored mode reference.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            dispatcher.setActionModeActive(false);
            dispatcher.refreshActionBar();
            adapter.clearSelection();
            if (actionMode != null) {
                actionMode = null;
            }
        }
    }

    /**
     * Updates the language dropdown in the toolbar. It is hidden unless two languages are
     * supported. Otherwise both short language labels are shown, and the icon reflects the primary
     * language: 0 first, 1 second, any other value both. Clicking it opens createSettingsPopup
     * below the item.
     */
    private void updateSearchMenuItem() {
        if (dropdownMenuItem == null) {
            return;
        }
        if (!AppSettings.isTwoLanguageSupported(getContext())) {
            dropdownMenuItem.setVisible(false);
            return;
        }
        // Each lookup goes through the menu item's action view.
        ImageView imgPrimary = dropdownMenuItem.getActionView().findViewById(ViewIds.primary_language_icon);
        TextView firstLanguage = dropdownMenuItem.getActionView().findViewById(ViewIds.toolbar_language_first);
        TextView secondLanguage = dropdownMenuItem.getActionView().findViewById(ViewIds.toolbar_language_second);

        firstLanguage.setText(AppSettings.getToolbarLangType1Short(getContext()));
        secondLanguage.setText(AppSettings.getToolbarLangType2Short(getContext()));
        int primaryLanguage = AppSettings.getPrimaryLanguage(getContext());
        if (primaryLanguage == 0) {
            imgPrimary.setImageResource(DrawableIds.ic_language_first);
        } else if (primaryLanguage == 1) {
            imgPrimary.setImageResource(DrawableIds.ic_language_second);
        } else {
            imgPrimary.setImageResource(DrawableIds.ic_language_both);
        }
        dropdownMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindow pw = createSettingsPopup();
                // The popup opens directly under the action view, shifted up by 10 pixels.
                pw.showAsDropDown(dropdownMenuItem.getActionView(), 0, -10);
            }
        });
    }

    /**
     * Shows the paste button only when the search flag setting is on and the clipboard holds a
     * text/plain or text/html clip. A clip whose first item's text is blank hides it. Any
     * exception while reading the clipboard hides it too.
     */
    private void updatePasteButton() {
        if (binding == null || getContext() == null) {
            return;
        }
        if (!AppSettings.isSearchFlagEnabled(getContext())) {
            binding.searchBar.pasteButton.setVisibility(View.GONE);
            return;
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                return;
            }
            if (!clipboard.hasPrimaryClip()) {
                binding.searchBar.pasteButton.setVisibility(View.GONE);
            } else if (!clipboard.getPrimaryClipDescription().hasMimeType("text/plain") && !clipboard.getPrimaryClipDescription().hasMimeType("text/html")) {
                binding.searchBar.pasteButton.setVisibility(View.GONE);
            } else if (clipboard.getPrimaryClip() != null && clipboard.getPrimaryClip().getItemAt(0) != null && clipboard.getPrimaryClip().getItemAt(0).getText() != null
                    && clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim().isEmpty()) {
                binding.searchBar.pasteButton.setVisibility(View.GONE);
            } else {
                binding.searchBar.pasteButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            binding.searchBar.pasteButton.setVisibility(View.GONE);
        }
    }

    /**
     * @return true when a match mode filter is set
     */
    private boolean updateEmptyState() {
        // The result becomes true as soon as a ModeFilter is present, whatever its mode.
        boolean result = false;
        // With no filters at all, the whole filter panel is hidden and the method returns false.
        if (DescriptionState.FilterStore.getFilters(getContext()).size() == 0) {
            binding.filterPanel.setVisibility(View.GONE);
            return false;
        }
        boolean showPanel = false;
        int index = DescriptionState.FilterStore.getFilters(getContext()).indexOf(new DescriptionState.ModeFilter());
        if (index < 0) {
            binding.matchModeLayout.setVisibility(View.GONE);
        } else {
            result = true;
            showPanel = true;
            DescriptionState.ModeFilter filter = (DescriptionState.ModeFilter) DescriptionState.FilterStore.getFilters(getContext()).get(index);
            // The label reads "ends with" for END_WITH and "starts with" for any other mode. The
            // bar itself shows only when the mode differs from the filter's default.
            if (filter.mode == DescriptionState.FilterStore.MatchMode.END_WITH) {
                binding.matchModeText.setText(StringIds.match_end_with);
            } else {
                binding.matchModeText.setText(StringIds.match_start_with);
            }
            binding.matchModeLayout.setVisibility(filter.mode != filter.defaultMode ? View.VISIBLE : View.GONE);
        }

        index = DescriptionState.FilterStore.getFilters(getContext()).indexOf(new DescriptionState.BoolFilter());
        if (index < 0) {
            binding.charactersLayout.setVisibility(View.GONE);
        } else {
            DescriptionState.BoolFilter boolFilter = (DescriptionState.BoolFilter) DescriptionState.FilterStore.getFilters(getContext()).get(index);
            // An enabled BoolFilter adds the extra-character buttons and shows their row.
            if (boolFilter.enabled) {
                addCharacterButtons();
                showPanel = true;
            }
            binding.charactersLayout.setVisibility(boolFilter.enabled ? View.VISIBLE : View.GONE);
        }
        // The panel is only ever made visible here, never hidden in this branch.
        if (showPanel) {
            binding.filterPanel.setVisibility(View.VISIBLE);
        }
        return result;
    }

    /**
     * Marks every selected item as a favorite on a background LoadTask. Selected keys are walked
     * from the last to the first and used as item ids. Each item is looked up in the snapshot, or
     * in the repository when it is not in the list. Only items whose action is ACTION_ADD are set
     * to selected and announced with a MarkAction event on the UI thread.
     */
    private void addAllToFavorites() {
        LoadTask task = new LoadTask() {
            // The snapshot is taken when the task object is built on the calling thread, so the
            // background loop never iterates the live list while the UI thread changes it.
            final List<BaseItem> snapshot = new ArrayList<>(items);

            @Override
            protected String doInBackground(String... params) {
                if (adapter.getSelectedPositions() != null &&
                        adapter.getSelectedPositions().size() > 0) {
                    int size = adapter.getSelectedPositions().size();
                    for (int i = 0; i < size; i++) {
                        int itemId = adapter.getSelectedPositions().keyAt(size - 1 - i);
                        BaseItem oldItem = null;
                        int index = snapshot.indexOf(new BaseItem(itemId));
                        if (index > -1) {
                            oldItem = snapshot.get(index);
                        } else {
                            oldItem = repository.findItem(itemId, false, false);
                        }

                        if (oldItem != null &&
                                repository.getItemAction(oldItem.id, true) == DataManager.ACTION_ADD) {
                            oldItem.selected = 1;
                            BaseItem itemCopy = oldItem;
                            Activity activity = getActivity();
                            // If the fragment is detached mid-loop, the remaining events are
                            // skipped because no activity can run them.
                            if (activity == null) {
                                continue;
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dispatcher.dispatchEvent(new AppEvents.MarkAction(getSearchMode(), itemCopy));
                                }
                            });
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String resultString) {
                // Finishing the action mode also clears the adapter selection through
                // onDestroyActionMode.
                if (actionMode != null) {
                    actionMode.finish();
                }
                adapter.notifyDataSetChanged();
                Helper.showMessage(getView(), StringIds.done, null);
            }
        };
        task.execute("");
    }

    /**
     * Opens the bookmark dialog for the selected keys in reverse key order. It uses ADD_ITEMS mode
     * for more than one key and ADD_ITEM for exactly one. After saving, the selection is cleared
     * and the action mode closed.
     */
    private void showBookmarkDialog() {
        if (adapter.getSelectedPositions() == null ||
                adapter.getSelectedPositions().size() == 0) {
            return;
        }
        int size = adapter.getSelectedPositions().size();
        int[] positions = new int[size];

        for (int i = 0; i < size; i++) {
            positions[i] = adapter.getSelectedPositions().keyAt(size - 1 - i);
        }

        BookmarkDialog dlg = BookmarkDialog.newInstance(positions, size > 1 ? BookmarkDialog.Mode.ADD_ITEMS : BookmarkDialog.Mode.ADD_ITEM);
        dlg.setListener(new BookmarkDialog.SaveListener() {
            @Override
            public void onSaved() {
                if (adapter != null) {
                    adapter.clearSelection();
                }
                if (actionMode != null) {
                    actionMode.finish();
                    actionMode = null;
                }
                Helper.showMessage(getView(), StringIds.done, null);
            }
        });
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        try {
            dlg.show(getFragmentManager(), "bookmark_dialog");
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Opens the add-word dialog. The current search text is passed as the word only when the
     * add-word view is visible, which onItemCountChanged does when the list is empty, and the text
     * is not empty. With two languages, the primary language is passed only if it is 0 or 1,
     * otherwise -1.
     */
    private void addNewWord() {
        Analytics.log(Analytics.Screen.page_search, Analytics.Action.ADD_NEW_WORD, getContext());
        binding.searchBar.searchInput.clearFocus();
        String search = null;
        int lang = -1;
        if (binding.addWordView.getVisibility() == View.VISIBLE &&
                !binding.searchBar.searchInput.getText().toString().isEmpty()) {
            search = binding.searchBar.searchInput.getText().toString();
            if (AppSettings.isTwoLanguageSupported(getContext())) {
                lang = AppSettings.getPrimaryLanguage(getContext());
                if (lang != 0 && lang != 1) {
                    lang = -1;
                }
            }
        }

        showAddWordDialog(search, lang);
    }

    /**
     * Replaces the primary clip with an empty plain-text clip, so updatePasteButton later hides
     * the paste button for blank text.
     */
    private void clearClipboard() {
        if (binding == null || getContext() == null) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }

        ClipData clip = ClipData.newPlainText("simple text", "");
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public void selectItem(BaseItem item) {
        if (items == null ||
                adapter == null
                || item == null) {
            return;
        }
        int index = items.indexOf(item);
        if (index < 0){
            return;
        }
        BaseItem item2 = items.get(index);
        item2.selected = 1;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void addOrUpdateHistory(HistoryItem item) {
        if (adapter == null || items == null || item == null || !query.trim().isEmpty() || !AppSettings.isDarkTheme(getContext())) {
            return;
        }
        int index = items.indexOf(item);
        if (index > -1) {
            HistoryItem existingItem = (HistoryItem) items.get(index);
            existingItem.count++;
            existingItem.timestamp = item.timestamp;
            if (AppSettings.getLastDescriptionSource(getContext()) != 1) {
                items.remove(index);
                items.add(0, existingItem);
            }
        } else {
            items.add(0, item);
        }
        adapter.notifyDataSetChanged();
        onItemCountChanged(items.size());
    }

    @Override
    public void flagItem(NoteItem item) {
        if (item == null || items == null || adapter == null) {
            return;
        }
        int index = items.indexOf(new BaseItem(item.getSourceId()));
        if (index < 0){
            return;
        }
        BaseItem item2 = items.get(index);
        item2.flagged = true;
        adapter.notifyItemChanged(index);

    }


    /**
     * Returns the top of pageStack, or null when no category page is open.
     */
    public CategoryItem getCurrentPage() {
        if (pageStack != null && pageStack.size() > 0) {
            return pageStack.get(pageStack.size() - 1);
        }
        return null;
    }

    @Override
    public boolean onBackPressed() {
        if (binding != null &&
                binding.searchBar.searchInput.getText().length() > 0) {
            binding.searchBar.searchInput.setText("");
            binding.searchBar.searchInput.clearFocus();
            return false;
        }
        if (getCurrentPage() != null) {
            popPage();
            return false;
        }
        return super.onBackPressed();
    }

    @Override
    public int getSearchMode() {
        return 1;
    }

    @Override
    public void onItemDeleted(int itemId) {
    }

    @Override
    public void onClipboardChanged() {
        updatePasteButton();
    }

    @Override
    public void clearAllTags() {
        if (items == null ||
                adapter == null) {
            return;
        }
        for (BaseItem item : items) {
            if (item.tags == null) {
                continue;
            }
            item.tags.clear();
            item.tags = null;
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void removeTagFromAll(int id) {
        if (items == null ||
                adapter == null) {
            return;
        }
        boolean modified = false;
        for (BaseItem item : items) {
            if (item.tags == null ||
                    item.tags.size() == 0) {
                continue;
            }
            int index = item.tags.indexOf(new TimedItem(id));
            if (index < 0) {
                continue;
            }
            item.tags.remove(index);
            modified = true;
        }
        if (modified) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemRestored(BaseItem item) {
        if (dispatcher != null) {
            dispatcher.dispatchEvent(new AppEvents.ItemRestored(-666, item));
        }
    }

    @Override
    public void clearAllItemTags() {
        if (items == null ||
                adapter == null) {
            return;
        }
        for (BaseItem item : items) {
            if (item.tags == null) {
                continue;
            }
            item.tags.clear();
            item.tags = null;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clearAllSelections() {
        if (items == null ||
                adapter == null) {
            return;
        }
        for (BaseItem item : items) {
            item.selected = 0;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the primary-language popup with three rows: first language, second language and both,
     * stored as 0, 1 and 2. The checkbox of the stored value starts checked. Choosing a row stores
     * its value, reruns the search only when the value changed, refreshes the toolbar dropdown and
     * dismisses the popup.
     */
    public PopupWindow createSettingsPopup() {
        final PopupWindow popup = new PopupWindow(getContext());
        View layout = ((LayoutInflater) getContext().getSystemService(getContext().LAYOUT_INFLATER_SERVICE)).inflate(LayoutIds.popup_language_options, null);
        View btnPrimary = layout.findViewById(ViewIds.language_option_first);
        View btnSecondary = layout.findViewById(ViewIds.language_option_second);
        View btnAlternate = layout.findViewById(ViewIds.language_option_both);
        final CheckBox checkOption1 = layout.findViewById(ViewIds.language_check_first);
        final CheckBox checkOption2 = layout.findViewById(ViewIds.language_check_second);
        final CheckBox checkOption3 = layout.findViewById(ViewIds.language_check_both);
        TextView btnPrimary1 = layout.findViewById(ViewIds.language_first_from);
        TextView btnPrimary2 = layout.findViewById(ViewIds.language_first_to);
        TextView btnSecondary1 = layout.findViewById(ViewIds.language_second_from);
        TextView btnSecondary2 = layout.findViewById(ViewIds.language_second_to);
        TextView btnAlternate1 = layout.findViewById(ViewIds.language_both_from);
        TextView btnAlternate2 = layout.findViewById(ViewIds.language_both_to);

        // Each row shows the same two short language labels.
        btnPrimary1.setText(AppSettings.getToolbarLangType1Short(getContext()));
        btnPrimary2.setText(AppSettings.getToolbarLangType2Short(getContext()));
        btnSecondary1.setText(AppSettings.getToolbarLangType1Short(getContext()));
        btnSecondary2.setText(AppSettings.getToolbarLangType2Short(getContext()));
        btnAlternate1.setText(AppSettings.getToolbarLangType1Short(getContext()));
        btnAlternate2.setText(AppSettings.getToolbarLangType2Short(getContext()));

        int language = AppSettings.getPrimaryLanguage(getContext());
        checkOption1.setChecked(language == 0);
        checkOption2.setChecked(language == 1);
        checkOption3.setChecked(language == 2);
        btnPrimary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOption1.setChecked(true);
                checkOption2.setChecked(false);
                checkOption3.setChecked(false);
                int language = AppSettings.getPrimaryLanguage(getContext());
                AppSettings.setPrimaryLanguage(getContext(), 0);
                if (language != 0) {
                    refreshSearchText();
                }

                updateSearchMenuItem();
                popup.dismiss();
            }
        });
        btnSecondary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOption1.setChecked(false);
                checkOption2.setChecked(true);
                checkOption3.setChecked(false);
                int language = AppSettings.getPrimaryLanguage(getContext());
                AppSettings.setPrimaryLanguage(getContext(), 1);
                if (language != 1) {
                    refreshSearchText();
                }

                updateSearchMenuItem();
                popup.dismiss();
            }
        });
        btnAlternate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkOption1.setChecked(false);
                checkOption2.setChecked(false);
                checkOption3.setChecked(true);
                int language = AppSettings.getPrimaryLanguage(getContext());
                AppSettings.setPrimaryLanguage(getContext(), 2);
                if (language != 2) {
                    refreshSearchText();
                }

                updateSearchMenuItem();
                popup.dismiss();
            }
        });
        // Focusable so the popup takes input focus while it is shown.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(getResources().getDrawable(Helper.resolveAttribute(getContext(), ColorIds.popup_background)));
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        popup.setContentView(layout);
        return popup;
    }

    @Override
    public void clearAllHighlights() {
        if (items == null ||
                adapter == null) {
            return;
        }
        for (BaseItem item : items) {
            item.flagged = false;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRowChecked(ItemListAdapter.ItemRow row) {
        if (actionMode != null) {
            onRowLongPressed(row);
        }
    }

    @Override
    public void removeTagFromItem(int tagId, int itemId) {
        if (items == null ||
                adapter == null) {
            return;
        }
        int index = items.indexOf(new BaseItem(itemId));
        if (index < 0) {
            return;
        }
        BaseItem item = items.get(index);
        if (item.tags == null ||
                item.tags.size() == 0) {
        } else {
            int tagIndex = item.tags.indexOf(new TimedItem(tagId));
            if (tagIndex < 0) {
                return;
            }
            item.tags.remove(tagIndex);
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void deselectItem(int id) {
        if (items == null ||
                adapter == null) {
            return;
        }
        int index = items.indexOf(new BaseItem(id));
        if (index < 0) {
            return;
        }
        BaseItem item = items.get(index);
        item.selected = 0;
        adapter.notifyItemChanged(index);
    }

    /**
     * Slides the list right by 200 pixels while fading it out over 150 ms. When the slide ends,
     * the list fades back in over 100 ms, its offset is reset and restoreState runs the search.
     * With animations disabled, restoreState runs at once.
     */
    public void animatePageIn(final Bundle savedState) {
        if (!Helper.isAnimationEnabled(getContext())) {
            restoreState(savedState);
            return;
        }
        ObjectAnimator gone = ObjectAnimator.ofFloat(binding.recyclerView, "translationX", 0, 200);
        ObjectAnimator hide = ObjectAnimator.ofFloat(binding.recyclerView, "alpha", 1, 0);
        final ObjectAnimator show = ObjectAnimator.ofFloat(binding.recyclerView, "alpha", 0, 1);
        show.setDuration(100);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(150);
        set.play(gone).with(hide);
        set.start();
        // The listener is added after start(), which still works because the end callback comes on
        // a later frame.
        gone.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                show.start();
                binding.recyclerView.setTranslationX(0);
                restoreState(savedState);
            }
        });
    }

    @Override
    public void removeItem(int id) {
        if (items == null ||
                adapter == null) {
            return;
        }
        BaseItem baseItem = new BaseItem();
        baseItem.id = id;
        int index = items.indexOf(baseItem);
        if (index < 0) {
            return;
        }

        items.remove(index);
        adapter.notifyItemRemoved(index);
        onItemCountChanged(items.size());
    }

    @Override
    public void unflagItem(NoteItem item) {
        if (item == null || items == null || adapter == null) {
            return;
        }
        int index = items.indexOf(new BaseItem(item.getSourceId()));
        if (index < 0){
            return;
        }

        BaseItem sourceItem = items.get(index);
        sourceItem.flagged = false;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void pinItem(BaseItem item) {
        if (item == null) {
            return;
        }

        if (items == null ||
                adapter == null) {
            return;
        }
        int index = items.indexOf(item);
        if (index < 0) {
            return;
        }
        items.get(index).pinned = true;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void removeTagById(int id) {
        if (items == null ||
                adapter == null) {
            return;
        }
        boolean modified = false;
        for (BaseItem item : items) {
            if (item.tags == null ||
                    item.tags.size() == 0) {
                continue;
            }
            int index = item.tags.indexOf(new TimedItem(id));
            if (index < 0) {
                continue;
            }
            item.tags.remove(index);
            modified = true;
        }
        if (modified) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void unpinItem(BaseItem item) {
        if (item == null) {
            return;
        }
        if (items == null ||
                adapter == null) {
            return;
        }
        int index = items.indexOf(item);
        if (index < 0) {
            return;
        }
        items.get(index).pinned = false;
        adapter.notifyItemChanged(index);
    }

    /**
     * Starts a new search for searchText. It cancels the previous task, re-arms pagination from
     * offset 0, and bumps searchGeneration so that any page still in flight from loadResults is
     * dropped. The query runs on the thread-pool executor, and onPostExecute replaces the list
     * contents, scrolls to the top and calls listener, which may be null.
     */
    public void runSearch(String searchText, OnFinishListener listener) {
        Log.v("robin", "robin: querysearch 1: " + searchText);
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        Log.v("robin", "robin: querysearch 2: " + searchText);
        hasMore = true;
        offset = 0;
        searchGeneration++;
        query = searchText;
        // The background step reads the query field, not the searchText argument.
        searchTask = new AsyncTask<String, String, String>() {
            List<BaseItem> results;

            @Override
            protected String doInBackground(String... params) {
                Log.v("robin", "robin: querysearch 3");
                if (isCancelled()) {
                    return null;
                }
                // In category mode, the current page, or CategoryItem.getInstance() when none is
                // open, scopes the search. Otherwise the page is null.
                CategoryItem page = AppSettings.isCategoryModeEnabled(getActivity())
                        ? getCurrentPage() != null ? getCurrentPage() : CategoryItem.getInstance() : null;
                Log.v("robin", "robin: querysearch 4");
                // The empty-query cases: under the dark theme, history rows (or none when history
                // is off). Otherwise, when the alphabet is shown, the letter rows. Any other
                // query, including an empty one with neither setting, goes to repository.search.
                if (query.isEmpty() && AppSettings.isDarkTheme(getActivity())) {
                    Log.v("robin", "robin: querysearch 5");
                    try {
                        if (AppSettings.isHistoryStatus(getContext())) {
                            results = repository.loadItems(0, offset);
                        } else {
                            results = new ArrayList<>();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (query.isEmpty() && AppSettings.isShowAlphabet(getActivity())) {
                    Log.v("robin", "robin: querysearch 6");
                    results = repository.getAlphabetItems();
                    Log.v("robin", "robin: querysearch 6. " + results.size());
                } else {
                    Log.v("robin", "robin: querysearch 7");
                    try {
                        // A failed search leaves results null, and onPostExecute then keeps the
                        // old rows.
                        results = repository.search(query, offset, page, false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The repository's progress indicator is hidden before the result is applied.
                if (repository != null) {
                    MainActivity.ProgressHandler progressHandler = repository.loadingListener;
                    if (progressHandler != null) {
                        progressHandler.hide();
                    }
                }
                if (isCancelled()) {
                    return;
                }
                if (results != null && items != null) {
                    // The list is cleared and refilled in place because the adapter was built with
                    // it.
                    items.clear();
                    items.addAll(results);
                }
                if (binding != null) {
                    binding.recyclerView.scrollToPosition(0);
                }
                if (adapter != null) {
                    // The adapter receives the query together with the new rows.
                    adapter.setQuery(query);
                    adapter.notifyDataSetChanged();
                }
                onItemCountChanged(items != null ? items.size() : 0);
                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };
        // THREAD_POOL_EXECUTOR lets the search run in parallel instead of queueing behind other
        // AsyncTasks on the default serial executor.
        searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    @Override
    public void showPageWhenVisible(CategoryItem page) {
        if (isVisible()) {
            pendingPageLoad = false;
            openPage(page);
        } else {
            pendingPageLoad = true;
            pendingPage = page;
        }
    }

    /**
     * Pops the current category page and returns to the list below it. The popped page's extras
     * hold the search text and scroll position saved when it was opened, so animatePageIn restores
     * exactly that state. The title becomes the new top page's title, or the search title at the
     * top level.
     */
    public void popPage() {
        Bundle restoreState = null;
        if (pageStack != null && pageStack.size() > 0) {
            if (pageStack.get(pageStack.size() - 1).extras != null) {
                restoreState = pageStack.get(pageStack.size() - 1).extras;
            }
            pageStack.remove(pageStack.size() - 1);
        }

        if (getCurrentPage() != null) {
            dispatcher.setTitle(getCurrentPage().title);
        } else {
            dispatcher.setTitle(StringIds.search_title);
        }

        animatePageIn(restoreState);
    }

    @Override
    public void updateTag(TimedItem tag) {
        if (items == null ||
                adapter == null) {
            return;
        }
        boolean modified = false;
        for (BaseItem item : items) {
            if (item.tags == null ||
                    item.tags.size() == 0) {
                continue;
            }
            int index = item.tags.indexOf(tag);
            if (index < 0) {
                continue;
            }
            item.tags.get(index).title = tag.title;
            item.tags.get(index).color = tag.color;
            item.tags.get(index).timestamp = tag.timestamp;
            modified = true;
        }
        if (modified) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void pinItemQuietly(BaseItem item) {
        if (items == null ||
                adapter == null) {
            return;
        }
        int index = items.indexOf(item);
        if (index < 0) {
            return;
        }
        BaseItem item2 = items.get(index);
        item2.pinned = true;
        adapter.notifyItemChanged(index);
    }

    @Override
    public void onItemCountChanged(int count) {
        if (binding == null) {
            return;
        }
        binding.noResultsView.setVisibility(count == 0 && !query.trim().isEmpty() ? View.VISIBLE : View.GONE);
        binding.noResultsView.setVisibility(View.GONE);
        // For a blank query under the dark theme, the history header shows when there are rows and
        // the empty-history view when there are none. The history switch is unchecked and shown
        // only with no rows and history turned off. INVISIBLE keeps its space in the layout.
        if (query != null && query.trim().isEmpty()) {
            if (binding.historyHeader != null) {
                binding.historyHeader.setVisibility(count > 0 && AppSettings.isDarkTheme(getContext()) ? View.VISIBLE : View.GONE);
            }
            if (binding.emptyHistoryView != null) {
                binding.emptyHistoryView.setVisibility(count == 0 && AppSettings.isDarkTheme(getContext()) ? View.VISIBLE : View.GONE);
            }
            if (binding.historySwitch != null) {
                // Unchecking does not re-enable history, because the switch listener in
                // onCreateView acts only on a checked state.
                binding.historySwitch.setChecked(false);
            }
            if (binding.historySwitch != null) {
                binding.historySwitch.setVisibility(count == 0 && AppSettings.isDarkTheme(getContext()) && !AppSettings.isHistoryStatus(getContext()) ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            if (binding.historyHeader != null) {
                binding.historyHeader.setVisibility(View.GONE);
            }
            if (binding.emptyHistoryView != null) {
                binding.emptyHistoryView.setVisibility(View.GONE);
            }
            if (binding.historySwitch != null) {
                binding.historySwitch.setChecked(false);
            }
            if (binding.historySwitch != null) {
                binding.historySwitch.setVisibility(View.INVISIBLE);
            }
        }
        // The add-word view shows only when the list is empty.
        binding.addWordView.setVisibility(count != 0 ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void refreshItems() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts the system speech recognizer in free-form mode for the given language tag, with a
     * prompt. The result comes back to onActivityResult under speechRequestCode. If no activity
     * handles the intent, a message is shown instead. The analytics event is logged either way.
     */
    public void startSpeechRecognition(String language) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(StringIds.speech_prompt));
        try {
            startActivityForResult(intent, speechRequestCode);
        } catch (ActivityNotFoundException ex) {
            Helper.showMessage(getView(), StringIds.speech_not_available, null);
        }
        Analytics.log(Analytics.Screen.page_search, Analytics.Action.SPEECH_RECOGNIZE_DLG, getContext());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The icon is updated before the watcher checks, so it follows the text even during
        // programmatic changes.
        if (AppSettings.isSrSupported(getActivity())) {
            binding.searchBar.actionButton.setImageResource(s.toString().isEmpty() ? DrawableIds.ic_mic : DrawableIds.ic_clear);
        } else {
            binding.searchBar.actionButton.setImageResource(DrawableIds.ic_clear);
        }
        if (!textWatcherEnabled) {
            return;
        }
        // Each accepted change starts a fresh search. A disarmed guard swallows exactly one change
        // and re-arms itself.
        if (textChangeGuard.enabled) {
            runSearch(s.toString(), null);
        } else {
            textChangeGuard.enabled = true;
        }
    }

    @Override
    public void onItemClicked(int position) {
        dispatcher.dispatchEvent(new AppEvents.ItemClicked());
        BaseItem item;
        try {
            item = items.get(position);
        } catch (IndexOutOfBoundsException ex) {
            ex.printStackTrace();
            item = null;
        }
        if (item == null) {
            return;
        }
        // Category rows open a nested page. The current scroll position, the pixel offset of the
        // first visible row and the search text go into the page's extras for popPage. For a first
        // child at top 40 with a list padding of 16, the offset stored is 24. The text is cleared
        // with the watcher off, the page is pushed and an empty search is run explicitly. Its
        // results slide in from the right.
        if (item.type == BaseItem.TYPE_CATEGORY) {
            CategoryItem page = (CategoryItem) item;
            int index = ((LinearLayoutManager) binding.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            View firstChild = binding.recyclerView.getChildAt(0);
            int top = firstChild == null ? 0 : firstChild.getTop() - binding.recyclerView.getPaddingTop();
            page.extras = new Bundle();
            page.extras.putInt("positionIndex", index);
            page.extras.putInt("topView", top);
            page.extras.putString("searchText", binding.searchBar.searchInput.getText().toString());
            textWatcherEnabled = false;
            binding.searchBar.searchInput.setText("");
            textWatcherEnabled = true;
            pushPage(page);
            runSearch("", new OnFinishListener() {
                @Override
                public void onFinish() {
                    ObjectAnimator slide = ObjectAnimator.ofFloat(binding.recyclerView, "translationX", 200, 0);
                    ObjectAnimator fade = ObjectAnimator.ofFloat(binding.recyclerView, "alpha", 0, 1);
                    AnimatorSet set = new AnimatorSet();
                    set.setDuration(150);
                    set.play(slide).with(fade);
                    set.start();
                }
            });
        } else if (item.type == BaseItem.TYPE_LETTER) {
            binding.searchBar.searchInput.setText(item.title);
            binding.searchBar.searchInput.clearFocus();
        } else {
            // Other rows remember the current category id (-1 at the top level) and the search
            // text, then toggle the item through the dispatcher.
            if (AppSettings.isCategoryModeEnabled(getContext())) {
                if (getCurrentPage() != null) {
                    AppSettings.setLastCategoryId(getContext(), getCurrentPage().id);
                } else {
                    AppSettings.setLastCategoryId(getContext(), -1);
                }
            }
            AppSettings.setLastSearchText(getContext(), binding.searchBar.searchInput.getText().toString());
            dispatcher.toggleFavorite(item.id, getSearchMode());
        }
    }

    @Override
    public long deleteItem(int id, boolean updateSelection) {
        long result = repository.deleteItem(id);
        if (result > 0 && updateSelection && actionMode != null && adapter.getSelectedPositions() != null
                && adapter.getSelectedPositions().size() > 0 && adapter.getSelectedPositions().get(id)) {
            adapter.getSelectedPositions().delete(id);
            updateActionModeTitle();
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.action_add_word) {
            addNewWord();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemAction(BaseItem item) {
        if (dispatcher != null) {
            dispatcher.dispatchEvent(new AppEvents.ItemAction(-666, item));
        }
    }

    /**
     * Opens a category page as the only page on the stack, replacing any nested pages. Before
     * initialization, the page is pushed with zero scroll and empty text and nothing is searched.
     * Opening the page that is already current only clears the search text. Otherwise the current
     * list state is saved in the page's extras, the text is cleared with the watcher off, and an
     * empty search runs with a slide-in when it finishes.
     */
    public void openPage(CategoryItem page) {
        if (!isInitialized()) {
            page.extras = new Bundle();
            page.extras.putInt("positionIndex", 0);
            page.extras.putInt("topView", 0);
            page.extras.putString("searchText", "");
            pageStack = new ArrayList<>();
            pushPage(page);
            return;
        }
        if (getCurrentPage() != null && getCurrentPage().id == page.id) {
            binding.searchBar.searchInput.setText("");
            return;
        }
        if (binding == null) {
            return;
        }
        int index = ((LinearLayoutManager) binding.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        View firstChild = binding.recyclerView.getChildAt(0);
        int top = firstChild == null ? 0 : firstChild.getTop() - binding.recyclerView.getPaddingTop();
        page.extras = new Bundle();
        page.extras.putInt("positionIndex", index);
        page.extras.putInt("topView", top);
        page.extras.putString("searchText", binding.searchBar.searchInput.getText().toString());
        if (pageStack == null) {
            pageStack = new ArrayList<>();
        }
        pageStack.clear();
        pushPage(page);
        textWatcherEnabled = false;
        binding.searchBar.searchInput.setText("");
        textWatcherEnabled = true;
        runSearch("", new OnFinishListener() {
            @Override
            public void onFinish() {
                // The text is cleared again silently once the search is done.
                textWatcherEnabled = false;
                binding.searchBar.searchInput.setText("");
                textWatcherEnabled = true;
                ObjectAnimator slide = ObjectAnimator.ofFloat(binding.recyclerView, "translationX", 200, 0);
                ObjectAnimator fade = ObjectAnimator.ofFloat(binding.recyclerView, "alpha", 0, 1);
                AnimatorSet set = new AnimatorSet();
                set.setDuration(150);
                set.play(slide).with(fade);
                set.start();
            }
        });
    }

    @Override
    public void onItemOptions(BaseItem item) {
        if (dispatcher != null) {
            dispatcher.dispatchEvent(new AppEvents.ItemOptions(-666, item));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from this page's speech request with data is used. The first
        // recognition result becomes the search text, with the cursor at the end, and the watcher
        // searches for it.
        if (requestCode == speechRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            binding.searchBar.searchInput.setText(results.get(0));
            binding.searchBar.searchInput.setSelection(binding.searchBar.searchInput.getText().length());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A page requested while the fragment was not visible is opened once it attaches.
        if (pendingPageLoad) {
            pendingPageLoad = false;
            openPage(pendingPage);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == binding.searchBar.searchInput.getId()) {
            popPageIfAny();
        } else if (view.getId() == binding.searchBar.actionButton.getId()) {
            showSearchPanel();
        } else if (view.getId() == binding.searchBar.settingsButton.getId()) {
            showSearchSettings();
        } else if (view.getId() == binding.matchModeClose.getId()) {
            removeFavoriteFilter();
        } else if (view.getId() == binding.searchBar.pasteButton.getId()) {
            pasteFromClipboard();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isInitialized()) {
            return;
        }
        setHasOptionsMenu(true);
        firstViewPending = true;
        offset = 0;
        // The restored query feeds the adapter's query and the count views. The created flag keeps
        // onSearchPageFirstCreated from running again for a page that saved state before.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString(KEY_SEARCH_TEXT, "");
            created = savedInstanceState.getBoolean(KEY_FRAGMENT_CREATED, false);
            savedInstanceState.putBoolean(KEY_ONCREATE_CALLED, true);
        }
        if (!created) {
            AppSettings.onSearchPageFirstCreated(getActivity());
        }
        created = true;
        repository = DataManager.getInstance(getActivity(), null);
        hasMore = true;
        loadTask = () -> loadResults();
        showResultsTask = () -> showLoadedResults();
        // Initial load in the background, using the same branches as runSearch but ignoring the
        // query. The dark theme gives history rows or none, the alphabet gives letter rows, and
        // anything else is an empty-text search with an empty list on failure. items stays null
        // until this completes, which is why other methods check it for null.
        new LoadTask() {
            @Override
            protected String doInBackground(String... params) {
                CategoryItem page = AppSettings.isCategoryModeEnabled(getActivity())
                        ? getCurrentPage() != null ? getCurrentPage() : CategoryItem.getInstance() : null;
                if (AppSettings.isDarkTheme(getActivity())) {
                    if (AppSettings.isHistoryStatus(getContext())) {
                        items = repository.loadItems(0, offset);
                    } else {
                        items = new ArrayList<>();
                    }
                } else if (AppSettings.isShowAlphabet(getActivity())) {
                    items = repository.getAlphabetItems();
                } else {
                    try {
                        items = repository.search("", offset, page, false);
                    } catch (Exception ex) {
                        items = new ArrayList<>();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (getContext() != null) {
                    // The adapter is built here and attached if the view already exists. Otherwise
                    // onCreateView attaches it when it runs later.
                    adapter = new ItemListAdapter(getContext(), SearchFragment.this, items);
                    adapter.setQuery(query);
                    if (binding != null) {
                        binding.recyclerView.setAdapter(adapter);
                    }
                }
                onItemCountChanged(items.size());
            }
        }.execute("");
        Log.v("robin", "robin test: page search onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first view after onCreate keeps searching on text changes. A recreated view disarms
        // the guard, so the first text change on it starts no search.
        textChangeGuard = new TextChangeGuard();
        if (!firstViewPending) {
            textChangeGuard.enabled = false;
        } else {
            firstViewPending = false;
        }
        binding = DrawableRes.inflate(inflater, container, false);
        View view = binding.getRoot();
        binding.searchBar.searchInput.setOnTouchListener(this);
        binding.searchBar.searchInput.setOnClickListener(this);
        binding.searchBar.searchInput.addTextChangedListener(this);
        binding.searchBar.actionButton.setOnClickListener(this);
        binding.searchBar.settingsButton.setOnClickListener(this);
        binding.searchBar.pasteButton.setOnClickListener(this);
        binding.searchBar.pasteButton.setOnLongClickListener(this);
        binding.matchModeClose.setOnClickListener(this);
        updatePasteButton();
        binding.historyHeader.setVisibility(AppSettings.isDarkTheme(getActivity()) ? View.VISIBLE : View.GONE);
        if (!AppSettings.isSearchSettingsEnabled(getContext())) {
            binding.searchBar.settingsButton.setVisibility(View.GONE);
        }
        binding.recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        binding.recyclerView.setLayoutManager(layoutManager);
        if (AppSettings.isScrollbarHidden()) {
            binding.recyclerView.setVerticalScrollBarEnabled(false);
            binding.recyclerView.setHorizontalScrollBarEnabled(false);
        }
        // When history is off under the dark theme, switching the history switch on enables
        // history and reloads from offset 0 through resetResults. The listener removes itself
        // first so that a second change does not reload again.
        if (!AppSettings.isHistoryStatus(getActivity()) && AppSettings.isDarkTheme(getContext())) {
            binding.historySwitch.setOnCheckedChangeListener(null);
            binding.historySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        binding.historySwitch.setOnCheckedChangeListener(null);
                        AppSettings.setHistoryStatus(getContext(), true);
                        resetResults();
                    }
                }
            });
            // With a blank search in that state, the rows are cleared so that the empty-history
            // view and the switch show.
            if (binding.searchBar.searchInput.getText().toString().trim().isEmpty()) {
                if (items != null && items.size() > 0) {
                    items.clear();
                    onItemCountChanged(items.size());
                }
            }
        }
        if (adapter != null) {
            binding.recyclerView.setAdapter(adapter);
        }
        binding.recyclerView.setOnTouchListener(this);
        LinearLayoutManager manager = (LinearLayoutManager) binding.recyclerView.getLayoutManager();
        binding.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int itemCount = manager.getItemCount();
                int lastVisible = manager.findLastVisibleItemPosition();
                // load the next page when close to the end of the list
                if (hasMore && itemCount - lastVisible < 100) {
                    offset += 100;
                    new Thread(null, loadTask).start();
                    hasMore = false;
                }
            }
        });
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The filter panel and the count views are refreshed for the new view before any shared
        // text is applied.
        updateEmptyState();
        onItemCountChanged(items != null ? items.size() : 0);
        // This runs last so that shared text reaches an input whose watcher is already attached.
        handleSendIntent();
        return binding.getRoot();
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == binding.searchBar.pasteButton.getId()) {
            onPasteLongPress();
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_FRAGMENT_CREATED, created);
        outState.putString(KEY_SEARCH_TEXT, query);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == binding.searchBar.searchInput.getId() && event.getAction() == MotionEvent.ACTION_UP) {
            focusSearchBox();
        } else if (view.getId() == binding.recyclerView.getId() && event.getAction() == MotionEvent.ACTION_UP) {
            collapseSearchPanel();
        }
        return false;
    }

    @Override
    public void onBookmarkItem(BaseItem item) {
        if (!dispatcher.isSearchFocused()) {
            dispatcher.setSearchVisible(null, false);
        }
        Analytics.log(Analytics.Screen.page_search, Analytics.Action.BOOKMARK_MANAGER, getContext());
        DialogFragment dlg = BookmarkDialog.newInstance(new int[]{item.id}, BookmarkDialog.Mode.ADD_ITEM);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        try {
            dlg.show(getFragmentManager(), "sdsds");
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    @Override
    public void onFavoriteItem(BaseItem item) {
        int action = repository.getItemAction(item.id, false);
        if (action == DataManager.ACTION_DELETE) {
            dispatcher.dispatchEvent(new AppEvents.UnmarkAction(getSearchMode(), item.id));
            Analytics.log(Analytics.Screen.FAVORITE, Analytics.Action.DELETE, getContext());
        } else if (action == DataManager.ACTION_ADD) {
            dispatcher.dispatchEvent(new AppEvents.MarkAction(getSearchMode(), item));
            Analytics.log(Analytics.Screen.FAVORITE, Analytics.Action.ADD, getContext());
        }
        Analytics.log(Analytics.Screen.page_search, Analytics.Action.FAVORITE, getContext());
    }

    @Override
    public String getPageTitle() {
        return getCurrentPage() != null ? getCurrentPage().title : getString(StringIds.search_title);
    }

    @Override
    public void hideKeyboard() {
        if (binding != null && getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(binding.searchBar.searchInput.getWindowToken(), 0);
            binding.searchBar.searchInput.clearFocus();
        }
    }

    /**
     * Pushes the page and sets the activity title to it. The title becomes the top page's title,
     * which is the pushed page.
     */
    public void pushPage(CategoryItem page) {
        pageStack.add(page);
        if (getActivity() != null) {
            getActivity().setTitle(getCurrentPage().title);
        }
    }

    @Override
    public void onRowLongPressed(ItemListAdapter.ItemRow row) {
        if (row.item != null && row.item.type == BaseItem.TYPE_ITEM) {
            adapter.toggleSelection(row);
            boolean itemsSelected = adapter.getSelectedCount() > 0;
            if (itemsSelected && actionMode == null) {
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                adapter.notifyDataSetChanged();
            } else if (!itemsSelected && actionMode != null) {
                actionMode.finish();
            }
            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_search, menu);
        if (!AppSettings.isAddWordEnabled(getContext())) {
            menu.removeItem(ViewIds.action_add_word);
        }
        dropdownMenuItem = menu.findItem(ViewIds.action_language);
        updateSearchMenuItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void addTagToItem(ResultGroup result) {
        if (items == null ||
                adapter == null
                || result == null || result.stats == null) {
            return;
        }
        int index = items.indexOf(result.unit);
        if (index < 0){
            return;
        }
        BaseItem item = items.get(index);
        if (item.tags == null) {
            item.tags = new ArrayList<>();
        }
        item.tags.add(result.stats);

        adapter.notifyItemChanged(index);
    }

    public static void initialize() {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
