/*
 * Shows the user's favorite items in a paged, scrollable list, with multi-select actions, sorting,
 * clearing and dialogs for text-to-speech, export, bookmarks, training and quiz. A background task
 * in onCreate loads enough of the list to reach the saved scroll position and then builds the
 * adapter. Scrolling near the end starts loadPage on a new thread, and onLoaded merges each page
 * on the UI thread. The list, offset, sort mode, load generation and hasMore flag are shared by
 * these steps, and reload or resort bump the generation so late pages are dropped. Events from
 * other screens patch the list in place by matching items by id.
 */
package app.backup;

import app.alarm.ui.BookmarkDialog;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.R;
import app.model.AppEvents;
import app.model.BaseFragment;
import app.model.BaseItem;
import app.model.FavoriteAdapter;
import app.model.NoteItem;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BackupStore;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.helper.training.SetManagerDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.Analytics;
import app.analytics.Analytics.Action;
import app.analytics.Analytics.Screen;
import app.log.Logger;

import java.util.ArrayList;
import java.util.List;

import app.task.LoadTask;

/**
 * Acts as the adapter's item listener, so row clicks, selection changes and deletions from the
 * list come back here.
 */
public class FavoriteFragment extends BaseFragment implements FavoriteAdapter.ItemListener {
    private BackupStore repository;
    private RecyclerView recyclerView;
    private FavoriteAdapter adapter;
    /**
     * sortMode is 0 to 3 as set from the sort menu, and offset is the start index of the last page
     * requested, advanced in steps of 100.
     */
    private int sortMode, offset;
    /**
     * favorites backs the adapter, and pageItems holds only the most recent page fetched by
     * loadPage until onLoaded merges it.
     */
    private List<BaseItem> favorites, pageItems;
    private LoadTask loadTask;
    /**
     * True while another page may be requested, set false when a load starts and true again only
     * when that load returned rows.
     */
    private boolean hasMore;
    /**
     * Volatile because loadPage reads it on a worker thread while reload and refreshSorted
     * increment it on the UI thread.
     */
    private volatile int loadGeneration;
    private Runnable loadRunnable, onLoaded;
    private ActionMode actionMode;
    private MenuItem deleteItem, allItem, trainingItem;
    private ImageView iconView;
    private LinearLayout emptyView;

