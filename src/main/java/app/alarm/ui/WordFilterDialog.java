/*
 * Shows a full-screen dialog where the user picks which item sources to draw from (all,
 * favourites, notes, bookmarks, history, categories) and saves that choice into the static
 * DescriptionState as a manual filter set. The starting checkbox state comes from one of two
 * places: the last used source stored in Prefs in automatic mode, or the filters already held in
 * DescriptionState in manual mode. The bookmark and category popups edit id lists in which -1
 * stands for every item, and the history popup picks a DateRange. The label beside each row is
 * redrawn from these fields after every change. The lists and the period survive recreation
 * through onSaveInstanceState and are read back in onCreateDialog, which relies on onCreate having
 * loaded the data and seeded the lists. Save checks that at least one visible source is chosen,
 * resets DescriptionState and adds one filter per checked visible row; cancel only logs and
 * closes.
 */
package app.alarm.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import app.analytics.Analytics;
import app.model.ActionDispatcher;
import app.model.BaseItem;
import app.model.CategoryItem;
import app.model.TimedItem;
import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.StringIds;
import app.res.ViewIds;

import com.bravolor.mainmodel.helper.DataManager;
import com.bravolor.mainmodel.helper.DescriptionState;
import com.bravolor.mainmodel.helper.DescriptionState.DateFilter;
import com.bravolor.mainmodel.helper.DescriptionState.DateRange;
import com.bravolor.mainmodel.helper.DescriptionState.FilterKey;
import com.bravolor.mainmodel.helper.DescriptionState.FilterMode;
import com.bravolor.mainmodel.helper.DescriptionState.FilterType;
import com.bravolor.mainmodel.helper.DescriptionState.ListFilter;
import com.bravolor.mainmodel.helper.Prefs;

import java.util.ArrayList;
import java.util.List;

