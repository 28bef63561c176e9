/*
 * Shows the user's favorite dictionary items in a paged RecyclerView backed by DatabaseHelper.
 * onCreate builds the loaders. A GetItemsAsysn task does the first load, reading whole 100-row
 * pages up to a saved scroll position. A Runnable, started on new threads by scrolling, renew or a
 * sort change, fetches later batches and hands them to the UI thread through pendingItems and
 * returnRes. loadGeneration is bumped on every reload so batches from older loads are dropped.
 * Selecting rows opens a support ActionMode whose actions bookmark, delete, export or speak the
 * selected ids. Changes made on other pages arrive through the FragmentConnection callbacks, which
 * ignore events tagged with this page's own id, 3.
 */
package com.bravolor.mainmodel.pages;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FavoriteAdapter;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

public class PageFavorite extends FragmentConnection implements FavoriteAdapter.Listener {
    /**
     * Single shared instance: newInstance creates it only when null and finish resets it, so the
     * same fragment object, with its list and adapter, is reused between those calls.
     */
    private static Fragment fragment;
    private ActionMode mActionMode;
    /**
     * Gate for scroll-triggered loads. The scroll listener sets it false when it starts a batch
     * and returnRes sets it back to true. An empty batch returns before that reset, so scrolling
     * stops asking for more once the database returns nothing.
     */
    boolean canLoadMore;
    /**
     * Row offset passed to getFavorities for the next batch. The scroll listener adds 100 before
     * each batch, reloads reset it to 0, and a restored position sets it to the start of the last
     * page loaded.
     */
    int offset;
    /**
     * Read on worker threads and on the UI thread, so it is volatile. Each batch records it when
     * it starts and is applied only if it still matches.
     */
    volatile int loadGeneration;
    private Runnable loadMoreListItems;

    FavoriteAdapter adapter;
    DatabaseHelper databaseHelper;
    List<DictItem> favoriteItems;
    /**
     * Last batch handed from a worker to returnRes. returnRes removes duplicates from it before
     * appending it to favoriteItems.
     */
    List<DictItem> pendingItems;
    RecyclerView recyclerView;
    MenuItem sortByDateDescItem;
    /**
     * Sort code passed to getFavorities, with the values listed in onOptionsItemSelected.
     */
    int sortOrder;
    MenuItem clearItemsMenuItem;
    MenuItem trainingMenuItem;
    ComponentBox componentBox;
    GetItemsAsysn loadTask;
    LinearLayout resultLayout;
    private Runnable returnRes;
    ImageView resultImageView;

