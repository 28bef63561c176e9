/*
 * Shows the user's bookmark folders as a list and lets the user open one folder to work with its
 * dictionary entries, using the same page for both views. `activeBookmark` decides which view is
 * active. While it is null the folder list and folder-level menu entries show; once it is set, the
 * entry list and entry-level menu entries show. Switching between the two goes through the toolbar
 * spinner: row clicks and back presses change the spinner selection, and its listener fades one
 * list out and the other in. Data is loaded from `DatabaseHelper` off the UI thread and applied on
 * it. Changes made here are passed to the hosting `ComponentBox` under this page's id, and the
 * event callbacks apply changes coming from other pages.
 */
package com.bravolor.mainmodel.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.dialogs.SimpleBookmarkManager;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkAdapter;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.BookmarkItemAdapter;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageBookmark extends FragmentConnection implements BookmarkAdapter.Listener {
    /**
     * Holds the single cached page instance that `newInstance` hands out. It is kept until
     * `finish` clears it.
     */
    private static Fragment fragment;
    /**
     * Non-null only while multi-select mode is running. It is cleared both by `finishActionMode`
     * and by `ActionModeCallback.onDestroyActionMode`.
     */
    private ActionMode mActionMode;
    /**
     * Null means the folder list is showing; otherwise it is the folder whose entries are open.
     * `updateOptionsMenu`, back handling and most event callbacks branch on it.
     */
    private Bookmark activeBookmark;

    ComponentBox componentBox;
    BookmarkAdapter bookmarkAdapter;
    BookmarkItemAdapter itemAdapter;
    RecyclerView bookmarkRecyclerView;
    RecyclerView itemsRecyclerView;
    /**
     * Filled by the background load in `onCreate`, so it is null until that load finishes. Several
     * methods guard against that state.
     */
    List<Bookmark> bookmarks;
    /**
     * Entries of the open folder. It is null while the folder list is showing, and
     * `initSpinnerOnToolbar` uses that to tell a fresh open apart from a switch between folders.
     */
    List<DictItem> items;
    DatabaseHelper databaseHelper;
    Spinner toolbarSpinner;
    ArrayAdapter<SpinnerItem> spinnerAdapter;
    /**
     * Slot 0 is always the "all bookmarks" title with id -1, and folder entries follow in list
     * order. That is why inserts go to index 1.
     */
    List<SpinnerItem> spinnerItems;
    ImageView resultImageView;
    LinearLayout resultLayout;

    MenuItem sortMenuItem;
    MenuItem addMenuItem;
    MenuItem renewMenuItem;
    MenuItem itemsSortMenuItem;
    MenuItem exportMenuItem;
    MenuItem trainingMenuItem;
    MenuItem quizMenuItem;
    MenuItem ttsMenuItem;
    MenuItem editMenuItem;
    MenuItem removeMenuItem;
    MenuItem clearItemsMenuItem;
    MenuItem selectAllMenuItem;
    MenuItem itemsSortByDateMenuItem;
    MenuItem sortByDateDescItem;

    /**
     * Drops the cached instance so the next `newInstance` call builds a fresh page.
     */
    public static void finish() {
        fragment = null;
    }

    /**
     * Returns the cached page if one exists and creates it only on first use. Callers therefore
     * share one instance until `finish` is called.
     */
    public static Fragment newInstance() {
        if (fragment == null)
            fragment = new PageBookmark();

        return fragment;
    }

    /**
     * Runs the setup only once per page instance, guarded by the inherited created flag. It then
     * reads the folders on a background task.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Each creation starts in folder-list mode, even when the one-time setup below is skipped.
        activeBookmark = null;

        if (isFragmentCreated())
            return;
        setFragmentCreated(true);

        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        new GetItemsAsysn() {
            @Override
            protected String doInBackground(String... strings) {
                try {
                    // A failing read yields an empty list, so the page shows its empty state
                    // instead of a null list.
                    bookmarks = databaseHelper.getBookmarks();
                } catch (Exception e) {
                    bookmarks = new ArrayList<>();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Lets the database helper report an error, if one occurred, once the page is back
                // on the UI thread.
                if(databaseHelper != null && databaseHelper.databaseErrorListener != null)
                    databaseHelper.databaseErrorListener.onShowErrorMessage();

                // The adapter is built only while the page is attached. It is attached to the list
                // only if `onCreateView` has already run; otherwise `onCreateView` attaches it
                // later.
                if (getActivity() != null) {
                    bookmarkAdapter = new BookmarkAdapter(getActivity(), PageBookmark.this, bookmarks);

                    if(bookmarkRecyclerView != null)
                        bookmarkRecyclerView.setAdapter(bookmarkAdapter);
                    updateResultLayout(bookmarks.size());
                }
            }
        }.execute("");
    }

    /**
     * Binds the views, sets up both lists and the empty-state icon tint. It works whether the
     * folders have already loaded or not.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_bookmark_v2, container, false);

        resultLayout = view.findViewById(R.id.result_layout);
        resultImageView = view.findViewById(R.id.result_image_view);
        componentBox = (ComponentBox) getActivity();
        bookmarkRecyclerView = view.findViewById(R.id.recycler_view);
        itemsRecyclerView = view.findViewById(R.id.bookmark_items_recycler_view);

        bookmarkRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        bookmarkRecyclerView.setLayoutManager(linearLayoutManager);

        // Covers the case where the background load finished before the view existed.
        if (bookmarkAdapter != null)
            bookmarkRecyclerView.setAdapter(bookmarkAdapter);

        itemsRecyclerView.setHasFixedSize(true);
        itemsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        resultImageView.setColorFilter(Configuration.getPrimaryColor(getActivity()));
        // Before the load completes, `bookmarks` is null, so the count is 0 and the empty-state
        // layout shows.
        updateResultLayout(bookmarks != null ? bookmarks.size() : 0);

        return view;
    }

    /**
     * Leaves selection mode and resets the page to folder-list mode. `showBookmarks` clears the
     * open folder once its fade-out animation ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        finishActionMode();
        showBookmarks();
    }

    /**
     * Inflates the menu and keeps references to its entries so `updateOptionsMenu` can switch them
     * with the page mode.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.bookmark_options_menu, menu);

        sortMenuItem = menu.findItem(R.id.menu_bookmark_sort);
        addMenuItem = menu.findItem(R.id.menu_bookmark_add);
        renewMenuItem = menu.findItem(R.id.menu_bookmark_renew);
        itemsSortMenuItem = menu.findItem(R.id.menu_bookmark_items_sort);
        ttsMenuItem = menu.findItem(R.id.menu_bookmark_items_tts);
        editMenuItem = menu.findItem(R.id.menu_bookmark_edit);
        clearItemsMenuItem = menu.findItem(R.id.menu_bookmark_clear_items);
        removeMenuItem = menu.findItem(R.id.menu_bookmark_remove);
        selectAllMenuItem = menu.findItem(R.id.menu_bookmark_items_select_all);
        itemsSortByDateMenuItem = menu.findItem(R.id.menu_bookmark_items_sort_by_date_desc);
        sortByDateDescItem = menu.findItem(R.id.menu_bookmark_sort_by_date_desc);

        // Export, training and quiz entries are stored only when the feature or page is enabled.
        // When disabled they are hidden and their fields are left unassigned, so the null checks
        // in `updateOptionsMenu` never show them again.
        if (Configuration.isExportSupport(getContext()))
            exportMenuItem = menu.findItem(R.id.menu_bookmark_items_export);
        else
            menu.findItem(R.id.menu_bookmark_items_export).setVisible(false);

        // page 10: training
        if (Configuration.getPageVisibility(getContext(), 10))
            trainingMenuItem = menu.findItem(R.id.menu_bookmark_items_training);
        else
            menu.findItem(R.id.menu_bookmark_items_training).setVisible(false);

        // page 12: quiz
        if (Configuration.getPageVisibility(getContext(), 12))
            quizMenuItem = menu.findItem(R.id.menu_bookmark_items_quiz);
        else
            menu.findItem(R.id.menu_bookmark_items_quiz).setVisible(false);

        // Brings visibility in line with the current mode, since the menu may be built while a
        // folder is already open.
        updateOptionsMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Sort entries come in two checkable groups: one for folders and one for entries. Every other
     * entry maps to a single action.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if(item.getGroupId() == R.id.bookmark_sort_group) {
            item.setChecked(true);

            // Folder codes follow the key above `sortBookmarks`: date desc 0, date asc 1, name
            // desc 2, and anything else name asc 3.
            if (item.getItemId() == R.id.menu_bookmark_sort_by_date_desc)
                sortBookmarks(0);
            else if (item.getItemId() == R.id.menu_bookmark_sort_by_date_asc)
                sortBookmarks(1);
            else if (item.getItemId() == R.id.menu_bookmark_sort_by_name_desc)
                sortBookmarks(2);
            else
                sortBookmarks(3);
        }
        else if(item.getGroupId() == R.id.bookmark_items_sort_group) {
            item.setChecked(true);
            String sortColumn;
            String sortType;

            // Each entry sort also saves a matching column and direction so the choice persists.
            // Date order is stored as the `bi_id` column, and name order as `ii_i_title`.
            if (item.getItemId() == R.id.menu_bookmark_items_sort_by_date_desc) {
                sortType = DatabaseHelper.DESC;
                sortColumn = "bi_id";
                sortBookmarkItems(0);
            }
            else if (item.getItemId() == R.id.menu_bookmark_items_sort_by_date_asc) {
                sortType = DatabaseHelper.ASC;
                sortColumn = "bi_id";
                sortBookmarkItems(1);
            }
            else if (item.getItemId() == R.id.menu_bookmark_items_sort_by_name_desc) {
                sortType = DatabaseHelper.DESC;
                sortColumn = "ii_i_title";
                sortBookmarkItems(2);
            }
            else {
                sortType = DatabaseHelper.ASC;
                sortColumn = "ii_i_title";
                sortBookmarkItems(3);
            }

            Configuration.setLastValue(getContext(), "last_bookmark_sort_column", sortColumn);
            Configuration.setLastValue(getContext(), "last_bookmark_sort_type", sortType);
        }
        else if (item.getItemId() == R.id.menu_bookmark_items_export)
            exportItems();
        else if (item.getItemId() == R.id.menu_bookmark_items_tts)
            listenItems();
        else if (item.getItemId() == R.id.menu_bookmark_edit)
            edit();
        else if (item.getItemId() == R.id.menu_bookmark_clear_items) {
            // Clearing and removing act on the open folder and do nothing in folder-list mode.
            if(activeBookmark != null)
                removeBookmarkItems(activeBookmark.id);
        }
        else if (item.getItemId() == R.id.menu_bookmark_remove) {
            if(activeBookmark != null)
                removeBookmark(activeBookmark.id);
        }
        else if (item.getItemId() == R.id.menu_bookmark_items_select_all)
            selectAll();
        else if (item.getItemId() == R.id.menu_bookmark_renew)
            renew();
        else if (item.getItemId() == R.id.menu_bookmark_add)
            create();
        else if (item.getItemId() == R.id.menu_bookmark_items_training)
            openTraining();
        else if (item.getItemId() == R.id.menu_bookmark_items_quiz)
            openQuiz();

        // The selection is handled above whatever the branch did, and the event is still passed to
        // the superclass for its result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fades the entry list out over 100 ms, shrinking it slightly. When the fade ends, it drops
     * the open folder's state and fades the folder list back in.
     */
    private void showBookmarks() {
        AnimatorSet trArrow = new AnimatorSet();
        trArrow.play(ObjectAnimator.ofFloat(itemsRecyclerView, "scaleY", 1f, 0.99f)).with(ObjectAnimator.ofFloat(itemsRecyclerView, "scaleX", 1f, 0.99f))
                .with(ObjectAnimator.ofFloat(itemsRecyclerView, "alpha", 1f, 0f));
        trArrow.setDuration(100).setInterpolator(new AccelerateInterpolator());

        // The set only starts when the entry list exists. If it never starts, its end listener
        // never fires and the reset below does not happen.
        if(itemsRecyclerView != null)
            trArrow.start();
        // The listener can be added after `start()` because the end callback comes only after the
        // 100 ms run.
        trArrow.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if(itemsRecyclerView != null)
                    itemsRecyclerView.setVisibility(View.GONE);

                // Dropping `items` and the adapter marks list mode. The next spinner selection
                // then goes through the animated `showBookmarkItems` path.
                items = null;
                itemAdapter = null;
                activeBookmark = null;
                updateOptionsMenu();
                updateResultLayout(bookmarks != null ? bookmarks.size() : 0);

                if(bookmarkRecyclerView != null) {
                    // Alpha is set to 0 before showing, so the list does not flash at full opacity
                    // ahead of the fade-in.
                    bookmarkRecyclerView.setAlpha(0);
                    bookmarkRecyclerView.setVisibility(View.VISIBLE);

                    AnimatorSet trArrow = new AnimatorSet();
                    trArrow.play(ObjectAnimator.ofFloat(bookmarkRecyclerView, "scaleY", 0.99f, 1f)).with(ObjectAnimator.ofFloat(bookmarkRecyclerView, "scaleX", 0.99f, 1f))
                            .with(ObjectAnimator.ofFloat(bookmarkRecyclerView, "alpha", 0f, 1f));
                    trArrow.setDuration(100).setInterpolator(new AccelerateInterpolator());
                    trArrow.start();
                }
            }
        });
    }

    /**
     * Switches the menu between folder-list entries and open-folder entries. Each field is
     * null-checked because the menu may not exist yet, or the entry may be hidden by feature
     * settings.
     */
    private void updateOptionsMenu() {
        if (activeBookmark != null) {
            if(sortMenuItem != null)
                sortMenuItem.setVisible(false);

            if(addMenuItem != null)
                addMenuItem.setVisible(false);

            if(renewMenuItem != null)
                renewMenuItem.setVisible(false);

            if(itemsSortMenuItem != null)
                itemsSortMenuItem.setVisible(true);

            if(exportMenuItem != null)
                exportMenuItem.setVisible(true);

            if(trainingMenuItem != null)
                trainingMenuItem.setVisible(true);

            if(quizMenuItem != null)
                quizMenuItem.setVisible(true);

            if(ttsMenuItem != null)
                ttsMenuItem.setVisible(true);

            if(editMenuItem != null)
                editMenuItem.setVisible(true);

            if(clearItemsMenuItem != null)
                clearItemsMenuItem.setVisible(true);

            if(removeMenuItem != null)
                removeMenuItem.setVisible(true);

            if(selectAllMenuItem != null)
                selectAllMenuItem.setVisible(true);

            // Opening a folder resets the check mark to newest-first, the default order
            // `showBookmarkItems` stores.
            if(itemsSortByDateMenuItem != null)
                itemsSortByDateMenuItem.setChecked(true);

            // Entry actions are enabled only when the open folder has at least one entry, so none
            // of them runs on an empty folder from the menu. Edit and remove stay enabled either
            // way.
            if(exportMenuItem != null)
                exportMenuItem.setEnabled(items != null && items.size() > 0);

            if(trainingMenuItem != null)
                trainingMenuItem.setEnabled(items != null && items.size() > 0);

            if(quizMenuItem != null)
                quizMenuItem.setEnabled(items != null && items.size() > 0);

            if(ttsMenuItem != null)
                ttsMenuItem.setEnabled(items != null && items.size() > 0);

            if(clearItemsMenuItem != null)
                clearItemsMenuItem.setEnabled(items != null && items.size() > 0);

            if(selectAllMenuItem != null)
                selectAllMenuItem.setEnabled(items != null && items.size() > 0);
        } else {
            if(sortMenuItem != null)
                sortMenuItem.setVisible(true);

            if(addMenuItem != null)
                addMenuItem.setVisible(true);

            if(renewMenuItem != null)
                renewMenuItem.setVisible(true);

            if(itemsSortMenuItem != null)
                itemsSortMenuItem.setVisible(false);

            if(exportMenuItem != null)
                exportMenuItem.setVisible(false);

            if(trainingMenuItem != null)
                trainingMenuItem.setVisible(false);

            if(quizMenuItem != null)
                quizMenuItem.setVisible(false);

            if(ttsMenuItem != null)
                ttsMenuItem.setVisible(false);

            if(editMenuItem != null)
                editMenuItem.setVisible(false);

            if(clearItemsMenuItem != null)
                clearItemsMenuItem.setVisible(false);

            if(removeMenuItem != null)
                removeMenuItem.setVisible(false);

            if(selectAllMenuItem != null)
                selectAllMenuItem.setVisible(false);
        }
    }

    // sortBy: 0 date desc, 1 date asc, 2 name desc, 3 name asc
    private void sortBookmarks(final int sortBy) {
        Collections.sort(bookmarks, new Comparator<Bookmark>() {
            public int compare(Bookmark b1, Bookmark b2) {
                if(sortBy == 3)
                    return b1.title.compareToIgnoreCase(b2.title);
                else if(sortBy == 2)
                    return -b1.title.compareToIgnoreCase(b2.title);
                else if(sortBy == 1) {
                    if(b1.updateDate > b2.updateDate)
                        return 1;
                    else if(b1.updateDate < b2.updateDate)
                        return -1;
                    else
                        return 0;
                }
                else {
                    if(b1.updateDate < b2.updateDate)
                        return 1;
                    else if(b1.updateDate > b2.updateDate)
                        return -1;
                    else
                        return 0;
                }
            }
        });

        // Scrolls to the top before redrawing so the first item of the new order is in view.
        bookmarkRecyclerView.scrollToPosition(0);
        bookmarkAdapter.notifyDataSetChanged();
    }

    // sortBy: 0 date desc, 1 date asc, 2 name desc, 3 name asc
    private void sortBookmarkItems(final int sortBy) {
        if(items == null) return;

        Collections.sort(items, new Comparator<DictItem>() {
            public int compare(DictItem i1, DictItem i2) {
                if(sortBy == 3)
                    return i1.title.compareToIgnoreCase(i2.title);
                else if(sortBy == 2)
                    return -i1.title.compareToIgnoreCase(i2.title);
                else if(sortBy == 1) {
                    if(i1.bookmarkItemId > i2.bookmarkItemId)
                        return 1;
                    else
                        return -1;
                }
                else {
                    if(i1.bookmarkItemId < i2.bookmarkItemId)
                        return 1;
                    else
                        return -1;
                }
            }
        });

        itemsRecyclerView.scrollToPosition(0);
        itemAdapter.notifyDataSetChanged();
    }

    /**
     * Marks each selected entry as a favourite. It tells the host only about entries whose update
     * reported `FAV_UPDATE`, so other pages add them too. It then closes selection mode.
     */
    private void addFavoriteItems() {
        if(itemAdapter != null && itemAdapter.getSelectedIds() != null && itemAdapter.getSelectedIds().size() != 0) {
            for(int n = 0, k = itemAdapter.getSelectedIds().size(); n < k; ++n) {
                DictItem item = itemAdapter.getSelectedIds().get(n);

                if(item != null)
                    if(databaseHelper.updateFavorite(item.id, true) == DatabaseHelper.FAV_UPDATE) {
                        item.favorite = 1;
                        componentBox.addFavorite(getFragmentId(), item);
                    }
            }

            // Finishing the mode clears the selection through `onDestroyActionMode`. The redraw
            // that follows then shows the rows unselected.
            mActionMode.finish();
            itemAdapter.notifyDataSetChanged();
            Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
        }
    }

    /**
     * Opens the bookmark dialog for the selected entries. It is single-entry mode for one entry
     * and multi-entry mode for more.
     */
    private void addItemsToBookmark() {
        if(itemAdapter != null && itemAdapter.getSelectedIds() != null && itemAdapter.getSelectedIds().size() != 0) {
            int[] itemIds = new int[itemAdapter.getSelectedIds().size()];

            // Ids are copied in reverse selection order. For example, selecting A, B, C gives the
            // id array C, B, A.
            for (int n = 0, k = itemIds.length; n < k; ++n)
                itemIds[n] = itemAdapter.getSelectedIds().get(k - n - 1).id;

            BookmarkManager f = BookmarkManager.newInstance(itemIds, itemIds.length > 1 ? BookmarkManager.ACTION_TYPE.ADD_ITEMS : BookmarkManager.ACTION_TYPE.ADD_ITEM);
            // When the dialog is accepted, the selection is dropped and selection mode is closed
            // before the success message.
            f.setListener(new BookmarkManager.Listener() {
                @Override
                public void onAcceptedEvent() {
                    if(itemAdapter != null)
                        itemAdapter.removeSelection();

                    if(mActionMode != null) {
                        mActionMode.finish();
                        mActionMode = null;
                    }

                    Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
                }
            });

            // The `if` governs the whole try statement, so the dialog is shown only while the
            // activity is alive. A failure to show is logged, not thrown.
            if (getActivity() != null && !getActivity().isFinishing())
            try {
                f.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Starts a quiz limited to the open folder's entries. It differs from `openTraining` only in
     * the second argument to `Manager.newInstance` and in the logged event.
     */
    private void openQuiz() {
        if(activeBookmark == null) return;

        Set.BookmarkSet bookmarkSet = new Set.BookmarkSet();
        bookmarkSet.addBookmarkId(activeBookmark.id);

        // Failures while building or showing the dialog are dropped. The analytics event below is
        // logged either way.
        try {
            Manager f = Manager.newInstance(1, 2, bookmarkSet);
            f.show(getFragmentManager(), "set_manager");
        } catch (Exception e) {

        }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_BOOKMARK, AnalyticHelper.ACTION.QUIZ, getContext());
    }

    /**
     * Starts a training set from the open folder's entries, built the same way as the quiz.
     */
    private void openTraining() {
        if(activeBookmark == null) return;

        Set.BookmarkSet bookmarkSet = new Set.BookmarkSet();
        bookmarkSet.addBookmarkId(activeBookmark.id);

        try {
            Manager f = Manager.newInstance(1, 1, bookmarkSet);
            f.show(getFragmentManager(), "set_manager");
        } catch (Exception e) {

        }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_BOOKMARK, AnalyticHelper.ACTION.TRAINING, getContext());
    }

    /**
     * Passes the ids of all open entries, in their current display order, to the text-to-speech
     * dialog. An empty folder opens nothing and logs no event.
     */
    private void listenItems() {
        if(items == null) return;

        int size = items.size();
        int[] itemIds = new int[size];

        for (int n = 0; n < items.size(); ++n)
            itemIds[n] = items.get(n).id;

        if(size > 0 ) {
            DialogFragment f = DialogTextToSpeech.newInstance(itemIds);

            if (getActivity() != null && !getActivity().isFinishing())
            try {
                f.show(getFragmentManager(), "tts_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_BOOKMARK, AnalyticHelper.ACTION.TTS_PLAYER, getContext());
        }
    }

    /**
     * Like `listenItems` but limited to the selection, with ids in selection order, unlike the
     * reversed order in `addItemsToBookmark`.
     */
    private void listenSelectedItems() {
        if(itemAdapter != null && itemAdapter.getSelectedIds() != null && itemAdapter.getSelectedIds().size() != 0) {
            int[] itemIds = new int[itemAdapter.getSelectedIds().size()];

            for (int n = 0; n < itemIds.length; ++n)
                itemIds[n] = itemAdapter.getSelectedIds().get(n).id;

            if(itemIds.length > 0) {
                DialogFragment f = DialogTextToSpeech.newInstance(itemIds);

                if (getActivity() != null && !getActivity().isFinishing())
                try {
                    f.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }

                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_BOOKMARK, AnalyticHelper.ACTION.TTS_PLAYER, getContext());
            }
        }
    }

    /**
     * Exports all open entries in display order. There is no size check here; the menu entry is
     * disabled by `updateOptionsMenu` when the folder is empty.
     */
    private void exportItems() {
        if(items == null) return;

        int[] itemIds = new int[items.size()];

        for (int n = 0; n < items.size(); ++n)
            itemIds[n] = items.get(n).id;

        DialogFragment f = DialogExport.newInstance(itemIds);

        if (getActivity() != null && !getActivity().isFinishing())
        try {
            f.show(getFragmentManager(), "export_dialog");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_BOOKMARK, AnalyticHelper.ACTION.EXPORT_DLG, getContext());
    }

    /**
     * Exports only the selected entries, in selection order. It logs the same event as a full
     * export.
     */
    private void exportSelectedItems() {
        if(itemAdapter != null && itemAdapter.getSelectedIds() != null && itemAdapter.getSelectedIds().size() != 0) {
            int[] itemIds = new int[itemAdapter.getSelectedIds().size()];

            for (int n = 0; n < itemIds.length; ++n)
                itemIds[n] = itemAdapter.getSelectedIds().get(n).id;

            DialogFragment f = DialogExport.newInstance(itemIds);

            if (getActivity() != null && !getActivity().isFinishing())
            try {
                f.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_BOOKMARK, AnalyticHelper.ACTION.EXPORT_DLG, getContext());
        }
    }

    /**
     * Replaces the toolbar title with a spinner that lists every folder after a leading "all
     * bookmarks" entry. It does nothing until the host's action bar and the folder list both
     * exist. Choosing a spinner entry is the single place where the page switches views.
     */
    private void initSpinnerOnToolbar() {
        if(componentBox == null || componentBox.getSupportActionBar() == null || bookmarks == null) return;

        componentBox.getSupportActionBar().setDisplayShowCustomEnabled(true);
        componentBox.getSupportActionBar().setDisplayShowTitleEnabled(false);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.toolbar_bookmark_custom_view, null);
        toolbarSpinner = view.findViewById(R.id.bookmark_toolbar_spinner);
        final View toolbarSpinnerDownIcon = view.findViewById(R.id.bookmark_toolbar_down_icon);

        componentBox.getSupportActionBar().setCustomView(view, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Until the spinner is first built, other pages' new folders and entries are not applied
        // here, so the list is read again from the store.
        if (spinnerItems == null) {
            // This reload runs synchronously on the UI thread. It also refreshes the list and the
            // empty state, because the count can change.
            bookmarks.clear();
            bookmarks.addAll(databaseHelper.getBookmarks());
            if (bookmarkAdapter != null) bookmarkAdapter.notifyDataSetChanged();
            updateResultLayout(bookmarks.size());
        }

        // The spinner list is rebuilt from scratch each time, with the id -1 title entry first.
        spinnerItems = new ArrayList<>();
        spinnerItems.add(new SpinnerItem(-1, getString(R.string.nav_bookmark_title)));

        for(Bookmark bookmark: bookmarks)
            spinnerItems.add(new SpinnerItem(bookmark.id, bookmark.title));

        // Both views inflate a new row on every call and never reuse `convertView`. The drop-down
        // shows the currently selected entry in bold.
        spinnerAdapter = new ArrayAdapter<SpinnerItem>(getActivity(), R.layout.toolbar_bookmark_spinner_item, spinnerItems) {
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View item = inflater.inflate(R.layout.toolbar_bookmark_spinner_dropdown_item, parent, false);

                TextView text = item.findViewById(android.R.id.text1);
                text.setText(spinnerItems.get(position).title);

                text.setTypeface(null, position == toolbarSpinner.getSelectedItemPosition() ? Typeface.BOLD : Typeface.NORMAL);
                return item;
            }

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View item = inflater.inflate(R.layout.toolbar_bookmark_spinner_item, parent, false);

                TextView text = ((TextView) item.findViewById(android.R.id.text1));
                text.setText(spinnerItems.get(position).title);

                return item;
            }
        };

        toolbarSpinner.setAdapter(spinnerAdapter);

        // The arrow icon sits outside the spinner, so tapping it forwards the tap to open the
        // spinner.
        toolbarSpinnerDownIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toolbarSpinner.performClick();
            }
        });

        // Any pick first closes selection mode. Entry 0 returns to the folder list only if a
        // folder is open. Any other entry either opens a folder with animation, from list mode, or
        // swaps folders directly, when entries are already showing.
        toolbarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                finishActionMode();
                if(position == 0) {
                    if(activeBookmark != null)
                        showBookmarks();
                }
                else if(items == null)
                    showBookmarkItems(position);
                else
                    onSpinnerItemSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Closes selection mode if it is running and drops the reference, so a later selection starts
     * a new mode.
     */
    private void finishActionMode() {
        if(mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Swaps the shown entries to another folder without the list-to-folder animation. It is used
     * when a folder is already open. The folder is found with `indexOf` on a probe `Bookmark`
     * built from the spinner id, so it depends on `Bookmark` equality.
     */
    private void onSpinnerItemSelected(int position) {
        SpinnerItem spinnerItem = spinnerItems.get(position);
        if(spinnerItem == null)
            return;

        int index = bookmarks.indexOf(new Bookmark((float) spinnerItem.id));
        if(index < 0)
            return;

        // The open folder changes at once, before its entries arrive. Until `onPostExecute` runs,
        // the old entries stay on screen under the new folder.
        activeBookmark = bookmarks.get(index);
        if(activeBookmark == null)
            return;

        final int bookmarkId = activeBookmark.id;
        new GetItemsAsysn() {
            List<DictItem> loadedItems;

            @Override
            protected String doInBackground(String... strings) {
                // The load runs on the thread pool; the items, adapter and views are touched only
                // in onPostExecute on the main thread.
                loadedItems = databaseHelper.getBookmarkItems(bookmarkId);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // `items` is replaced even when the page has detached; only the adapter and view
                // updates need the activity.
                items = loadedItems;

                if(getActivity() != null) {
                    if(mActionMode != null) mActionMode.finish();
                    itemAdapter = new BookmarkItemAdapter(getActivity(), PageBookmark.this, items);
                    itemsRecyclerView.setAdapter(itemAdapter);
                    updateResultLayout(items.size());
                    updateOptionsMenu();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens a folder from list mode. It fades the folder list out first and starts the entry load
     * only after that fade ends, then fades the entries in once they arrive. Unlike
     * `onSpinnerItemSelected`, it also resets the stored entry sort to newest-first.
     */
    private void showBookmarkItems(int position) {
        SpinnerItem spinnerItem = spinnerItems.get(position);
        if(spinnerItem == null) {
            return;
        }

        int index = bookmarks.indexOf(new Bookmark((float) spinnerItem.id));
        if(index < 0)
            return;

        // The folder is marked open before the animation and load. A back press in that window
        // goes to the `showBookmarks` path.
        activeBookmark = bookmarks.get(index);
        if(activeBookmark == null)
            return;

        final int bookmarkId = activeBookmark.id;
        final GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            List<DictItem> loadedItems;

            @Override
            protected String doInBackground(String... strings) {
                loadedItems = databaseHelper.getBookmarkItems(bookmarkId);
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                items = loadedItems;

                if (getActivity() != null) {
                    // These values match the check mark that `updateOptionsMenu` sets on the
                    // newest-first entry.
                    Configuration.setLastValue(getContext(), "last_bookmark_sort_column", "bi_id");
                    Configuration.setLastValue(getContext(), "last_bookmark_sort_type", DatabaseHelper.DESC);

                    if (mActionMode != null) mActionMode.finish();
                    itemAdapter = new BookmarkItemAdapter(getActivity(), PageBookmark.this, items);
                    // The list may still be transparent from an earlier `showBookmarks` fade-out.
                    // It stays unseen until the fade-in below.
                    itemsRecyclerView.setAlpha(0);
                    itemsRecyclerView.setVisibility(View.VISIBLE);
                    itemsRecyclerView.setAdapter(itemAdapter);
                    updateResultLayout(items.size());
                    updateOptionsMenu();

                    AnimatorSet trArrow = new AnimatorSet();
                    trArrow.play(ObjectAnimator.ofFloat(itemsRecyclerView, "scaleY", 0.99f, 1f)).with(ObjectAnimator.ofFloat(itemsRecyclerView, "scaleX", 0.99f, 1f)).with(ObjectAnimator.ofFloat(itemsRecyclerView, "alpha", 0f, 1f));
                    trArrow.setDuration(100).setInterpolator(new AccelerateInterpolator());
                    trArrow.start();
                }
            }
        };

        AnimatorSet trArrow = new AnimatorSet();
        trArrow.play(ObjectAnimator.ofFloat(bookmarkRecyclerView, "scaleY", 1f, 0.99f)).with(ObjectAnimator.ofFloat(bookmarkRecyclerView, "scaleX", 1f, 0.99f))
                .with(ObjectAnimator.ofFloat(bookmarkRecyclerView, "alpha", 1f, 0f));
        trArrow.setDuration(100).setInterpolator(new AccelerateInterpolator());
        trArrow.start();
        trArrow.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Making the entry list visible here still shows nothing, because its alpha is 0
                // until the loaded entries fade in.
                bookmarkRecyclerView.setVisibility(View.GONE);
                itemsRecyclerView.setVisibility(View.VISIBLE);
                getItemsAsysn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    // returns false when back press only closed the opened bookmark
    @Override
    public boolean onBackPressed() {
        // Closing goes through the spinner: selecting entry 0 makes its listener run
        // `showBookmarks`. If the spinner is null, no close happens but the result is still false.
        if(activeBookmark != null) {
            if(toolbarSpinner != null)
                toolbarSpinner.setSelection(0);
            return false;
        }
        return true;
    }

    /**
     * Refreshes the empty state from the entry adapter. It does nothing in folder-list mode, where
     * there is no entry adapter.
     */
    @Override
    public void updateResultLayout() {
        if(itemAdapter != null)
            updateResultLayout(itemAdapter.getItemCount());
    }

    /**
     * The host calls this to set the toolbar, which builds or rebuilds the folder spinner.
     */
    @Override
    public void customizeToolbar() {
        initSpinnerOnToolbar();
    }

    /**
     * Applies an entry deletion made on another page. Events carrying this page's own id are
     * ignored, as in every handler below. The entry is looked up by a probe `DictItem` with the
     * given id, and only the open folder's list and count are changed.
     */
    @Override
    public void itemDeleted(int sourceId, int dictItemId) {
        if(getFragmentId() == sourceId)
            return;

        if(activeBookmark != null && items != null && itemAdapter != null && bookmarkAdapter != null) {
            int index = items.indexOf(new DictItem(dictItemId));
            if(index > -1) {
                items.remove(index);
                itemAdapter.notifyDataSetChanged();
                activeBookmark.itemsCount--;
                bookmarkAdapter.notifyItemChanged(bookmarks.indexOf(activeBookmark));
            }
        }
    }

    /**
     * Marks an open entry as having an edited description after another page edits it. The entry
     * is found through `DictItem` equality.
     */
    @Override
    public void itemDescriptionEdited(int sourceId, DictItem item) {
        if(getFragmentId() == sourceId)
            return;

        if(activeBookmark != null && items != null && itemAdapter != null && bookmarkAdapter != null) {
            int index = items.indexOf(item);
            if(index > -1) {
                items.get(index).isEdited = true;
                itemAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Clears the edited mark after another page restores the original description.
     */
    @Override
    public void itemDescriptionRestored(int sourceId, DictItem item) {
        if(getFragmentId() == sourceId)
            return;

        if(activeBookmark != null && items != null && itemAdapter != null && bookmarkAdapter != null) {
            int index = items.indexOf(item);
            if(index > -1) {
                items.get(index).isEdited = false;
                itemAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Treats an update from another page like an edit and marks the entry as edited.
     */
    @Override
    public void itemDescriptionUpdated(int sourceId, DictItem item) {
        if(getFragmentId() == sourceId)
            return;

        if(activeBookmark != null && items != null && itemAdapter != null && bookmarkAdapter != null) {
            int index = items.indexOf(item);
            if(index > -1) {
                items.get(index).isEdited = true;
                itemAdapter.notifyItemChanged(index);
            }
        }
    }

    /**
     * Reapplies style settings and rebinds every row of both adapters. The entry adapter is
     * touched only while a folder is open.
     */
    @Override
    public void updateViews() {
        if(bookmarkAdapter != null && bookmarks != null) {
            bookmarkAdapter.updateStyle();
            bookmarkAdapter.notifyItemRangeChanged(0, bookmarks.size());
        }

        if(activeBookmark != null && itemAdapter != null && items != null) {
            itemAdapter.updateStyle();
            itemAdapter.notifyItemRangeChanged(0, items.size());
        }
    }

    /**
     * Adds a folder created on another page to the top of the list. The spinner entry goes at
     * index 1, just after the fixed title entry. The empty state is refreshed only in list mode,
     * where it reflects the folder count.
     */
    @Override
    public void addBookmark(int sourceId, Bookmark bookmark) {
        if(sourceId == getFragmentId() || bookmarks == null || bookmarkAdapter == null || spinnerItems == null || spinnerAdapter == null) return;

        bookmarkRecyclerView.scrollToPosition(0);
        bookmarks.add(0, bookmark);
        bookmarkAdapter.notifyDataSetChanged();
        spinnerItems.add(1, new SpinnerItem(bookmark.id, bookmark.title));
        spinnerAdapter.notifyDataSetChanged();

        if(activeBookmark == null)
            updateResultLayout(bookmarks.size());
    }

    /**
     * Copies title, colour and creation date from another page's change onto the open folder, the
     * spinner entry and the list row. Spinner and list entries are found by id; the empty title of
     * the probe plays no part in `SpinnerItem` equality.
     */
    @Override
    public void updateBookmark(int sourceId, Bookmark bookmark) {
        if(sourceId == getFragmentId() || bookmarks == null || bookmarkAdapter == null || spinnerItems == null || spinnerAdapter == null) return;

        if(activeBookmark != null && activeBookmark.id == bookmark.id) {
            activeBookmark.color = bookmark.color;
            activeBookmark.title = bookmark.title;
            activeBookmark.createDate = bookmark.createDate;
        }

        int spinnerItemIndex = spinnerItems.indexOf(new SpinnerItem(bookmark.id, ""));
        if(spinnerItemIndex > -1) {
            spinnerItems.get(spinnerItemIndex).title = bookmark.title;
            spinnerAdapter.notifyDataSetChanged();
        }
        int index = bookmarks.indexOf(bookmark);
        if(index > -1) {
            bookmarks.get(index).title = bookmark.title;
            bookmarks.get(index).color = bookmark.color;
            bookmarks.get(index).createDate = bookmark.createDate;
            bookmarkAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Empties the folder list, any open entries and the spinner, leaving only the title entry. The
     * size is read before clearing because the range-removed notice needs the old count.
     */
    @Override
    public void clearBookmarks(int sourceId) {
        if(sourceId == getFragmentId() || bookmarks == null || bookmarkAdapter == null || spinnerItems == null || spinnerAdapter == null || toolbarSpinner == null) return;

        int bookmarkSize = bookmarks.size();
        bookmarks.clear();
        bookmarkAdapter.notifyItemRangeRemoved(0, bookmarkSize);

        if(items != null)
            items.clear();

        spinnerItems.clear();
        spinnerItems.add(new SpinnerItem(-1, getString(R.string.nav_bookmark_title)));
        spinnerAdapter.notifyDataSetChanged();

        // Selecting entry 0 returns to the folder list through the spinner listener if a folder
        // was open.
        toolbarSpinner.setSelection(0);
    }

    /**
     * Applies a clear-all of entries from elsewhere. It leaves any open folder and zeroes every
     * folder's count. All of this runs only once the toolbar spinner exists.
     */
    @Override
    public void clearBookmarkItems(int sourceId) {
        if(sourceId == getFragmentId() || bookmarks == null || bookmarkAdapter == null) return;

        if(toolbarSpinner != null) {
            if (activeBookmark != null)
                toolbarSpinner.setSelection(0);

            for (Bookmark bookmark : bookmarks)
                bookmark.itemsCount = 0;

            bookmarkAdapter.notifyItemRangeChanged(0, bookmarks.size());
        }
    }

    /**
     * A folder row click only selects the matching spinner entry, and the spinner listener opens
     * the folder. This keeps the spinner title and the page in step. It also expands the app bar.
     */
    @Override
    public void onBookmarkItemClicked(int position) {
        if(toolbarSpinner == null) return;

        if(componentBox != null)
            componentBox.setAppBarExpanded(true, true);

        Bookmark bookmark = bookmarks.get(position);

        int spinnerItemIndex = spinnerItems.indexOf(new SpinnerItem(bookmark.id, ""));
        if(spinnerItemIndex > -1)
            toolbarSpinner.setSelection(spinnerItemIndex);
    }

    /**
     * Opens the description for a tapped entry and ignores positions outside the list. It records
     * the open folder as the source so the description view knows where the entry came from.
     */
    @Override
    public void onDictItemClick(int position) {
        if(items == null || position >= items.size() || position < 0) return;

        DictItem item = items.get(position);

        if(item == null) return;

        if(activeBookmark != null)
            Configuration.setLastBookmarkSource(getContext(), activeBookmark.id);

        componentBox.showDescription(item.id, getFragmentId());
    }

    /**
     * Checkbox taps change the selection only while selection mode is running. A selection has to
     * be started through `onListItemSelect` first.
     */
    @Override
    public void onCheckBoxClicked(BookmarkItemAdapter.DictItemHolder dictItemHolder) {
        if(mActionMode != null)
            onListItemSelect(dictItemHolder);
    }

    /**
     * Toggles one entry. It starts selection mode on the first selection and ends it when the last
     * one is cleared, and the mode title shows the selected count.
     */
    @Override
    public void onListItemSelect(BookmarkItemAdapter.DictItemHolder dictItemHolder) {
        if(dictItemHolder.item == null || itemAdapter == null) return;

        itemAdapter.toggleSelectionItem(dictItemHolder);
        boolean hasCheckedItems = itemAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
            // Rebinds all rows once when the mode starts, so every row redraws with the mode
            // running.
            itemAdapter.notifyDataSetChanged();
        } else if (!hasCheckedItems && mActionMode != null)
            mActionMode.finish();

        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(itemAdapter.getSelectedCount()));
    }

    /**
     * Reports success when the rename changed at least one row.
     */
    @Override
    public boolean onRenameBookmark(Bookmark bookmark) {
        return databaseHelper.renameBookmark(bookmark) > 0;
    }

    /**
     * Deletes one entry from the open folder and returns the number of rows removed, or -1 when no
     * folder is open. On success it tells other pages and updates the folder count. The caller
     * removes the entry from `items` afterwards.
     */
    @Override
    public long onDeleteBookmarkItem(int dictItemId, int bookmarkItemId, boolean removeSelection) {
        if(activeBookmark == null) return -1;

        int rowsAffected = databaseHelper.deleteBookmarkItem(bookmarkItemId);
        if (rowsAffected > 0) {
            componentBox.deleteBookmarkItem(getFragmentId(), activeBookmark.id, dictItemId);

            // With `removeSelection` set, the entry also leaves the selection and the mode title
            // is updated. The batch delete passes false so it does not change the selection list
            // it is looping over.
            if (removeSelection && mActionMode != null && itemAdapter.getSelectedIds() != null && itemAdapter.getSelectedIds().size() > 0 && itemAdapter.getSelectedIds().contains(new DictItem(dictItemId))) {
                itemAdapter.getSelectedIds().remove(new DictItem(dictItemId));
                updateActionMode();
            }

            int index = bookmarks.indexOf(activeBookmark);

            if (index > -1) {
                // The count is one less than the current size because the entry is still in
                // `items`. For example, 3 entries give a count of 2, and 0 entries give 0 instead
                // of -1.
                bookmarks.get(index).itemsCount = items.size() - 1 < 0 ? 0 : items.size() - 1;
                bookmarkAdapter.notifyItemChanged(index);
            }
        }

        return rowsAffected;
    }

    /**
     * This page's id: it tags every change this page sends to the host, and the event handlers
     * here skip events carrying it.
     */
    @Override
    public int getFragmentId() {
        return 5;
    }

    /**
     * Refreshes the mode title after the selection changes outside a toggle, and ends the mode
     * once nothing is selected.
     */
    private void updateActionMode() {
        if(itemAdapter == null) return;

        boolean hasCheckedItems = itemAdapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode != null)
            mActionMode.setTitle(String.valueOf(itemAdapter.getSelectedCount()));
        else if (!hasCheckedItems && mActionMode != null)
            mActionMode.finish();
    }

    /**
     * Applies an entry removal made on another page. It lowers the count of the matching folder
     * and, if that folder is open, removes the row and refreshes the empty state.
     */
    @Override
    public void deleteBookmarkItem(int sourceId, int bookmarkId, int dictItemId) {
        if (getFragmentId() == sourceId) return;

        if(bookmarks != null && bookmarkAdapter != null) {
            int index = bookmarks.indexOf(new Bookmark((float) bookmarkId));
            if (index > -1) {
                bookmarks.get(index).itemsCount--;
                bookmarkAdapter.notifyItemChanged(index);
            }

            if(activeBookmark != null && items != null && itemAdapter != null && activeBookmark.id == bookmarkId) {
                int targetItemId = items.indexOf(new DictItem(dictItemId));
                if (targetItemId > -1) {
                    items.remove(targetItemId);
                    itemAdapter.notifyDataSetChanged();
                }

                updateResultLayout(items.size());
            }
        }
    }

    /**
     * Shows the empty-state layout only for a count of 0. `INVISIBLE` hides it without collapsing
     * it. Before the view exists the call does nothing.
     */
    public void updateResultLayout(int size) {
        if(resultLayout != null)
            resultLayout.setVisibility(size == 0 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Flags an open entry as having a note after another page adds one.
     */
    @Override
    public void noteAdded(int sourceId, NoteItem note) {
        if(getFragmentId() == sourceId
                || note == null || activeBookmark == null || items == null || itemAdapter == null || bookmarkAdapter == null) return;

        int targetItemId = items.indexOf(new DictItem(note.getItemId()));
        if(targetItemId > -1) {
            items.get(targetItemId).hasNote = true;
            itemAdapter.notifyItemChanged(targetItemId);
        }
    }

    /**
     * Clears the note flag of an open entry after another page deletes its note.
     */
    @Override
    public void noteDeleted(int sourceId, NoteItem note) {
        if(getFragmentId() == sourceId
                || note == null || activeBookmark == null || items == null || itemAdapter == null || bookmarkAdapter == null) return;

        int targetItemId = items.indexOf(new DictItem(note.getItemId()));
        if(targetItemId > -1) {
            items.get(targetItemId).hasNote = false;
            itemAdapter.notifyItemChanged(targetItemId);
        }
    }

    /**
     * Clears the note flag on every open entry that has one, rebinding only the rows that changed.
     */
    @Override
    public void clearNotes(int sourceId) {
        if(getFragmentId() == sourceId
                || activeBookmark == null || items == null || itemAdapter == null || bookmarkAdapter == null) return;

        for(int n = 0; n < items.size(); ++n)
            if(items.get(n).hasNote) {
                items.get(n).hasNote = false;
                itemAdapter.notifyItemChanged(n);
            }
    }

    /**
     * Passes -1 as the source, which never equals this page's id, so the clear is always applied.
     */
    @Override
    public void clearBookmarkItem() {
        clearBookmarkItems(-1);
    }

    @Override
    public void clearBookmark() {
        clearBookmarks(-1);
    }

    /**
     * Applies an entry that another page added to a folder. A known folder gets its count raised.
     * An unknown folder is added at the top of the list and the spinner with a count of 1. If the
     * folder is open, the entry goes to the top of the list whatever sort is in effect.
     */
    @Override
    public void addBookmarkItem(int sourceId, BookmarkItem bookmarkItem) {
        if(getFragmentId() == sourceId || bookmarks == null || bookmarkAdapter == null || spinnerItems == null || spinnerAdapter == null) return;

        int index = bookmarks.indexOf(bookmarkItem.bookmark);
        if(index > -1) {
            bookmarks.get(index).itemsCount++;
            bookmarkAdapter.notifyItemChanged(index);
        }
        else {
            bookmarkItem.bookmark.itemsCount = 1;
            bookmarks.add(0, bookmarkItem.bookmark);
            bookmarkAdapter.notifyDataSetChanged();
            spinnerItems.add(1, new SpinnerItem(bookmarkItem.bookmark.id, bookmarkItem.bookmark.title));
            spinnerAdapter.notifyDataSetChanged();
        }

        if(activeBookmark == null)
            updateResultLayout(bookmarks.size());

        if(activeBookmark != null && items != null && itemAdapter != null && bookmarkItem.bookmark.id == activeBookmark.id) {
            // The entry takes its bookmark-entry id so date sorting and deletion by that id work
            // on it.
            bookmarkItem.item.bookmarkItemId = bookmarkItem.id;
            // Saved just now: the row shows today's date, as the stored bi_created_date.
            bookmarkItem.item.bookmarkDate = (int) (System.currentTimeMillis() / 1000);
            items.add(0, bookmarkItem.item);
            itemAdapter.notifyDataSetChanged();

            updateResultLayout(items.size());
        }
    }

    /**
     * Opens the dialog for a new folder with no folder passed in. The folder then arrives through
     * `addBookmark`.
     */
    private void create() {
        if(getActivity() != null && !getActivity().isFinishing())
        try {
            SimpleBookmarkManager.show(getActivity(), 0, null);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Reloads every folder from the database. It empties the list at once, resets the sort check
     * to newest-first, and reads on a plain background thread. The menu must already be built,
     * because `sortByDateDescItem` is used without a null check.
     */
    private void renew() {
        if(bookmarks==null || bookmarkAdapter == null || bookmarkRecyclerView == null) return;

        bookmarks.clear();
        bookmarkAdapter.notifyDataSetChanged();
        bookmarkRecyclerView.scrollToPosition(0);
        sortByDateDescItem.setChecked(true);

        Runnable r = new Runnable() {
            @Override
            public void run() {
                if(databaseHelper == null || bookmarks == null || bookmarkAdapter == null || getActivity() == null || spinnerItems == null)
                    return;

                List<Bookmark> newBookmarks = new ArrayList<>();
                // A failed read leaves the empty list, so the page stays empty rather than
                // failing.
                try {  newBookmarks = databaseHelper.getBookmarks(); } catch (Exception e) {  }
                final List<Bookmark> loadedBookmarks = newBookmarks;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lists the adapters read change only here, on the UI thread.
                        bookmarks.addAll(loadedBookmarks);
                        // The spinner is rebuilt from the reloaded list so its entries match the
                        // folders again.
                        spinnerItems.clear();
                        spinnerItems.add(new SpinnerItem(-1, getString(R.string.nav_bookmark_title)));

                        for(Bookmark bookmark: bookmarks)
                            spinnerItems.add(new SpinnerItem(bookmark.id, bookmark.title));

                        bookmarkAdapter.notifyDataSetChanged();
                        spinnerAdapter.notifyDataSetChanged();
                    }
                });
            }
        };

        new Thread(null, r).start();
    }

    /**
     * Opens the folder dialog on the open folder. The change comes back through `updateBookmark`.
     */
    public void edit() {
        if(activeBookmark == null) return;

        if(getActivity() != null && !getActivity().isFinishing())
        try {
            SimpleBookmarkManager.show(getActivity(), 1, activeBookmark);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * After confirmation, deletes every selected entry from the open folder. It removes each entry
     * whose delete succeeded, then sets the folder count to what remains and ends selection mode.
     */
    private void removeBookmarkItems() {
        if(itemAdapter != null && itemAdapter.getSelectedIds() != null && itemAdapter.getSelectedIds().size() != 0 && activeBookmark != null) {
            Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The selection list is read directly in the loop, which is why
                    // `onDeleteBookmarkItem` is told not to change it.
                    for (int n = 0; n < itemAdapter.getSelectedIds().size(); ++n) {
                        DictItem item = itemAdapter.getSelectedIds().get(n);
                        if (onDeleteBookmarkItem(item.id, item.bookmarkItemId, false) > 0)
                            items.remove(item);
                    }

                    itemAdapter.notifyDataSetChanged();
                    updateResultLayout(items.size());

                    int index = bookmarks.indexOf(activeBookmark);
                    if(index > -1) {
                        bookmarks.get(index).itemsCount = items.size();
                        bookmarkAdapter.notifyItemChanged(index);
                    }

                    mActionMode.finish();
                    Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
                }
            });
        }
    }

    /**
     * After confirmation, removes every entry of the folder in the database and tells the other
     * pages. It empties the shown list and zeroes the folder count. Nothing in the view changes
     * when no rows were removed.
     */
    public void removeBookmarkItems(final int bookmarkId) {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int rowsAffected = databaseHelper.clearBookmarkItems(bookmarkId);
                if (rowsAffected > 0) {
                    componentBox.clearBookmarkItems(getFragmentId(), bookmarkId);
                    Helper.showSnackMessage(getView(), R.string.preference_text_bookmark_items_cleared, null);

                    // The count is read before clearing because the range-removed notice needs the
                    // old size.
                    int scrollToPosition = items != null ? items.size() : 0;
                    if(items != null)
                        items.clear();

                    itemAdapter.notifyItemRangeRemoved(0, scrollToPosition);
                    int index = bookmarks.indexOf(new Bookmark((float) bookmarkId));
                    if(index > -1) {
                        bookmarks.get(index).itemsCount = 0;
                        bookmarkAdapter.notifyItemChanged(index);
                    }

                    updateResultLayout(0);
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_BOOKMARK, AnalyticHelper.ACTION.CLEAR_ITEMS, getContext());
                }
            }
        });
    }

    /**
     * After confirmation, deletes the folder and then its entries. It removes the folder from the
     * spinner, returns to the list and removes the row. The other pages are told only when the
     * folder delete removed at least one row.
     */
    public void removeBookmark(final int bookmarkId) {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(databaseHelper.deleteBookmark(bookmarkId) > 0) {
                    databaseHelper.clearBookmarkItems(bookmarkId);
                    Helper.showSnackMessage(getView(), R.string.preference_text_bookmark_removed, null);

                    int spinnerItemIndex = spinnerItems.indexOf(new SpinnerItem(bookmarkId, ""));
                    if(spinnerItemIndex > -1) {
                        spinnerItems.remove(spinnerItemIndex);
                        spinnerAdapter.notifyDataSetChanged();
                    }

                    // Selecting entry 0 runs the spinner listener, which leaves the deleted folder
                    // if it was open.
                    toolbarSpinner.setSelection(0);

                    int index = bookmarks.indexOf(new Bookmark((float) bookmarkId));

                    if(index > -1) {
                        bookmarks.remove(index);
                        bookmarkAdapter.notifyItemRemoved(index);
                    }

                    componentBox.removeBookmark(getFragmentId(), bookmarkId);
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.BOOKMARK, AnalyticHelper.ACTION.REMOVE, getContext());
                }
            }
        });
    }

    /**
     * Adds every open entry not already selected to the selection. It does nothing for a missing
     * adapter or an empty folder.
     */
    private void selectAll() {
        if(items == null)
            return;

        if(itemAdapter == null)
            return;

        if(items.size() == 0)
            return;

        for(DictItem item: items) {
            if(!itemAdapter.getSelectedIds().contains(item))
                itemAdapter.getSelectedIds().add(item);

            // Runs on each pass of the loop. Only the first call creates the mode, and later calls
            // refresh the title count.
            startActionMode();
        }
    }

    /**
     * Starts selection mode if anything is selected and the mode is not yet running, then sets the
     * title to the selected count. It needs `itemAdapter` to be non-null.
     */
    private void startActionMode() {
        boolean hasCheckedItems = itemAdapter.getSelectedCount() > 0;

        if (hasCheckedItems) {
            if (mActionMode == null) {
                mActionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionModeCallback());
                itemAdapter.notifyDataSetChanged();
            }

            mActionMode.setTitle(String.valueOf(itemAdapter.getSelectedCount()));
        }
    }

    /**
     * Drives the selection toolbar. It hides actions for features or pages that are turned off,
     * sends each action to the matching method, and resets selection state when the mode ends.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);

            if(!Configuration.isTtsSupport(getActivity()))
                menu.findItem(R.id.action_mode_tts).setVisible(false);

            // page 3: favorites
            if(!Configuration.getPageVisibility(getContext(), 3))
                menu.findItem(R.id.action_mode_favorite).setVisible(false);

            // page 5: bookmarks
            if(!Configuration.getPageVisibility(getContext(), 5))
                menu.findItem(R.id.action_mode_bookmark).setVisible(false);

            if(!Configuration.isExportSupport(getActivity()))
                menu.findItem(R.id.action_mode_export).setVisible(false);

            // Tells the host that selection mode is on so it can resize the description view.
            componentBox.setEnableActionMode(true);
            componentBox.descriptionViewUpdateSize();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needed no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId() == R.id.action_mode_bookmark)
                addItemsToBookmark();
            else if(item.getItemId() == R.id.action_mode_favorite)
                addFavoriteItems();
            else if(item.getItemId() == R.id.action_mode_tts)
                listenSelectedItems();
            else if(item.getItemId() == R.id.action_mode_delete)
                removeBookmarkItems();
            else if(item.getItemId() == R.id.action_mode_export)
                exportSelectedItems();

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs however the mode ends, including `finish()` calls from this page. It clears the
            // selection so rows redraw unselected.
            componentBox.setEnableActionMode(false);
            componentBox.descriptionViewUpdateSize();

            if(itemAdapter != null)
                itemAdapter.removeSelection();

            if (mActionMode != null)
                mActionMode = null;

        }
    }

    /**
     * One toolbar spinner entry, a folder id plus its shown title. Id -1 is the leading "all
     * bookmarks" entry.
     */
    private class SpinnerItem {
        public int id;
        public String title;

        SpinnerItem(int id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Equality looks at the id alone, so a probe with any title finds the entry. `hashCode`
         * returns the same id to stay consistent.
         */
        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj)
                return true;

            if (obj == null || getClass() != obj.getClass())
                return false;

            SpinnerItem spinnerItem = (SpinnerItem) obj;
            return id == spinnerItem.id;
        }

        @Override
        public int hashCode() {
            return id;
        }
    }
}