    /**
     * Builds and tears down the contextual toolbar that appears while list rows are selected.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_selection, menu);
            // The favorite action is always hidden, so the later feature check only hides it
            // again.
            menu.findItem(R.id.action_favorite).setVisible(false);

            if (!AppSettings.isTtsSupported(getActivity()))
                menu.findItem(R.id.action_tts).setVisible(false);

            if (!AppSettings.isPageSupported(getContext(), 3))
                menu.findItem(R.id.action_favorite).setVisible(false);

            if (!AppSettings.isPageSupported(getContext(), 5))
                menu.findItem(R.id.action_bookmark).setVisible(false);

            if (!AppSettings.isExportSupported(getActivity()))
                menu.findItem(R.id.action_export).setVisible(false);

            // Tells the host activity selection is active so it can redraw its own toolbar to
            // match.
            host.setSelectionMode(true);
            host.refreshToolbar();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the menu built in onCreateActionMode is never changed
            // afterwards.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.action_delete)
                removeSelected();
            else if (id == R.id.action_tts)
                ttsSelected();
            else if (id == R.id.action_export)
                exportFavorites();
            else if (id == R.id.action_bookmark)
                addToBookmarks();
            // Every click is reported as handled, including ids not matched above.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The host can already be gone when the mode is destroyed during teardown, so it is
            // only updated when present.
            if (host != null) {
                host.setSelectionMode(false);
                host.refreshToolbar();
            }
            // Clearing here covers every way the mode ends, whether by the back button,
            // finishActionMode or an empty selection.
            adapter.clearSelection();
            if (actionMode != null)
                actionMode = null;
        }
    }

    /**
     * Passes the keys of the selected rows to the text-to-speech dialog, in the order the
     * selection stores them.
     */
    private void ttsSelected() {
        if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
            final int size = adapter.getSelectedItems().size();
            final int[] selected = new int[size];

            for (int i = 0; i < size; ++i) {
                selected[i] = adapter.getSelectedItems().keyAt(i);
            }

            if (size > 0) {
                final DialogFragment dialogFragment = TtsDialogFragment
                        .newInstance(selected);

                // Showing a dialog while the activity is finishing can throw, so that case is
                // skipped and any other failure is recorded.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        dialogFragment.show(getFragmentManager(), "tts_dialog");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                Analytics.logEvent(Screen.page_favorite, Action.TTS_PLAYER, getContext());
            }
        }
    }

    /**
     * Same pattern as ttsSelected, but opens the export dialog for the selected keys.
     */
    private void exportFavorites() {
        if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
            final int size = adapter.getSelectedItems().size();
            final int[] selected = new int[size];

            for (int i = 0; i < size; ++i) {
                selected[i] = adapter.getSelectedItems().keyAt(i);
            }

            final DialogFragment dialogFragment = ExportDialogFragment.newInstance(selected);
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialogFragment.show(getFragmentManager(), "export_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            Analytics.logEvent(Screen.page_favorite, Action.EXPORT_DLG, getContext());
        }
    }

    /**
     * Asks for confirmation, then deletes each selected favorite from storage and from the list.
     */
    private void removeSelected() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                /*----
                Delete selected items
                ----*/
                if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0) {
                    // deleteFavorite is called with isAction false so it does not remove keys from
                    // the selection while this loop is indexing through it with keyAt.
                    for (int aSelected = 0; aSelected < adapter.getSelectedItems().size(); aSelected++) {
                        int key = adapter.getSelectedItems().keyAt(aSelected);
                        long result = deleteFavorite(key, false);
                        // Only rows that storage reports as removed are dropped from the list, so
                        // a failed delete leaves its row visible.
                        if (result > 0L)
                            favorites.remove(new BaseItem(key));
                    }

                    adapter.notifyDataSetChanged();
                    updateCount(favorites.size());
                }
                // Ends selection mode even when nothing was selected, and the snackbar appears in
                // both cases.
                finishActionMode();

                Helper.showSnackbar(getView(), R.string.deleted, null);
            }
        };

        Helper.showConfirmDialog(R.string.confirm_message, 0, getContext(), false, false, clickListener);
    }

    /**
     * Asks for confirmation, then deletes every favorite in storage and empties the list, pending
     * page and saved scroll position.
     */
    private void clearAll() {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                /*----
                    Delete all
                    ----*/
                long result = repository.deleteAllFavorites();
                // A result of -1 or lower is taken as failure, leaving the list and selection as
                // they were.
                if (result > -1L) {
                    // The size is taken before clearing so the adapter is told exactly how many
                    // rows disappeared.
                    int size = favorites != null ? favorites.size() : 0;
                    if (favorites != null)
                        favorites.clear();
                    if (pageItems != null)
                        pageItems.clear();
                    if (adapter != null)
                        adapter.notifyItemRangeRemoved(0, size);
                    updateCount(0);
                    AppSettings.clearFavoritePosition(getContext());
                    finishActionMode();
                    // Announces this tab to the host again so it can refresh anything shown for
                    // it.
                    host.postEvent(new AppEvents.TabOpened(tabId()));

                    Helper.showSnackbar(getView(), R.string.deleted, null);
                }
            }
        };

        Helper.showConfirmDialog(R.string.confirm_message, 0, getContext(), true, false, clickListener);
    }

    /**
     * Clears the field after finish so later calls do nothing instead of finishing the same mode
     * twice.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    @Override
    public String title() {
        return getString(R.string.favorites);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When init is skipped the list, adapter and loaders stay null, and onCreateView then
        // shows the empty state.
        if (shouldSkipInit())
            return;

        setHasToolbar(true);
        setHasOptionsMenu(true);

        sortMode = 0;
        offset = 0;
        // Allows the first scroll near the end to request the page after the initial load.
        hasMore = true;
        repository = BackupStore.getInstance(getActivity(), null);
        loadRunnable = this::loadPage;
        // Runs on the UI thread after loadPage: it drops rows already in the list, appends the
        // rest and then allows the next page to load.
        onLoaded = new Runnable() {

            @Override
            public void run() {
                if (pageItems != null && pageItems.size() > 0) {
                    // Walks backwards so removing an entry does not shift the indices still to be
                    // checked.
                    for (int i = pageItems.size() - 1; i >= 0; i--) {
                        if (favorites.contains(pageItems.get(i)))
                            pageItems.remove(i);
                    }

                    if (pageItems.size() > 0) {
                        favorites.addAll(pageItems);

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    // Only a non-empty page re-enables paging, so an empty or failed page leaves
                    // hasMore false and scrolling stops requesting more.
                    hasMore = true;
                }
            }
        };

        (loadTask = new LoadTask() {
            int savedPosition;
            int pageOffset;

            // Works out how many rows to load so the saved scroll position is inside the first
            // fetch, rounded up to whole pages of 100.
            @Override
            protected String doInBackground(String... params) {
                // Load whole pages of 100 up to the saved scroll position
                int[] gridPosition = AppSettings.getFavoritePosition(getContext());
                int limit = -1;

                if (gridPosition != null) {
                    savedPosition = gridPosition[0];
                    // For a saved position of 250, (250 + 1) / 100 gives 2.51, which rounds up to
                    // page 3, giving limit 300 and pageOffset 200.
                    double dotIndexDouble = (savedPosition + 1) / 100.0F;
                    int pageNum = (int) Math.ceil(dotIndexDouble);

                    // pageNum is below 1 only when the saved position is -1 or less, and then a
                    // single page of 100 is loaded.
                    if (pageNum < 1)
                        limit = 100;
                    else
                        limit = pageNum * 100;
                    pageOffset = limit - 100;
                } else {
                    savedPosition = -1;
                    pageOffset = 0;
                }

                try {
                    // Reads from the current offset, which is still 0 at this point, and passes -1
                    // as the limit when no position was saved.
                    favorites = repository.getFavorites(offset, limit, sortMode);
                } catch (Exception e) {
                    // Any query failure becomes an empty list, so onPostExecute still builds an
                    // adapter and shows the empty state.
                    favorites = new ArrayList<>();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                // Runs on the UI thread once the query is done, closing the repository's database
                // before the adapter is built.
                if (repository != null)
                    if (repository.database != null)
                        repository.database.close();

                // A detached fragment skips building the adapter, so no list is shown until the
                // fragment is created again.
                if (favorites != null && getActivity() != null) {
                    adapter = new FavoriteAdapter(getContext(), FavoriteFragment.this, favorites);
                    // The view may not exist yet, in which case onCreateView attaches the adapter
                    // when it runs.
                    if (recyclerView != null)
                        recyclerView.setAdapter(adapter);
                    updateCount(favorites.size());

                    // offset moves to the start of the last page loaded, so the next
                    // scroll-triggered page follows it, and a saved position of 0 keeps the top.
                    if (savedPosition > 0) {
                        offset = pageOffset;

                        if (recyclerView != null)
                            recyclerView.scrollToPosition(savedPosition);
                    }
                }
            }
        }).execute("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug("onCreateView");

        // Looks up the empty state, its icon and the list, and sets up linear scrolling with the
        // paging listener.
        View rootView = inflater.inflate(R.layout.fragment_favorite, container, false);
        emptyView = rootView.findViewById(R.id.empty_view);
        iconView = rootView.findViewById(R.id.empty_icon);
        recyclerView = rootView.findViewById(R.id.recycler_view);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager scrollManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(scrollManager);

        // Reattaches the adapter when the initial load finished before the view was created.
        if (adapter != null)
            recyclerView.setAdapter(adapter);

        if (AppSettings.isTestEnvironment()) {
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }

        final LinearLayoutManager scrollManager2 = (LinearLayoutManager) recyclerView
                .getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // getItemCount is the adapter's total row count, not only the rows on screen.
                int visibleItemCount = scrollManager2.getItemCount();
                int lastVisible = scrollManager2.findLastVisibleItemPosition();

                // Load the next page when near the end of the list
                if (hasMore && visibleItemCount - lastVisible < 100) {
                    offset += 100;
                    new Thread(null, loadRunnable).start();
                    // Set on the UI thread right after the worker starts, and onLoaded also runs
                    // on the UI thread, so it cannot flip this back first.
                    hasMore = false;
                }
            }
        });

        // Tints the empty-state icon with the app's primary color.
        iconView.setColorFilter(AppSettings.getPrimaryColor(getActivity()));

        int size = favorites != null ? favorites.size() : 0;
        updateCount(size);

        return rootView;
    }

    /**
     * Runs on a worker thread and fetches the page at the current offset with a limit of 0, then
     * hands it to onLoaded on the UI thread.
     */
    private void loadPage() {
        // Captures the generation before the query so a reload or resort during the fetch can be
        // detected when the result arrives.
        final int generation = loadGeneration;
        List<BaseItem> items = new ArrayList<>();
        try {
            // If the query throws, the page stays the empty list made above, so onLoaded adds
            // nothing and leaves hasMore false.
            items = repository.getFavorites(offset, 0, sortMode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final List<BaseItem> loaded = items;
        // When the fragment is detached the page is discarded and hasMore stays false.
        if (getActivity() != null && onLoaded != null)
            getActivity().runOnUiThread(() -> {
                // A page started before reload or refreshSorted is dropped so stale rows are not
                // merged into the new list.
                if (generation != loadGeneration)
                    return;
                pageItems = loaded;
                onLoaded.run();
            });
    }

    /**
     * Saves the first visible row and the current offset before opening, so the next onCreate can
     * load back to this place.
     */
    @Override
    public void openItem(int position) {
        /*--------------------------
        Save scroll position
        --------------------------*/
        final int position2 = ((LinearLayoutManager) recyclerView.getLayoutManager())
                .findFirstVisibleItemPosition();
        AppSettings.setFavoritePosition(getContext(), new int[]{
                position2,
                offset
        });

        /*---------------------
         Open selected item
        ---------------------*/
        if (position < favorites.size() && position > -1) {
            BaseItem file = favorites.get(position);

            if (file != null) {
                host.openEntry(file.id, tabId());
            }
        }
    }

    /**
     * Removes one favorite from storage and, if that worked, notifies the host and logs the
     * deletion; it returns the storage result.
     */
    @Override
    public long deleteFavorite(int sourceId, boolean isAction) {
        long result = repository.removeFavorite(sourceId, false);
        if (result > 0L) {
            // When called for a single row during selection, the key is also removed from the
            // selection so the title count stays right.
            if (isAction) {
                /*- Update selected array, if it's selected - */
                if (actionMode != null && adapter.getSelectedItems() != null && adapter.getSelectedItems().size() > 0 && (adapter.getSelectedItems()).get(sourceId)) {
                    adapter.getSelectedItems().delete(sourceId);
                    // An empty selection here ends selection mode through updateActionTitle.
                    updateActionTitle();
                }
            }

            host.postEvent(new AppEvents.ItemDeleted(tabId(), sourceId));
            Analytics.logEvent(Screen.FAVORITE, Action.DELETE, getContext());
            Analytics.logEvent(Screen.page_favorite, Action.FAV_DELETE,
                    getContext());
        }
        return result;
    }

    /**
     * Toggles a row's selection and keeps the action mode in step, starting it on the first
     * selected row and ending it when none remain.
     */
    @Override
    public void onSelectionChanged(FavoriteAdapter.SelectionEvent selectionEvent) {
        if (selectionEvent.item == null)
            return;

        adapter.toggleSelection(selectionEvent);

        boolean hasSelected = adapter.getSelectedCount() > 0;
        if (hasSelected && actionMode == null) {
            // The host activity must be an AppCompatActivity, since the cast is made without a
            // check.
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            // Rebinds every row once selection mode begins so each one can redraw for that mode.
            adapter.notifyDataSetChanged();
        } else if (!hasSelected) {
            if (actionMode != null)
                actionMode.finish();
        }

        /*----------------------------------
        Update title on actionbar
        ---------------------------------*/
        if (actionMode != null)
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
    }

    /**
     * Only passes selection changes on while selection mode is active, so this cannot start it.
     */
    @Override
    public void onSelectionRefresh(FavoriteAdapter.SelectionEvent selectionEvent) {
        if (actionMode != null)
            onSelectionChanged(selectionEvent);
    }

    /**
     * Shows the selected count as the action title, or ends the mode when the selection is empty.
     */
    private void updateActionTitle() {
        boolean hasSelected = adapter.getSelectedCount() > 0;
        if (hasSelected && actionMode != null)
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        else if (!hasSelected && actionMode != null) {
            actionMode.finish();
        }
    }

    @Override
    public void updateCount(int eventType) {
        if (emptyView != null)
            emptyView.setVisibility(eventType == 0 ? View.VISIBLE
                    : View.INVISIBLE);

        if (deleteItem != null)
            deleteItem.setEnabled(eventType != 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_favorite, menu);
        // Keeps the default-sort item to check it on reload and the clear-all item to enable or
        // disable it in updateCount.
        allItem = menu.findItem(R.id.menu_sort_default);
        deleteItem = menu.findItem(R.id.menu_clear_all);
        trainingItem = menu.findItem(R.id.menu_training);
        // Training and quiz appear only when the pages numbered 10 and 12 are enabled in settings.
        trainingItem.setVisible(AppSettings.isPageVisible(getContext(), 10));
        menu.findItem(R.id.menu_quiz).setVisible(AppSettings.isPageVisible(getContext(), 12));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item in the sort group other than modes 1 to 3 selects mode 0 and reloads the list
        // in that order.
        if (item.getGroupId() == R.id.menu_sort_group) {
            item.setChecked(true);
            if (item.getItemId() == R.id.menu_sort_mode_1) {
                sortMode = 1;
            } else if (item.getItemId() == R.id.menu_sort_mode_3) {
                sortMode = 3;
            } else if (item.getItemId() == R.id.menu_sort_mode_2) {
                sortMode = 2;
            } else
                sortMode = 0;

            refreshSorted();
        } else if (item.getItemId() == R.id.menu_clear_all) {
            clearAll();
        } else if (item.getItemId() == R.id.menu_reload) {
            reload();
        } else if (item.getItemId() == R.id.menu_training) {
            showTrainingDialog();
        } else if (item.getItemId() == R.id.menu_quiz) {
            showQuizDialog();
        } else if (item.getItemId() == R.id.menu_tts) {
            showTtsDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the text-to-speech dialog for the ids returned by getFavoriteIds with arguments -1 and
     * 2, and does nothing when there are none.
     */
    private void showTtsDialog() {
        final List<Integer> favIds = repository.getFavoriteIds(-1, 2);
        final int size = favIds.size();
        final int[] ids = new int[size];

        for (int i = 0; i < favIds.size(); ++i) {
            int key = favIds.get(i);
            ids[i] = key;
        }

        if (size > 0) {
            final DialogFragment dialogFragment = TtsDialogFragment
                    .newInstance(ids);

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialogFragment.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            Analytics.logEvent(Screen.page_favorite, Analytics.Action.TTS_PLAYER, getContext());
        }
    }

    /**
     * Opens the set manager for favorites with the arguments 1 and 2, and logs the event even if
     * showing the dialog threw.
     */
    private void showQuizDialog() {
        /*-- Show set dialog --*/
        try {
            SetManagerDialog setFragment = SetManagerDialog.newInstance(1, 2, new Set.FavoriteSet());
            setFragment.show(getFragmentManager(), "set_manager");
        } catch (Exception err) {
        }

        Analytics.logEvent(Screen.page_favorite, Action.QUIZ, getContext());
    }

    /**
     * Same as showQuizDialog but with the second argument 1.
     */
    private void showTrainingDialog() {
        /*-- Show set dialog --*/
        try {
            SetManagerDialog setFragment = SetManagerDialog.newInstance(1, 1, new Set.FavoriteSet());
            setFragment.show(getFragmentManager(), "set_manager");
        } catch (Exception err) {
        }

        Analytics.logEvent(Screen.page_favorite, Action.TRAINING, getContext());
    }

    /**
     * Returns to default sort and empties the list, then loads the first page again from offset 0
     * and forgets the saved scroll position.
     */
    private void reload() {
        // Bumping the generation makes any page already in flight drop its result.
        loadGeneration++;
        if (favorites != null)
            favorites.clear();
        if (pageItems != null)
            pageItems.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        // Requires the options menu to have been created, since allItem is used without a null
        // check.
        allItem.setChecked(true);
        recyclerView.scrollToPosition(0);
        offset = 0;
        sortMode = 0;
        AppSettings.clearFavoritePosition(getContext());
        new Thread(null, loadRunnable).start();
    }

    /**
     * Keeps the sort mode just chosen but otherwise resets like reload, loading the first page in
     * the new order.
     */
    private void refreshSorted() {
        loadGeneration++;
        if (favorites != null)
            favorites.clear();
        if (pageItems != null)
            pageItems.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        AppSettings.clearFavoritePosition(getContext());
        offset = 0;
        recyclerView.scrollToPosition(0);
        new Thread(null, loadRunnable).start();
    }

    public static void newInstance() {
    }

    /**
     * Opens the bookmark dialog for the selected keys in reverse of their stored order, and clears
     * the selection once it reports completion.
     */
    private void addToBookmarks() {
        if (adapter.getSelectedItems() != null && adapter.getSelectedItems().size() != 0) {
            final int size = adapter.getSelectedItems().size();
            final int[] selected = new int[size];

            for (int i = 0; i < size; ++i) {
                // For three selected keys, selected[0] is keyAt(2) and selected[2] is keyAt(0).
                selected[i] = adapter.getSelectedItems().keyAt(size - 1 - i);
            }

            final BookmarkDialog dialogFragment = BookmarkDialog
                    .newInstance(selected, BookmarkDialog.Mode.ADD_ITEMS);
            dialogFragment.setOnCompleteListener(new BookmarkDialog.OnCompleteListener() {

                @Override
                public void onComplete() {
                    if (adapter != null)
                        adapter.clearSelection();
                    // The selection is cleared before the action mode is finished.
                    finishActionMode();

                    Helper.showSnackbar(getView(), R.string.added, null);
                }
            });

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialogFragment.show(getFragmentManager(), "bookmark_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any open selection mode so its toolbar does not outlive the fragment.
        finishActionMode();
    }

    /**
     * Inserts a newly favorited item at the top, ignoring it when the list is not loaded or
     * already holds it.
     */
    @Override
    public void addFavorite(BaseItem dicItem) {
        Logger.debug("addFavorite: 1: : " + dicItem.id + " : " + dicItem.title);

        if (favorites == null || adapter == null)
            return;

        Logger.debug("addFavorite: 2: : " + dicItem.id + " : " + dicItem.title);

        if (favorites.contains(dicItem))
            return;
        else
            dicItem.addedAt = (int) (System.currentTimeMillis() / 1000);

        favorites.add(0, dicItem);
        adapter.notifyDataSetChanged();
        updateCount(favorites.size());
    }

    /**
     * Removes the row matching the key, and a key that is not in the list changes nothing.
     */
    @Override
    public void removeByKey(int key) {
        if (favorites == null || adapter == null)
            return;

        int index = favorites.indexOf(new BaseItem(key));
        if (index > -1) {
            favorites.remove(index);
            adapter.notifyItemRemoved(index);
            updateCount(favorites.size());
        }
    }

    /**
     * Same as removeByKey, except the search item is built by setting its id field.
     */
    @Override
    public void removeById(int sourceId) {
        if (favorites == null || adapter == null)
            return;

        BaseItem item = new BaseItem();
        item.id = sourceId;
        int index = favorites.indexOf(item);
        if (index > -1) {
            favorites.remove(index);
            adapter.notifyItemRemoved(index);
            updateCount(favorites.size());
        }
    }

    /**
     * Marks the row whose id matches the note's source id as pinned and redraws only that row.
     */
    @Override
    public void markPinned(NoteItem event) {
        if (event == null || favorites == null || adapter == null)
            return;

        int index = favorites.indexOf(new BaseItem(event.getSourceId()));
        if (index > -1) {
            BaseItem dicItem = favorites.get(index);
            dicItem.pinned = true;
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void unmarkPinned(NoteItem event) {
        if (event == null || favorites == null || adapter == null)
            return;

        int index = favorites.indexOf(new BaseItem(event.getSourceId()));
        if (index > -1) {
            BaseItem dicItem = favorites.get(index);
            dicItem.pinned = false;
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * Has the same effect as markFlagged, setting the flag on the matching row.
     */
    @Override
    public void flagItem(BaseItem dicItem) {
        if (dicItem == null || favorites == null || adapter == null)
            return;

        int index = favorites.indexOf(dicItem);
        if (index > -1) {
            favorites.get(index).flagged = true;
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void markFlagged(BaseItem dicItem) {
        if (dicItem == null || favorites == null || adapter == null)
            return;

        int index = favorites.indexOf(dicItem);
        if (index > -1) {
            favorites.get(index).flagged = true;
            adapter.notifyItemChanged(index);
        }
    }

    @Override
    public void unmarkFlagged(BaseItem dicItem) {
        if (dicItem == null || favorites == null || adapter == null)
            return;

        int index = favorites.indexOf(dicItem);
        if (index > -1) {
            favorites.get(index).flagged = false;
            adapter.notifyItemChanged(index);
        }
    }

    /**
     * The size is taken before clearing so the removed range covers every row that was shown.
     */
    @Override
    public void clearFavorites() {
        if (favorites == null || adapter == null)
            return;

        int size = favorites.size();
        favorites.clear();
        adapter.notifyItemRangeRemoved(0, size);
        updateCount(favorites.size());
    }

    /**
     * Unpins every pinned row, redrawing only the rows that changed.
     */
    @Override
    public void clearPins() {
        if (favorites == null || adapter == null)
            return;

        for (int i = 0; i < favorites.size(); i++) {
            BaseItem dicItem = favorites.get(i);
            if (dicItem.pinned) {
                dicItem.pinned = false;
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Refreshes the adapter's own state and then redraws every row.
     */
    @Override
    public void reloadAdapter() {
        if (adapter == null)
            return;

        adapter.refresh();
        adapter.notifyDataSetChanged();
    }

    /**
     * This id tags the events this fragment posts to the host and is passed when opening an entry.
     */
    @Override
    public int tabId() {
        return 3;
    }
}
