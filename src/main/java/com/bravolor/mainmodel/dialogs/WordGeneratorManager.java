/*
 * Lets the user choose which word sources feed the shared WordGenerator, and writes that choice
 * back to it when the dialog is saved. On creation it loads bookmarks from DatabaseHelper, and
 * categories too in category mode. It then pre-fills the checkboxes from WordGenerator's static
 * state: either the last automatic source from Configuration or the existing manual source list.
 * Row clicks toggle checkboxes or open popup menus that edit the bookmark ids, category ids and
 * history range held in fields, where -1 in an id list stands for all. Saving resets
 * WordGenerator, switches it to manual mode and adds one source item per checked, visible row, and
 * the selections survive recreation through the saved instance state bundle.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
 * The fragment is its own click listener for rows and buttons, and its own checked-change listener
 * for the five specific checkboxes; the All checkbox gets no checked-change listener.
 */
public class WordGeneratorManager extends DialogFragment
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Bundle keys under which newInstance stores the item id and the action type name.
     */
    public static String KEY_ID = "item_key_id";
    public static String KEY_ACTION_TYPE = "action_type";
    DatabaseHelper databaseHelper;
    /**
     * Loaded once in onCreate; the bookmark popup and the bookmark summary text both iterate this
     * list.
     */
    List<Bookmark> bookmarks;
    /**
     * Only loaded when category mode is on and otherwise stays null, so category menu and summary
     * code must run only in category mode.
     */
    List<DictItem> categories;
    View allLayout;
    View favoriteLayout;
    View historyLayout;
    View bookmarkLayout;
    View noteLayout;
    View categoryLayout;
    CheckBox allCheckBox;
    CheckBox favoriteCheckBox;
    CheckBox bookmarkCheckBox;
    CheckBox historyCheckBox;
    CheckBox noteCheckBox;
    CheckBox categoryCheckBox;
    TextView historySelectedDetails;
    TextView bookmarkSelectedDetails;
    TextView categorySelectedDetails;
    TextView categoryText;
    /**
     * Popup for the history range; built on first use and reused afterwards.
     */
    PopupMenu popupMenu;
    PopupMenu bookmarkMenu;
    PopupMenu categoryMenu;
    /**
     * Chosen bookmark ids, where -1 is the All entry and means every bookmark. The popup handler
     * keeps -1 either alone or absent, and refills the list with -1 when the last id is unchecked.
     */
    List<Integer> selectedBookmarkIds;
    /**
     * Chosen category ids, with the same -1 convention as the bookmark list.
     */
    List<Integer> selectedCategoryIds;
    ComponentBox componentBox;
    /**
     * History range copied into the history source item on save; starts at ALL and is overwritten
     * from WordGenerator or the saved bundle.
     */
    private WordGenerator.HISTORY_SELECT_TYPE historySelectType = WordGenerator.HISTORY_SELECT_TYPE.ALL;
    /**
     * Lowered while the All row sets every other checkbox, so onCheckedChanged does not uncheck
     * All in the middle of that sequence.
     */
    boolean checkListenerEnabled = true;

    public enum ACTION_TYPE {
        TYPE_RANDOM,
        TYPE_PREVIOUS,
        TYPE_NEXT
    }
    /**
     * Arguments go into a Bundle so they survive fragment recreation; the action type is stored as
     * its enum name and can be read back with valueOf.
     */
    public static WordGeneratorManager newInstance(int id, ACTION_TYPE actionType) {
        WordGeneratorManager cardDialog = new WordGeneratorManager();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, id);
        args.putString(KEY_ACTION_TYPE, actionType.toString());
        cardDialog.setArguments(args);
        return cardDialog;
    }

    /**
     * Validates that at least one usable source is checked, then rebuilds WordGenerator's source
     * list from the checkboxes and closes the dialog.
     */
    private void save(){
        // A specific box only counts when its row is shown, using the same Configuration checks as
        // the add steps below. A hidden row that the All click ticked therefore cannot satisfy
        // this test on its own.
        boolean isOneSelected =
                allCheckBox.isChecked() ||
                ( Configuration.getPageVisibility(getContext(), 3) && favoriteCheckBox.isChecked()) ||
                                ( Configuration.getPageVisibility(getContext(), 5) && bookmarkCheckBox.isChecked()) ||
                                ( Configuration.getPageVisibility(getContext(), 2) && historyCheckBox.isChecked()) ||
                                ( Configuration.getPageVisibility(getContext(), 8) && noteCheckBox.isChecked()) ||
                                ( Configuration.isCategoryModeEnabled(getContext()) && categoryCheckBox.isChecked());
        // Leaves the dialog open and WordGenerator untouched when nothing counts as selected.
        if(!isOneSelected)
        {
            Toast.makeText(getContext(), R.string.at_least_should_have_one_the_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        // The reset runs before any source is added, and the type becomes MANUAL, which is the
        // mode updateView later reads to rebuild the checkboxes from sourceItems.
        WordGenerator.reset();
        WordGenerator.setGeneratorType(WordGenerator.GENERATOR_TYPE.MANUAL);

        // ALL excludes every other source: when it is checked, the specific boxes are not read,
        // even if they are also ticked.
        if(allCheckBox.isChecked()){
            WordGenerator.addSourceItem(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL));
        }
        else{
            if(Configuration.getPageVisibility(getContext(), 3) && favoriteCheckBox.isChecked()){
                WordGenerator.addSourceItem(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
            }
            if(Configuration.getPageVisibility(getContext(), 8) && noteCheckBox.isChecked()){
                WordGenerator.addSourceItem(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE));
            }
            if(Configuration.getPageVisibility(getContext(), 5) && bookmarkCheckBox.isChecked()){
                // The bookmark item is given the dialog's own id list object, not a copy; -1 in it
                // stands for all bookmarks.
                WordGenerator.CustomSourceItem bookmarkSourceItem = new WordGenerator.CustomSourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK);
                bookmarkSourceItem.set = selectedBookmarkIds;
                WordGenerator.addSourceItem(bookmarkSourceItem);
            }
            if(Configuration.getPageVisibility(getContext(), 2) && historyCheckBox.isChecked()){
                // History is added as its own item type so that the chosen range travels with it.
                WordGenerator.HistorySourceItem historySourceItem = new WordGenerator.HistorySourceItem();
                historySourceItem.historySelectType = historySelectType;
                WordGenerator.addSourceItem(historySourceItem);
            }
            if(Configuration.isCategoryModeEnabled(getContext()) && categoryCheckBox.isChecked()){
                // Category mirrors bookmarks, passing the selected category ids.
                WordGenerator.CustomSourceItem categorySourceItem = new WordGenerator.CustomSourceItem(WordGenerator.SOURCE_TYPE.CATEGORY);
                categorySourceItem.set = selectedCategoryIds;
                WordGenerator.addSourceItem(categorySourceItem);
            }
        }
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.WORD_GENERATOR, AnalyticHelper.ACTION.SAVE, getContext());

        // Dismisses only while the host activity is still alive; any exception from dismiss is
        // swallowed, and the sources already added to WordGenerator stay in place.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dismiss();
            } catch (Exception exception){

            }
        }
    }
    /**
     * Builds the bookmark popup once, then re-marks its items from selectedBookmarkIds before
     * every show, so the marks follow the list even after updateView or a restore changed it.
     */
    private void selectBookmark(){
        if(bookmarkMenu == null){
            bookmarkMenu = new PopupMenu(getActivity(), bookmarkLayout);
            bookmarkMenu.getMenuInflater().inflate(R.menu.bookmark_select_menu, bookmarkMenu.getMenu());
            // An extra All item with id -1 sits ahead of the bookmarks; its id is the same value
            // used as the all marker in selectedBookmarkIds.
            bookmarkMenu.getMenu().add(R.id.bookmark_select_group, -1, 1, R.string.all);
            for(Bookmark bookmark : bookmarks){
                bookmarkMenu.getMenu().add(R.id.bookmark_select_group, bookmark.id, 1, bookmark.title);
            }
            // Checkable but not exclusive, so several bookmarks can be marked at once.
            bookmarkMenu.getMenu().setGroupCheckable(R.id.bookmark_select_group, true, false);
            bookmarkMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // A checkable popup item does not change its own mark on click, so the handler
                    // flips it here before reading it.
                    item.setChecked(!item.isChecked());
                    // Checking All clears every id and leaves only -1. Checking a specific
                    // bookmark first removes -1, so All and specific ids never coexist. Example:
                    // [-1], check 7 gives [7], then check 9 gives [7, 9].
                    if(item.isChecked()){
                        if(item.getItemId() == -1){
                            selectedBookmarkIds.clear();
                        }
                        else{
                            // indexOf plus remove(int) removes by position; passing the int id
                            // straight to remove would also choose the position overload, not the
                            // value.
                            int index1 = selectedBookmarkIds.indexOf(-1);
                            if(index1 > -1)
                                selectedBookmarkIds.remove(index1);
                        }
                        selectedBookmarkIds.add(item.getItemId());
                    }
                    else{
                        // Unchecking removes the id, and if that empties the list, -1 is restored
                        // so an empty selection falls back to all. Example: [9], uncheck 9 gives
                        // [] and then [-1]; unchecking All from [-1] also ends as [-1].
                        int index = selectedBookmarkIds.indexOf(item.getItemId());
                        if(index > -1)
                            selectedBookmarkIds.remove(index);
                        if(selectedBookmarkIds.size() == 0)
                            selectedBookmarkIds.add(-1);
                    }
                    updateBookmarkSelectedDetailsText();
                    // The popup closes after each tap, so choosing several bookmarks takes one
                    // reopening per item.
                    bookmarkMenu.dismiss();
                    return true;
                }
            });
        }
        // Every item, All included, is marked exactly when its id is in the list.
        for(int i = 0; i < bookmarkMenu.getMenu().size(); ++i){
            MenuItem menuItem = bookmarkMenu.getMenu().getItem(i);
            menuItem.setChecked(selectedBookmarkIds.contains(menuItem.getItemId()));
        }
        bookmarkMenu.show();
    }
    /**
     * Same flow as selectBookmark over the category list, reusing the bookmark menu resource and
     * group id.
     */
    private void selectCategory(){
        if(categoryMenu == null){
            categoryMenu = new PopupMenu(getActivity(), categoryLayout);
            categoryMenu.getMenuInflater().inflate(R.menu.bookmark_select_menu, categoryMenu.getMenu());
            categoryMenu.getMenu().add(R.id.bookmark_select_group, -1, 1, R.string.all);
            for(DictItem item1 : categories){
                // The cast assumes every entry from getCategories is a CategoryItem; any other
                // type throws ClassCastException.
                CategoryItem categoryItem = (CategoryItem)item1;
                categoryMenu.getMenu().add(R.id.bookmark_select_group, categoryItem.id, 1, categoryItem.title);
            }
            categoryMenu.getMenu().setGroupCheckable(R.id.bookmark_select_group, true, false);
            categoryMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Same toggle rules as the bookmark list: -1 and specific category ids are
                    // kept apart, and an empty list is refilled with -1.
                    item.setChecked(!item.isChecked());
                    if(item.isChecked()){
                        if(item.getItemId() == -1){
                            selectedCategoryIds.clear();
                        }
                        else{
                            int index1 = selectedCategoryIds.indexOf(-1);
                            if(index1 > -1)
                                selectedCategoryIds.remove(index1);
                        }
                        selectedCategoryIds.add(item.getItemId());
                    }
                    else{
                        int index = selectedCategoryIds.indexOf(item.getItemId());
                        if(index > -1)
                            selectedCategoryIds.remove(index);
                        if(selectedCategoryIds.size() == 0)
                            selectedCategoryIds.add(-1);
                    }
                    updateCategorySelectedDetailsText();
                    categoryMenu.dismiss();
                    return true;
                }
            });
        }
        for(int i = 0; i < categoryMenu.getMenu().size(); ++i){
            MenuItem menuItem = categoryMenu.getMenu().getItem(i);
            menuItem.setChecked(selectedCategoryIds.contains(menuItem.getItemId()));
        }
        categoryMenu.show();
    }
    /**
     * Popup for the history range; the tapped item sets historySelectType and refreshes the
     * summary text.
     */
    private void selectHistory(){
        if(popupMenu == null){
            popupMenu = new PopupMenu(getActivity(), historyLayout);
            popupMenu.getMenuInflater().inflate(R.menu.history_select_menu, popupMenu.getMenu());

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Any tapped item is marked; an id other than the four handled below leaves
                    // the current type unchanged.
                    item.setChecked(true);
                    if(item.getItemId() == R.id.history_select_2)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.DAY;
                    }
                    else if(item.getItemId() == R.id.history_select_3)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.WEEK;
                    }
                    else if(item.getItemId() == R.id.history_select_4)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.MONTH;
                    }
                    else if(item.getItemId() == R.id.history_select_5)
                    {
                        historySelectType = WordGenerator.HISTORY_SELECT_TYPE.ALL;
                    }
                    updateHistorySelectedDetailsText();
                    popupMenu.dismiss();
                    return true;
                }
            });
        }
        // Marks the menu item matching the current type; HOUR has no item here, so nothing is
        // marked for it.
        for(int i = 0; i < popupMenu.getMenu().size(); ++i){
            MenuItem menuItem = popupMenu.getMenu().getItem(i);
            if(historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY && menuItem.getItemId() == R.id.history_select_2) {
                menuItem.setChecked(true);
            }
            else if(historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK && menuItem.getItemId() == R.id.history_select_3) {
                menuItem.setChecked(true);
            }
            else if(historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH && menuItem.getItemId() == R.id.history_select_4) {
                menuItem.setChecked(true);
            }
            else if(historySelectType == WordGenerator.HISTORY_SELECT_TYPE.ALL && menuItem.getItemId() == R.id.history_select_5) {
                menuItem.setChecked(true);
            }
        }
        popupMenu.show();
    }
    /**
     * Summary for the bookmark row: None for an empty list, All when -1 is present, otherwise the
     * chosen bookmark titles joined by commas. Ids that match no loaded bookmark are skipped, and
     * if none match, the text falls back to None.
     */
    private void updateBookmarkSelectedDetailsText(){
        if(selectedBookmarkIds.size() == 0){
            bookmarkSelectedDetails.setText(R.string.none);
        }
        else if(selectedBookmarkIds.contains(-1)){
            bookmarkSelectedDetails.setText(R.string.all);
        }
        else{
            List<String> selectedBookmarkTitles = new ArrayList<>();
            for(Bookmark bookmark : bookmarks){
                if(selectedBookmarkIds.contains(bookmark.id)){
                    selectedBookmarkTitles.add(bookmark.title);
                }
            }
            if(selectedBookmarkTitles.size() == 0)
                bookmarkSelectedDetails.setText(R.string.none);
            else
                bookmarkSelectedDetails.setText(TextUtils.join(", ", selectedBookmarkTitles));
        }
    }
    /**
     * Same rules as the bookmark summary, over the categories list; because it reads that list, it
     * runs only in category mode.
     */
    private void updateCategorySelectedDetailsText(){
        if(selectedCategoryIds.size() == 0){
            categorySelectedDetails.setText(R.string.none);
        }
        else if(selectedCategoryIds.contains(-1)){
            categorySelectedDetails.setText(R.string.all);
        }
        else{
            List<String> selectedCategoryTitles = new ArrayList<>();
            for(DictItem dictItem : categories){
                CategoryItem categoryItem = (CategoryItem)dictItem;
                if(selectedCategoryIds.contains(categoryItem.id)){
                    selectedCategoryTitles.add(categoryItem.title);
                }
            }
            if(selectedCategoryTitles.size() == 0)
                categorySelectedDetails.setText(R.string.none);
            else
                categorySelectedDetails.setText(TextUtils.join(", ", selectedCategoryTitles));
        }
    }
    /**
     * Maps the range to its label. HOUR can only arrive from a history item already held by
     * WordGenerator, since the popup offers only DAY, WEEK, MONTH and ALL; any unmatched value
     * shows the all label.
     */
    private void updateHistorySelectedDetailsText(){
        if(historySelectType == WordGenerator.HISTORY_SELECT_TYPE.HOUR){
            historySelectedDetails.setText(R.string.action_history_clear_items_hour);
        }
        else if(historySelectType == WordGenerator.HISTORY_SELECT_TYPE.DAY){
            historySelectedDetails.setText(R.string.action_history_clear_items_day);
        }
        else if(historySelectType == WordGenerator.HISTORY_SELECT_TYPE.WEEK){
            historySelectedDetails.setText(R.string.action_history_clear_items_week);
        }
        else if(historySelectType == WordGenerator.HISTORY_SELECT_TYPE.MONTH){
            historySelectedDetails.setText(R.string.action_history_clear_items_month);
        }
        else{
            historySelectedDetails.setText(R.string.action_history_clear_items_all);
        }
    }
    /**
     * Pre-fills the checkboxes and id lists from WordGenerator's static state on a fresh dialog.
     * In AUTO mode it checks the single box for the last description source from Configuration; in
     * MANUAL mode it reflects each source item currently held in WordGenerator.sourceItems.
     */
    private void updateView(){
        if(WordGenerator.generatorType == WordGenerator.GENERATOR_TYPE.AUTO){
            // The stored source is compared with the same numbers passed to getPageVisibility for
            // each row: 3 favorites, 2 history, 5 bookmarks, 8 notes. Value 1 picks the category
            // box in category mode, and any other value falls back to All.
            int lastSource = Configuration.getLastDescriptionSource(getContext());
            if(lastSource == 3) {
                favoriteCheckBox.setChecked(true);
            }
            else if(lastSource == 2) {
                historyCheckBox.setChecked(true);
            }
            else if(lastSource == 5) {
                bookmarkCheckBox.setChecked(true);
                // A stored bookmark id above -1 narrows the selection to that one bookmark;
                // otherwise the default [-1] stays.
                if(Configuration.getLastBookmarkSource(getContext()) > -1){
                    selectedBookmarkIds.clear();
                    selectedBookmarkIds.add(Configuration.getLastBookmarkSource(getContext()));
                }
            }
            else if(lastSource == 8) {
                noteCheckBox.setChecked(true);
            }
            else if(lastSource == 1) {
                // Without category mode the category row is hidden and categories is null, so All
                // is checked instead.
                if(Configuration.isCategoryModeEnabled(getContext())){
                    categoryCheckBox.setChecked(true);
                    if(Configuration.getLastCategorySource(getContext()) > -1){
                        selectedCategoryIds.clear();
                        selectedCategoryIds.add(Configuration.getLastCategorySource(getContext()));
                    }
                }
                else{
                    allCheckBox.setChecked(true);
                }
            }
            else{
                allCheckBox.setChecked(true);
            }
        }
        else if(WordGenerator.generatorType == WordGenerator.GENERATOR_TYPE.MANUAL){
            WordGenerator.SourceItem allSource = null;
            // Each lookup uses indexOf with a fresh SourceItem of the wanted type, so it depends
            // on SourceItem equality matching items of that type. The bookmark, history and
            // category casts below assume the stored item is the subclass that save adds.
            int allIndex = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.ALL));
            if(allIndex > -1)
                allSource = WordGenerator.sourceItems.get(allIndex);

            WordGenerator.SourceItem favoriteSource = null;
            int favoriteIndex = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.FAVORITE));
            if(favoriteIndex > -1)
                favoriteSource = WordGenerator.sourceItems.get(favoriteIndex);

            WordGenerator.CustomSourceItem bookmarkSource = null;
            int bookmarkIndex = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.BOOKMARK));
            if(bookmarkIndex > -1)
                bookmarkSource = (WordGenerator.CustomSourceItem) WordGenerator.sourceItems.get(bookmarkIndex);

            WordGenerator.HistorySourceItem historySource = null;
            int historyIndex = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.HISTORY));
            if(historyIndex > -1)
                historySource = (WordGenerator.HistorySourceItem) WordGenerator.sourceItems.get(historyIndex);

            WordGenerator.SourceItem noteSource = null;
            int noteIndex = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.NOTE));
            if(noteIndex > -1)
                noteSource = WordGenerator.sourceItems.get(noteIndex);

            WordGenerator.CustomSourceItem categorySource = null;
            int categoryIndex = WordGenerator.sourceItems.indexOf(new WordGenerator.SourceItem(WordGenerator.SOURCE_TYPE.CATEGORY));
            if(categoryIndex > -1)
                categorySource = (WordGenerator.CustomSourceItem) WordGenerator.sourceItems.get(categoryIndex);

            // As in save, an ALL item overrides the others and only the All box is checked.
            if(allSource != null){
                allCheckBox.setChecked(true);
            }
            else{
                if(favoriteSource != null)
                    favoriteCheckBox.setChecked(true);
                if(noteSource != null)
                    noteCheckBox.setChecked(true);
                if(historySource != null){
                    historyCheckBox.setChecked(true);
                    // The stored history range is copied so the summary and the next save keep it.
                    historySelectType = historySource.historySelectType;
                }
                if(bookmarkSource != null){
                    bookmarkCheckBox.setChecked(true);
                    selectedBookmarkIds.clear();
                    // A null set, or one containing -1, becomes [-1]; otherwise the stored ids are
                    // copied element by element into the dialog's own list.
                    if(bookmarkSource.set == null)
                        selectedBookmarkIds.add(-1);
                    else if(bookmarkSource.set.indexOf(-1) > -1){
                        selectedBookmarkIds.add(-1);
                    }
                    else
                        selectedBookmarkIds.addAll(bookmarkSource.set);
                }
                if(categorySource != null){
                    categoryCheckBox.setChecked(true);
                    selectedCategoryIds.clear();
                    if(categorySource.set == null)
                        selectedCategoryIds.add(-1);
                    else if(categorySource.set.indexOf(-1) > -1){
                        selectedCategoryIds.add(-1);
                    }
                    else
                        for(int x : categorySource.set)
                            selectedCategoryIds.add(x);
                }
            }
        }
    }
    /**
     * Loads data and sets up the selection state before onCreateDialog, which reads these lists;
     * both id lists start as [-1], meaning all.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        bookmarks = databaseHelper.getBookmarks();
        // Categories are only fetched in category mode, for CategoryItem.root().
        if(Configuration.isCategoryModeEnabled(getContext()))
            categories = databaseHelper.getCategories(CategoryItem.root());
        selectedBookmarkIds = new ArrayList<>();
        selectedBookmarkIds.add(-1);

        selectedCategoryIds = new ArrayList<>();
        selectedCategoryIds.add(-1);
        if (getArguments() != null){
            ACTION_TYPE.valueOf(getArguments().getString(KEY_ACTION_TYPE));
            getArguments().getInt(KEY_ID);
        }


        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.WORD_GENERATOR, AnalyticHelper.ACTION.OPEN, getContext());

        super.onCreate(savedInstanceState);
    }

    /**
     * Builds a title-less dialog that fills the window from the layout. It wires rows and buttons,
     * hides rows that Configuration disables, and restores or derives the selections.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On recreation the selections come from the bundle written by onSaveInstanceState, under
        // the same keys. The history name must be present, since valueOf on a null name throws
        // NullPointerException.
        if(savedInstanceState != null){
            historySelectType = WordGenerator.HISTORY_SELECT_TYPE.valueOf(savedInstanceState.getString("selected_history"));
            int[] bookmarkIds = savedInstanceState.getIntArray("selected_bookmarks");
            if(bookmarkIds != null){
                selectedBookmarkIds.clear();
                for(int x : bookmarkIds){
                    selectedBookmarkIds.add(x);
                }
            }
            int[] categoryIds = savedInstanceState.getIntArray("selected_categories");
            if(categoryIds != null){
                selectedCategoryIds.clear();
                for(int x : categoryIds){
                    selectedCategoryIds.add(x);
                }
            }
        }
        View view = getActivity().getLayoutInflater().inflate(R.layout.word_generator_manager, null);

        // The host activity must implement ComponentBox; otherwise this cast throws
        // ClassCastException.
        componentBox = (ComponentBox)getActivity();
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

        // button2 saves and button3 closes, both routed through onClick.
        view.findViewById(R.id.button3).setOnClickListener(this);
        view.findViewById(R.id.button2).setOnClickListener(this);
        // The category row needs category mode; each other row uses its page visibility flag, with
        // the same numbers that save checks.
        view.findViewById(R.id.category_layout)
                .setVisibility(Configuration.isCategoryModeEnabled(getContext())?View.VISIBLE:View.GONE);

        favoriteLayout.setVisibility(Configuration.getPageVisibility(getContext(), 3)?View.VISIBLE:View.GONE);
        bookmarkLayout.setVisibility(Configuration.getPageVisibility(getContext(), 5)?View.VISIBLE:View.GONE);
        historyLayout.setVisibility(Configuration.getPageVisibility(getContext(), 2)?View.VISIBLE:View.GONE);
        noteLayout.setVisibility(Configuration.getPageVisibility(getContext(), 8)?View.VISIBLE:View.GONE);

        // Check listeners are attached before updateView, so its setChecked calls on specific
        // boxes also run onCheckedChanged and uncheck All. updateView only checks All in branches
        // that set no specific box.
        bookmarkCheckBox.setOnCheckedChangeListener(this);
        historyCheckBox.setOnCheckedChangeListener(this);
        categoryCheckBox.setOnCheckedChangeListener(this);
        favoriteCheckBox.setOnCheckedChangeListener(this);
        noteCheckBox.setOnCheckedChangeListener(this);

        // Only a fresh dialog reads WordGenerator; after recreation, the bundle values read above
        // are kept rather than overwritten.
        if(savedInstanceState == null) {
            updateView();
        }

        updateHistorySelectedDetailsText();
        updateBookmarkSelectedDetailsText();
        // The category summary reads categories, which is null outside category mode, so it is
        // guarded here.
        if(Configuration.isCategoryModeEnabled(getContext()))
            updateCategorySelectedDetailsText();

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        // Touching outside cancels the dialog, and the window is sized to fill the screen after
        // the content view is set.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }
    /**
     * Logs a cancel and dismisses without touching WordGenerator; any error from dismiss is
     * ignored, as in save.
     */
    public void close(){
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.WORD_GENERATOR, AnalyticHelper.ACTION.CANCEL, getContext());
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                super.dismiss();
            } catch (Exception exception){

            }
        }
    }
    /**
     * Any change on a specific box unchecks All, so ticking one source hands control to the
     * specific selection; this is skipped while the All row mass-sets the boxes.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(checkListenerEnabled)
            allCheckBox.setChecked(false);
    }

    /**
     * Routes button and row clicks. Favorite and note rows toggle their box directly, while
     * history, bookmark and category rows open popups that edit the range and id lists.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() ==R.id.button2){
            save();
        }
        else if(view.getId() ==R.id.button3){
            close();
        }
        else if(view.getId() ==R.id.all_layout){
            // Toggling All sets every specific box to the same state, with the listener flag
            // lowered so those calls do not uncheck All again. Example: All off, one tap turns All
            // and all five boxes on.
            allCheckBox.setChecked(!allCheckBox.isChecked());
            checkListenerEnabled = false;
            if(allCheckBox.isChecked()){
                favoriteCheckBox.setChecked(true);
                bookmarkCheckBox.setChecked(true);
                historyCheckBox.setChecked(true);
                noteCheckBox.setChecked(true);
                categoryCheckBox.setChecked(true);
            }
            else{
                favoriteCheckBox.setChecked(false);
                bookmarkCheckBox.setChecked(false);
                historyCheckBox.setChecked(false);
                noteCheckBox.setChecked(false);
                categoryCheckBox.setChecked(false);
            }
            checkListenerEnabled = true;
        }
        // This chain is separate from the one above, but all_layout matches none of its ids, so an
        // All tap does nothing more here.
        if(view.getId() ==R.id.favorite_layout){
            favoriteCheckBox.setChecked(!favoriteCheckBox.isChecked());
        }
        else if(view.getId() ==R.id.note_layout){
            noteCheckBox.setChecked(!noteCheckBox.isChecked());
        }
        else if(view.getId() ==R.id.history_layout){
            selectHistory();
        }
        else if(view.getId() ==R.id.bookmark_layout){
            selectBookmark();
        }
        else if(view.getId() ==R.id.category_layout){
            selectCategory();
        }
    }

    /**
     * Flattens both id lists into int arrays and stores the history range by enum name, under the
     * keys onCreateDialog reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int[] bookmarkIds = new int[selectedBookmarkIds.size()];
        for(int i = 0; i < selectedBookmarkIds.size(); ++i)
            bookmarkIds[i] = selectedBookmarkIds.get(i);

        int[] categoriesIds = new int[selectedCategoryIds.size()];
        for(int i = 0; i < selectedCategoryIds.size(); ++i)
            categoriesIds[i] = selectedCategoryIds.get(i);

        outState.putIntArray("selected_bookmarks", bookmarkIds);
        outState.putIntArray("selected_categories", categoriesIds);
        outState.putString("selected_history", historySelectType.toString());
    }


}
