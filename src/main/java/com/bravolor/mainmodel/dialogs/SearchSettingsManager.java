/*
 * Lets the user choose where the word search looks and how it matches, then writes that choice
 * into WordGenerator.SearchSourceGenerator. onCreate loads bookmarks and categories and seeds both
 * id selections with -1 ("All"). onCreateDialog wires the rows, hides those Configuration turns
 * off, and on a fresh start copies the generator's stored sources onto the widgets through
 * updateView. Ticking a single source unticks "All" through onCheckedChanged, while the bookmark,
 * category and history rows open popup menus that edit selectedBookmarkIds, selectedCategoryIds
 * and historySelectType. Save turns the widgets into source items through chosenSources and
 * saveSettings, reset clears the generator, and both notify the Listener and dismiss.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for every row and button of its own view and as the checked-change
 * listener for the five single-source checkboxes, so onClick dispatches by view id and
 * onCheckedChanged ignores which box changed.
 */
public class SearchSettingsManager extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "SearchSettings";
    ComponentBox componentBox;
    List<Bookmark> bookmarks;
    List<DictItem> categoryItems;
    DatabaseHelper databaseHelper;
    /**
     * Ids of the bookmark folders to search. -1 is the "All" entry, and the popup handler never
     * leaves the list empty because it puts -1 back.
     */
    List<Integer> selectedBookmarkIds;
    /**
     * Same scheme as selectedBookmarkIds, for categories.
     */
    List<Integer> selectedCategoryIds;
    /**
     * Period of history to search. It is set from the history popup, from a saved
     * HistorySourceItem in updateView, or from saved instance state.
     */
    private WordGenerator.HISTORY_SELECT_TYPE historySelectType = WordGenerator.HISTORY_SELECT_TYPE.ALL;
    View allLayout;
    View favoriteLayout;
    View bookmarkLayout;
    View historyLayout;
    View noteLayout;
    View categoryLayout;
    CheckBox allCheckBox;
    CheckBox favoriteCheckBox;
    CheckBox bookmarkCheckBox;
    CheckBox historyCheckBox;
    CheckBox noteCheckBox;
    CheckBox categoryCheckBox;
    private Listener listener;
    RadioButton startWithRadioButton;
    RadioButton endWithRadioButton;
    View keyboardLayout;
    CheckBox keyboardCheckBox;
    TextView historySelectedDetails;
    TextView bookmarkSelectedDetails;
    TextView categorySelectedDetails;
    TextView categoryText;
    /**
     * Each popup menu is built on first use and then reused, with its checked states refreshed
     * from the fields every time it opens.
     */
    PopupMenu historyMenu;
    PopupMenu bookmarkMenu;
    PopupMenu categoryMenu;
    /**
     * While true, any change to one of the five source checkboxes unticks "All". onClick sets it
     * false only while it copies the "All" state onto those boxes, so that ticking "All" does not
     * untick itself.
     */
    boolean ignoreCheckChanges = true;

    public static SearchSettingsManager newInstance() {
        return new SearchSettingsManager();
    }

    /**
     * Ticks "All" and "starts with" on screen, then empties the generator, so the next search has
     * no source restriction. The dialog closes even when no listener is set.
     */
    private void reset() {
        allCheckBox.setChecked(true);
        startWithRadioButton.setChecked(true);
        WordGenerator.SearchSourceGenerator.reset();
        if (listener != null) listener.onSearchSettingsReset();
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SEARCH_SETTINGS, AnalyticHelper.ACTION.RESET, getContext());
        dismiss();
    }

    /**
     * Returns with the dialog still open when saveSettings fails, which happens only when no
     * source is chosen and chosenSources has already shown its message.
     */
    private void save() {
        if (!saveSettings()) return;
        if (listener != null) listener.onSearchSettingsSave();
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SEARCH_SETTINGS, AnalyticHelper.ACTION.SAVE, getContext());
        dismiss();
    }

    /**
     * chosenSources runs before the generator is reset, so a rejected choice leaves the previously
     * saved sources in place. On success the generator gets, in this order, the keyboard item
     * (only where supported, and also saved to the context), the match filter, then every chosen
     * source. With "All" ticked the list is empty and only the first two are added.
     */
    private boolean saveSettings() {
        List<WordGenerator.SourceItem> sources = chosenSources();
        if (sources == null) return false;
        WordGenerator.SearchSourceGenerator.reset();

        if (Configuration.isSupportKeyboardForSearch(getContext())) {
            WordGenerator.KeyboardSourceItem keyboardSourceItem = new WordGenerator.KeyboardSourceItem(keyboardCheckBox.isChecked());
            keyboardSourceItem.save(getContext());
            WordGenerator.SearchSourceGenerator.addSourceItem(keyboardSourceItem);
        }

        // The filter item is added even when the match-criteria row is hidden. It records "starts
        // with" unless that radio button is off, and "ends with" otherwise.
        WordGenerator.SearchSourceGenerator.addSourceItem(new WordGenerator.FilterSourceItem(startWithRadioButton.isChecked() ? WordGenerator.SearchSourceGenerator.MATCH_CRITERIA_TYPE.START_WITH : WordGenerator.SearchSourceGenerator.MATCH_CRITERIA_TYPE.END_WITH));
        for (WordGenerator.SourceItem source : sources) WordGenerator.SearchSourceGenerator.addSourceItem(source);

        return true;
    }

    /**
     * Builds the menu once: the inflated group, a synthetic "All" item with id -1, then one item
     * per loaded bookmark, all in a group that allows several checks at once.
     */
    private void selectBookmark() {
        if (bookmarkMenu == null) {
            bookmarkMenu = new PopupMenu(getActivity(), bookmarkLayout);
            bookmarkMenu.getMenuInflater().inflate(R.menu.bookmark_select_menu, bookmarkMenu.getMenu());
            bookmarkMenu.getMenu().add(R.id.bookmark_select_group, -1, 1, R.string.all);
            for (Bookmark bookmark : bookmarks) {
                bookmarkMenu.getMenu().add(R.id.bookmark_select_group, bookmark.id, 1, bookmark.title);
            }
            bookmarkMenu.getMenu().setGroupCheckable(R.id.bookmark_select_group, true, false);
            bookmarkMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The clicked item's check is flipped first, and that new state decides how
                    // the id list changes. Example: with list [-1], tapping folder 4 removes -1
                    // and gives [4]. Tapping 4 again empties the list, so -1 is added back.
                    // Tapping "All" while the list is [3, 4] clears it, giving [-1].
                    item.setChecked(!item.isChecked());

                    if (item.isChecked()) {
                        if (item.getItemId() == -1) {
                            selectedBookmarkIds.clear();
                        } else {
                            int allOpIndex = selectedBookmarkIds.indexOf(-1);
                            // Removal goes by the index from indexOf, so List.remove(int) drops
                            // that element instead of treating the id itself as a position.
                            if (allOpIndex > -1) selectedBookmarkIds.remove(allOpIndex);
                        }
                        selectedBookmarkIds.add(item.getItemId());
                    } else {
                        int findItemOpIndex = selectedBookmarkIds.indexOf(item.getItemId());
                        if (findItemOpIndex > -1) selectedBookmarkIds.remove(findItemOpIndex);
                        if (selectedBookmarkIds.size() == 0) selectedBookmarkIds.add(-1);
                    }

                    updateBookmarkSelectedDetailsText();
                    // The menu closes after each pick, so selecting several folders takes one
                    // opening per folder.
                    bookmarkMenu.dismiss();
                    return true;
                }
            });
        }
        // Re-syncs the checks each time the menu opens, since the list may have changed through
        // saved state or updateView after the menu was built.
        for (int i = 0; i < bookmarkMenu.getMenu().size(); i++) {
            MenuItem item = bookmarkMenu.getMenu().getItem(i);
            item.setChecked(selectedBookmarkIds.contains(item.getItemId()));
        }
        bookmarkMenu.show();
    }

    /**
     * Mirrors selectBookmark for categories, reusing the bookmark menu resource and group id.
     * categoryItems is filled only in category mode, the same condition that makes the category
     * row visible.
     */
    private void selectCategory() {
        if (categoryMenu == null) {
            categoryMenu = new PopupMenu(getActivity(), categoryLayout);
            categoryMenu.getMenuInflater().inflate(R.menu.bookmark_select_menu, categoryMenu.getMenu());
            categoryMenu.getMenu().add(R.id.bookmark_select_group, -1, 1, R.string.all);
            for (DictItem dictItem : categoryItems) {
                categoryMenu.getMenu().add(R.id.bookmark_select_group, dictItem.id, 1, dictItem.title);
            }
            categoryMenu.getMenu().setGroupCheckable(R.id.bookmark_select_group, true, false);
            categoryMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Same toggle rules as the bookmark menu: "All" (-1) and specific ids exclude
                    // each other, and an emptied list falls back to [-1].
                    item.setChecked(!item.isChecked());

                    if (item.isChecked()) {
                        if (item.getItemId() == -1) {
                            selectedCategoryIds.clear();
                        } else {
                            int allOpIndex = selectedCategoryIds.indexOf(-1);
                            if (allOpIndex > -1) selectedCategoryIds.remove(allOpIndex);
                        }
                        selectedCategoryIds.add(item.getItemId());
                    } else {
                        int findItemOpIndex = selectedCategoryIds.indexOf(item.getItemId());
                        if (findItemOpIndex > -1) selectedCategoryIds.remove(findItemOpIndex);
                        if (selectedCategoryIds.size() == 0) selectedCategoryIds.add(-1);
                    }

                    updateCategorySelectedDetailsText();
                    categoryMenu.dismiss();
                    return true;
                }
            });
        }
        for (int i = 0; i < categoryMenu.getMenu().size(); i++) {
            MenuItem item = categoryMenu.getMenu().getItem(i);
            item.setChecked(selectedCategoryIds.contains(item.getItemId()));
        }
        categoryMenu.show();
    }

    /**
     * Single-choice menu for the history period. Ids history_select_2 to history_select_5 map to
     * DAY, WEEK, MONTH and ALL; any other item keeps the current type but still refreshes the
     * label.
     */
    private void selectHistory() {
        if (historyMenu == null) {
            historyMenu = new PopupMenu(getActivity(), historyLayout);
            historyMenu.getMenuInflater().inflate(R.menu.history_select_menu, historyMenu.getMenu());
            historyMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    item.setChecked(true);

                    if (item.getItemId() == R.id.history_select_2) {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.DAY;
                    } else if (item.getItemId() == R.id.history_select_3) {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.WEEK;
                    } else if (item.getItemId() == R.id.history_select_4) {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.MONTH;
                    } else if (item.getItemId() == R.id.history_select_5) {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.ALL;
                    }
                    updateHistorySelectedDetailsText();
                    historyMenu.dismiss();
                    return true;
                }
            });
        }
        // Only the item matching historySelectType is set checked here, and HOUR matches none of
        // these items.
        for (int i = 0; i < historyMenu.getMenu().size(); i++) {
            MenuItem item = historyMenu.getMenu().getItem(i);
            if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY && item.getItemId() == R.id.history_select_2) {
                item.setChecked(true);
            } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK && item.getItemId() == R.id.history_select_3) {
                item.setChecked(true);
            } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH && item.getItemId() == R.id.history_select_4) {
                item.setChecked(true);
            } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.ALL && item.getItemId() == R.id.history_select_5) {
                item.setChecked(true);
            }
        }
        historyMenu.show();
    }

    /**
     * Label rules: an empty list shows "none" and a list holding -1 shows "all". Otherwise the
     * titles of the matching bookmarks are joined by ", " in the order of the bookmarks list, not
     * the order of selection. Example: ids [4, 2], with bookmarks 2 "Verbs" and 4 "Food" loaded in
     * that order, gives "Verbs, Food".
     */
    private void updateBookmarkSelectedDetailsText() {
        if (selectedBookmarkIds.size() == 0) {
            bookmarkSelectedDetails.setText(R.string.none);
            return;
        }

        if (selectedBookmarkIds.contains(-1)) {
            bookmarkSelectedDetails.setText(R.string.all);
            return;
        }

        List<String> titles = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            if (selectedBookmarkIds.contains(bookmark.id)) {
                titles.add(bookmark.title);
            }
        }

        // Ids that match no loaded bookmark are skipped, so a list made only of such ids reads
        // "none".
        if (titles.size() == 0)
            bookmarkSelectedDetails.setText(R.string.none);
        else bookmarkSelectedDetails.setText(TextUtils.join(", ", titles));
    }

    /**
     * Same rules as the bookmark label, applied over categoryItems.
     */
    private void updateCategorySelectedDetailsText() {
        if (selectedCategoryIds.size() == 0) {
            categorySelectedDetails.setText(R.string.none);
            return;
        }

        if (selectedCategoryIds.contains(-1)) {
            categorySelectedDetails.setText(R.string.all);
            return;
        }

        List<String> titles = new ArrayList<>();
        for (DictItem dictItem : categoryItems) {
            if (selectedCategoryIds.contains(dictItem.id)) {
                titles.add(dictItem.title);
            }
        }

        if (titles.size() == 0)
            categorySelectedDetails.setText(R.string.none);
        else categorySelectedDetails.setText(TextUtils.join(", ", titles));
    }

    /**
     * Reuses the history-clearing period strings as labels. The popup never sets HOUR, but
     * updateView can copy it from a saved HistorySourceItem. Any value not listed falls back to
     * the "all" text.
     */
    private void updateHistorySelectedDetailsText() {
        if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.HOUR) {
            historySelectedDetails.setText(R.string.action_history_clear_items_hour);
        } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY) {
            historySelectedDetails.setText(R.string.action_history_clear_items_day);
        } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK) {
            historySelectedDetails.setText(R.string.action_history_clear_items_week);
        } else if (historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH) {
            historySelectedDetails.setText(R.string.action_history_clear_items_month);
        } else {
            historySelectedDetails.setText(R.string.action_history_clear_items_all);
        }
    }

    /**
     * Copies the generator's stored sources onto the widgets. When getSourceItems returns null
     * nothing is touched and the widgets keep their current states.
     */
    private void updateView() {
        if (WordGenerator.SearchSourceGenerator.getSourceItems(getContext()) == null) return;

        WordGenerator.FilterSourceItem filterSourceItem = null;
        // Finds the filter entry by list equality with a fresh FILTER SourceItem and casts the
        // match to FilterSourceItem. With no entry, the radio buttons keep their current state.
        int filterSourceIndex = WordGenerator.SearchSourceGenerator.getSourceItems(getContext()).indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FILTER));
        if (filterSourceIndex > -1) filterSourceItem = (WordGenerator.FilterSourceItem) WordGenerator.SearchSourceGenerator.getSourceItems(getContext()).get(filterSourceIndex);
        if (filterSourceItem != null) {
            if (filterSourceItem.matchCriteriaType == WordGenerator.SearchSourceGenerator.MATCH_CRITERIA_TYPE.START_WITH)
                startWithRadioButton.setChecked(true);
            else endWithRadioButton.setChecked(true);
        }

        WordGenerator.KeyboardSourceItem keyboardSourceItem = null;
        // The keyboard entry is found the same way, with a fresh KeyboardSourceItem as the probe.
        int keyboardSourceIndex = WordGenerator.SearchSourceGenerator.getSourceItems(getContext()).indexOf(new WordGenerator.KeyboardSourceItem());
        if (keyboardSourceIndex > -1) keyboardSourceItem = (WordGenerator.KeyboardSourceItem) WordGenerator.SearchSourceGenerator.getSourceItems(getContext()).get(keyboardSourceIndex);
        if (keyboardSourceItem != null) {
            keyboardCheckBox.setChecked(keyboardSourceItem.isShown);
        }

        // The sources of the last save, if any were ticked ("All" otherwise).
        for (WordGenerator.SourceItem source : WordGenerator.SearchSourceGenerator.getSourceItems(getContext())) {
            // Sources without a checkbox, such as the FILTER entry, are passed over by the null
            // check.
            CheckBox box = sourceCheckBox(source.sourceType);
            if (box == null) continue;
            // The first source that has a box clears every box once. The source listeners are
            // attached before updateView runs, so ticking that box then unticks "All" through
            // onCheckedChanged. Later sources therefore add to the ticks instead of clearing them
            // again.
            if (allCheckBox.isChecked()) {
                for (CheckBox each : new CheckBox[]{allCheckBox, favoriteCheckBox, bookmarkCheckBox, historyCheckBox, noteCheckBox, categoryCheckBox}) each.setChecked(false);
            }
            box.setChecked(true);
            if (source instanceof WordGenerator.HistorySourceItem) historySelectType = ((WordGenerator.HistorySourceItem) source).historySelectType;
            if (source instanceof WordGenerator.CustomSourceItem) {
                // A CustomSourceItem fills the bookmark selection when its type is BOOKMARK and
                // the category selection otherwise, replacing the default [-1].
                List<Integer> ids = source.sourceType == WordGenerator.SOURCE_TYPE.BOOKMARK ? selectedBookmarkIds : selectedCategoryIds;
                ids.clear();
                ids.addAll(((WordGenerator.CustomSourceItem) source).set);
            }
        }
    }

    /**
     * Maps a source type to its row's checkbox. FILTER and any other type without a row give null,
     * which updateView skips.
     */
    private CheckBox sourceCheckBox(WordGenerator.SOURCE_TYPE type) {
        switch (type) {
            case FAVORITE: return favoriteCheckBox;
            case BOOKMARK: return bookmarkCheckBox;
            case HISTORY: return historyCheckBox;
            case NOTE: return noteCheckBox;
            case CATEGORY: return categoryCheckBox;
            default: return null;
        }
    }

    /**
     * The sources the search is limited to: none while "All" is ticked, else each ticked (and
     * shown) one with its folders, period or categories; null (and a message) when none is.
     */
    private List<WordGenerator.SourceItem> chosenSources() {
        List<WordGenerator.SourceItem> sources = new ArrayList<>();
        // An empty list stands for "search everything"; saveSettings accepts it and adds no source
        // items.
        if (allCheckBox.isChecked()) return sources;
        for (WordGenerator.SOURCE_TYPE type : new WordGenerator.SOURCE_TYPE[]{WordGenerator.SOURCE_TYPE.FAVORITE, WordGenerator.SOURCE_TYPE.BOOKMARK,
                WordGenerator.SOURCE_TYPE.HISTORY, WordGenerator.SOURCE_TYPE.NOTE, WordGenerator.SOURCE_TYPE.CATEGORY}) {
            CheckBox box = sourceCheckBox(type);
            // A ticked box whose parent row is hidden is left out, so rows turned off through
            // Configuration never limit the search.
            if (!box.isChecked() || ((View) box.getParent()).getVisibility() != View.VISIBLE) continue;
            if (type == WordGenerator.SOURCE_TYPE.HISTORY) {
                WordGenerator.HistorySourceItem history = new WordGenerator.HistorySourceItem();
                history.historySelectType = historySelectType;
                sources.add(history);
            } else if (type == WordGenerator.SOURCE_TYPE.BOOKMARK || type == WordGenerator.SOURCE_TYPE.CATEGORY) {
                WordGenerator.CustomSourceItem custom = new WordGenerator.CustomSourceItem(type);
                // The chosen ids are copied as they are, including -1 when "All" folders or
                // categories is the selection.
                custom.set.addAll(type == WordGenerator.SOURCE_TYPE.BOOKMARK ? selectedBookmarkIds : selectedCategoryIds);
                sources.add(custom);
            } else {
                sources.add(new WordGenerator.SourceItem(type));
            }
        }
        // Reached when "All" is off and no visible source is ticked. The null result tells
        // saveSettings to keep the dialog open.
        if (sources.isEmpty()) {
            Toast.makeText(getContext(), R.string.at_least_should_have_one_the_selected, Toast.LENGTH_SHORT).show();
            return null;
        }
        return sources;
    }

    /**
     * Dismisses without touching the generator or calling the Listener; only the cancel event is
     * logged.
     */
    public void close() {
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SEARCH_SETTINGS, AnalyticHelper.ACTION.CANCEL, getContext());
        super.dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // While the flag is set, ticking or unticking any single source drops "All", so a user
        // change to one source always ends with "All" unticked.
        if (ignoreCheckChanges) allCheckBox.setChecked(false);
    }

    @Override
    public void onClick(View v) {
        // button1, button2 and button3 are reset, save and cancel.
        if (v.getId() == R.id.button1) {
            reset();
        } else if (v.getId() == R.id.button2) {
            save();
        } else if (v.getId() == R.id.button3) {
            close();
        } else if (v.getId() == R.id.all_layout) {
            // Toggles "All" and copies its new state to the five source boxes with the listener
            // muted. Ticking "All" ticks every source, and unticking it unticks them all.
            allCheckBox.setChecked(!allCheckBox.isChecked());

            ignoreCheckChanges = false;
            favoriteCheckBox.setChecked(allCheckBox.isChecked());
            bookmarkCheckBox.setChecked(allCheckBox.isChecked());
            historyCheckBox.setChecked(allCheckBox.isChecked());
            noteCheckBox.setChecked(allCheckBox.isChecked());
            categoryCheckBox.setChecked(allCheckBox.isChecked());
            ignoreCheckChanges = true;

        } else if (v.getId() == R.id.favorite_layout) {
            // The favorite and note rows toggle their boxes directly, which unticks "All" through
            // onCheckedChanged.
            favoriteCheckBox.setChecked(!favoriteCheckBox.isChecked());

        } else if (v.getId() == R.id.note_layout) {
            noteCheckBox.setChecked(!noteCheckBox.isChecked());

        } else if (v.getId() == R.id.history_layout) {
            // The history, bookmark and category rows open their popup menus instead of toggling a
            // checkbox.
            selectHistory();

        } else if (v.getId() == R.id.bookmark_layout) {
            selectBookmark();

        } else if (v.getId() == R.id.category_layout) {
            selectCategory();

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Bookmarks are loaded once per fragment. If loading throws an Error, the list falls back
        // to empty and only "All" appears in the bookmark menu.
        this.databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        try {
            bookmarks = databaseHelper.getBookmarks();
        } catch (Error e) {
            bookmarks = new ArrayList<>();
        }

        // Categories are loaded only in category mode. Otherwise categoryItems stays null and the
        // category row is hidden in onCreateDialog.
        if (Configuration.isCategoryModeEnabled(getContext())) {
            categoryItems = databaseHelper.getCategories(CategoryItem.root());
        }

        // Both selections start as [-1], meaning every folder and every category.
        selectedBookmarkIds = new ArrayList<>();
        selectedBookmarkIds.add(-1);

        selectedCategoryIds = new ArrayList<>();
        selectedCategoryIds.add(-1);

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.SEARCH_SETTINGS, AnalyticHelper.ACTION.LAUNCH, getContext());
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Restores the popup choices written by onSaveInstanceState. "selected_history" is always
        // written there, so valueOf receives an enum name.
        if (savedInstanceState != null) {
            historySelectType = WordGenerator.HISTORY_SELECT_TYPE.valueOf(savedInstanceState.getString("selected_history"));

            int[] savedBookmarkIds = savedInstanceState.getIntArray("selected_bookmarks");
            if (savedBookmarkIds != null) {
                selectedBookmarkIds.clear();
                for (int i : savedBookmarkIds) {
                    selectedBookmarkIds.add(i);
                }
            }

            int[] savedCategoryIds = savedInstanceState.getIntArray("selected_categories");
            if (savedCategoryIds != null) {
                selectedCategoryIds.clear();
                for (int i : savedCategoryIds) {
                    selectedCategoryIds.add(i);
                }
            }
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.search_source_manager, null);
        // The host activity is cast to ComponentBox, so this dialog must be shown from a
        // ComponentBox activity.
        componentBox = (ComponentBox) getActivity();

        allLayout = view.findViewById(R.id.all_layout);
        favoriteLayout = view.findViewById(R.id.favorite_layout);
        bookmarkLayout = view.findViewById(R.id.bookmark_layout);
        historyLayout = view.findViewById(R.id.history_layout);
        noteLayout = view.findViewById(R.id.note_layout);
        categoryLayout = view.findViewById(R.id.category_layout);
        allLayout.setOnClickListener(this);
        favoriteLayout.setOnClickListener(this);
        bookmarkLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        noteLayout.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);
        allCheckBox = view.findViewById(R.id.all_checkbox);
        favoriteCheckBox = view.findViewById(R.id.favorite_checkbox);
        historyCheckBox = view.findViewById(R.id.history_checkbox);
        bookmarkCheckBox = view.findViewById(R.id.bookmark_checkbox);
        noteCheckBox = view.findViewById(R.id.note_checkbox);
        categoryCheckBox = view.findViewById(R.id.category_checkbox);
        historySelectedDetails = view.findViewById(R.id.history_selected_details);
        bookmarkSelectedDetails = view.findViewById(R.id.bookmark_selected_details);
        categorySelectedDetails = view.findViewById(R.id.category_selected_details);
        categoryText = view.findViewById(R.id.category_text);
        startWithRadioButton = view.findViewById(R.id.start_with_radio_button);
        endWithRadioButton = view.findViewById(R.id.end_with_radio_button);
        keyboardLayout = view.findViewById(R.id.keyboard_layout);
        keyboardCheckBox = view.findViewById(R.id.keyboard_checkbox);
        view.findViewById(R.id.button3).setOnClickListener(this);
        view.findViewById(R.id.button2).setOnClickListener(this);
        view.findViewById(R.id.button1).setOnClickListener(this);

        // The visibility set here also decides, in chosenSources, which ticked sources count.
        view.findViewById(R.id.match_criteria_layout).setVisibility(Configuration.isSupportSearchFilter(getContext()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.category_layout).setVisibility(Configuration.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
        favoriteLayout.setVisibility(Configuration.getPageVisibility(getContext(), 3) ? View.VISIBLE : View.GONE);
        bookmarkLayout.setVisibility(Configuration.getPageVisibility(getContext(), 5) ? View.VISIBLE : View.GONE);
        historyLayout.setVisibility(Configuration.getPageVisibility(getContext(), 2) ? View.VISIBLE : View.GONE);
        noteLayout.setVisibility(Configuration.getPageVisibility(getContext(), 8) ? View.VISIBLE : View.GONE);

        // The listeners are attached after the views are found and before updateView, so the
        // checkbox changes made by updateView also reach onCheckedChanged.
        bookmarkCheckBox.setOnCheckedChangeListener(this);
        historyCheckBox.setOnCheckedChangeListener(this);
        categoryCheckBox.setOnCheckedChangeListener(this);
        favoriteCheckBox.setOnCheckedChangeListener(this);
        noteCheckBox.setOnCheckedChangeListener(this);

        // Stored sources are applied only on a fresh start, so after recreation they do not
        // overwrite the restored menu selections.
        if (savedInstanceState == null) {
            updateView();
        }
        // The labels are refreshed in both cases, from either the restored or the freshly loaded
        // selections.
        updateHistorySelectedDetailsText();
        updateBookmarkSelectedDetailsText();
        // The category label is updated only in category mode, where categoryItems has been
        // loaded.
        if (Configuration.isCategoryModeEnabled(getContext())) updateCategorySelectedDetailsText();
        keyboardLayout.setVisibility(Configuration.isSupportKeyboardForSearch(getContext()) ? View.VISIBLE : View.GONE);

        // A plain Dialog with no title bar, stretched to fill the window and closed by a touch
        // outside it.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The Integer lists are copied into int arrays, the form Bundle.putIntArray takes. The
        // history type is stored by its enum name and read back with valueOf.
        super.onSaveInstanceState(outState);

        int[] savedBookmarkIds = new int[selectedBookmarkIds.size()];
        for (int i = 0; i < selectedBookmarkIds.size(); i++) {
            savedBookmarkIds[i] = selectedBookmarkIds.get(i);
        }

        int[] savedCategoryIds = new int[selectedCategoryIds.size()];
        for (int i = 0; i < selectedCategoryIds.size(); i++) {
            savedCategoryIds[i] = selectedCategoryIds.get(i);
        }

        outState.putIntArray("selected_bookmarks", savedBookmarkIds);
        outState.putIntArray("selected_categories", savedCategoryIds);
        outState.putString("selected_history", historySelectType.toString());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the two exits that change settings; cancelling through close calls neither.
     */
    public interface Listener {
        void onSearchSettingsSave();
        void onSearchSettingsReset();
    }

}
