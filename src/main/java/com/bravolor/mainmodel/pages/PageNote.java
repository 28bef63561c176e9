/*
 * Shows the user's saved notes as a paged, sortable list with multi-select actions, and keeps that
 * list in step with changes made on other pages. The first page is fetched in onCreate through
 * GetItemsAsysn. Later pages are fetched on plain threads when scrolling nears the end, then
 * merged on the UI thread by returnRes after duplicates are removed. notes, offset, sortOrder,
 * canLoadMore and loadGeneration are shared by the scroll listener, the worker threads and the
 * reload paths, and loadGeneration lets a reload discard pages from earlier loads. Selecting rows
 * starts an ActionMode whose actions delete, export, speak, bookmark or favourite the selected
 * notes, while the listener methods apply events from other pages and ignore any tagged with this
 * page's own id.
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
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.NoteAdapter;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Notes
 */
public class PageNote extends FragmentConnection implements NoteAdapter.Listener
{
    /**
     * Single shared instance: newInstance returns it while it is set, and finish clears it so the
     * next newInstance call builds a new page object.
     */
    private static Fragment fragment = null;
    /**
     * Rows on screen, handed to NoteAdapter when the first load finishes; each change to it below
     * is followed by a notify call on the adapter. It stays null until the first query returns.
     */
    List<NoteItem> notes;
    /**
     * Last page returned by loadMoreListItems. It is set on the UI thread and pruned of rows
     * already in notes before returnRes appends it.
     */
    List<NoteItem> loadedNotes;
    //Database helper

    DatabaseHelper databaseHelper;

    //Adapter
    NoteAdapter adapter;

    //Layouts
    LinearLayout resultLayout;

    /**
     * Icon of the empty-state layout, tinted with the primary colour in onCreateView.
     */
    ImageView resultImageView;

    RecyclerView recyclerView;

    /**
     * The hosting activity, cast in onCreateView. It supplies the action bar and receives this
     * page's events (deletes, clears, favourites), each tagged with getFragmentId().
     */
    ComponentBox componentBox;

    //Properties
    boolean canLoadMore; //Can load more notes
    /**
     * Row index where the next database page starts. It is reset to 0 on every reload and moved to
     * the loaded count before each scroll-triggered load.
     */
    int offset;
    /**
     * Set from the sort menu group and passed to getNotes together with offset, so a page query
     * uses whatever order is current when its thread runs.
     */
    int sortOrder; //Sort order 0: date desc 1: date asc 2: name desc 3: name asc
    /**
     * A worker reads it when its query starts and it is compared again on the UI thread.
     * updateList and renew increment it, so a page queried before a reload is dropped instead of
     * being appended to the new list. volatile makes the UI thread's increments visible to the
     * worker threads.
     */
    volatile int loadGeneration; //Changes on every reload of the list

    //Menus
    MenuItem sortByDateDescItem;
    /**
     * Clear, export and speak menu items, enabled by updateResultLayout only while the list has
     * rows. They are null until onCreateOptionsMenu runs.
     */
    MenuItem clearItemsMenuItem;
    MenuItem exportItemsMenuItem;
    MenuItem ttsItemsMenuItem;

    //Action mode
    private ActionMode mActionMode;

    /**
     * Runnables
     */
    private Runnable loadMoreListItems;

    /**
     * Runs on the UI thread and merges loadedNotes into notes. canLoadMore is set back to true
     * only when the delivered page is non-empty, so an empty page stops scroll-triggered loading
     * until a reload returns rows.
     */
    private Runnable returnRes;

    public static Fragment newInstance()
    {
        // Lazily creates the shared instance on the first call; later calls return the same
        // object.
        if (fragment == null)
        {
            fragment = new PageNote();
        }
        return fragment;
    }

    public static void finish()
    {
        fragment = null;
    }

