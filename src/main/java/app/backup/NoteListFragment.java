/*
 * Shows a paged list of notes read from a BackupStore in a RecyclerView, with a contextual action
 * mode for picking several notes at once. onCreate loads the first page in a LoadTask, whose
 * onPostExecute builds the adapter over the shared notes list. Scrolling near the end moves offset
 * on by 100 and runs loadRunnable on a new thread, which posts the page to the main thread, where
 * mergeRunnable appends only entries not already shown. hasMore allows one scroll load at a time,
 * and loadGeneration lets a reload drop pages from loads started before it. onCountChanged keeps
 * the empty view and the top-menu items in step with the list size.
 */
package app.backup;

import app.alarm.ui.BookmarkDialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.BackupStore;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.model.AppEvents;
import app.model.BaseFragment;
import app.model.BaseItem;
import app.model.NoteItem;
import app.model.NoteListAdapter;

import app.analytics.Analytics;

import java.util.ArrayList;
import java.util.List;

import app.task.LoadTask;

import app.res.LayoutIds;
import app.res.MenuRes;
import app.res.StringIds;
import app.res.ViewIds;

public class NoteListFragment extends BaseFragment implements NoteListAdapter.NoteListener {
    /**
     * Created only in the LoadTask's onPostExecute, so it stays null until the first page arrives
     * and most list methods return early before then.
     */
    NoteListAdapter adapter;

    BackupStore noteStore;

    /**
     * The adapter is built on this same list object, so every in-place change here is followed by
     * an adapter notify call.
     */
    List<NoteItem> notes;
    /**
     * Last page posted back by loadRunnable and waiting to be merged; reload, reloadAll,
     * clearNotes and confirmClearAll empty it so a stale page is not merged after a reset.
     */
    List<NoteItem> pendingNotes;
    /**
     * Start position passed to getNotes; each scroll load adds 100, and reload and reloadAll set
     * it back to 0.
     */
    int offset;
    /**
     * Set to 0–3 by the sort menu and passed to getNotes; reloadAll resets it to 0, reload keeps
     * it.
     */
    int sortOrder;

    LinearLayout emptyView;
    ImageView iconView;
    RecyclerView recyclerView;
    MenuItem showAllItem;
    MenuItem clearItem;
    MenuItem exportItem;
    MenuItem ttsItem;

    private ActionMode actionMode;
    /**
     * Set false when a scroll load starts and set true again only by mergeRunnable when the page
     * it receives is not empty, so an empty page stops further scroll loads.
     */
    boolean hasMore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When isStateRestored reports true, this skips rebuilding the store, the runnables and
        // the first load.
        if (isStateRestored()) {
            return;
        }

        setRetainState(true);
        //set action bar
        setHasOptionsMenu(true);

        offset = 0;
        sortOrder = 0;
        hasMore = true;

        // The store is created once here and used by every load, delete and count call in this
        // class.
        noteStore = BackupStore.create(getActivity(), null);