public class WordFilterDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use the same
     * constants.
     */
    public static String ITEM_KEY = "item_key_id";
    public static String ACTION_KEY = "action_type";

    DataManager repository;
    int itemId;
    /**
     * Parsed in onCreate with WordStep.valueOf from the ACTION_KEY argument, so the stored string
     * must be an exact constant name.
     */
    WordStep type;
    ActionDispatcher callback;

    View historyRow, favoriteRow,noteRow,bookmarksRow, allRow, categoriesRow;
    TextView titleText;
    /**
     * Each popup is built on first open and then reused; its checkmarks are resynced from the
     * selection fields every time it is shown.
     */
    PopupMenu bookmarksMenu, historyMenu, categoriesMenu;
    TextView bookmarksText, historyText, categoriesText;
    CheckBox allCheckBox, favoriteCheckBox,noteCheckBox, bookmarksCheckBox, historyCheckBox,  categoriesCheckBox;

    /**
     * Loaded once in onCreate; both the bookmarks label and the bookmarks popup read from this
     * list.
     */
    List<TimedItem> bookmarks;
    /**
     * Loaded only when category mode is enabled and left null otherwise; the code that reads it
     * runs only when category mode is on.
     */
    List<BaseItem> categories;

    /**
     * Selected bookmark ids, where -1 means all bookmarks and is shown with the allItems label.
     * Seeded as [-1] in onCreate and passed as-is to the bookmark ListFilter on save.
     */
    List<Integer> selectedBookmarkIds;
    List<Integer> selectedCategoryIds;
    /**
     * Chosen history window: starts at ALL, is replaced from a stored DateFilter or from saved
     * state, and is saved by its enum name.
     */
    private DateRange historyPeriod = DateRange.ALL;

    public enum WordStep
    {
        TYPE_RANDOM,
        TYPE_PREVIOUS,
        TYPE_NEXT,
    }

    // ================== fields ==================
    boolean allToggleEnabled = true;

    /**
     * The step is stored as its enum name because the Bundle holds it as a string; onCreate turns
     * it back with valueOf.
     */
    public static WordFilterDialog newInstance(int itemId, WordStep action)
    {
        WordFilterDialog fragment = new WordFilterDialog();
        Bundle args = new Bundle();
        args.putInt(ITEM_KEY, itemId);
        args.putString(ACTION_KEY, action.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Data is loaded here because onCreateDialog runs later and restores saved ids over the
        // lists seeded below.
        repository = DataManager.getInstance(getActivity(), null);
        bookmarks = repository.getBookmarks();
        if (Prefs.isCategoryModeEnabled(getContext()))
        {
            categories = repository.getCategories(CategoryItem.getInstance());
        }
        // Both lists start as [-1], meaning all items, so a fresh dialog with no stored choice
        // shows and saves all bookmarks and categories.
        selectedBookmarkIds = new ArrayList<>();
        selectedBookmarkIds.add(-1);

        selectedCategoryIds = new ArrayList<>();
        selectedCategoryIds.add(-1);

        // Without arguments, type stays null and itemId stays 0.
        if (getArguments() != null)
        {
            String action = getArguments().getString(ACTION_KEY);
            type = WordStep.valueOf(action);
            itemId = getArguments().getInt(ITEM_KEY);
        }
        Analytics.logEvent(Analytics.Screen.WORD_GENERATOR, Analytics.Action.OPEN, getContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Restores the selection using the keys written in onSaveInstanceState. A null array
        // leaves the [-1] seed from onCreate in place.
        if (savedInstanceState != null)
        {
            String history = savedInstanceState.getString("selected_history");
            historyPeriod = DateRange.valueOf(history);

            int[] bookmarks = savedInstanceState.getIntArray("selected_bookmarks");
            if (bookmarks != null)
            {
                selectedBookmarkIds.clear();
                for (int selectedBookmark : bookmarks)
                {
                    selectedBookmarkIds.add(selectedBookmark);
                }
            }

            int[] categories = savedInstanceState.getIntArray("selected_categories");
            if (categories != null)
            {
                selectedCategoryIds.clear();
                for (int selectedCat : categories)
                {
                    selectedCategoryIds.add(selectedCat);
                }
            }
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(LayoutIds.wordFilterDialog, null);
        // The host activity is cast to ActionDispatcher, so an activity that does not implement it
        // fails here with a ClassCastException.
        callback = (ActionDispatcher) getActivity();

        allRow = view.findViewById(ViewIds.allRow);
        favoriteRow = view.findViewById(ViewIds.favoriteRow);
        bookmarksRow = view.findViewById(ViewIds.bookmarksRow);
        historyRow = view.findViewById(ViewIds.historyRow);
        noteRow = view.findViewById(ViewIds.noteRow);
        categoriesRow = view.findViewById(ViewIds.categoriesRow);

        // The rows and both buttons send their clicks to onClick, which tells them apart by view
        // id.
        allRow.setOnClickListener(this);
        favoriteRow.setOnClickListener(this);
        bookmarksRow.setOnClickListener(this);
        historyRow.setOnClickListener(this);
        noteRow.setOnClickListener(this);
        categoriesRow.setOnClickListener(this);

        allCheckBox = view.findViewById(ViewIds.allCheckbox);
        favoriteCheckBox = view.findViewById(ViewIds.favoriteCheckbox);
        historyCheckBox = view.findViewById(ViewIds.historyCheckbox);
        bookmarksCheckBox = view.findViewById(ViewIds.bookmarksCheckbox);
        noteCheckBox = view.findViewById(ViewIds.noteCheckbox);
        categoriesCheckBox = view.findViewById(ViewIds.categoriesCheckbox);

        historyText = view.findViewById(ViewIds.historyText);
        bookmarksText = view.findViewById(ViewIds.bookmarksText);
        categoriesText = view.findViewById(ViewIds.categoriesText);
        titleText = view.findViewById(ViewIds.titleText);

        view.findViewById(ViewIds.cancelButton).setOnClickListener(this);
        view.findViewById(ViewIds.saveButton).setOnClickListener(this);

        // A row is shown only when Prefs enables its page, or category mode for categories. Hidden
        // rows still hold checkboxes, which is why applyFilter repeats the same conditions.
        view.findViewById(ViewIds.categoriesRow).setVisibility(Prefs.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
        favoriteRow.setVisibility(Prefs.isPageVisible(getContext(), 3) ? View.VISIBLE : View.GONE);
        bookmarksRow.setVisibility(Prefs.isPageVisible(getContext(), 5) ? View.VISIBLE : View.GONE);
        historyRow.setVisibility(Prefs.isPageVisible(getContext(), 2) ? View.VISIBLE : View.GONE);
        noteRow.setVisibility(Prefs.isPageVisible(getContext(), 8) ? View.VISIBLE : View.GONE);

        // CheckBox listeners
        bookmarksCheckBox.setOnCheckedChangeListener(this);
        // Listeners are attached before applyInitialSelection, so checking a source box there
        // already clears the all box through onCheckedChanged. The all box gets no listener, so
        // setting it never calls back into onCheckedChanged.
        historyCheckBox.setOnCheckedChangeListener(this);
        categoriesCheckBox.setOnCheckedChangeListener(this);
        favoriteCheckBox.setOnCheckedChangeListener(this);
        noteCheckBox.setOnCheckedChangeListener(this);

        // On recreation the lists come from the bundle, so the stored selection is applied only on
        // first creation, to avoid overwriting them.
        if (savedInstanceState == null)
        {
            applyInitialSelection();
        }

        // Labels
        updateHistoryLabel();
        // Labels are drawn after the selection is set so they show the restored or initial ids.
        // The category label is skipped outside category mode because categories is null there.
        updateBookmarksLabel();
        if (Prefs.isCategoryModeEnabled(getContext()))
        {
            updateCategoriesLabel();
        }

        // The window is resized after setContentView so the dialog fills the screen. Touching
        // outside closes it without calling applyFilter or this class's cancel method, so
        // DescriptionState is left unchanged.
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;

    }

    // ================== init selection ==================
    private void applyInitialSelection()
    {
        // In AUTO mode a single box is checked, chosen from the last source stored in Prefs.
        // Sources 3, 2, 5 and 8 match the page numbers that control the favourites, history,
        // bookmarks and note rows. Source 1 picks categories in category mode and all otherwise,
        // and any other value falls back to all. Example: source 5 with a last bookmark source of
        // 12 checks bookmarks and sets selectedBookmarkIds to [12].
        if (DescriptionState.mode == FilterMode.AUTO)
        {
            int source = Prefs.getLastDescriptionSource(getContext());
            if (source == 3)
            {
                favoriteCheckBox.setChecked(true);
            }
            else if (source == 2)
            {
                historyCheckBox.setChecked(true);
            }
            else if (source == 5)
            {
                bookmarksCheckBox.setChecked(true);
                // A stored value below 0 keeps the [-1] seed, so all bookmarks stay selected.
                if (Prefs.getLastBookmarkSource(getContext()) > -1)
                {
                    selectedBookmarkIds.clear();
                    selectedBookmarkIds.add(Prefs.getLastBookmarkSource(getContext()));
                }
            }
            else if (source == 8)
            {
                noteCheckBox.setChecked(true);
            }
            else if (source == 1)
            {
                if (Prefs.isCategoryModeEnabled(getContext()))
                {
                    categoriesCheckBox.setChecked(true);
                    if (Prefs.getLastCategorySource(getContext()) > -1)
                    {
                        selectedCategoryIds.clear();
                        selectedCategoryIds.add(Prefs.getLastCategorySource(getContext()));
                    }
                }
                else
                {
                    allCheckBox.setChecked(true);
                }
            }
            else
            {
                allCheckBox.setChecked(true);
            }
        }
        else if (DescriptionState.mode == FilterMode.MANUAL)
        {
            // In MANUAL mode each filter type is looked up in DescriptionState.filters with a new
            // key of that type. The bookmark and category entries are cast to ListFilter and the
            // history entry to DateFilter.
            int allIndex = DescriptionState.filters.indexOf(new FilterKey(FilterType.ALL));
            FilterKey allFilter = allIndex > -1 ? DescriptionState.filters.get(allIndex) : null;

            int favIndex = DescriptionState.filters.indexOf(new FilterKey(FilterType.FAVORITE));
            FilterKey favFilter = favIndex > -1 ? DescriptionState.filters.get(favIndex) : null;

            int bookmarkIndex = DescriptionState.filters.indexOf(new FilterKey(FilterType.BOOKMARK));
            ListFilter bookmarkFilter = bookmarkIndex > -1 ? (ListFilter) DescriptionState.filters.get(bookmarkIndex) : null;

            int dateIndex = DescriptionState.filters.indexOf(new FilterKey(FilterType.HISTORY));
            DateFilter dateFilter = dateIndex > -1 ? (DateFilter) DescriptionState.filters.get(dateIndex) : null;

            int noteIndex = DescriptionState.filters.indexOf(new FilterKey(FilterType.NOTE));
            FilterKey noteFilter = noteIndex > -1 ? DescriptionState.filters.get(noteIndex) : null;

            int categoryIndex = DescriptionState.filters.indexOf(new FilterKey(FilterType.CATEGORY));
            ListFilter categoryFilter = categoryIndex > -1 ? (ListFilter) DescriptionState.filters.get(categoryIndex) : null;

            // An all filter takes priority: the method returns before reading the others, so only
            // the all box ends up checked.
            if (allFilter != null)
            {
                allCheckBox.setChecked(true);
                return;
            }
            if (favFilter != null)
            {
                favoriteCheckBox.setChecked(true);
            }
            if (noteFilter != null)
            {
                noteCheckBox.setChecked(true);
            }
            // The stored range is copied into historyPeriod so the label and the popup show it.
            if (dateFilter != null)
            {
                historyCheckBox.setChecked(true);
                historyPeriod = dateFilter.range;
            }
            if (bookmarkFilter != null)
            {
                bookmarksCheckBox.setChecked(true);
                selectedBookmarkIds.clear();
                // A null id list and a list containing -1 both become [-1], meaning all bookmarks;
                // otherwise the stored ids are copied. Example: [3, -1] becomes [-1], while [3, 7]
                // stays [3, 7].
                if (bookmarkFilter.ids == null)
                {
                    selectedBookmarkIds.add(-1);
                }
                else if (bookmarkFilter.ids.indexOf(-1) > -1)
                {
                    selectedBookmarkIds.add(-1);
                }
                else
                {
                    selectedBookmarkIds.addAll(bookmarkFilter.ids);
                }
            }

            // Applies the same null and -1 rules as bookmarks, copying the category ids one by
            // one.
            if (categoryFilter != null)
            {
                categoriesCheckBox.setChecked(true);
                selectedCategoryIds.clear();
                if (categoryFilter.ids == null)
                {
                    selectedCategoryIds.add(-1);
                }
                else if (categoryFilter.ids.indexOf(-1) > -1)
                {
                    selectedCategoryIds.add(-1);
                }
                else
                {
                    for (int id : categoryFilter.ids)
                    {
                        selectedCategoryIds.add(id);
                    }
                }
            }

        }
    }


    @Override
    public void onClick(View v)
    {
        if (v.getId() == ViewIds.saveButton)
        {
            applyFilter();
        }
        else if (v.getId() == ViewIds.cancelButton)
        {
            cancel();
        }

        // The all row flips the all box, then copies its new state into every other box.
        // allToggleEnabled is false during the copy so onCheckedChanged does not uncheck all
        // again, and it is set back afterwards. Example: all off, tap, then all and the five
        // source boxes are all on.
        if (v.getId() == ViewIds.allRow)
        {
            allCheckBox.setChecked(!allCheckBox.isChecked());

            allToggleEnabled = false;
            favoriteCheckBox.setChecked(allCheckBox.isChecked());
            bookmarksCheckBox.setChecked(allCheckBox.isChecked());
            historyCheckBox.setChecked(allCheckBox.isChecked());
            noteCheckBox.setChecked(allCheckBox.isChecked());
            categoriesCheckBox.setChecked(allCheckBox.isChecked());
            allToggleEnabled = true;
        }

        // The favourite and note rows only toggle their box, which clears all through
        // onCheckedChanged. The history, bookmark and category rows open popups instead and leave
        // their box as it is.
        if (v.getId() == ViewIds.favoriteRow)
        {
            favoriteCheckBox.setChecked(!favoriteCheckBox.isChecked());
        }
        else if (v.getId() == ViewIds.noteRow)
        {
            noteCheckBox.setChecked(!noteCheckBox.isChecked());
        }
        else if (v.getId() == ViewIds.historyRow)
        {
            showHistoryMenu();
        }
        else if (v.getId() == ViewIds.bookmarksRow)
        {
            showBookmarksMenu();
        }
        else if (v.getId() == ViewIds.categoriesRow)
        {
            showCategoriesMenu();
        }
    }


    /**
     * Maps historyPeriod to a label; any value other than HOUR, DAY, WEEK or MONTH, including ALL,
     * shows allTime.
     */
    private void updateHistoryLabel()
    {
        if (historyPeriod == DateRange.HOUR)
        {
            historyText.setText(StringIds.lastHour);
        }
        else if (historyPeriod == DateRange.DAY)
        {
            historyText.setText(StringIds.lastDay);
        }
        else if (historyPeriod == DateRange.WEEK)
        {
            historyText.setText(StringIds.lastWeek);
        }
        else if (historyPeriod == DateRange.MONTH)
        {
            historyText.setText(StringIds.lastMonth);
        }
        else
        {
            historyText.setText(StringIds.allTime);
        }
    }

    /**
     * An empty list shows none and a list containing -1 shows all items. Otherwise the labels of
     * loaded categories with a selected id are joined in category-list order, skipping ids with no
     * match; if nothing matches, none is shown. Example: ids [9, 4], with categories 4 "Red" and 9
     * "Blue" listed in that order, gives "Red, Blue". Requires categories to be loaded.
     */
    private void updateCategoriesLabel()
    {
        if (selectedCategoryIds.size() == 0)
        {
            categoriesText.setText(StringIds.noneSelected);
            return;
        }
        if (selectedCategoryIds.contains(-1))
        {
            categoriesText.setText(StringIds.allItems);
            return;
        }
        List<String> selectedBookmarks = new ArrayList<>();

        for (BaseItem item : categories)
        {
            CategoryItem bookmark = (CategoryItem) item;
            if (selectedCategoryIds.contains(bookmark.id))
            {
                selectedBookmarks.add(bookmark.label);
            }
        }
        if (selectedBookmarks.size() == 0)
        {
            categoriesText.setText(StringIds.noneSelected);
        }
        else
        {
            String display = TextUtils.join(", ", selectedBookmarks);
            categoriesText.setText(display);
        }
    }

    /**
     * Follows the same rules as the category label, using bookmark titles in bookmark-list order.
     * Stored ids that match no loaded bookmark are skipped.
     */
    private void updateBookmarksLabel()
    {
        if (selectedBookmarkIds.size() == 0)
        {
            bookmarksText.setText(StringIds.noneSelected);
            return;
        }
        if (selectedBookmarkIds.contains(-1))
        {
            bookmarksText.setText(StringIds.allItems);
            return;
        }
        List<String> selectedBookmarks = new ArrayList<>();

        for (TimedItem item : bookmarks)
        {
            if (selectedBookmarkIds.contains(item.id))
            {
                selectedBookmarks.add(item.title);
            }
        }
        if (selectedBookmarks.size() == 0)
        {
            bookmarksText.setText(StringIds.noneSelected);
            return;
        }
        else
        {
            String display = TextUtils.join(", ", selectedBookmarks);
            bookmarksText.setText(display);
        }
    }

    /**
     * Picking a period sets historyPeriod, redraws the label and closes the popup. The history
     * checkbox itself is not changed by the popup.
     */
    private void showHistoryMenu()
    {
        if (historyMenu == null)
        {
            historyMenu = new PopupMenu(getActivity(), historyRow);
            historyMenu.getMenuInflater().inflate(MenuRes.historyPeriods, historyMenu.getMenu());
            historyMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(MenuItem item)
                {
                    item.setChecked(true);
                    if (item.getItemId() == ViewIds.historyDay)
                    {
                        historyPeriod = DateRange.DAY;
                    }
                    else if (item.getItemId() == ViewIds.historyWeek)
                    {
                        historyPeriod = DateRange.WEEK;
                    }
                    else if (item.getItemId() == ViewIds.historyMonth)
                    {
                        historyPeriod = DateRange.MONTH;
                    }
                    else if (item.getItemId() == ViewIds.historyAll)
                    {
                        historyPeriod = DateRange.ALL;
                    }

                    updateHistoryLabel();
                    historyMenu.dismiss();
                    return true;
                }
            });

        }
        // Marks the entry that matches the current period. This runs on every show because the
        // period can also change through restore or initial selection.
        for (int i = 0; i < historyMenu.getMenu().size(); i++)
        {
            MenuItem item = historyMenu.getMenu().getItem(i);
            if (historyPeriod == DateRange.DAY && item.getItemId() == ViewIds.historyDay)
            {
                item.setChecked(true);
            }
            else if (historyPeriod == DateRange.WEEK && item.getItemId() == ViewIds.historyWeek)
            {
                item.setChecked(true);
            }
            else if (historyPeriod == DateRange.MONTH && item.getItemId() == ViewIds.historyMonth)
            {
                item.setChecked(true);
            }
            else if (historyPeriod == DateRange.ALL && item.getItemId() == ViewIds.historyAll)
            {
                item.setChecked(true);
            }
        }

        historyMenu.show();
    }

    /**
     * The popup lists an all entry with id -1, then one entry per loaded bookmark with the
     * bookmark id as its menu id. A checkable but non-exclusive group lets several entries show
     * checkmarks at once.
     */
    private void showBookmarksMenu()
    {
        if (bookmarksMenu == null)
        {
            bookmarksMenu = new PopupMenu(getActivity(), bookmarksRow);
            bookmarksMenu.getMenuInflater().inflate(MenuRes.selectionList, bookmarksMenu.getMenu());
            bookmarksMenu.getMenu().add(ViewIds.selectionGroup, -1, 1, StringIds.allItems);
            for (TimedItem item : bookmarks)
            {
                bookmarksMenu.getMenu().add(ViewIds.selectionGroup, item.id, 1, item.title);
            }
            bookmarksMenu.getMenu().setGroupCheckable(ViewIds.selectionGroup, true, false);
            bookmarksMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Keeps -1 apart from real ids. Example starting from [-1]: checking 7 gives
                    // [7], checking 9 gives [7, 9], unchecking 7 gives [9], and unchecking 9
                    // empties the list, which refills to [-1]. Checking all clears the list and
                    // leaves [-1].
                    item.setChecked(!item.isChecked());
                    if (item.isChecked())
                    {
                        if (item.getItemId() == -1)
                        {
                            selectedBookmarkIds.clear();
                        }
                        else
                        {
                            // indexOf is used and then removal by position, because remove with an
                            // int argument removes by index; passing the id directly would remove
                            // the wrong element.
                            int allBookmarkIndex = selectedBookmarkIds.indexOf(-1);
                            if (allBookmarkIndex > -1)
                            {
                                selectedBookmarkIds.remove(allBookmarkIndex);
                            }
                        }
                        selectedBookmarkIds.add(item.getItemId());
                    }
                    else
                    {
                        int bookmarkIndex = selectedBookmarkIds.indexOf(item.getItemId());
                        if (bookmarkIndex > -1)
                        {
                            selectedBookmarkIds.remove(bookmarkIndex);
                        }
                        if (selectedBookmarkIds.size() == 0)
                        {
                            selectedBookmarkIds.add(-1);
                        }
                    }
                    // The popup closes after each pick, so each change needs the popup to be
                    // opened again.
                    updateBookmarksLabel();
                    bookmarksMenu.dismiss();
                    return true;
                }
            });
        }
        // Checkmarks are recomputed from the list on every show, because picking all clears the
        // other ids without unchecking their menu entries.
        for (int i = 0; i < bookmarksMenu.getMenu().size(); i++)
        {
            MenuItem item = bookmarksMenu.getMenu().getItem(i);
            item.setChecked(selectedBookmarkIds.contains(item.getItemId()));
        }
        bookmarksMenu.show();
    }

    /**
     * Works like the bookmarks popup but uses categories. It opens only from the categories row,
     * which is visible only in category mode, when categories is loaded.
     */
    private void showCategoriesMenu()
    {
        if (categoriesMenu == null)
        {
            categoriesMenu = new PopupMenu(getActivity(), categoriesRow);
            categoriesMenu.getMenuInflater().inflate(MenuRes.selectionList, categoriesMenu.getMenu());
            categoriesMenu.getMenu().add(ViewIds.selectionGroup, -1, 1, StringIds.allItems);
            for (BaseItem item : categories)
            {
                CategoryItem category = (CategoryItem) item;
                categoriesMenu.getMenu().add(ViewIds.selectionGroup, category.id, 1, category.label);
            }
            categoriesMenu.getMenu().setGroupCheckable(ViewIds.selectionGroup, true, false);
            categoriesMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick(MenuItem item)
                {
                    // Follows the same toggle rules as the bookmark popup: -1 and real ids exclude
                    // each other, and an empty list refills to [-1].
                    item.setChecked(!item.isChecked());
                    if (item.isChecked())
                    {
                        if (item.getItemId() == -1)
                        {
                            selectedCategoryIds.clear();
                        }
                        else
                        {
                            int allBookmarkIndex = selectedCategoryIds.indexOf(-1);
                            if (allBookmarkIndex > -1)
                            {
                                selectedCategoryIds.remove(allBookmarkIndex);
                            }
                        }
                        selectedCategoryIds.add(item.getItemId());
                    }
                    else
                    {
                        int categoryIndex = selectedCategoryIds.indexOf(item.getItemId());
                        if (categoryIndex > -1)
                        {
                            selectedCategoryIds.remove(categoryIndex);
                        }
                        if (selectedCategoryIds.size() == 0)
                        {
                            selectedCategoryIds.add(-1);
                        }
                    }
                    updateCategoriesLabel();
                    categoriesMenu.dismiss();
                    return true;
                }
            });
        }
        for (int i = 0; i < categoriesMenu.getMenu().size(); i++)
        {
            MenuItem item = categoriesMenu.getMenu().getItem(i);
            item.setChecked(selectedCategoryIds.contains(item.getItemId()));
        }
        categoriesMenu.show();
    }

    // ================== checkbox listener ==================
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Any change to a source box clears the all box, except while onClick is copying the all
        // box's state into the source boxes.
        if (allToggleEnabled)
        {
            allCheckBox.setChecked(false);
        }
    }

    /**
     * A box counts only if its row is visible, because hidden boxes may still be checked from
     * stored state. If nothing counts, a toast is shown and DescriptionState keeps its previous
     * filters.
     */
    private void applyFilter()
    {
        boolean anyChecked = allCheckBox.isChecked() ||
                (Prefs.isPageVisible(getContext(), 3) && favoriteCheckBox.isChecked()) ||
                (Prefs.isPageVisible(getContext(), 5) && bookmarksCheckBox.isChecked()) ||
                (Prefs.isPageVisible(getContext(), 2) && historyCheckBox.isChecked()) ||
                (Prefs.isPageVisible(getContext(), 8) && noteCheckBox.isChecked()) ||
                (Prefs.isCategoryModeEnabled(getContext()) && categoriesCheckBox.isChecked());

        if (!anyChecked)
        {
            Toast.makeText(getContext(), StringIds.selectAtLeastOne, Toast.LENGTH_SHORT).show();
            return;
        }
        // Clears the old filters, switches to manual mode, then adds the all filter alone or one
        // filter per checked visible source. The bookmark and category filters hold this dialog's
        // own list objects rather than copies.
        DescriptionState.reset();
        DescriptionState.setFilterMode(FilterMode.MANUAL);
        if (allCheckBox.isChecked())
        {
            DescriptionState.addFilter(new FilterKey(FilterType.ALL));
        }
        else
        {
            if (Prefs.isPageVisible(getContext(), 3) && favoriteCheckBox.isChecked())
            {
                DescriptionState.addFilter(new FilterKey(FilterType.FAVORITE));
            }
            if (Prefs.isPageVisible(getContext(), 8) && noteCheckBox.isChecked())
            {
                DescriptionState.addFilter(new FilterKey(FilterType.NOTE));
            }
            if (Prefs.isPageVisible(getContext(), 5) && bookmarksCheckBox.isChecked())
            {
                ListFilter filter = new ListFilter(FilterType.BOOKMARK);
                filter.ids = selectedBookmarkIds;
                DescriptionState.addFilter(filter);
            }
            if (Prefs.isPageVisible(getContext(), 2) && historyCheckBox.isChecked())
            {
                DateFilter filter = new DateFilter();
                filter.range = historyPeriod;
                DescriptionState.addFilter(filter);
            }
            if (Prefs.isCategoryModeEnabled(getContext()) && categoriesCheckBox.isChecked())
            {
                ListFilter filter = new ListFilter(FilterType.CATEGORY);
                filter.ids = selectedCategoryIds;
                DescriptionState.addFilter(filter);
            }
        }


        Analytics.logEvent(Analytics.Screen.WORD_GENERATOR, Analytics.Action.SAVE, getContext());
        // Closes only while the activity is alive, and any exception from dismiss is dropped.
        // DescriptionState is already written by this point, so the saved choice stands either
        // way.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            try
            {
                dismiss();
            }
            catch (Exception e)
            {

            }

        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The Bundle takes int arrays, so the Integer lists are unboxed into int[]. The keys and
        // the period's enum name match what onCreateDialog reads back.
        int[] bookmarkIds = new int[selectedBookmarkIds.size()];
        for (int i = 0; i < selectedBookmarkIds.size(); i++)
        {
            bookmarkIds[i] = selectedBookmarkIds.get(i);
        }

        int[] categoryIds = new int[selectedCategoryIds.size()];
        for (int i = 0; i < selectedCategoryIds.size(); i++)
        {
            categoryIds[i] = selectedCategoryIds.get(i);
        }

        outState.putIntArray("selected_bookmarks", bookmarkIds);
        outState.putIntArray("selected_categories", categoryIds);
        outState.putString("selected_history", historyPeriod.toString());
    }

    /**
     * Logs a cancel event and closes with the same guard as applyFilter, without touching
     * DescriptionState, so the previous filter set remains.
     */
    public void cancel()
    {
        Analytics.logEvent(Analytics.Screen.WORD_GENERATOR, Analytics.Action.CANCEL, getContext());
        if (getActivity() != null && !getActivity().isFinishing())
        {
            try
            {
                super.dismiss();
            }
            catch (Exception e)
            {

            }

        }
    }

}