    /**
     * Finish action mode
     */
    private void finishActionMode()
    {
        // Ends selection mode if one is active and forgets it, so the next selection starts a new
        // ActionMode.
        if (mActionMode != null)
        {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Update the action mode title or finish it when nothing is selected
     */
    private void updateActionMode()
    {
        // Called after a delete has removed a row from the selection. With 3 selected and 1
        // deleted the title becomes 2; at 0 the mode is finished, and onDestroyActionMode then
        // clears mActionMode.
        final boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode != null)
        {
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        }
        else if (!hasCheckedItems && mActionMode != null)
        {
            mActionMode.finish();
        }
    }

    @Override
    public int getFragmentId()
    {
        // Id 8 tags every event this page sends through componentBox. The listener methods compare
        // against it so the page ignores events it raised itself.
        return 8;
    }

    @Override
    public void customizeToolbar()
    {
        // The action bar may not exist yet, so nothing changes before onCreateView has set
        // componentBox.
        if (componentBox != null && componentBox.getSupportActionBar() != null)
        {
            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
            componentBox.setTitle(R.string.nav_note_title);
        }
    }

    @Override
    public void updateViews()
    {
        // Does nothing until the first load has built the adapter.
        if (adapter == null)
            return;
        adapter.updateStyle();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clearNote()
    {
        // -1 never equals this page's id, so clearNotes(int) always empties the loaded list here;
        // the database is not touched on this path.
        clearNotes(-1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Once setFragmentCreated(true) has run, later onCreate calls return here, keeping the
        // existing list, adapter and sort order instead of loading again.
        if(isFragmentCreated())
            return;

        setFragmentCreated(true);
        setHasOptionsMenu(true);

        //Initialize
        sortOrder = 0;
        offset = 0;
        canLoadMore = true;

        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        loadMoreListItems = new Runnable()
        {
            @Override
            public void run()
            {
                // The generation is captured before querying, so a reload that happens during the
                // query marks this page as stale.
                final int generation = loadGeneration;
                // Runs on the worker thread and reads offset and sortOrder at this moment, after
                // the scroll listener or a reload path has set them.
                final List<NoteItem> page = databaseHelper.getNotes(offset, sortOrder);
                // A load that finishes after detach is dropped, as it has no
                // activity to post to.
                FragmentActivity activity = getActivity();
                if (activity != null) activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (generation != loadGeneration)
                            return;
                        loadedNotes = page;
                        returnRes.run();
                    }
                });
            }
        };

        returnRes = new Runnable()
        {
            @Override
            public void run()
            {
                // Nothing is merged if a page arrives before onPostExecute has created notes and
                // the adapter, or if the page is empty.
                if(notes != null && adapter != null && loadedNotes != null && loadedNotes.size() > 0)
                {
                    /*
                        Remove duplicate items
                     */
                    for(int i = loadedNotes.size() - 1; i >= 0; i--)
                    {
                        // The loop walks backwards so that remove(i) never shifts rows that have
                        // not yet been checked. contains relies on NoteItem.equals, so a row that
                        // noteAdded already put at the top is not shown twice.
                        if(notes.contains(loadedNotes.get(i)))
                            loadedNotes.remove(i);
                    }

                    if(loadedNotes.size() > 0)
                    {
                        notes.addAll(loadedNotes);
                        adapter.notifyDataSetChanged();
                    }
                    updateResultLayout(notes.size());
                    canLoadMore = true;
                }
            }
        };

        // The first page is fetched in the doInBackground override and shown from onPostExecute,
        // with offset 0 and sortOrder 0.
        new GetItemsAsysn()
        {
            @Override
            protected String doInBackground(String... params)
            {
                notes = databaseHelper.getNotes(offset, sortOrder);
                return null;
            }

            @Override
            protected void onPostExecute(String s)
            {
                super.onPostExecute(s);

                // The helper's error listener is invoked whenever one is set, whatever the query
                // returned.
                if(databaseHelper != null && databaseHelper.databaseErrorListener != null)
                    databaseHelper.databaseErrorListener.onShowErrorMessage();

                // Skipped if the fragment was detached in the meantime, since the adapter needs a
                // context.
                if (notes != null && getActivity() != null)
                {
                    adapter = new NoteAdapter(getContext(), PageNote.this, notes);
                    // The view may not exist yet, in which case onCreateView attaches the adapter.
                    // Either order of view creation and load completion therefore ends with the
                    // adapter attached.
                    if(recyclerView != null)
                        recyclerView.setAdapter(adapter);
                    updateResultLayout(notes.size());
                }
            }
        }.execute("");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Keeps references to the items that updateResultLayout toggles and renew re-checks;
        // before this runs those fields are null.
        inflater.inflate(R.menu.note_options_menu, menu);
        sortByDateDescItem = menu.findItem(R.id.menu_note_sort_by_date_desc);
        clearItemsMenuItem = menu.findItem(R.id.menu_note_clear_items);
        exportItemsMenuItem = menu.findItem(R.id.menu_note_items_export);
        ttsItemsMenuItem = menu.findItem(R.id.menu_note_items_tts);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.page_note_2, container, false);