        // Runs on a worker thread per load and reads offset and sortOrder at run time, so the
        // caller sets them before starting the thread.
        loadRunnable = new Runnable() {
            @Override
            public void run() {
                // Captured before the read so the result can be matched later; for example, if
                // generation 2 is captured and reload then raises loadGeneration to 3, the posted
                // block sees 2 != 3 and drops the page.
                final int generation = loadGeneration;
                final List<NoteItem> loaded = noteStore.getNotes(offset, sortOrder);
                // Hands the page to the main looper so notes and the adapter are only changed on
                // the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation == loadGeneration) {
                            pendingNotes = loaded;
                            mergeRunnable.run();
                        }
                    }
                });
            }
        };

        mergeRunnable = new Runnable() {
            @Override
            public void run() {
                // A page that arrives before the first load has built notes and the adapter is
                // left in pendingNotes and not merged.
                if (pendingNotes != null && pendingNotes.size() > 0 && notes != null && adapter != null) {
                    //avoid duplicate adding
                    for (int i = pendingNotes.size() - 1; i >= 0; i--) {
                        if (notes.contains(pendingNotes.get(i))) {
                            pendingNotes.remove(i);
                        }
                    }

                    if (pendingNotes.size() > 0) {
                        notes.addAll(pendingNotes);
                        adapter.notifyDataSetChanged();
                    }
                    onCountChanged(notes.size());
                    // Set back to true even when every entry was a duplicate, so scrolling can ask
                    // for the next page.
                    hasMore = true;
                }
            }
        };

        // Loads the first page; doInBackground fills notes and onPostExecute, on the main thread,
        // wraps it in an adapter.
        LoadTask task = new LoadTask() {
            @Override
            protected String doInBackground(String... strings) {
                // Replaces the notes field from the background thread; the adapter is only created
                // afterwards, in onPostExecute.
                notes = noteStore.getNotes(offset, sortOrder);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // Runs after every first load, whether or not notes came back, when the store has
                // an adCallback set.
                if (noteStore != null && noteStore.adCallback != null) {
                    noteStore.adCallback.onFallback();
                }

                if (notes != null && getActivity() != null) {
                    adapter = new NoteListAdapter(getContext(), NoteListFragment.this, notes);

                    // The view may not exist yet; onCreateView attaches the adapter if it already
                    // exists, so the list shows in either order.
                    if (recyclerView != null) {
                        recyclerView.setAdapter(adapter);
                    }

                    onCountChanged(notes.size());
                }
            }
        };

        // The argument is not read by doInBackground.
        task.execute(new String[]{""});
    }

    private Runnable loadRunnable;
    private Runnable mergeRunnable;
    /**
     * Volatile because it is read on the worker thread in loadRunnable and incremented on the main
     * thread in reload and reloadAll.
     */
    private volatile int loadGeneration;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //top menu
        inflater.inflate(MenuRes.note_list, menu);
        // Kept so onCountChanged can enable or disable these items and reloadAll can check
        // showAllItem.
        showAllItem = menu.findItem(ViewIds.show_all);
        clearItem = menu.findItem(ViewIds.clear_all);
        exportItem = menu.findItem(ViewIds.export_all);
        ttsItem = menu.findItem(ViewIds.speak_all);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.note_list, container, false);

        emptyView = view.findViewById(ViewIds.empty_view);
        iconView = view.findViewById(ViewIds.empty_icon);

        recyclerView = view.findViewById(ViewIds.recycler_view);
        // use a linear layout manager
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Covers a view rebuilt after the adapter already exists, such as when the fragment is
        // retained.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        if (AppSettings.isTestEnvironment()) {
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }

        // Same object as layoutManager, read back from the RecyclerView for use in the listener.
        final LinearLayoutManager finalLayoutManager = (LinearLayoutManager) recyclerView
                .getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Despite its name this is the total item count, and the next value is the last
                // visible position; with 150 items and position 60 visible, 150 - 60 = 90 < 100,
                // so a load starts.
                int visibleItemCount = finalLayoutManager.getItemCount();
                int totalVisibleItems = finalLayoutManager.findLastVisibleItemPosition();

                if (hasMore && (visibleItemCount - totalVisibleItems) < 100) {
                    // load the next page
                    offset += 100;
                    new Thread(null, loadRunnable).start();

                    hasMore = false; //set to false to avoid call it before result of first call is shown
                }
            }
        });

        iconView.setColorFilter(AppSettings.getPrimaryColor(getActivity()));

        // notes may still be null here if the first load has not finished, so the count is taken
        // as 0.
        onCountChanged(notes != null ? notes.size() : 0);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any open selection so the action mode does not outlive the fragment.
        finishActionMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sort items share one group; ids that match no listed order fall back to 0, then the list
        // reloads from the top with the new order.
        if (item.getGroupId() == ViewIds.sort_group) {
            item.setChecked(true);

            if (item.getItemId() == ViewIds.sort_order_1) {
                sortOrder = 1;
            } else if (item.getItemId() == ViewIds.sort_order_3) {
                sortOrder = 3;
            } else if (item.getItemId() == ViewIds.sort_order_2) {
                sortOrder = 2;
            } else {
                sortOrder = 0;
            }

            reload();
        } else if (item.getItemId() == ViewIds.clear_all) {
            confirmClearAll();
        } else if (item.getItemId() == ViewIds.reload_all) {
            reloadAll();
        } else if (item.getItemId() == ViewIds.export_all) {
            exportAll();
        } else if (item.getItemId() == ViewIds.speak_all) {
            speakAll();
        }

        // Returns the base class result for every item, handled here or not.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the list and pending page, goes back to offset 0 and the top, keeps sortOrder, and
     * starts a fresh load; it needs the view to exist for scrollToPosition.
     */
    private void reload() {
        if (notes != null) {
            notes.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (pendingNotes != null) {
            pendingNotes.clear();
        }

        offset = 0;
        recyclerView.scrollToPosition(0);
        // Raised before the thread starts so the new load captures the new value and pages from
        // loads already running are dropped.
        loadGeneration++;
        new Thread(null, loadRunnable).start();
    }

    /**
     * Same as reload but also resets sortOrder to 0 and checks showAllItem, so it needs the
     * options menu to have been created.
     */
    private void reloadAll() {
        if (notes != null) {
            notes.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (pendingNotes != null) {
            pendingNotes.clear();
        }

        showAllItem.setChecked(true);
        recyclerView.scrollToPosition(0);
        offset = 0;
        sortOrder = 0;
        loadGeneration++;
        new Thread(null, loadRunnable).start();
    }

    @Override
    public boolean deleteNote(NoteItem note, boolean processSelection) {
        boolean deleted = noteStore.deleteById(note.getNoteId());

        if (deleted) {
            if (processSelection && actionMode != null && adapter.getSelected().size() > 0) {
                // Built only as a lookup key for indexOf in the adapter's selection list.
                NoteListAdapter.SelectedNote sn = new NoteListAdapter.SelectedNote(note.getNoteId(), null);
                int p = adapter.getSelected().indexOf(sn);

                if (p > -1) {
                    adapter.getSelected().remove(p);
                    // Also finishes the action mode when this removal leaves nothing selected.
                    updateActionModeTitle();
                }
            }

            dispatcher.dispatch(new AppEvents.DeleteAction(getListType(), note));
            Analytics.logEvent(Analytics.Screen.PAGE_NOTE, Analytics.Action.DELETE, getContext());
        }

        return deleted;
    }

    @Override
    public void addNote(NoteItem note) {
        // Inserts the note at the top and refreshes the count; ignored until the first load has
        // built notes and the adapter.
        if (note == null || notes == null || adapter == null) {
            return;
        }

        notes.add(0, note);
        adapter.notifyDataSetChanged();
        onCountChanged(notes.size());
    }

    @Override
    public void onItemClick(int position) {
        // Positions outside the list are ignored.
        if (position >= notes.size() || position < 0) {
            return;
        }

        NoteItem note = notes.get(position);

        if (note != null) {
            // Opens the note by its detail id, passing this list's type.
            dispatcher.openItem(note.detail.id, getListType());
        }
    }

    @Override
    public int getListType() {
        // The list type passed with every dispatched event and with openItem.
        return 8;
    }

    @Override
    public void clearNotes() {
        if (notes != null && adapter != null) {
            if (pendingNotes != null) {
                pendingNotes.clear();
            }

            notes.clear();
            adapter.notifyDataSetChanged();
            onCountChanged(notes.size());
        }
    }

    @Override
    public void removeNoteById(int id) {
        if (notes != null && adapter != null) {
            NoteItem removed = null;

            for (NoteItem p : notes) {
                if (p.detail.id == id) {
                    removed = p;
                    break;
                }
            }

            if (removed != null) {
                notes.remove(removed);
                adapter.notifyDataSetChanged();
                onCountChanged(notes.size());
            }
        }
    }

    @Override
    public void removeNote(NoteItem item) {
        if (item == null || notes == null || adapter == null) {
            return;
        }

        int index = notes.indexOf(item);

        if (index > -1) {
            notes.remove(index);
            adapter.notifyDataSetChanged();
            onCountChanged(notes.size());
        }
    }

    @Override
    public void highlightPage(BaseItem page) {
        if (page == null || notes == null || adapter == null) {
            return;
        }

        for (int i = 0; i < notes.size(); i++) {
            BaseItem p = notes.get(i).detail;

            if (p.id == page.id) {
                p.highlighted = true;
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void highlightPageById(BaseItem page) {
        if (page == null || notes == null || adapter == null) {
            return;
        }

        for (int i = 0; i < notes.size(); i++) {
            BaseItem p = notes.get(i).detail;

            if (p.id == page.id) {
                p.highlighted = true;
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void unhighlightPage(BaseItem page) {
        if (page == null || notes == null || adapter == null) {
            return;
        }

        for (int i = 0; i < notes.size(); i++) {
            BaseItem p = notes.get(i).detail;

            if (p.id == page.id) {
                p.highlighted = false;
                adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void moveNoteToTop(NoteItem note) {
        if (note == null || notes == null || adapter == null) {
            return;
        }

        if (notes.contains(note)) {
            notes.remove(note);
            notes.add(0, note);
            adapter.notifyDataSetChanged();
        }
    }

    /* for notes listener */
    @Override
    public void onItemClick(NoteListAdapter.SelectedNote review) {
        // A tap only changes the selection while the action mode is open; otherwise it does
        // nothing here.
        if (actionMode != null) {
            toggleSelection(review);
        }
    }

    @Override
    public void toggleSelection(NoteListAdapter.SelectedNote review) {
        // The first selected item starts the action mode and an empty selection finishes it; the
        // title shows the selected count.
        adapter.toggleSelection(review);

        boolean hasChecked = adapter.getSelectedCount() > 0;

        if (hasChecked && actionMode == null) {
            // there are some selected items, start the actionMode
            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new NoteListFragment.ActionModeCallback());
            adapter.notifyDataSetChanged();
        } else if (!hasChecked) {
            // there no selected items, finish the actionMode
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        // set action mode title on item selection
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
    }

    @Override
    public void onCountChanged(int count) {
        if (emptyView != null) {
            // INVISIBLE keeps the empty view's space; the null checks cover calls made before the
            // view or the menu exist.
            emptyView.setVisibility(count == 0 ? View.VISIBLE : View.INVISIBLE);
        }

        if (clearItem != null) {
            clearItem.setEnabled(count != 0);
        }

        if (exportItem != null) {
            exportItem.setEnabled(count != 0);
        }

        if (ttsItem != null) {
            ttsItem.setEnabled(count != 0);
        }
    }

    @Override
    public void clearSelection() {
        if (adapter == null) {
            return;
        }

        adapter.refreshTheme();
        adapter.notifyDataSetChanged();
    }

    public static void doNothing() {
        // do nothing in this method
    }

    @Override
    public String getTitle() {
        return getString(StringIds.note_list_title);
    }

    /**
     * Drives the contextual menu for selected notes and keeps the dispatcher's selection mode in
     * step with it.
     */
    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // inflate contextual menu
            mode.getMenuInflater().inflate(MenuRes.selection_mode, menu);
            // Each action is hidden when the matching setting reports it is not available.
            if (!AppSettings.isTtsSupported(getActivity())) {
                menu.findItem(ViewIds.action_speak).setVisible(false);
            }

            if (!AppSettings.isPageVisible(getContext(), 3)) {
                menu.findItem(ViewIds.action_restore).setVisible(false);
            }

            if (!AppSettings.isPageVisible(getContext(), 5)) {
                menu.findItem(ViewIds.action_bookmark).setVisible(false);
            }

            if (!AppSettings.isExportSupported(getActivity())) {
                menu.findItem(ViewIds.action_export).setVisible(false);
            }

            // Tells the dispatcher a selection is active so the rest of the UI can update.
            dispatcher.setSelectionMode(true);
            dispatcher.updateUi();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();

            if (itemId == ViewIds.action_bookmark) {
                addSelectedToBookmark();
            } else if (itemId == ViewIds.action_delete) {
                deleteSelected();
            } else if (itemId == ViewIds.action_export) {
                exportSelected();
            } else if (itemId == ViewIds.action_speak) {
                speakSelected();
            } else if (itemId == ViewIds.action_restore) {
                restoreSelected();
            }

            // Returns true for every action id, matched or not.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Checked for null because this can run late in the fragment's teardown.
            if (dispatcher != null) {
                dispatcher.setSelectionMode(false);
                dispatcher.updateUi();
            }

            // Clearing the selection and nulling actionMode here lets the next selection start a
            // new action mode.
            adapter.clearSelection();

            if (actionMode != null) {
                actionMode = null;
            }
        }
    }

    /**
     * For each selected note whose copy type equals BackupStore.copyTypeDefault, sets state 1 and
     * dispatches MarkAction, walking the selection from last to first, then ends the action mode.
     */
    private void restoreSelected() {
        if (adapter.getSelected() != null && adapter.getSelected().size() > 0) {
            int count = adapter.getSelected().size();

            for (int i = 0; i < count; i++) {
                int index = count - 1 - i;
                BaseItem page = adapter.getSelected().get(index).note.detail;

                if (page != null && noteStore.getCopyType(page.id, true) == BackupStore.copyTypeDefault) {
                    page.state = 1;
                    dispatcher.dispatch(new AppEvents.MarkAction(getListType(), page));
                }
            }

            // Called while the action mode is open, which is when this action can be chosen.
            actionMode.finish();
            adapter.notifyDataSetChanged();
            Helper.showSnackbar(getView(), StringIds.action_done, null);
        }
    }

    /**
     * Collects the selected ids in reverse selection order; selection [a, b, c] gives ids [c, b,
     * a].
     */
    private void addSelectedToBookmark() {
        if (adapter.getSelected() != null && adapter.getSelected().size() != 0) {
            int count = adapter.getSelected().size();
            int[] ids = new int[count];

            for (int i = 0; i < count; i++) {
                int index = count - 1 - i;
                ids[i] = adapter.getSelected().get(index).note.detail.id;
            }

            final BookmarkDialog d = BookmarkDialog.newInstance(ids, BookmarkDialog.Mode.ADD_ITEMS);

            // When the dialog is done, the selection is cleared and the action mode ends.
            d.setOnDoneListener(new BookmarkDialog.OnDoneListener() {

                @Override
                public void onDone() {
                    if (adapter != null) {
                        adapter.clearSelection();
                    }

                    finishActionMode();
                    Helper.showSnackbar(getView(), StringIds.action_done, null);
                }
            });

            // The dialog is shown only while the activity is alive; an exception from show is
            // recorded to Crashlytics and not thrown.
            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    d.show(getFragmentManager(), "bookmark_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    private void confirmClearAll() {
        // On confirm, clears only the shown list and pending page, then dispatches ClearAction; it
        // goes ahead only when getNoteCount returns zero or more.
        Helper.showConfirmDialog(StringIds.confirm_delete, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (noteStore.getNoteCount() > -1) {
                    // The size is taken before clearing so notifyItemRangeRemoved gets the old
                    // range, such as 0 to 40 for 40 notes.
                    int count = notes != null ? notes.size() : 0;

                    if (notes != null)
                        notes.clear();

                    if (pendingNotes != null)
                        pendingNotes.clear();

                    if (adapter != null)
                        adapter.notifyItemRangeRemoved(0, count);

                    onCountChanged(0);
                    finishActionMode();

                    dispatcher.dispatch(new AppEvents.ClearAction(getListType()));
                    Helper.showSnackbar(getView(), StringIds.deleted_message, null);
                }
            }
        });
    }

    /**
     * Passes every shown note id, in list order, to the export dialog.
     */
    private void exportAll() {
        if (notes == null || notes.size() == 0) {
            return;
        }

        int[] ids = new int[notes.size()];

        for (int i = 0; i < notes.size(); i++) {
            ids[i] = notes.get(i).detail.id;
        }

        final DialogFragment dialog = ExportDialogFragment.newInstance(ids);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        Analytics.logEvent(Analytics.Screen.PAGE_NOTE, Analytics.Action.EXPORT_DLG, getContext());
    }

    /**
     * Unlike addSelectedToBookmark, ids keep their selection order.
     */
    private void exportSelected() {
        if (adapter.getSelected() != null && adapter.getSelected().size() != 0) {
            int count = adapter.getSelected().size();
            int[] ids = new int[count];

            for (int i = 0; i < count; i++) {
                ids[i] = adapter.getSelected().get(i).note.detail.id;
            }

            final DialogFragment dialog = ExportDialogFragment.newInstance(ids);

            if (getActivity() != null && !getActivity().isFinishing()) {
                try {
                    dialog.show(getFragmentManager(), "export_dialog");
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            Analytics.logEvent(Analytics.Screen.PAGE_NOTE, Analytics.Action.EXPORT_DLG, getContext());
        }
    }

    /**
     * Nulls the field as well as finishing, so a later selection starts a new action mode.
     */
    private void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Passes every shown note id, in list order, to the speech dialog.
     */
    private void speakAll() {
        if (notes == null || notes.size() == 0) {
            return;
        }

        int[] ids = new int[notes.size()];

        for (int i = 0; i < notes.size(); i++) {
            ids[i] = notes.get(i).detail.id;
        }

        final DialogFragment dialog = TtsDialogFragment.newInstance(ids);

        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                dialog.show(getFragmentManager(), "tts_dialog");
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        Analytics.logEvent(Analytics.Screen.PAGE_NOTE, Analytics.Action.TTS_PLAYER, getContext());
    }

    private void speakSelected() {
        if (adapter.getSelected() != null && adapter.getSelected().size() != 0) {
            int count = adapter.getSelected().size();
            int[] ids = new int[count];

            for (int i = 0; i < count; i++) {
                ids[i] = adapter.getSelected().get(i).note.detail.id;
            }

            if (count > 0) {
                final DialogFragment dialog = TtsDialogFragment.newInstance(ids);

                if (getActivity() != null && !getActivity().isFinishing()) {
                    try {
                        dialog.show(getFragmentManager(), "tts_dialog");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                Analytics.logEvent(Analytics.Screen.PAGE_NOTE, Analytics.Action.TTS_PLAYER, getContext());
            }
        }
    }

    private void deleteSelected() {
        // On confirm, deletes each selected note from the store and removes it from notes only
        // when the store delete succeeded.
        Helper.showConfirmDialog(StringIds.confirm_delete, 0, getContext(), false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (adapter.getSelected() != null && adapter.getSelected().size() > 0) {
                    // loops and remove the page from recyclerview
                    for (int i = 0; i < adapter.getSelected().size(); i++) {
                        NoteListAdapter.SelectedNote item = adapter.getSelected().get(i);
                        // processSelection is false so deleteNote leaves the selection list
                        // unchanged while this loop walks it.
                        boolean removed = deleteNote(item.note, false);

                        if (removed) {
                            notes.remove(item.note);
                        }
                    }

                    adapter.notifyDataSetChanged();
                }

                // Runs even when nothing was selected or removed.
                finishActionMode();
                Helper.showSnackbar(getView(), StringIds.deleted_message, null);
            }
        });
    }

    private void updateActionModeTitle() {
        // Updates the title with the selected count, or finishes the action mode when the count is
        // zero.
        boolean hasChecked = adapter.getSelectedCount() > 0;

        if (hasChecked && actionMode != null) {
            // there are some selected items, update the title with their count
            actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        } else if (!hasChecked) {
            // there no selected items, finish the actionMode
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }
}
