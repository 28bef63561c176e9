/*
 * Runs a full-screen dialog that either previews an existing flashcard set (MODE_PREVIEW) or
 * offers source pickers for building one (MODE_CREATE_NEW), for either a training or a quiz
 * player. onCreate reads the arguments and caches item counts from DatabaseHelper for the sources
 * the mode needs. onCreateDialog then binds the views, restores last-used choices from
 * Configuration and shows the sections that match the mode and source. Spinner and list callbacks
 * call updateSourceLayout to refresh the visible pickers and the max-count text. The run button
 * copies the chosen options into the set, wraps it in a source-specific subclass, checks that the
 * source has items, and replaces the dialog with Player or QuizPlayer.
 */
package com.bravolor.mainmodel.helper.training;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.DialogTitle;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.dialogs.BookmarkManagerAdapter;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.CategoryItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own listener for button clicks, spinner selections, bookmark and category
 * list clicks, and the order and show-first radio buttons, so every callback reads and updates the
 * same fields.
 */
public class Manager extends DialogFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener,
        BookmarkManagerAdapter.Listener, CompoundButton.OnCheckedChangeListener {

    /**
     * Taken from the "type" argument; it picks the player that run launches and whether the
     * show-first section is visible.
     */
    public final static int TYPE_TRAINING = 1;
    public final static int TYPE_QUIZ = 2;

    /**
     * Preview needs a set in the arguments; create mode shows the source pickers and hides the run
     * button.
     */
    public final static int MODE_PREVIEW = 1;
    public final static int MODE_CREATE_NEW = 2;
    /**
     * Returned by getSourceItemsCount for SOURCE_TYPE_ITEM and for unmatched history positions; it
     * stays 0 except in preview of a type 2 set, where onCreate sets it to 10 so the item check in
     * run passes.
     */
    int defaultItemsCount = 0;
    /**
     * SOURCE_TYPE values are used only by getSourceItemsCount and getSelectedSourceType. They
     * differ from the set source codes -1 favorite, -2 bookmark, -3 history and -4 random that
     * getItems, run and the preview branches compare against. SOURCE_TYPE_ITEM has no branch of
     * its own.
     */
    public final static int SOURCE_TYPE_ITEM = -1;
    public final static int SOURCE_TYPE_RANDOM = 0;
    public final static int SOURCE_TYPE_FAVORITE = 1;
    public final static int SOURCE_TYPE_BOOKMARK = 2;
    public final static int SOURCE_TYPE_HISTORY = 3;

    public final static String TAG = "set_manager";
    /**
     * Captured once in onCreate, before initHistories runs, so the cached history counts and the
     * thresholds computed later in getItems and run use one reference time.
     */
    long currentTimeMillis;
    /**
     * Filled by initHistories; getSourceItemsCount picks one of the four by history spinner
     * position 0 to 3.
     */
    int allHistoryCount = 0;
    int dayHistoryCount = 0;
    int weekHistoryCount = 0;
    int monthHistoryCount = 0;
    int favoritesCount = 0;
    /**
     * Read from the "set" argument and null when the two-argument newInstance was used; run
     * replaces it with a source-specific subclass.
     */
    Set set;
    int mode;
    int type;

    View sourceLayout;
    View setNameEditTextLayout;
    View bookmarkSourceLayout;
    View categorySourceLayout;
    View historySourceLayout;
    View languageSelectorLayout;
    View ttsLayout;
    TextView sourceResultTextView;
    TextView maxCountTextView;
    RecyclerView recyclerView;
    RecyclerView categoryRecyclerView;
    /**
     * Bookmarks from the database plus a synthetic "All" entry with id 0 at index 0; every id list
     * built from it skips id 0.
     */
    List<Bookmark> bookmarks;
    /**
     * Root categories with the same id 0 "All" entry first; each element is cast to CategoryItem
     * wherever it is read.
     */
    List<DictItem> categories;
    EditText setCountEditText;
    EditText setTitleEditText;
    CheckBox ttsCheckBox;
    View automaticallyNextQuestionLayout;
    CheckBox automaticallyGoToNextQuestionCheckBox;
    /**
     * Both adapters report selection by id through getSelectedIds. categoryAdapter stays null when
     * category mode is off, and each read of its selection is behind the same Configuration check.
     */
    BookmarkManagerAdapter bookmarkAdapter;
    BookmarkManagerAdapter categoryAdapter;
    AppCompatSpinner sourceSpinner;
    AppCompatSpinner historyTypeSpinner;
    AppCompatSpinner languageSpinner;
    DatabaseHelper databaseHelper;

    private View orderLayout;
    private View setNameLayout;
    private View showFirstLayout;
    private RadioButton setOrderTopDown;
    private RadioButton setOrderRandom;
    private RadioButton showFirstTitle;
    private RadioButton showFirstDescription;
    private TextView setName;

    private DialogTitle dialogTitle;

    /**
     * Tints only the first compound drawable (the left one) with the theme accent color; a button
     * without one is left unchanged.
     */
    private void changeViewColorToAccentColor(Button v) {
        Drawable[] drawables = v.getCompoundDrawables();
        if (drawables[0] != null) {
            int color = Helper.getColorFromAttr(getContext(), R.attr.colorAccent);
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Builds the id list for a source code -1 to -4 (as mapped in save), asking for at most
     * min(count, 1000) ids. Count text that is not an integer falls back to 10; for example "2500"
     * gives max 1000 and "abc" gives 10.
     */
    private List<Integer> getItems(int type) {
        int count = 10;
        try {
            count = Integer.parseInt(setCountEditText.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        int max = Math.min(count, 1000);
        List<Integer> items = new ArrayList<>();

        // A type 2 set in preview yields an empty list before any database call.
        if (mode == MODE_PREVIEW && set.getType() == 2) {
            return items;
        }


        if (type == -1) {
            items = databaseHelper.getFavoriteItemsId(max, 2);
        } else if (type == -2) {
            // Collects the selected bookmark ids; the "All" entry (id 0) is never added, so
            // selecting only "All" passes an empty list.
            List<Integer> set = new ArrayList<>();
            for (Bookmark bookmark : bookmarks) {
                if (bookmarkAdapter.getSelectedIds().get(bookmark.id)) {
                    if (bookmark.id > 0) {
                        set.add(bookmark.id);
                    }
                }
            }
            items = databaseHelper.getBookmarkItemsId(set, max, 2);
        } else if (type == -3) {
            // Position 3 ("all") matches no branch and keeps -1. Example for position 1 with
            // currentTimeMillis 1,000,000,000,000: (1,000,000,000,000 - 604,800,000) / 1000 =
            // 999,395,200 seconds.
            int timeInterval = -1;
            // time intervals are in seconds: one day, one week, thirty days back
            if (historyTypeSpinner.getSelectedItemPosition() == 0) {
                timeInterval = (int) ((currentTimeMillis - 86400000L) / 1000);
            } else if (historyTypeSpinner.getSelectedItemPosition() == 1) {
                timeInterval = (int) ((currentTimeMillis - 604800000L) / 1000);

            } else if (historyTypeSpinner.getSelectedItemPosition() == 2) {
                timeInterval = (int) ((currentTimeMillis - 2592000000L) / 1000);
            }
            items = databaseHelper.getHistoryItemsId(max, timeInterval, 2);

        } else if (type == -4) {
            // ids stays null when category mode is off, so no category list is passed to the
            // query.
            List<Integer> ids = null;
            if (Configuration.isCategoryModeEnabled(getContext())) {
                ids = new ArrayList<>();
                for (DictItem dictItem: categories) {
                    CategoryItem categoryItem = (CategoryItem) dictItem;
                    if (categoryAdapter.getSelectedIds().get(categoryItem.id)) {
                        if (categoryItem.id > 0) {
                            ids.add(categoryItem.id);
                        }
                    }
                }
            }

            // Language positions 1 and 2 become arguments 0 and 1; position 0 ("all") and the
            // single-language case pass 2, the value every other source passes.
            if (Configuration.isTwoLanguageSupport(getContext())) {

                if (languageSpinner.getSelectedItemPosition() == 1) {
                    items = databaseHelper.getItemsIdRandom(max, 0, ids);
                } else if (languageSpinner.getSelectedItemPosition() == 2) {
                    items = databaseHelper.getItemsIdRandom(max, 1, ids);
                } else {
                    items = databaseHelper.getItemsIdRandom(max, 2, ids);
                }
            } else {
                items = databaseHelper.getItemsIdRandom(max, 2, ids);
            }
        }
        return items;
    }

    /**
     * Gives the number shown as the max count and the count run checks before starting. Favorites
     * and history use counts cached in onCreate, bookmarks query with the current selection and
     * take the list size, and random is a fixed 1000. A history position outside 0 to 3 (for
     * example no selection) and SOURCE_TYPE_ITEM fall through to defaultItemsCount.
     */
    private int getSourceItemsCount(int type) {
        if (type == SOURCE_TYPE_FAVORITE) {
            return favoritesCount;
        } else if (type == SOURCE_TYPE_BOOKMARK) {
            List<Integer> set = new ArrayList<>();
            for (Bookmark bookmark : bookmarks) {
                if (bookmarkAdapter.getSelectedIds().get(bookmark.id)) {
                    if (bookmark.id > 0) {
                        set.add(bookmark.id);
                    }
                }
            }
            return databaseHelper.getBookmarkItemsId(set, 0, 2).size();
        } else if (type == SOURCE_TYPE_HISTORY) {
            if (historyTypeSpinner.getSelectedItemPosition() == 0) {
                return dayHistoryCount;
            } else if (historyTypeSpinner.getSelectedItemPosition() == 1) {
                return weekHistoryCount;
            } else if (historyTypeSpinner.getSelectedItemPosition() == 2) {
                return monthHistoryCount;
            } else if (historyTypeSpinner.getSelectedItemPosition() == 3) {
                return allHistoryCount;
            }
        } else if (type == SOURCE_TYPE_RANDOM) {
            return 1000;
        }

        return defaultItemsCount;
    }

    /**
     * Maps the selected source spinner entry to its SOURCE_TYPE by its string resource, since
     * hidden pages shift the positions.
     */
    private int getSelectedSourceType() {
        // CustomAdapter.getItem returns the string resource id, so this compares resource ids; a
        // null selection or the random entry falls through to SOURCE_TYPE_RANDOM.
        Object item = sourceSpinner.getSelectedItem();
        if (item instanceof Integer) {
            int res = (Integer) item;
            if (res == R.string.flashcard_set_favorite) {
                return SOURCE_TYPE_FAVORITE;
            } else if (res == R.string.flashcard_set_bookmark) {
                return SOURCE_TYPE_BOOKMARK;
            } else if (res == R.string.flashcard_set_history) {
                return SOURCE_TYPE_HISTORY;
            }
        }
        return SOURCE_TYPE_RANDOM;
    }

    /**
     * Prepends an "All" entry whose itemsCount is the sum over all bookmarks, for example 3 + 5 =
     * 8. It has to run before initBookmarksLayout, which hands this same list to the adapter.
     */
    private void initBookmarks() {
        bookmarks = databaseHelper.getBookmarks();
        Bookmark all = new Bookmark();
        all.title = getString(R.string.all);
        all.id = 0;
        int itemsCount = 0;

        for (Bookmark bookmark : bookmarks) {
            itemsCount += bookmark.itemsCount;
        }

        all.itemsCount = itemsCount;
        bookmarks.add(0, all);
    }

    /**
     * Preselects the ids saved in a BookmarkSet, or else the "All" entry (id 0); create mode
     * always takes the "All" branch because set is null there.
     */
    private void initBookmarksLayout() {
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        bookmarkAdapter = new BookmarkManagerAdapter(getContext(), this, bookmarks);
        bookmarkAdapter.setAddingModeEnabled(false);
        if (set != null && set instanceof Set.BookmarkSet && ((Set.BookmarkSet) set).bookmarks != null) {
            for (int id : ((Set.BookmarkSet) set).bookmarks) {
                bookmarkAdapter.getSelectedIds().put(id, true);
            }
        } else {
            bookmarkAdapter.getSelectedIds().put(0, true);
        }
        recyclerView.setAdapter(bookmarkAdapter);
    }

    /**
     * Same pattern as initBookmarks: root categories with an "All" entry of id 0 whose itemCount
     * is the sum of all the others.
     */
    private void initCategories() {
        categories = databaseHelper.getCategories(CategoryItem.root());
        CategoryItem all = new CategoryItem();
        all.title = getString(R.string.all);
        all.id = 0;
        int itemsCount = 0;

        for (DictItem categoryItem : categories) {
            itemsCount += ((CategoryItem)categoryItem).itemCount;
        }

        all.itemCount = itemsCount;
        categories.add(0, all);
    }

    /**
     * Returns before touching the list when category mode is off, which leaves categoryAdapter
     * null. Otherwise it needs initCategories to have run, because it reads categories.
     */
    private void initCategoriesLayout() {
        if (!Configuration.isCategoryModeEnabled(getContext())) {
            return;
        }

        categoryRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        categoryRecyclerView.setLayoutManager(mLayoutManager);

        // Each category is copied into a Bookmark (id, title, count, color -1) so the bookmark
        // adapter can show it; selections are still keyed by category id.
        List<Bookmark> bookmarks = new ArrayList<>();
        for (DictItem dictItem : categories) {
            CategoryItem categoryItem = (CategoryItem) dictItem;
            Bookmark bookmark = new Bookmark();
            bookmark.id = categoryItem.id;
            bookmark.title = categoryItem.title;
            bookmark.itemsCount = categoryItem.itemCount;
            bookmark.color = -1;
            bookmarks.add(bookmark);
        }

        categoryAdapter = new BookmarkManagerAdapter(getContext(), this, bookmarks);
        categoryAdapter.setAddingModeEnabled(false);
        // Preselects the category ids saved in a RandomSet, or else the "All" entry.
        if (set != null && set instanceof Set.RandomSet && ((Set.RandomSet) set).categories != null) {
            for (int id : ((Set.RandomSet) set).categories) {
                categoryAdapter.getSelectedIds().put(id, true);
            }
        } else {
            categoryAdapter.getSelectedIds().put(0, true);
        }
        categoryRecyclerView.setAdapter(categoryAdapter);
    }

    private void initFavorite() {
        favoritesCount = databaseHelper.getFavoritesCount();
    }

    /**
     * Count 0 passes 0 as the threshold; the others pass the second-based thresholds for one day,
     * one week and thirty days back.
     */
    private void initHistories() {
        allHistoryCount = databaseHelper.getHistoryCountByDate(0);
        dayHistoryCount = databaseHelper.getHistoryCountByDate((int) ((currentTimeMillis - 86400000L) / 1000));
        weekHistoryCount = databaseHelper.getHistoryCountByDate((int) ((currentTimeMillis - 604800000L) / 1000));
        monthHistoryCount = databaseHelper.getHistoryCountByDate((int) ((currentTimeMillis - 2592000000L) / 1000));
    }

    /**
     * Spinner positions 0 to 3 are day, week, month and all. The last stored position is restored,
     * then a HistorySet overrides it with historyType 1 to 4 mapped to positions 0 to 3. The
     * listener is attached after both selections.
     */
    private void initHistoryTypeList() {
        List<Integer> list = new ArrayList<>();
        list.add(R.string.action_history_clear_items_day);
        list.add(R.string.action_history_clear_items_week);
        list.add(R.string.action_history_clear_items_month);
        list.add(R.string.action_history_clear_items_all);
        historyTypeSpinner.setAdapter(new CustomAdapter(getContext(), list));
        historyTypeSpinner.setSelection(Configuration.getLastValue(getContext(), "last_flashcard_history_type", 0));
        if (set != null && set instanceof Set.HistorySet) {
            int historyType = ((Set.HistorySet) set).historyType;
            if (historyType == 1) {
                historyTypeSpinner.setSelection(0);
            } else if (historyType == 2) {
                historyTypeSpinner.setSelection(1);
            } else if (historyType == 3) {
                historyTypeSpinner.setSelection(2);
            } else if (historyType == 4) {
                historyTypeSpinner.setSelection(3);
            }
        }
        historyTypeSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Without two-language support the spinner gets no adapter; every read of its position is
     * behind the same check.
     */
    private void initLanguageList() {
        if (!Configuration.isTwoLanguageSupport(getContext())) {
            return;
        }

        List<Integer> list = new ArrayList<>();
        list.add(R.string.all);
        list.add(R.string.first_lang_desc);
        list.add(R.string.second_lang_desc);
        languageSpinner.setAdapter(new CustomAdapter(getContext(), list));
        languageSpinner.setSelection(Configuration.getLastValue(getContext(), "last_flashcard_language", 0));
        languageSpinner.setOnItemSelectedListener(this);
    }

    /**
     * The random entry is always first and the others appear only when their page is visible, so
     * positions shift between setups. That is why getSelectedSourceType compares resource ids
     * rather than positions.
     */
    private void initSourceList() {
        List<Integer> list = new ArrayList<>();
        list.add(R.string.flashcard_set_random);

        if (Configuration.getPageVisibility(getContext(), 3)) {
            list.add(R.string.flashcard_set_favorite);
        }

        if (Configuration.getPageVisibility(getContext(), 5)) {
            list.add(R.string.flashcard_set_bookmark);
        }

        if (Configuration.getPageVisibility(getContext(), 2)) {
            list.add(R.string.flashcard_set_history);
        }

        sourceSpinner.setAdapter(new CustomAdapter(getContext(), list));
        sourceSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Creates the dialog without a set, so it suits only MODE_CREATE_NEW; the preview paths call
     * set.getType().
     */
    public static Manager newInstance(int mode, int type) {
        Manager fragment = new Manager();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs a non-null set, since getSource is called on it here; the set is passed as a
     * Parcelable argument.
     */
    public static Manager newInstance(int mode, int type, Set set) {
        Manager fragment = new Manager();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putInt("type", type);
        args.putInt("source", set.getSource());
        args.putParcelable("set", set);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reachable only through button1, which create mode hides, so set is the preview set here.
     * Count text that is not an integer becomes 10.
     */
    private void run() {
        int max = 10;

        try {
            max = Integer.parseInt(setCountEditText.getText().toString());
        } catch (NumberFormatException ignored) {
        }

        // Zero or a negative count shows an error on the field and leaves the dialog open.
        if (max < 1) {
            setCountEditText.setError(getString(R.string.the_count_can_not_be_zero));
            return;
        }

        // Capped at 1000, and that capped value is also what the analytics event reports.
        max = Math.min(max, 1000);
        // initialize some variable for this set
        set.setCount(max);
        // Random order is stored as 1, top-down as 2; showing the description first is 2, the
        // title 1. Automatic TTS is false whenever TTS is unsupported, whatever the hidden
        // checkbox holds.
        set.setOrder(setOrderRandom.isChecked() ? 1 : 2);
        set.setShowFirst(showFirstDescription.isChecked() ? 2 : 1);
        set.setAutomaticallyTTS(Configuration.isTtsSupport(getContext()) ? ttsCheckBox.isChecked() : false);
        // Create mode uses the editable title; preview uses the text of the setName label.
        set.setTitle((mode == MODE_CREATE_NEW ? setTitleEditText : setName).getText().toString());
        // check that the chosen source has any items to run the set
        int itemsCount = 1; // for sources without a count check
        // A type 2 set checks SOURCE_TYPE_ITEM, which returns defaultItemsCount (10 in preview),
        // so it never stops at the zero check.
        if (set.getType() == 2) {
            itemsCount = getSourceItemsCount(SOURCE_TYPE_ITEM);
        } else if (set.getSource() == -1) {
            itemsCount = getSourceItemsCount(SOURCE_TYPE_FAVORITE);
        } else if (set.getSource() == -3) {
            itemsCount = getSourceItemsCount(SOURCE_TYPE_HISTORY);
            // Copies the set into a HistorySet. Positions 0, 1 and 2 become historyType 1, 2 and 3
            // and anything else becomes 4; type 4 gets interval -1 and the others get second-based
            // thresholds from currentTimeMillis.
            Set.HistorySet bookmarkSet = new Set.HistorySet(set);
            if (historyTypeSpinner.getSelectedItemPosition() == 0) {
                bookmarkSet.historyType = 1;
            } else if (historyTypeSpinner.getSelectedItemPosition() == 1) {
                bookmarkSet.historyType = 2;
            } else if (historyTypeSpinner.getSelectedItemPosition() == 2) {
                bookmarkSet.historyType = 3;
            } else {
                bookmarkSet.historyType = 4;
            }

            if (bookmarkSet.historyType == 1) {
                bookmarkSet.timeInterval = (int) ((currentTimeMillis - 86400000L) / 1000);
            } else if (bookmarkSet.historyType == 2) {
                bookmarkSet.timeInterval = (int) ((currentTimeMillis - 604800000L) / 1000);
            } else if (bookmarkSet.historyType == 3) {
                bookmarkSet.timeInterval = (int) ((currentTimeMillis - 2592000000L) / 1000);
            } else {
                bookmarkSet.timeInterval = -1;
            }

            // The field is replaced before the zero-item check below, so a run stopped by the
            // toast keeps the wrapped set for the next attempt.
            set = bookmarkSet;
        } else if (set.getSource() == -2) {
            itemsCount = getSourceItemsCount(SOURCE_TYPE_BOOKMARK);
            // Saves the selected bookmark ids with id 0 left out, so choosing "All" saves an empty
            // list.
            Set.BookmarkSet bookmarkSet = new Set.BookmarkSet(set);
            List<Integer> items = new ArrayList<>();
            for (Bookmark bookmark : bookmarks) {
                if (bookmarkAdapter.getSelectedIds().get(bookmark.id)) {
                    if (bookmark.id > 0) {
                        items.add(bookmark.id);
                    }
                }
            }

            bookmarkSet.bookmarks = items;
            set = bookmarkSet;
        } else if (set.getSource() == -4) {
            // The random count is the fixed 1000, so this source never stops at the zero check.
            itemsCount = getSourceItemsCount(SOURCE_TYPE_RANDOM);
            Set.RandomSet randomSet = new Set.RandomSet(set);
            // Same language mapping as getItems: position 1 gives 0, position 2 gives 1, and
            // otherwise 2.
            if (Configuration.isTwoLanguageSupport(getContext())) {
                if (languageSpinner.getSelectedItemPosition() == 1) {
                    randomSet.language = 0;
                } else if (languageSpinner.getSelectedItemPosition() == 2) {
                    randomSet.language = 1;
                } else {
                    randomSet.language = 2;
                }
            } else {
                randomSet.language = 2;
            }

            // Without category mode the categories field is left as the copy constructor set it.
            if (Configuration.isCategoryModeEnabled(getContext())) {
                List<Integer> items = new ArrayList<>();
                for (DictItem dictItem : categories) {
                    CategoryItem category = (CategoryItem) dictItem;
                    if (categoryAdapter.getSelectedIds().get(category.id)) {
                        if (category.id > 0) {
                            items.add(category.id);
                        }
                    }
                }
                randomSet.categories = items;
            }
            this.set = randomSet;
        }

        // Only a toast results; the dialog stays open so another choice can be made.
        if (itemsCount == 0) {
            Toast.makeText(getContext(), getString(R.string.no_items_found), Toast.LENGTH_SHORT).show();
            return;
        }
        // run the set
        dismiss();
        // The host activity is cast to ComponentBox to get the frame id and tag that the player
        // fragment is placed under.
        ComponentBox componentBox = (ComponentBox) getActivity();
        if (type == TYPE_TRAINING) {
            Player p = Player.newInstance(set);
            try {
                getFragmentManager().beginTransaction().replace(componentBox.getDialogFrameLayout().getId(), p, componentBox.getDialogFrameLayoutTag()).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type == TYPE_QUIZ) {
            // The auto-next flag goes into the set's variable bundle before QuizPlayer.newInstance
            // receives the set.
            set.getVariableBundle().putBoolean("auto_next_question", automaticallyGoToNextQuestionCheckBox.isChecked());
            QuizPlayer p = QuizPlayer.newInstance(set);
            try {
                getFragmentManager().beginTransaction().replace(componentBox.getDialogFrameLayout().getId(), p, componentBox.getDialogFrameLayoutTag()).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // The event label comes from the runtime subclass of set; a plain set is reported as
        // "custom_set".
        if (set instanceof Set.HistorySet) {
            Helper.trackEvent((type == Manager.TYPE_TRAINING) ? "training" : "quiz", "run", "history_set", max);
        } else if (set instanceof Set.BookmarkSet) {
            Helper.trackEvent((type == Manager.TYPE_TRAINING) ? "training" : "quiz", "run", "bookmark_set", max);
        } else if (set instanceof Set.RandomSet) {
            Helper.trackEvent((type == Manager.TYPE_TRAINING) ? "training" : "quiz", "run", "random_set", max);
        } else if (set instanceof Set.FavoriteSet) {
            Helper.trackEvent((type == Manager.TYPE_TRAINING) ? "training" : "quiz", "run", "favorite_set", max);
        } else {
            Helper.trackEvent((type == Manager.TYPE_TRAINING) ? "training" : "quiz", "run", "custom_set", max);
        }

        if (getActivity() != null && getActivity() instanceof ComponentBox) {
            ((ComponentBox) getActivity()).loadInterstitialAd();
        }
    }

    /**
     * Uses the same count text and cap as run, through getItems. An empty result only shows a
     * toast and leaves the dialog open.
     */
    private void save() {
        int sourceType = -1;

        // Favorite, bookmark, history and random entries become source codes -1, -2, -3 and -4 for getItems.
        int selected = getSelectedSourceType();
        if (selected == SOURCE_TYPE_FAVORITE) {
            sourceType = -1;
        } else if (selected == SOURCE_TYPE_HISTORY) {
            sourceType = -3;
        } else if (selected == SOURCE_TYPE_BOOKMARK) {
            sourceType = -2;
        } else {
            sourceType = -4;
        }

        List<Integer> items = getItems(sourceType);
        if (items.size() == 0) {
            Toast.makeText(getContext(), getString(R.string.creating_set_not_found), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Recomputes the max-count text and, in create mode, which source sections and messages are
     * visible. onCreateDialog calls it for type 1 previews; every other refresh comes from the
     * spinner and list callbacks.
     */
    private void updateSourceLayout() {
        int maxCount = 10;
        if (mode == MODE_PREVIEW) {
            // A random-source preview hides the max count; a type 2 preview shows 1000 here
            // through SOURCE_TYPE_RANDOM, while run checks defaultItemsCount.
            maxCountTextView.setVisibility(set.getSource() == -4 ? View.GONE : View.VISIBLE);
            if (set.getType() == 2) {
                maxCount = getSourceItemsCount(SOURCE_TYPE_RANDOM);
            } else if (set.getSource() == -1) {
                maxCount = getSourceItemsCount(SOURCE_TYPE_FAVORITE);
            } else if (set.getSource() == -3) {
                maxCount = getSourceItemsCount(SOURCE_TYPE_HISTORY);
            } else if (set.getSource() == -2) {
                maxCount = getSourceItemsCount(SOURCE_TYPE_BOOKMARK);
            } else if (set.getSource() == -4) {
                maxCount = getSourceItemsCount(SOURCE_TYPE_RANDOM);
            }
        } else if (mode == MODE_CREATE_NEW) {
            int selected = getSelectedSourceType();
            // Favorites need no sub-picker, so all four are hidden. The not-found text is set and
            // shown only when the count is zero.
            if (selected == SOURCE_TYPE_FAVORITE) {
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);

                // The selected entry is mapped to its SOURCE_TYPE, so hidden pages that drop
                // entries from the spinner do not change the source used.
                if (getSourceItemsCount(selected) == 0) {
                    sourceResultTextView.setText(R.string.creating_set_favorite_not_found);
                }

                sourceResultTextView.setVisibility(getSourceItemsCount(selected) > 0 ? View.GONE : View.VISIBLE);
                maxCountTextView.setVisibility(View.VISIBLE);
            } else if (selected == SOURCE_TYPE_BOOKMARK) {
                // Counts the real bookmarks, leaving out "All"; the picker is hidden when none
                // exist, though the bookmark source stays selected.
                int itemsCount = 0;
                historySourceLayout.setVisibility(View.GONE);
                for (Bookmark bookmark : bookmarks) {
                    if (bookmark.id > 0) {
                        itemsCount++;
                    }
                }

                if (getSourceItemsCount(selected) == 0) {
                    sourceResultTextView.setText(R.string.creating_set_bookmark_not_found);
                }

                sourceResultTextView.setVisibility(getSourceItemsCount(selected) > 0 ? View.GONE : View.VISIBLE);
                bookmarkSourceLayout.setVisibility(itemsCount == 0 ? View.GONE : View.VISIBLE);
                maxCountTextView.setVisibility(View.VISIBLE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
            } else if (selected == SOURCE_TYPE_HISTORY) {
                // History shows only its period spinner; the count follows the period currently
                // selected.
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.VISIBLE);
                categorySourceLayout.setVisibility(View.GONE);

                if (getSourceItemsCount(selected) == 0) {
                    sourceResultTextView.setText(R.string.creating_set_history_not_found);
                }

                sourceResultTextView.setVisibility(getSourceItemsCount(selected) > 0 ? View.GONE : View.VISIBLE);
                maxCountTextView.setVisibility(View.VISIBLE);
                languageSelectorLayout.setVisibility(View.GONE);
            } else if (selected == SOURCE_TYPE_RANDOM) {
                // Random has no count message or max count; the language and category pickers
                // follow the configuration flags.
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                sourceResultTextView.setVisibility(View.GONE);
                maxCountTextView.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext()) ? View.VISIBLE : View.GONE);
                categorySourceLayout.setVisibility(Configuration.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);

            }
            // Same entry-to-source-type mapping as above. The random entry reads as
            // SOURCE_TYPE_RANDOM, which gives the fixed 1000.
            maxCount = getSourceItemsCount(selected);
        }

        // The count is turned into text before formatting, for example "" + 1000 gives "1000".
        maxCountTextView.setText(getString(R.string.create_set_dialog_max_count, "" + maxCount));
    }

    /**
     * Keeps "All" exclusive, since both lists hold it at position 0. Clicking it clears every
     * selection and marks only id 0; clicking any other entry unmarks "All" and redraws row 0. The
     * layout refresh that follows updates the bookmark max count for the new selection.
     */
    @Override
    public void onBookmarkClicked(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int position) {
        if (adapter == bookmarkAdapter) {
            if (position == 0) {
                bookmarkAdapter.getSelectedIds().clear();
                bookmarkAdapter.notifyDataSetChanged();
                bookmarkAdapter.getSelectedIds().put(0, true);
            } else if (bookmarkAdapter.getSelectedIds().get(0)) {
                bookmarkAdapter.getSelectedIds().put(0, false);
                bookmarkAdapter.notifyItemChanged(0);
            }
        } else if (adapter == categoryAdapter) {
            if (position == 0) {
                categoryAdapter.getSelectedIds().clear();
                categoryAdapter.notifyDataSetChanged();
                categoryAdapter.getSelectedIds().put(0, true);
            } else if (categoryAdapter.getSelectedIds().get(0)) {
                categoryAdapter.getSelectedIds().put(0, false);
                categoryAdapter.notifyItemChanged(0);
            }
        }

        updateSourceLayout();
    }

    /**
     * Makes each pair of radio buttons mutually exclusive and stores both flags of the pair.
     * Unchecking the partner fires this again with b false, which matches no branch and so stores
     * nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (compoundButton.getId() == setOrderTopDown.getId() && b) {
            setOrderRandom.setChecked(false);

            Configuration.setLastValue(getContext(), "last_flashcard_order_top_down", true);
            Configuration.setLastValue(getContext(), "last_flashcard_order_random", false);
        } else if (compoundButton.getId() == setOrderRandom.getId() && b) {
            setOrderTopDown.setChecked(false);

            Configuration.setLastValue(getContext(), "last_flashcard_order_top_down", false);
            Configuration.setLastValue(getContext(), "last_flashcard_order_random", true);
        } else if (compoundButton.getId() == showFirstTitle.getId() && b) {
            showFirstDescription.setChecked(false);

            Configuration.setLastValue(getContext(), "last_flashcard_show_first_title_value", true);
            Configuration.setLastValue(getContext(), "last_flashcard_show_first_description_value", false);
        } else if (compoundButton.getId() == showFirstDescription.getId() && b) {
            showFirstTitle.setChecked(false);

            Configuration.setLastValue(getContext(), "last_flashcard_show_first_title_value", false);
            Configuration.setLastValue(getContext(), "last_flashcard_show_first_description_value", true);
        }
    }

    /**
     * Preview hides button2 and create mode hides button1, so in practice button2 saves in create
     * mode and button1 runs a preview.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button2) {
            if (mode == MODE_CREATE_NEW) save(); else dismiss();
        } else if (view.getId() == R.id.button1) {
            run();
        }
    }

    /**
     * Create mode loads every source because any of them can be chosen; preview loads only its
     * set's source and needs the set argument to be present. The arguments are read before
     * super.onCreate.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        currentTimeMillis = System.currentTimeMillis();
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
            type = getArguments().getInt("type");
            set = getArguments().getParcelable("set");
        }

        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        if (mode == MODE_CREATE_NEW) {
            initFavorite();
            initHistories();
            initBookmarks();
            initCategories();
        } else if (mode == MODE_PREVIEW) {
            if (set.getType() == 1) {
                if (set.getSource() == -1) {
                    initFavorite();
                } else if (set.getSource() == -2) {
                    initBookmarks();
                } else if (set.getSource() == -3) {
                    initHistories();
                } else if (set.getSource() == -4) {
                    if (Configuration.isCategoryModeEnabled(getContext())) {
                        initCategories();
                    }
                }
            } else if (set.getType() == 2) {
                // A type 2 set gets 10 as its default count, which getSourceItemsCount returns for
                // SOURCE_TYPE_ITEM.
                defaultItemsCount = 10;
            }
        }
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // custom dialog
        final Dialog dialog = new Dialog(getActivity());
        // The view is inflated without a parent and becomes the dialog's whole content below.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.create_set_dialog, null);

        sourceLayout = dialogView.findViewById(R.id.source_layout);
        setNameEditTextLayout = dialogView.findViewById(R.id.set_name_edit_text_layout);
        bookmarkSourceLayout = dialogView.findViewById(R.id.bookmark_source_layout);
        categorySourceLayout = dialogView.findViewById(R.id.category_source_layout);
        historySourceLayout = dialogView.findViewById(R.id.history_source_layout);
        languageSelectorLayout = dialogView.findViewById(R.id.language_selector_layout);
        ttsLayout = dialogView.findViewById(R.id.tts_layout);
        ttsCheckBox = dialogView.findViewById(R.id.tts_checkbox);
        sourceResultTextView = dialogView.findViewById(R.id.source_result_text_view);
        recyclerView = dialogView.findViewById(R.id.recycler_view);
        categoryRecyclerView = dialogView.findViewById(R.id.category_recycler_view);
        maxCountTextView = dialogView.findViewById(R.id.max_count);
        setCountEditText = dialogView.findViewById(R.id.set_count);
        setTitleEditText = dialogView.findViewById(R.id.set_title);
        automaticallyNextQuestionLayout = dialogView.findViewById(R.id.automatically_next_question_layout);
        automaticallyGoToNextQuestionCheckBox = dialogView.findViewById(R.id.automatically_go_to_the_next_question_btn);

        orderLayout = dialogView.findViewById(R.id.order_layout);
        setOrderTopDown = dialogView.findViewById(R.id.order_top_down);
        setOrderRandom = dialogView.findViewById(R.id.order_random);
        showFirstLayout = dialogView.findViewById(R.id.show_first_layout);
        showFirstTitle = dialogView.findViewById(R.id.show_first_title);
        showFirstDescription = dialogView.findViewById(R.id.show_first_description);
        setNameLayout = dialogView.findViewById(R.id.set_name_layout);
        setName = dialogView.findViewById(R.id.set_name);
        Button setCancelBtn = dialogView.findViewById(R.id.button2);
        Button setRunBtn = dialogView.findViewById(R.id.button1);
        dialogTitle = dialogView.findViewById(R.id.alertTitle);
        sourceSpinner = dialogView.findViewById(R.id.source_compat_spinner);
        historyTypeSpinner = dialogView.findViewById(R.id.history_type_compat_spinner);
        languageSpinner = dialogView.findViewById(R.id.language_compat_spinner);
        // Stored values are applied before the listeners are attached, so restoring them does not
        // write them back.
        setOrderTopDown.setChecked(Configuration.getLastValue(getContext(), "last_flashcard_order_top_down", true));
        setOrderRandom.setChecked(Configuration.getLastValue(getContext(), "last_flashcard_order_random", false));
        setOrderTopDown.setOnCheckedChangeListener(this);
        setOrderRandom.setOnCheckedChangeListener(this);

        showFirstTitle.setChecked(Configuration.getLastValue(getContext(), "last_flashcard_show_first_title_value", true));
        showFirstDescription.setChecked(Configuration.getLastValue(getContext(), "last_flashcard_show_first_description_value", false));
        showFirstTitle.setOnCheckedChangeListener(this);
        showFirstDescription.setOnCheckedChangeListener(this);

        setCancelBtn.setOnClickListener(this);
        setRunBtn.setOnClickListener(this);

        changeViewColorToAccentColor(setRunBtn);

        // The TTS choice is stored on each toggle and read again the next time the dialog opens.
        ttsCheckBox.setChecked(Configuration.getLastValue(getContext(), "key_training_tts_state", true));

        ttsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Configuration.setLastValue(getContext(), "key_training_tts_state", b);
            }
        });

        // The count text is stored on every change exactly as typed, including text that is not an
        // integer, which getItems and run read as 10.
        setCountEditText.setText(Configuration.getLastValue(getContext(), "last_flashcard_count", "10"));
        setCountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Configuration.setLastValue(getContext(), "last_flashcard_count", String.valueOf(s));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The auto-next choice is stored on each toggle; run reads the checkbox directly when a
        // quiz starts.
        automaticallyGoToNextQuestionCheckBox.setChecked(Configuration.getLastValue(getContext(), "key_quiz_auto_next_question_state", true));
        automaticallyGoToNextQuestionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Configuration.setLastValue(getContext(), "key_quiz_auto_next_question_state", b);
            }
        });

        // The show-first choice only matters to training; quizzes hide it.
        showFirstLayout.setVisibility(type == TYPE_TRAINING ? View.VISIBLE : View.GONE);

        // Preview hides the cancel button, shows TTS only for training when TTS is supported, and
        // shows auto-next only for quizzes.
        if (mode == MODE_PREVIEW) {
            dialogTitle.setText(R.string.preview);
            setCancelBtn.setVisibility(View.GONE);
            ttsLayout.setVisibility(type == TYPE_TRAINING && Configuration.isTtsSupport(getContext()) ? View.VISIBLE : View.GONE);
            automaticallyNextQuestionLayout.setVisibility(type == TYPE_QUIZ ? View.VISIBLE : View.GONE);

            // A type 2 preview gets a fixed name and no source pickers.
            if (set.getType() == 2) {
                setName.setText("Set (1)");
                orderLayout.setVisibility(View.VISIBLE);
                setNameLayout.setVisibility(View.VISIBLE);
                setRunBtn.setVisibility(View.VISIBLE);
                sourceLayout.setVisibility(View.GONE);
                setNameEditTextLayout.setVisibility(View.GONE);
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);
            } else if (set.getType() == 1) {

                orderLayout.setVisibility(View.VISIBLE);
                setNameLayout.setVisibility(View.VISIBLE);
                setRunBtn.setVisibility(View.VISIBLE);
                sourceLayout.setVisibility(View.GONE);
                setNameEditTextLayout.setVisibility(View.GONE);
                bookmarkSourceLayout.setVisibility(View.GONE);
                historySourceLayout.setVisibility(View.GONE);
                languageSelectorLayout.setVisibility(View.GONE);
                categorySourceLayout.setVisibility(View.GONE);

                // Each source shows its own picker and builds it before updateSourceLayout reads
                // its state.
                if (set.getSource() == -1) {
                    initFavorite();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_favorite));
                } else if (set.getSource() == -2) {
                    bookmarkSourceLayout.setVisibility(View.VISIBLE);
                    initBookmarksLayout();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_bookmark));
                } else if (set.getSource() == -3) {
                    historySourceLayout.setVisibility(View.VISIBLE);
                    initHistoryTypeList();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_history));
                } else if (set.getSource() == -4) {
                    languageSelectorLayout.setVisibility(Configuration.isTwoLanguageSupport(getContext()) ? View.VISIBLE : View.GONE);
                    categorySourceLayout.setVisibility(Configuration.isCategoryModeEnabled(getContext()) ? View.VISIBLE : View.GONE);
                    orderLayout.setVisibility(View.GONE);
                    maxCountTextView.setVisibility(View.GONE);
                    initLanguageList();
                    initCategoriesLayout();
                    setName.setText(getString(R.string.dynamic) + ": " + getString(R.string.flashcard_set_random));
                }
                updateSourceLayout();
            }
        } else if (mode == MODE_CREATE_NEW) {
            // Create mode hides the run button and shows the source spinner and title field.
            // initBookmarksLayout relies on the bookmarks loaded in onCreate, and the layout
            // refresh comes from the spinner callbacks attached here.
            dialogTitle.setText(R.string.create_a_flashcard_set);
            orderLayout.setVisibility(View.GONE);
            setNameLayout.setVisibility(View.GONE);
            setRunBtn.setVisibility(View.GONE);
            sourceLayout.setVisibility(View.VISIBLE);
            setNameEditTextLayout.setVisibility(View.VISIBLE);
            ttsLayout.setVisibility(View.GONE);
            initBookmarksLayout();
            initSourceList();
            initHistoryTypeList();
            initLanguageList();
            initCategoriesLayout();
        }

        // The title feature is removed before setting the content; the window fills the screen and
        // closes on a touch outside.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Stores the language and history positions for the next opening; the source spinner position
     * is not stored. Any selection then refreshes the layout.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        if (adapterView.getId() == languageSpinner.getId()) {
            Configuration.setLastValue(getContext(), "last_flashcard_language", position);
        } else if (adapterView.getId() == historyTypeSpinner.getId()) {
            Configuration.setLastValue(getContext(), "last_flashcard_history_type", position);
        }
        updateSourceLayout();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Spinner adapter whose items are string resource ids; getItem returns the Integer id, which
     * getSelectedSourceType relies on.
     */
    public static class CustomAdapter extends BaseAdapter {

        List<Integer> items;
        LayoutInflater inflater;

        public CustomAdapter(Context context, List<Integer> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call; setText with an int resolves the id as a string
            // resource. BaseAdapter also uses this view for the drop-down rows.
            View dialogListView = inflater.inflate(R.layout.spinner_card_view_item, null);

            TextView textView = dialogListView.findViewById(R.id.text1);
            textView.setText(items.get(position));

            return dialogListView;
        }
    }
}