    /**
     * Keys are copied in reverse of their keyAt order. For example, keys 5, 9 and 12 at indexes 0
     * to 2 become [12, 9, 5]. Export and text-to-speech keep the forward order.
     */
    private void addItemsToBookmark() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) return;
        int tempSize = adapter.getSelectedIds().size();
        int[] key = new int[tempSize];
        for (int i = 0; i < tempSize; i++) {
            key[i] = adapter.getSelectedIds().keyAt(tempSize - 1 - i);
        }
        // On acceptance the dialog listener clears the selection, ends the action mode and shows
        // the success snackbar. Cancelling leaves the selection as it is.
        final BookmarkManager bookmarkManagerDialog = BookmarkManager.newInstance(key, BookmarkManager.ACTION_TYPE.ADD_ITEMS);
        bookmarkManagerDialog.setListener(new BookmarkManager.Listener() {
            @Override
            public void onAcceptedEvent() {
                if (adapter != null) adapter.removeSelection();
                finishActionMode();
                Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
            }
        });
        // The dialog is shown only while the activity is alive. Any exception thrown by show is
        // logged to Crashlytics instead of crashing the page.
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                bookmarkManagerDialog.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Clear all Dict Items which their favorite property is true!
     */
    private void clearFavorites() {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A result above -1 counts as success. On any other result the list, the saved
                // position and the action mode are all left untouched.
                long updates = databaseHelper.clearFavorities();
                if (updates > -1) {
                    // The size is taken before clearing so that notifyItemRangeRemoved covers
                    // every row that was shown.
                    int size = favoriteItems != null ? favoriteItems.size() : 0;
                    if (favoriteItems != null) favoriteItems.clear();
                    if (pendingItems != null) pendingItems.clear();
                    if (adapter != null) adapter.notifyItemRangeRemoved(0, size);
                    updateResultLayout(0);
                    Configuration.clearFavoriteListPosition(getContext());
                    finishActionMode();
                    // Other pages are told using this page's own id, so this fragment's public
                    // clearFavorites(int) callback skips the event it caused itself.
                    componentBox.clearFavorites(getFragmentId());
                    Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
                }
            }
        });
    }

    /**
     * Ids go to the export dialog in forward keyAt order. The analytics event is logged even when
     * the dialog is not shown because the activity is finishing.
     */
    private void exportItems() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) return;
        int tempSize = adapter.getSelectedIds().size();
        int[] key = new int[tempSize];
        for (int i = 0; i < tempSize; i++) {
            key[i] = adapter.getSelectedIds().keyAt(i);
        }
        final DialogFragment dialog = DialogExport.newInstance(key);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_favorite, AnalyticHelper.ACTION.EXPORT_DLG, getContext());
    }

    /**
     * After this call, the next newInstance builds a fresh fragment.
     */
    public static void finish() {
        fragment = null;
    }

    /**
     * The field is nulled here, and onDestroyActionMode also nulls it. A later selection therefore
     * always starts a new mode.
     */
    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Play all items that their favorite column value is true
     */
    private void listenItems() {
        int size;
        // Fetches ids straight from the database rather than from favoriteItems, so rows not yet
        // paged in are included. When no ids come back, nothing is shown and nothing is logged.
        List<Integer> inULIndexes = databaseHelper.getFavoriteItemsId(-1, 2);
        size = inULIndexes.size();
        int[] ids = new int[size];
        for (int k = 0; k < inULIndexes.size(); k++) {
            ids[k] = inULIndexes.get(k);
        }
        if (size > 0) {
            DialogFragment dialog = DialogTextToSpeech.newInstance(ids);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_favorite, AnalyticHelper.ACTION.TTS_PLAYER, getContext());
        }
    }

    public static Fragment newInstance() {
        if (fragment == null) {
            fragment = new PageFavorite();
        }
        return fragment;
    }

    /**
     * Any exception from showing the manager dialog is swallowed without logging. The analytics
     * event is still recorded. openTraining follows the same pattern with a different second
     * argument.
     */
    private void openQuiz() {
        Set.FavoriteSet set = new Set.FavoriteSet();
        try {
            Manager.newInstance(1, 2, set).show(getFragmentManager(), "set_manager");
        } catch (Exception e) {
        }
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_favorite, AnalyticHelper.ACTION.QUIZ, getContext());
    }

    private void openTraining() {
        Set.FavoriteSet set = new Set.FavoriteSet();
        try {
            Manager.newInstance(1, 1, set).show(getFragmentManager(), "set_manager");
        } catch (Exception e) {
        }
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_favorite, AnalyticHelper.ACTION.TRAINING, getContext());
    }

    /**
     * Removal happens only after confirmation. Deletions use canManageActionMode false so
     * onDeleteFavorite does not delete entries from the selection map while this loop walks it by
     * index; deleting would shift keyAt positions and skip ids.
     */
    private void removeSelections() {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {
                    int id;
                    for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
                        id = adapter.getSelectedIds().keyAt(i);
                        // A row is removed from the list only when the database reports
                        // FAV_DELETE. The row removed is the element equal to a DictItem built
                        // from that id.
                        if (onDeleteFavorite(id, false) == DatabaseHelper.FAV_DELETE)
                            favoriteItems.remove(new DictItem(id));
                    }
                    adapter.notifyDataSetChanged();
                    updateResultLayout(favoriteItems.size());
                }
                finishActionMode();
                // The success snackbar is shown even when nothing was selected.
                Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
            }
        });
    }

    /**
     * Reloads from scratch in date-descending order. It resets sortOrder to 0 and checks that menu
     * item, so it needs onCreateOptionsMenu to have run first.
     */
    private void renew() {
        if (favoriteItems != null) favoriteItems.clear();
        if (pendingItems != null) pendingItems.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        sortByDateDescItem.setChecked(true);
        recyclerView.scrollToPosition(0);
        offset = 0;
        sortOrder = 0;
        // The generation is bumped before the new thread starts, so any batch still in flight from
        // an earlier load is discarded on arrival.
        loadGeneration++;
        Configuration.clearFavoriteListPosition(getContext());
        Thread thread = new Thread(null, loadMoreListItems);
        thread.start();
    }

    /**
     * Sends the selected ids to the text-to-speech dialog in forward keyAt order, skipping
     * everything when the selection is empty or missing.
     */
    private void showTextToSpeechDialog() {
        if (adapter.getSelectedIds() == null || adapter.getSelectedIds().size() == 0) return;
        int tempSize = adapter.getSelectedIds().size();
        int[] key = new int[tempSize];
        for (int i = 0; i < tempSize; i++) {
            key[i] = adapter.getSelectedIds().keyAt(i);
        }
        if (tempSize > 0) {
            DialogFragment dialog = DialogTextToSpeech.newInstance(key);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_favorite, AnalyticHelper.ACTION.TTS_PLAYER, getContext());
        }
    }

    /**
     * Keeps the mode title equal to the selection count. Finishing the mode when the count reaches
     * zero runs onDestroyActionMode, which clears the selection and nulls mActionMode.
     */
    private void updateActionMode() {
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode != null)
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        else if (!hasCheckedItems && mActionMode != null)
            mActionMode.finish();
    }

    /**
     * Same reload as renew, except that it keeps the sortOrder the caller has just set.
     */
    private void updateList() {
        if (favoriteItems != null) favoriteItems.clear();
        if (pendingItems != null) pendingItems.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        Configuration.clearFavoriteListPosition(getContext());
        offset = 0;
        loadGeneration++;
        recyclerView.scrollToPosition(0);
        Thread thread = new Thread(null, loadMoreListItems);
        thread.start();
    }

    /**
     * Menu handling for the selection mode. Each action reads the adapter's current selection.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_mode_bookmark) {
                addItemsToBookmark();
            } else if (id == R.id.action_mode_delete) {
                removeSelections();
            } else if (id == R.id.action_mode_export) {
                exportItems();
            } else if (id == R.id.action_mode_tts) {
                showTextToSpeechDialog();
            }
            // Returning true for every item marks the click as handled, including ids this
            // callback does not recognise.
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);
            menu.findItem(R.id.action_mode_favorite).setVisible(false);
            if (!Configuration.isTtsSupport(getActivity()))
                menu.findItem(R.id.action_mode_tts).setVisible(false);

            // page ids: 3 = favorites, 5 = bookmarks
            if (!Configuration.getPageAvailability(getContext(), 3))
                menu.findItem(R.id.action_mode_favorite).setVisible(false);
            // Bookmarking is offered only while page 5 is visible. Export and text-to-speech each
            // depend on their own Configuration check.
            if (!Configuration.getPageVisibility(getContext(), 5))
                menu.findItem(R.id.action_mode_bookmark).setVisible(false);
            if (!Configuration.isExportSupport(getActivity()))
                menu.findItem(R.id.action_mode_export).setVisible(false);

            // The host is told that a selection mode is active so it can resize its description
            // view. onDestroyActionMode reverses both calls.
            componentBox.setEnableActionMode(true);
            componentBox.descriptionViewUpdateSize();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (componentBox != null) {
                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }
            // Clearing the selection here covers every way the mode ends, whether the user closes
            // it or finish is called.
            adapter.removeSelection();
            if (mActionMode != null) mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False tells the framework the menu was not changed on prepare.
            return false;
        }
    }

    @Override
    public void addFavorite(int fragmentId, DictItem item) {
        if (getFragmentId() != fragmentId) {
            if (favoriteItems != null && adapter != null && !favoriteItems.contains(item)) {
                // Stores the current time in seconds, for example 1,700,000,000,123 ms becomes
                // 1,700,000,000. The row is inserted at the top whatever the current sort order
                // is.
                item.favoriteDate = (int) (System.currentTimeMillis() / 1000);
                favoriteItems.add(0, item);
                adapter.notifyDataSetChanged();
                updateResultLayout(favoriteItems.size());
            }
        }
    }

    @Override
    public void clearFavorite() {
        // Passing -1, which never equals this page's id, makes the local list clear
        // unconditionally.
        clearFavorites(-1);
    }

    @Override
    public void clearFavorites(int fragmentId) {
        if (fragmentId != getFragmentId()) {
            if (favoriteItems != null && adapter != null) {
                int size = favoriteItems.size();
                favoriteItems.clear();
                adapter.notifyItemRangeRemoved(0, size);
                updateResultLayout(favoriteItems.size());
            }
        }
    }

    @Override
    public void clearNotes(int fragmentId) {
        // Resets hasNote on every row that had one and notifies only the rows that actually
        // changed.
        if (fragmentId != getFragmentId()) {
            if (favoriteItems != null && adapter != null) {
                DictItem dictItem;
                for (int i = 0; i < favoriteItems.size(); i++) {
                    dictItem = favoriteItems.get(i);
                    if (dictItem.hasNote) {
                        dictItem.hasNote = false;
                        adapter.notifyItemChanged(i);
                    }
                }
            }
        }
    }

    @Override
    public void customizeToolbar() {
        if (componentBox != null && componentBox.getSupportActionBar() != null) {
            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
            componentBox.setTitle(R.string.nav_favorite_title);
        }
    }

    @Override
    public void deleteFavorite(int fragmentId, int itemId) {
        // Rows are looked up by a DictItem carrying only the id, so indexOf depends on DictItem
        // equality by id. Missing ids are ignored.
        if (getFragmentId() != fragmentId) {
            if (favoriteItems != null && adapter != null) {
                DictItem item = new DictItem(itemId);
                int index = favoriteItems.indexOf(item);
                if (index > -1) {
                    favoriteItems.remove(index);
                    adapter.notifyItemRemoved(index);
                    updateResultLayout(favoriteItems.size());
                }
            }
        }
    }

    @Override
    public int getFragmentId() {
        return 3;
    }

    @Override
    public void itemDeleted(int fragmentId, int itemId) {
        if (getFragmentId() != fragmentId) {
            if (favoriteItems != null && adapter != null) {
                DictItem item = new DictItem();
                item.id = itemId;
                int index = favoriteItems.indexOf(item);
                if (index > -1) {
                    favoriteItems.remove(index);
                    adapter.notifyItemRemoved(index);
                    updateResultLayout(favoriteItems.size());
                }
            }
        }
    }

    @Override
    public void itemDescriptionEdited(int fragmentId, DictItem item) {
        if (getFragmentId() != fragmentId && item != null) {
            if (favoriteItems != null && adapter != null) {
                int index = favoriteItems.indexOf(item);
                if (index > -1) {
                    DictItem dictItem = favoriteItems.get(index);
                    dictItem.isEdited = true;
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void itemDescriptionRestored(int fragmentId, DictItem item) {
        if (getFragmentId() != fragmentId && item != null) {
            if (favoriteItems != null && adapter != null) {
                int index = favoriteItems.indexOf(item);
                if (index > -1) {
                    DictItem dictItem = favoriteItems.get(index);
                    dictItem.isEdited = false;
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void itemDescriptionUpdated(int fragmentId, DictItem item) {
        if (getFragmentId() != fragmentId && item != null) {
            if (favoriteItems != null && adapter != null) {
                int index = favoriteItems.indexOf(item);
                if (index > -1) {
                    DictItem dictItem = favoriteItems.get(index);
                    dictItem.isEdited = true;
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void noteAdded(int fragmentId, NoteItem item) {
        if (getFragmentId() != fragmentId && item != null) {
            if (favoriteItems != null && adapter != null) {
                DictItem dictItem = new DictItem(item.getItemId());
                int index = favoriteItems.indexOf(dictItem);
                if (index > -1) {
                    dictItem = favoriteItems.get(index);
                    dictItem.hasNote = true;
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void noteDeleted(int fragmentId, NoteItem item) {
        if (getFragmentId() != fragmentId && item != null) {
            if (favoriteItems != null && adapter != null) {
                DictItem dictItem = new DictItem(item.getItemId());
                int index = favoriteItems.indexOf(dictItem);
                if (index > -1) {
                    dictItem = favoriteItems.get(index);
                    dictItem.hasNote = false;
                    adapter.notifyItemChanged(index);
                }
            }
        }
    }

    @Override
    public void onCheckBoxClicked(FavoriteAdapter.DictItemHolder itemHolder) {
        if (mActionMode != null) {
            onListItemSelect(itemHolder);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because newInstance reuses one fragment, this guard makes the loaders and the initial
        // database load run once per instance, not once per onCreate.
        if (isFragmentCreated()) return;

        setFragmentCreated(true);
        setHasOptionsMenu(true);
        sortOrder = 0;
        offset = 0;
        canLoadMore = true;
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        loadMoreListItems = new Runnable() {
            public void run() {
                // Records the generation the batch belongs to before the query starts, so a reload
                // during the query can be detected.
                final int generation = loadGeneration;
                // Starts empty so that a failed query yields an empty batch rather than
                // the previous one.
                List<DictItem> loaded = new ArrayList<DictItem>();
                try {
                    // Reads offset and sortOrder as they are when the worker thread runs. The
                    // scroll listener has already advanced offset before starting the thread.
                    loaded = databaseHelper.getFavorities(offset, 0, sortOrder);
                } catch (Exception e) {
                }
                final List<DictItem> result = loaded;
                // The query runs on a worker thread, so the list and adapter are changed only
                // through runOnUiThread. Nothing is applied once the fragment is detached, and a
                // batch from a load started before the last reload is dropped.
                if (getActivity() != null && returnRes != null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // For example, a batch started at generation 2 is dropped if renew has
                            // since raised the counter to 3.
                            if (generation != loadGeneration) return;
                            pendingItems = result;
                            returnRes.run();
                        }
                    });
            }
        };
        // Runs only on the UI thread. It appends pendingItems to favoriteItems after dropping rows
        // already present, so overlapping batches or a restored page never produce duplicate rows.
        returnRes = new Runnable() {
            @Override
            public void run() {
                if (pendingItems == null || pendingItems.size() <= 0) {
                    return;
                }

                // Iterating backwards lets remove(i) shift only elements that have already been
                // checked.
                for (int i = pendingItems.size() - 1; i >= 0; i--) {
                    if (favoriteItems.contains(pendingItems.get(i)))
                        pendingItems.remove(i);
                }
                if (pendingItems.size() > 0) {
                    favoriteItems.addAll(pendingItems);
                    adapter.notifyDataSetChanged();
                }
                canLoadMore = true;
            }
        };
        // First load. It replaces favoriteItems on its background thread, then builds the adapter
        // on the UI thread. Until it finishes, adapter is null, and every callback that checks for
        // null does nothing.
        loadTask = new GetItemsAsysn() {
            int savedPosition;
            int savedOffset;

            @Override
            protected String doInBackground(String... params) {
                int endPosition = -1;
                // load whole pages of 100 items up to the saved position
                int[] savedIndexAndOffset = Configuration.getFavoriteListPosition(getContext());
                if (savedIndexAndOffset != null) {
                    savedPosition = savedIndexAndOffset[0];
                    // Rounds up to whole 100-row pages that include the saved index. For example,
                    // index 250 gives ceil(2.51) = 3 pages, an end of 300 and an offset of 200.
                    // Index 99 gives 1 page, an end of 100 and an offset of 0. A negative index
                    // gives 0 pages and falls back to 100.
                    int pageCount = (int) Math.ceil((savedPosition + 1) / 100.0F);
                    if (pageCount < 1)
                        endPosition = 100;
                    else
                        endPosition = pageCount * 100;
                    savedOffset = endPosition - 100;
                } else {
                    savedOffset = 0;
                    // With no saved position, -1 is passed as the end position and no scroll is
                    // restored.
                    savedPosition = -1;
                }
                try {
                    favoriteItems = databaseHelper.getFavorities(offset, endPosition, sortOrder);
                } catch (Exception e) {
                    // A failed query still leaves a list, so an adapter and the empty-state view
                    // are set up.
                    favoriteItems = new ArrayList<DictItem>();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Any database error is reported only after the load attempt, through the helper's
                // listener when one is set.
                if (databaseHelper != null && databaseHelper.databaseErrorListener != null)
                    databaseHelper.databaseErrorListener.onShowErrorMessage();

                if (favoriteItems != null && getActivity() != null) {
                    // The new adapter is attached only if the view already exists. Otherwise
                    // onCreateView attaches it later.
                    adapter = new FavoriteAdapter(getContext(), PageFavorite.this, favoriteItems);
                    if (recyclerView != null)
                        recyclerView.setAdapter(adapter);
                    updateResultLayout(favoriteItems.size());
                    // Restoring sets offset to the start of the last loaded page. The next scroll
                    // batch then adds 100 and starts right after the rows loaded here, for example
                    // 200 + 100 = 300.
                    if (savedPosition > 0) {
                        offset = savedOffset;
                        if (recyclerView != null)
                            recyclerView.scrollToPosition(savedPosition);
                    }

                }
            }
        };
        // The argument is not read by doInBackground.
        loadTask.execute("");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.favorite_options_menu, menu);
        // Menu items are cached so renew can re-check date-descending order and updateResultLayout
        // can toggle clearing.
        sortByDateDescItem = menu.findItem(R.id.menu_favorite_sort_by_date_desc);
        clearItemsMenuItem = menu.findItem(R.id.menu_favorite_clear_items);
        trainingMenuItem = menu.findItem(R.id.menu_favorite_training);
        // Training and quiz are shown only when pages 10 and 12 are visible.
        trainingMenuItem.setVisible(Configuration.getPageVisibility(getContext(), 10));
        MenuItem quizMenuItem = menu.findItem(R.id.menu_favorite_quiz);
        quizMenuItem.setVisible(Configuration.getPageVisibility(getContext(), 12));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_favorite_2, container, false);
        resultLayout = view.findViewById(R.id.result_layout);
        resultImageView = view.findViewById(R.id.result_image_view);
        // The host activity must implement ComponentBox; otherwise this cast throws.
        componentBox = (ComponentBox) getActivity();
        recyclerView = view.findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The fragment and its adapter outlive the view, so a recreated view gets the existing
        // adapter back.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        if (Configuration.isRunningTest()) {
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // Prefetches when fewer than 100 rows lie below the last visible one. For example,
                // 300 rows with row 210 visible gives 90, which triggers a load. Clearing
                // canLoadMore stops more threads from starting until returnRes accepts a non-empty
                // batch.
                if (canLoadMore && (totalItemCount - lastVisibleItem) < 100) {
                    offset += 100;
                    Thread thread = new Thread(null, loadMoreListItems);
                    thread.start();
                    canLoadMore = false;
                }
            }
        });

        resultImageView.setColorFilter(Configuration.getPrimaryColor(getActivity()));
        int tempSize = 0;
        if (favoriteItems != null) {
            tempSize = favoriteItems.size();
        }
        // Shows the empty-state view from the current list size, which is 0 before the first load
        // completes.
        updateResultLayout(tempSize);
        return view;
    }

    @Override
    public long onDeleteFavorite(int itemId, boolean canManageActionMode) {
        long result = databaseHelper.updateFavorite(itemId, false);
        if (result == DatabaseHelper.FAV_DELETE) {
            // Only when allowed does it drop the id from the selection and refresh the mode.
            // removeSelections turns this off because it is iterating that same selection.
            if (canManageActionMode && mActionMode != null && adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0) {
                if (adapter.getSelectedIds().get(itemId)) {
                    adapter.getSelectedIds().delete(itemId);
                    updateActionMode();
                }
            }
            // Other pages are notified with this page's id, so this page's own deleteFavorite
            // callback ignores the event.
            componentBox.deleteFavorite(getFragmentId(), itemId);
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.FAVORITE, AnalyticHelper.ACTION.DELETE, getContext());
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.page_favorite, AnalyticHelper.ACTION.FAV_DELETE, getContext());

        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any open selection mode so it does not outlive the fragment.
        finishActionMode();
    }

    @Override
    public void onDictItemClick(int position) {
        int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // Saves the first visible index together with offset before opening the description. The
        // next first load reads the index from this pair to rebuild the pages and scroll back.
        Configuration.saveFavoriteListPosition(getContext(), new int[]{firstVisibleItemPosition, offset});
        // Positions outside the list are ignored after the position is saved.
        if (position < favoriteItems.size() && position > -1) {
            DictItem itemPage = favoriteItems.get(position);

            if (itemPage != null) {
                componentBox.showDescription(itemPage.id, getFragmentId());
            }
        }
    }

    @Override
    public void onListItemSelect(FavoriteAdapter.DictItemHolder itemHolder) {
        // Rows without an item cannot be selected.
        if (itemHolder.item == null) return;
        adapter.toggleSelectionItem(itemHolder);
        boolean hasCheckedItems = adapter.getSelectedCount() > 0;

        if (hasCheckedItems && mActionMode == null) {
            // The first selected row opens the mode and rebinds every row.
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            adapter.notifyDataSetChanged();
        } else if (!hasCheckedItems && mActionMode != null) {
            mActionMode.finish();
        }
        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort orders: 0 = date descending, 1 = date ascending, 2 = name descending, 3 = name
        // ascending. Any other item in the group, including date descending, maps to 0. Every sort
        // choice reloads the list from the start.
        if (item.getGroupId() == R.id.favorite_sort_group) {
            item.setChecked(true);
            // sort orders: 0 = date desc, 1 = date asc, 2 = name desc, 3 = name asc
            if (item.getItemId() == R.id.menu_favorite_sort_by_date_asc)
                sortOrder = 1;
            else if (item.getItemId() == R.id.menu_favorite_sort_by_name_asc)
                sortOrder = 3;
            else if (item.getItemId() == R.id.menu_favorite_sort_by_name_desc)
                sortOrder = 2;
            else
                sortOrder = 0;
            updateList();
        } else if (item.getItemId() == R.id.menu_favorite_clear_items) {
            clearFavorites();
        } else if (item.getItemId() == R.id.menu_favorite_renew) {
            renew();
        } else if (item.getItemId() == R.id.menu_favorite_training) {
            openTraining();
        } else if (item.getItemId() == R.id.menu_favorite_quiz) {
            openQuiz();
        } else if (item.getItemId() == R.id.menu_favorite_tts) {
            listenItems();
        }
        // The superclass result is returned for every item, including those handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateResultLayout(int size) {
        // INVISIBLE rather than GONE keeps the empty-state view's space in the layout. Both the
        // view and the menu item may still be null, so each is checked.
        if (resultLayout != null)
            resultLayout.setVisibility(size == 0 ? View.VISIBLE : View.INVISIBLE);
        if (clearItemsMenuItem != null)
            clearItemsMenuItem.setEnabled(size != 0);
    }

    @Override
    public void updateViews() {
        // Before the first load finishes there is nothing to restyle. After it, every row is
        // rebound with the adapter's updated style.
        if (adapter == null) return;
        adapter.updateStyle();
        adapter.notifyDataSetChanged();
    }
}