        resultLayout = view.findViewById(R.id.result_layout);
        resultImageView = view.findViewById(R.id.result_image_view);

        // componentBox is set here rather than in onCreate, so code that uses it without a null
        // check expects the view to have been created.
        componentBox = (ComponentBox)getActivity();

        //Recycler view initializer
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager scrollManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(scrollManager);
        // onCreate sets up only once per instance but the view can be rebuilt, so an adapter from
        // an earlier load is reattached to the new RecyclerView.
        if(adapter != null)
            recyclerView.setAdapter(adapter);

        // Scroll bars are turned off while Configuration reports a test run.
        if(Configuration.isRunningTest())
        {
            recyclerView.setVerticalScrollBarEnabled(false);
            recyclerView.setHorizontalScrollBarEnabled(false);
        }

        //For scroll listener events
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Despite its name this is the total row count of the adapter. Its distance from
                // the last visible position decides when to prefetch, and a load starts whenever
                // fewer than 100 rows remain below the last visible one.
                final int visibleItemCount = linearLayoutManager.getItemCount();
                final int lastItem = linearLayoutManager.findLastVisibleItemPosition();

                //Load more notes
                if (canLoadMore && visibleItemCount - lastItem < 100)
                {
                    // The offset moves to the loaded note count before the load starts,
                    // so loadMoreListItems reads the next page. With 100 notes loaded and the last
                    // visible row at 20, 100 - 20 = 80 < 100, so offset becomes 100.
                    offset = notes != null ? notes.size() : offset + 100;
                    // The query runs on a new thread. canLoadMore is cleared straight after start,
                    // so further scroll events start no second load until returnRes enables
                    // loading again.
                    Thread thread = new Thread(null, loadMoreListItems);
                    thread.start();
                    canLoadMore = false;
                }
            }
        });

        //Update component style
        resultImageView.setColorFilter(Configuration.getPrimaryColor(getActivity()));

        // The empty-state view starts visible when no notes are loaded, including while the first
        // load is still running.
        updateResultLayout(notes != null ? notes.size() : 0);

        return view;
    }

    @Override
    public boolean onDeleteNote(NoteItem noteItem, boolean fromAction)
    {
        // Deletes the note from the database by id. The notes list itself is left for the caller
        // to update.
        boolean isRemoved = databaseHelper.deleteNote(noteItem.getId());
        if(isRemoved)
        {
            if(fromAction && mActionMode != null && adapter.getSelectedIds().size() > 0)
            {
                // A probe holder carrying the note's id and no note is looked up in the selection
                // with indexOf, which goes through NoteItemHolder's equals. Removing the match
                // keeps the selection count correct after the delete.
                NoteAdapter.NoteItemHolder holder = new NoteAdapter.NoteItemHolder(noteItem.getId(), null);
                int index = adapter.getSelectedIds().indexOf(holder);
                if(index > -1)
                {
                    adapter.getSelectedIds().remove(index);
                    updateActionMode();
                }
            }
            // Other pages learn of the delete through componentBox, tagged with this page's id.
            componentBox.noteDeleted(getFragmentId(), noteItem);
            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_NOTE, AnalyticHelper.ACTION.DELETE, getContext());
        }

        return isRemoved;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Any open ActionMode is closed when the fragment is destroyed.
        finishActionMode();
    }

    /**
     * List item select method
     *
     * @param selectedItem The selected noteItem
     */
    @Override
    public void onListItemSelect(NoteAdapter.NoteItemHolder selectedItem)
    {
        // Toggles the row, then starts selection mode on the first selected row or finishes it
        // when the last row is deselected. The title shows the current count, for example 2 after
        // two rows are selected.
        adapter.toggleSelectionItem(selectedItem);
        final boolean hasCheckedItems = adapter.getSelectedCount() > 0;
        if (hasCheckedItems && mActionMode == null)
        {
                // startSupportActionMode requires the host to be an AppCompatActivity, and
                // notifyDataSetChanged redraws the rows for selection mode.
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
                adapter.notifyDataSetChanged();
        }
        else if (!hasCheckedItems && mActionMode != null)
        {
                mActionMode.finish();
        }
        if (mActionMode != null)
                mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
    }

    /**
     * Note click event sender
     *
     * @param position Clicked item position
     */
    @Override
    public void onNoteItemClick(int position)
    {
        // Positions outside the loaded list are ignored; a valid click opens the description of
        // the note's DictItem.
        if(position < notes.size() && position >= 0)
        {
            NoteItem item = notes.get(position);
            if (item != null)
            {
                componentBox.showDescription(((DictItem)item.dictItem).id, getFragmentId());
            }
        }
    }

    @Override
    public void onCheckBoxClicked(NoteAdapter.NoteItemHolder selectedItem)
    {
        // Checkbox taps change the selection only while selection mode is active; otherwise they
        // are ignored here.
        if (mActionMode != null)
            onListItemSelect(selectedItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Any item in the sort group other than the three matched ids falls back to sortOrder 0.
        // For example, choosing name ascending sets 3 and reloads from offset 0.
        if (item.getGroupId() == R.id.note_sort_group)
        {
            item.setChecked(true);
            //Check sort option
            if (item.getItemId() == R.id.menu_note_sort_by_date_asc)
            {
                sortOrder = 1;
            }
            else if (item.getItemId() == R.id.menu_note_sort_by_name_asc)
            {
                sortOrder = 3;
            }
            else if (item.getItemId() == R.id.menu_note_sort_by_name_desc)
            {
                sortOrder = 2;
            }
            else
            {
                sortOrder = 0;
            }
            updateList();
        }
        else if(item.getItemId() == R.id.menu_note_clear_items)
        {
            clearNotes();
        }
        else if(item.getItemId() == R.id.menu_note_renew)
        {
            renew();
        }
        else if(item.getItemId() == R.id.menu_note_items_export)
        {
            exportItems();
        }
        else if(item.getItemId() == R.id.menu_note_items_tts)
        {
            showTextToSpeechDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateResultLayout(int itemCount)
    {
        // Each view and menu item may still be null, because loads can finish before onCreateView
        // or onCreateOptionsMenu has run. An itemCount of 0 shows the empty layout and disables
        // clear, export and speak.
        if(resultLayout != null)
            resultLayout.setVisibility(itemCount == 0 ? View.VISIBLE: View.INVISIBLE);
        if(clearItemsMenuItem != null)
            clearItemsMenuItem.setEnabled(itemCount != 0);
        if(exportItemsMenuItem != null)
            exportItemsMenuItem.setEnabled(itemCount != 0);
        if(ttsItemsMenuItem != null)
            ttsItemsMenuItem.setEnabled(itemCount != 0);
    }

    //Update list
    private void updateList()
    {
        //Initialize
        if (notes != null)
        {
            // Reloads for a new sort order. The list is emptied, and offset and generation are
            // reset before the thread starts, so the new query reads offset 0 and any page still
            // in flight from the old order is discarded when it arrives.
            notes.clear();
        }
        if(loadedNotes != null)
            loadedNotes.clear();
        offset = 0;
        loadGeneration++;
        if(adapter != null) adapter.notifyDataSetChanged();
        updateResultLayout(0);
        // recyclerView is dereferenced here, so this path expects the view to exist.
        recyclerView.scrollToPosition(0);
        Thread thread = new Thread(null, loadMoreListItems);
        thread.start();
    }

    //Clear method
    private void clearNotes()
    {
        // The database is cleared only after the user confirms.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any result above -1 counts as success. The row count is read before the list is
                // cleared so that notifyItemRangeRemoved covers all rows; with 40 rows the range
                // starts at 0 with count 40.
                if (databaseHelper.clearNotes() > -1)
                {
                    final int itemCount = notes != null ? notes.size() : 0;
                    if(notes != null)
                        notes.clear();
                    if(loadedNotes != null)
                        loadedNotes.clear();
                    if(adapter != null) adapter.notifyItemRangeRemoved(0, itemCount);
                    updateResultLayout(0);
                    finishActionMode();
                    // Other pages are notified with this page's id, which clearNotes(int) below
                    // ignores, so the list would not be cleared twice if that event came back
                    // here.
                    componentBox.clearNotes(getFragmentId());
                    Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
                }
            }
        });
    }

    /**
     * Clear notes
     * @param fromNoteId The id of the fragment that cleared the notes
     */
    @Override
    public void clearNotes(int fromNoteId)
    {
        // Empties only the loaded list and loadedNotes; the database is not touched here.
        if(fromNoteId != getFragmentId())
        {
            if(notes != null && adapter != null)
            {
                if(loadedNotes != null)
                    loadedNotes.clear();
                notes.clear();
                adapter.notifyDataSetChanged();
                updateResultLayout(notes.size());
            }
        }
    }

    //Renew the list
    private void renew()
    {
        // Restores the default order. The list is cleared, date descending is re-checked in the
        // menu (so the options menu must already exist), and offset, sortOrder and generation are
        // reset before the thread starts so the load reads the new values.
        if (notes != null)
        {
            notes.clear();
        }
        if(loadedNotes != null)
            loadedNotes.clear();
        //Set properties
        sortByDateDescItem.setChecked(true);
        if(adapter != null) adapter.notifyDataSetChanged();
        updateResultLayout(0);
        recyclerView.scrollToPosition(0);

        offset = 0;
        sortOrder = 0;
        loadGeneration++;
        //Create thread for getting items
        Thread thread = new Thread(null, loadMoreListItems);
        thread.start();
    }

    //Export items
    private void exportItems()
    {
        // Exports only the notes loaded so far, as DictItem ids in list order; nothing happens
        // when the list is empty.
        if(notes != null && notes.size() != 0)
        {
            int noteId[] = new int[notes.size()];
            for(int i = 0; i < notes.size(); i++)
            {
                noteId[i] = ((DictItem)notes.get(i).dictItem).id;
            }
            DialogFragment dialog = DialogExport.newInstance(noteId);
            // The dialog is shown only while the activity is alive. A failure in show is logged to
            // Crashlytics rather than crashing the app, and the analytics event is logged either
            // way.
            if (getActivity() != null && !getActivity().isFinishing())
            {
                try
                {
                    dialog.show(getFragmentManager(), "export_dialog");
                }
                catch(Exception e)
                {
                    Crashlytics.logException(e);
                }
            }

            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_NOTE, AnalyticHelper.ACTION.EXPORT_DLG, getContext());
        }
    }

    //Show text to speech dialog
    private void showTextToSpeechDialog()
    {
        // Collects ids the same way as exportItems and hands them to the speech dialog under the
        // tag tts_dialog.
        if(notes != null && notes.size() != 0)
        {
            int noteId[] = new int[notes.size()];
            for(int i = 0; i < notes.size(); i++)
            {
                noteId[i] = ((DictItem)notes.get(i).dictItem).id;
            }
            DialogFragment dialog = DialogTextToSpeech.newInstance(noteId);
            if (getActivity() != null && !getActivity().isFinishing())
            {
                try
                {
                    dialog.show(getFragmentManager(), "tts_dialog");
                }
                catch (Exception e)
                {
                    Crashlytics.logException(e);
                }
            }

            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_NOTE, AnalyticHelper.ACTION.TTS_PLAYER, getContext());
        }
    }

    //ActionModCallback class
    private class ActionModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem)
        {
            // Returning true marks every action item as handled, including ids not matched here.
            final int menuItemId = menuItem.getItemId();
            if(menuItemId == R.id.action_mode_bookmark)
            {
                addItemsToBookmark();
            } else if(menuItemId == R.id.action_mode_delete)
            {
                removeSelections();
            }else if(menuItemId == R.id.action_mode_export)
            {
                exportSelectedItems();
            }else if(menuItemId == R.id.action_mode_tts)
            {
                listenSelectedItems();
            }else if(menuItemId == R.id.action_mode_favorite)
            {
                addFavoriteItems();
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
        {
            actionMode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);
            // Speech and export actions are hidden when Configuration reports no support for them.
            // The favourite action is hidden when getPageVisibility(…, 3) is false, and the
            // bookmark action when getPageVisibility(…, 5) is false.
            if(!Configuration.isTtsSupport(getActivity())) menu.findItem(R.id.action_mode_tts).setVisible(false);
            if(!Configuration.getPageVisibility(getContext(), 3)) menu.findItem(R.id.action_mode_favorite).setVisible(false);
            if(!Configuration.getPageVisibility(getContext(), 5)) menu.findItem(R.id.action_mode_bookmark).setVisible(false);
            if(!Configuration.isExportSupport(getActivity())) menu.findItem(R.id.action_mode_export).setVisible(false);

            // The host is told that selection mode is on and resizes its description view;
            // onDestroyActionMode reverses both.
            componentBox.setEnableActionMode(true);
            componentBox.descriptionViewUpdateSize();

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode)
        {
            if(componentBox != null)
            {
                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }

            // Clearing the selection and mActionMode here covers every way the mode can end,
            // including the finish() calls in updateActionMode and onListItemSelect.
            adapter.removeSelection();
            if (mActionMode != null)
                mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
        {
            // Returning false tells the framework that the menu was not changed during prepare.
            return false;
        }
    }

    /**
     * Add selected items to favorite
     */
    private void addFavoriteItems()
    {
        // Selected items are processed from last to first. Only those for which updateFavorite
        // returns FAV_UPDATE are marked favourite and announced to other pages, and the mode is
        // then finished and the success message shown even if none changed.
        if(adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0)
        {
            final int itemCount = adapter.getSelectedIds().size();
            for(int i = 0; i < itemCount; i++)
            {
                NoteAdapter.NoteItemHolder itemHolder = adapter.getSelectedIds().get((itemCount - 1) - i);
                DictItem dictItem = (DictItem)itemHolder.noteItem.dictItem;
                if (dictItem != null && databaseHelper.updateFavorite(dictItem.id, true) == DatabaseHelper.FAV_UPDATE)
                {
                    dictItem.favorite = 1;
                    componentBox.addFavorite(getFragmentId(), dictItem);
                }
            }

            mActionMode.finish();
            adapter.notifyDataSetChanged();
            Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
        }
    }

    /**
     * Remove the note whose dictItem was deleted
     */
    @Override
    public void itemDeleted(int fragId, int itemId)
    {
        // Ignores deletes sent by this page; otherwise it removes the first loaded note whose
        // DictItem id matches, so itemId 12 removes the note pointing at DictItem 12 if that note
        // is loaded.
        if(getFragmentId() != fragId && notes != null && adapter != null)
        {
            NoteItem noteItem = null;

            for(int i = 0; i < notes.size(); i++)
            {
                DictItem di = (DictItem)notes.get(i).dictItem;
                if(di.id == itemId)
                {
                    noteItem = notes.get(i);
                    break;
                }
            }

            if(noteItem != null)
            {
                notes.remove(noteItem);
                adapter.notifyDataSetChanged();
                updateResultLayout(notes.size());
            }
        }
    }

    /**
     * Update items when item updated
     */
    @Override
    public void itemDescriptionUpdated(int fragId, DictItem dictItem) {
        // Only the first loaded note with the same DictItem id is flagged as edited and redrawn;
        // the item passed in is not stored.
        if (getFragmentId() != fragId && dictItem != null && notes != null && adapter != null)
        {
            for (int i = 0; i < notes.size(); i++)
            {
                DictItem item = (DictItem) notes.get(i).dictItem;
                if (item.id == dictItem.id)
                {
                    item.isEdited = true;
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public void itemDescriptionEdited(int fragId, DictItem dictItem)
    {
        // Handled the same way as itemDescriptionUpdated: the matching row is flagged as edited
        // and redrawn.
        if (getFragmentId() != fragId && dictItem != null && notes != null && adapter != null)
        {
            for (int i = 0; i < notes.size(); i++)
            {
                DictItem item = (DictItem) notes.get(i).dictItem;
                if (item.id == dictItem.id)
                {
                    item.isEdited = true;
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    @Override
    public void itemDescriptionRestored(int fragId, DictItem dictItem)
    {
        // A restore clears the edited flag on the first matching row and redraws it.
        if (getFragmentId() != fragId && dictItem != null && notes != null && adapter != null)
        {
            for (int i = 0; i < notes.size(); i++)
            {
                DictItem item = (DictItem) notes.get(i).dictItem;
                if (item.id == dictItem.id)
                {
                    item.isEdited = false;
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        }
    }

    /**
     * Export selected items
     */
    private void exportSelectedItems()
    {
        // Ids follow the order of the selection list, unlike bookmark and favourite, which walk
        // the list backwards.
        if(adapter.getSelectedIds() != null && adapter.getSelectedIds().size() != 0)
        {
            int noteId[] = new int[adapter.getSelectedIds().size()];
            for(int i = 0; i < noteId.length; i++)
            {
                noteId[i] = ((DictItem)adapter.getSelectedIds().get(i).noteItem.dictItem).id;
            }
            DialogFragment dialog = DialogExport.newInstance(noteId);
            if (getActivity() != null && !getActivity().isFinishing())
            {
                try
                {
                    dialog.show(getFragmentManager(), "export_dialog");
                }
                catch (Exception e)
                {
                    Crashlytics.logException(e);
                }
            }

            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_NOTE, AnalyticHelper.ACTION.EXPORT_DLG, getContext());
        }
    }

    /**
     * Remove selected items
     */
    private void removeSelections()
    {
        // Runs after confirmation. onDeleteNote gets fromAction false so that it leaves
        // getSelectedIds unchanged while this loop indexes into it, and each deleted note is then
        // removed from notes.
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, getContext(), false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(adapter.getSelectedIds() != null && adapter.getSelectedIds().size() > 0)
                {
                    for(int i = 0; i < adapter.getSelectedIds().size(); i++)
                    {
                        NoteAdapter.NoteItemHolder itemHolder = adapter.getSelectedIds().get(i);
                        if(onDeleteNote(itemHolder.noteItem, false))
                            notes.remove(itemHolder.noteItem);
                    }
                    adapter.notifyDataSetChanged();
                    updateResultLayout(notes.size());
                }
                // The mode is finished and the message is shown even when no selection remained.
                finishActionMode();
                Helper.showSnackMessage(getView(), R.string.messages_successfully_removed, null);
            }
        });
    }

    /**
     * Listen selected items
     */
    private void listenSelectedItems()
    {
        if(adapter.getSelectedIds() != null && adapter.getSelectedIds().size() != 0)
        {
            int selectedNoteCount = adapter.getSelectedIds().size();
            int noteId[] = new int[selectedNoteCount];
            for(int i = 0; i < selectedNoteCount; i++)
            {
                noteId[i] = ((DictItem)adapter.getSelectedIds().get(i).noteItem.dictItem).id;
            }

            if(selectedNoteCount > 0)
            {
                DialogFragment dialog = DialogTextToSpeech.newInstance(noteId);
                if (getActivity() != null && !getActivity().isFinishing())
                {
                    try
                    {
                        dialog.show(getFragmentManager(), "tts_dialog");
                    }
                    catch(Exception e)
                    {
                        Crashlytics.logException(e);
                    }
                }

                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_NOTE, AnalyticHelper.ACTION.TTS_PLAYER, getContext());
            }
        }
    }

    /**
     * Add selected items to bookmark
     */
    private void addItemsToBookmark()
    {
        if(adapter.getSelectedIds() != null && adapter.getSelectedIds().size() != 0)
        {
            final int itemCount = adapter.getSelectedIds().size();
            int noteId[] = new int[itemCount];
            for (int i = 0; i < itemCount; i++)
            {
                // Ids are stored in reverse selection order: a selection of [A, B, C] gives noteId
                // [C, B, A].
                noteId[i] = ((DictItem) adapter.getSelectedIds().get((itemCount - 1) - i).noteItem.dictItem).id;
            }
            BookmarkManager markManager = BookmarkManager.newInstance(noteId, BookmarkManager.ACTION_TYPE.ADD_ITEMS);
            markManager.setListener(new BookmarkManager.Listener()
            {
                @Override
                public void onAcceptedEvent()
                {
                    // Once the bookmark dialog is accepted, the selection is cleared and selection
                    // mode is closed.
                    if(adapter != null)
                        adapter.removeSelection();
                    finishActionMode();
                    Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
                }
            });

            if (getActivity() != null && !getActivity().isFinishing())
            {
                try
                {
                    markManager.show(getFragmentManager(), "bookmark_dialog");
                }
                catch (Exception e)
                {
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Notes fragment event listeners
     */
    @Override
    public void noteAdded(int fragId, NoteItem noteItem)
    {
        // A note added on another page is inserted at the top of the loaded list.
        if(getFragmentId() != fragId && noteItem != null)
        {
            if(notes != null && adapter != null)
            {
                notes.add(0, noteItem);
                adapter.notifyDataSetChanged();
                updateResultLayout(notes.size());
            }
        }
    }

    @Override
    public void noteDeleted(int fragId, NoteItem noteItem)
    {
        if(getFragmentId() != fragId && noteItem != null)
        {
            if(notes != null && adapter != null)
            {
                // The lookup goes through NoteItem.equals; a note that is not loaded here is
                // ignored.
                int itemIndex = notes.indexOf(noteItem);
                if(itemIndex > -1)
                {
                    notes.remove(itemIndex);
                    adapter.notifyDataSetChanged();
                    updateResultLayout(notes.size());
                }
            }
        }
    }

    @Override
    public void noteUpdated(int fragId, NoteItem noteItem)
    {
        if(getFragmentId() != fragId && noteItem != null)
        {
            if(notes != null && adapter != null)
            {
                // A note already in the list is moved to the top; one that is not loaded here is
                // not added.
                if(notes.contains(noteItem))
                {
                    notes.remove(noteItem);
                    notes.add(0, noteItem);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
