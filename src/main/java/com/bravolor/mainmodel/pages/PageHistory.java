/*
 * Shows the stored lookup history as a paged, sortable list and keeps it in step with the other
 * pages. onCreate loads the first page on a background task and builds the adapter over the shared
 * items list. Scrolling near the end starts loadMoreListItems on a worker thread, and the result
 * is merged on the UI thread by returnRes. The options menu changes the sort order, reloads the
 * list, clears entries by age, switches history recording on or off, and opens training or quiz.
 * Long-press selection starts an action mode for bookmarking, deleting, exporting, speaking or
 * favoriting the selected entries.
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
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SwitchCompat;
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
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryAdapter;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.training.Manager;
import com.bravolor.mainmodel.helper.training.Set;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The fields items, pendingItems, offset, sortOrder and canLoadMore are shared between the UI
 * thread and the page loader. Callbacks from other pages carry a fragment id, and this page
 * ignores any callback whose id matches its own.
 */
public class PageHistory extends FragmentConnection implements HistoryAdapter.Listener {
    /**
     * Holds the single instance that newInstance hands out until finish() clears it.
     */
    private static Fragment fragment;
    DatabaseHelper databaseHelper;
    ComponentBox componentBox;
    RecyclerView historyList;
    View resultLayout;
    MenuItem sortByDateDescItem;
    /**
     * items is the list the adapter is built over, so any change to it must be followed by an
     * adapter notify call. pendingItems holds the latest fetched page until it is merged.
     */
    List<DictItem> items, pendingItems;
    HistoryAdapter adapter;
    /**
     * offset is the row offset for the next page query and grows by 100 per scroll load. sortOrder
     * is 0 for date descending (the default), 1 for date ascending, 2 for count descending and 3
     * for count ascending, as set in onOptionsItemSelected.
     */
    int offset, sortOrder;
    /**
     * Guards against overlapping page loads. It is set false when a scroll load starts and set
     * true again only when a non-empty page arrives, so an empty page stops further scroll loads.
     */
    boolean canLoadMore;
    private Runnable loadMoreListItems, returnRes;
    MenuItem renewItem, sortItem, clearItemsItem;
    SwitchCompat menuStatusSwitch, statusSwitch;
    View statusLayout;
    /**
     * Non-null only while the selection action mode is showing.
     */
    private ActionMode mActionMode;

    /**
     * Returns the cached instance if there is one, so repeated navigation reuses the same fragment
     * and its loaded state.
     */
    public static Fragment newInstance() {
        if (fragment == null)
            fragment = new PageHistory();
        return fragment;
    }

    /**
     * Drops the cached instance, so the next newInstance call builds a fresh fragment.
     */
    public static void finish() {
        fragment = null;
    }

    @Override
    public int getFragmentId() {
        // This page's id. Other pages pass it to showDescription and to the sync callbacks so that
        // each page can skip events it raised itself.
        return 2;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The setup below runs only on the first onCreate of an instance. A reused instance keeps
        // its list, adapter and runnables instead of starting a second initial load.
        if (isFragmentCreated()) {
            return;
        }
        else
            setFragmentCreated(true);



        // The hosting activity must implement ComponentBox, or this cast throws.
        componentBox = (ComponentBox) getActivity();

        setHasOptionsMenu(true);

        sortOrder = 0;
        offset = 0;

        canLoadMore = true;

        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);

        // Runs on a plain worker thread. It copies sortOrder and offset before querying, so the
        // result can be checked against the state that is current when it reaches the UI thread.
        loadMoreListItems = new Runnable() {
            @Override
            public void run() {
                final int requestedSort = sortOrder, requestedOffset = offset;
                final List<DictItem> page = databaseHelper.getHistoryV2(requestedSort, requestedOffset);
                // If the fragment has detached while the query ran, the page is dropped because
                // there is no activity to post it to.
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A page requested for an older sort or offset is no longer wanted.
                        if ((requestedSort != sortOrder) || (requestedOffset != offset))
                            return;
                        // Only a page that still matches the current sort and offset reaches the
                        // merge step.
                        pendingItems = page;
                        returnRes.run();
                    }
                });
            }
        };

        // Runs on the UI thread. It walks the page backwards so that removals do not shift indexes
        // not yet visited, and drops entries already in items (checked with equals). Example:
        // items A,B and page B,C leave pending C, so items become A,B,C. canLoadMore is re-armed
        // only if the page was non-empty.
        returnRes = new Runnable() {
            @Override
            public void run() {
                if ((pendingItems != null) && (pendingItems.size() > 0)) {
                    for (int i = (pendingItems.size() - 1); i >= 0; i--) {
                        if (items.contains(pendingItems.get(i)))
                            pendingItems.remove(i);
                    }
                    if (pendingItems.size() > 0) {
                        items.addAll(pendingItems);
                        adapter.notifyDataSetChanged();
                    }
                    canLoadMore = true;
                }

                // Refreshes the empty-state view even when the page added nothing, such as after
                // renew cleared the list and the reload came back empty.
                updateResultLayout(items.size());
            }
        };

        // Initial load: doInBackground queries the first page, and a query failure falls back to
        // an empty list so the adapter can still be built.
        new GetItemsAsysn() {
            @Override
            protected String doInBackground(String... strings) {

                try {
                    items = databaseHelper.getHistoryV2(sortOrder, offset);
                }
                catch (Exception e) {
                    items = new ArrayList<DictItem>();
                }

                return null;
            }

            @Override
            protected void onPostExecute(String strFromDoInBg) {
                super.onPostExecute(strFromDoInBg);

                // Calls the helper's error listener whenever one is registered.
                if ((databaseHelper != null) && (databaseHelper.databaseErrorListener != null))
                    databaseHelper.databaseErrorListener.onShowErrorMessage();

                if (items == null)
                    return;

                if ((items != null) && (getContext() != null)) {
                    // The adapter is attached here only if onCreateView has already run. Otherwise
                    // onCreateView attaches it when the view is built.
                    adapter = new HistoryAdapter(getContext(), PageHistory.this, items);

                    if (historyList != null)
                        historyList.setAdapter(adapter);

                    updateResultLayout(items.size());
                }
            }
        }.execute("");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.page_history_v2, container, false);

        historyList = view.findViewById(R.id.list_history_list);

        //Result layout
        resultLayout = view.findViewById(R.id.result_layout);

        statusLayout = view.findViewById(R.id.status_layout);
        statusSwitch = view.findViewById(R.id.status_layout_switch);
        ((ImageView) view.findViewById(R.id.result_image_view)).setColorFilter(Configuration.getPrimaryColor(getActivity()));

        historyList.setHasFixedSize(true);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());

        historyList.setLayoutManager(mLayoutManager);
        // The adapter may already exist from the initial load or from an earlier view of this
        // reused instance.
        if (adapter != null)
            historyList.setAdapter(adapter);

        if (Configuration.isRunningTest()) {
            historyList.setVerticalScrollBarEnabled(false);
            historyList.setHorizontalScrollBarEnabled(false);
        }

        // This is the same manager set just above, fetched again for the scroll listener.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) historyList.getLayoutManager();

        historyList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // getItemCount is the adapter's total, so the test asks whether fewer than 100
                // rows remain past the last visible one. Example: with 150 loaded and row 60 last
                // visible, 90 remain, so offset goes from 0 to 100 and a page load starts. offset
                // is raised before the thread starts so the loader reads the new value.
                int visibleItemCount = layoutManager.getItemCount();
                int lastItem = layoutManager.findLastVisibleItemPosition();

                if ((canLoadMore) && ((visibleItemCount - lastItem) < 100)) {
                    offset += 100;
                    new Thread(null, loadMoreListItems).start();
                    canLoadMore = false;
                }
            }
        });

        // items may still be null here if the initial background load has not finished.
        updateResultLayout((items == null) ? 0 : items.size());

        // When recording is off, the in-page status switch is shown unchecked. Its changes are
        // forwarded to the menu switch, whose listener performs enable or disable.
        if (!Configuration.getHistoryStatus(getActivity())) {
            // The listener is detached before setChecked so the programmatic change does not fire
            // it.
            statusSwitch.setOnCheckedChangeListener(null);
            statusSwitch.setChecked(false);
            statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (menuStatusSwitch != null)
                        menuStatusSwitch.setChecked(isChecked);
                }
            });
            statusLayout.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void updateResultLayout(int itemCount) {

        // The empty-state layout shows only at zero items, and clearing is disabled then because
        // there is nothing to remove.
        if(resultLayout != null)
            resultLayout.setVisibility((itemCount == 0) ? View.VISIBLE:View.INVISIBLE);

        if (clearItemsItem != null)
            clearItemsItem.setEnabled(itemCount != 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_options_menu, menu);

        sortByDateDescItem = menu.findItem(R.id.menu_history_sort_by_date_desc);

        // The menu item's action view holds the recording switch, which must have the
        // history_status id.
        menuStatusSwitch = (SwitchCompat) menu.findItem(R.id.menu_history_status).getActionView().findViewById(R.id.history_status);

        renewItem = menu.findItem(R.id.menu_history_renew);
        sortItem = menu.findItem(R.id.menu_history_sort);
        clearItemsItem = menu.findItem(R.id.menu_history_clear_items);

        MenuItem trainingItem = menu.findItem(R.id.menu_history_training);
        // Training and quiz are offered only when the configuration reports their pages as
        // visible.
        trainingItem.setVisible(Configuration.getPageVisibility(getContext(), 10));

        MenuItem quizItem = menu.findItem(R.id.menu_history_quiz);
        quizItem.setVisible(Configuration.getPageVisibility(getContext(), 12));

        // While recording is off, renew, sort and clear stay disabled until enable() turns them
        // back on.
        renewItem.setEnabled(Configuration.getHistoryStatus(getActivity()));
        sortItem.setEnabled(Configuration.getHistoryStatus(getActivity()));
        clearItemsItem.setEnabled(Configuration.getHistoryStatus(getActivity()));

        // Detaching first keeps the initial setChecked from calling enable(), which would trigger
        // a full reload through renew.
        menuStatusSwitch.setOnCheckedChangeListener(null);
        menuStatusSwitch.setChecked(Configuration.getHistoryStatus(getActivity()));
        menuStatusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    enable();
                else
                    disable();
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any item in the sort group that is not one of the three named ids selects the default
        // order 0. updateList then reloads from offset 0 in the new order.
        if (item.getGroupId() == R.id.history_sort_group) {
            item.setChecked(true);

            if (item.getItemId() == R.id.menu_history_sort_by_date_asc)
                sortOrder = 1;
            else if (item.getItemId() == R.id.menu_history_sort_by_count_asc)
                sortOrder = 3;
            else if (item.getItemId() == R.id.menu_history_sort_by_count_desc)
                sortOrder = 2;
            else
                sortOrder = 0;

            updateList();
        }
        else if (item.getItemId() == R.id.menu_history_renew)
            renew();
        else if (item.getItemId() == R.id.menu_history_clear_items_hour)
            remove(CLEAR_TYPE.HOUR);
        else if (item.getItemId() == R.id.menu_history_clear_items_day)
            remove(CLEAR_TYPE.DAY);
        else if (item.getItemId() == R.id.menu_history_clear_items_week)
            remove(CLEAR_TYPE.WEEK);
        else if (item.getItemId() == R.id.menu_history_clear_items_month)
            remove(CLEAR_TYPE.MONTH);
        else if (item.getItemId() == R.id.menu_history_clear_items_all)
            remove(CLEAR_TYPE.ALL);
        else if (item.getItemId() == R.id.menu_history_training)
            openTraining();
        else if (item.getItemId() == R.id.menu_history_quiz)
            openQuiz();

        // Every branch still returns the superclass result rather than reporting the item as
        // handled.
        return super.onOptionsItemSelected(item);
    }

    private void openTraining() {

        try {
            Set.HistorySet historySet = new Set.HistorySet();

            // Any failure while building or showing the dialog is logged to Crashlytics, and the
            // analytics event below is still sent.
            Manager historyTrainingSetManager = Manager.newInstance(1, 1, historySet);
            historyTrainingSetManager.show(getFragmentManager(), "set_manager");
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_HISTORY, AnalyticHelper.ACTION.TRAINING, getContext());
    }

    private void openQuiz() {

        try {
            Set.HistorySet historySet = new Set.HistorySet();

            // Same as openTraining except for the second argument to Manager.newInstance and the
            // analytics action.
            Manager historyQuizSetManager = Manager.newInstance(1, 2, historySet);
            historyQuizSetManager.show(getFragmentManager(), "set_manager");
        }
        catch (Exception e) {
            Crashlytics.logException(e);
        }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_HISTORY, AnalyticHelper.ACTION.QUIZ, getContext());
    }

    /**
     * Resets the list to the default date-descending order from the first row and reloads. Because
     * the loader compares its copied sort and offset with the current values, a page still in
     * flight from before is discarded when either differs. Example: a request made at offset 200
     * is dropped after the reset to 0. A matching one is accepted, and its duplicates are removed
     * in returnRes.
     */
    private void renew() {

        if (items != null)
            items.clear();

        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (pendingItems != null)
            pendingItems.clear();

        // Keeps the checked menu entry in line with the sortOrder reset below.
        sortByDateDescItem.setChecked(true);
        historyList.scrollToPosition(0);

        offset = 0;
        sortOrder = 0;

        new Thread(null, loadMoreListItems).start();
    }

    /**
     * Like renew, but it keeps the current sortOrder, so it is used after the user picks a sort.
     */
    private void updateList() {

        if (items != null)
            items.clear();

        if (adapter != null)
            adapter.notifyDataSetChanged();

        if (pendingItems != null)
            pendingItems.clear();

        offset = 0;

        historyList.scrollToPosition(0);

        new Thread(null, loadMoreListItems).start();
    }

    /**
     * Runs only after the user confirms. ALL clears every entry. The other types compute a cutoff
     * as now minus the period in milliseconds, convert it to seconds and narrow it to int for
     * clearHistory(int).
     */
    private void remove(final CLEAR_TYPE clearType) {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0,  getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long result = 0;

                if (clearType == CLEAR_TYPE.ALL)
                    result = databaseHelper.clearHistory();
                else {
                    long diff;
                    if(clearType == CLEAR_TYPE.DAY)
                        diff = (System.currentTimeMillis() - (1000 * 60 * 60 * 24));
                    else if(clearType == CLEAR_TYPE.WEEK)
                        diff = (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7));
                    else if(clearType == CLEAR_TYPE.MONTH)
                        diff = (System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 30L));
                    else
                        diff = (System.currentTimeMillis() - (1000 * 60 * 60 * 1));

                    diff = (int) (diff/1000);
                    result = databaseHelper.clearHistory((int) diff);
                }

                // The message and reload happen only when the helper reports a positive result.
                if(result > 0) {
                    Helper.showSnackMessage(PageHistory.this.getView(), R.string.messages_successfully_removed, null);
                    PageHistory.this.renew();
                }
            }
        });
    }

    /**
     * Turns recording off. It disables the list actions, shows the status layout with its switch
     * unchecked and saves the off state.
     */
    private void disable() {

        if (renewItem != null)
            renewItem.setEnabled(false);

        if (sortItem != null)
            sortItem.setEnabled(false);

        if (clearItemsItem != null)
            clearItemsItem.setEnabled(false);

        statusSwitch.setOnCheckedChangeListener(null);
        statusSwitch.setChecked(false);
        // The status switch is rebound after the reset so that its later toggles reach the menu
        // switch and, through it, enable or disable.
        statusSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (menuStatusSwitch != null)
                    menuStatusSwitch.setChecked(isChecked);
            }
        });
        statusLayout.setVisibility(View.VISIBLE);

        Configuration.setHistoryStatus(getContext(), false);
    }

    /**
     * Turns recording on. It saves the state before calling renew so the reload runs with
     * recording already enabled, and it hides the status layout.
     */
    private void enable() {

        if (renewItem != null)
            renewItem.setEnabled(true);

        if (sortItem != null)
            sortItem.setEnabled(true);

        if (clearItemsItem != null)
            clearItemsItem.setEnabled(true);

        statusLayout.setVisibility(View.GONE);

        Configuration.setHistoryStatus(getContext(), true);
        renew();
    }

    /**
     * Finds the entry with a DictItem that carries only the id and passes it to indexOf, which
     * goes through DictItem.equals. The change is skipped if the list or adapter is not ready yet.
     */
    @Override
    public void itemDeleted(int fragmentId, int itemId) {

        if (getFragmentId() == fragmentId)
            return;

        if ((items == null) || (adapter == null))
            return;

        DictItem dictItem = new DictItem();
        dictItem.id = itemId;

        int position = items.indexOf(dictItem);

        if (position > (-1)) {
            items.remove(position);
            adapter.notifyItemRemoved(position);
            updateResultLayout(items.size());
        }
    }

    /**
     * Moves an entry another page just recorded to the top. An existing entry keeps its object,
     * raises its viewCount and takes the new createdDate, and a new one is inserted. Either way it
     * goes to position 0 whatever the current sort.
     */
    @Override
    public void addHistoryItem(int fragmentId, HistoryItem historyItem) {

        if ((getFragmentId() == fragmentId) || (adapter == null))
            return;

        if ((items == null) || (historyItem == null))
            return;

        int position = items.indexOf(historyItem);

        if (position > (-1)) {
            // This cast needs the matching entry in items to be a HistoryItem.
            HistoryItem dictItem = (HistoryItem) items.get(position);
            dictItem.viewCount++;
            dictItem.createdDate = historyItem.createdDate;
            items.remove(position);
            items.add(0, dictItem);
        }
        else
            items.add(0, historyItem);

        adapter.notifyDataSetChanged();
        updateResultLayout(items.size());
    }

    /**
     * Clears the note flag on the matching row and redraws only that row.
     */
    @Override
    public void noteDeleted(int fragmentId, NoteItem noteItem) {
        if ((getFragmentId() == fragmentId) || (noteItem == null) || (items == null)
                || (adapter == null))
            return;

        DictItem dictItem = new DictItem(noteItem.getItemId());

        int position = items.indexOf(dictItem);

        if (position > (-1)) {
            items.get(position).hasNote = false;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Clears the note flag on every row and redraws only the rows that changed.
     */
    @Override
    public void clearNotes(int fragmentId) {
        if ((getFragmentId() == fragmentId) || (items == null) || (adapter == null))
            return;

        for (int i = 0; i < items.size(); i++) {
            DictItem dictItem = items.get(i);
            if (dictItem.hasNote) {
                dictItem.hasNote = false;
                adapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Sets the note flag on the matching row, located by the note's item id.
     */
    @Override
    public void noteAdded(int fragmentId, NoteItem noteItem) {
        if ((getFragmentId() == fragmentId) || (noteItem == null) || (items == null)
                || (adapter == null))
            return;

        DictItem dictItem = new DictItem(noteItem.getItemId());

        int position = items.indexOf(dictItem);

        if (position > (-1)) {
            items.get(position).hasNote = true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * The restored description removes the edited mark from the matching row.
     */
    @Override
    public void itemDescriptionRestored(int fragmentId, DictItem dictItem) {
        if ((getFragmentId() == fragmentId) || (dictItem == null) || (items == null)
                || (adapter == null))
            return;

        int position = items.indexOf(dictItem);

        if (position > (-1)) {
            items.get(position).isEdited = false;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Both an update and an edit set the edited mark, so this method and itemDescriptionEdited
     * behave the same.
     */
    @Override
    public void itemDescriptionUpdated(int fragmentId, DictItem dictItem) {

        if ((getFragmentId() == fragmentId) || (dictItem == null) || (items == null)
                || (adapter == null))
            return;

        int position = items.indexOf(dictItem);

        if (position > (-1)) {
            items.get(position).isEdited = true;
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void itemDescriptionEdited(int fragmentId, DictItem dictItem) {
        if ((getFragmentId() == fragmentId) || (dictItem == null) || (items == null)
                || (adapter == null))
            return;

        int position = items.indexOf(dictItem);

        if (position > (-1)) {
            items.get(position).isEdited = true;
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * -1 never equals this page's id, so this overload always clears the list.
     */
    @Override
    public void clearHistory() {
        clearHistory(-1);
    }

    /**
     * Only the in-memory list is emptied here. The database clear is assumed to have been done by
     * the caller.
     */
    @Override
    public void clearHistory(int fragmentId) {

        if (fragmentId == getFragmentId())
            return;

        if (items != null) {
            items.clear();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }

        updateResultLayout(0);
    }

    /**
     * The age ranges offered by the clear menu, used by remove.
     */
    private enum CLEAR_TYPE {
        HOUR, DAY, WEEK, MONTH, ALL
    }

    /**
     * Deletes from the database through the helper. When the call comes from the selection, the
     * item is also dropped from the selection, and updateActionMode then refreshes the count or
     * ends the mode. Callers handle removing the row from items themselves.
     */
    @Override
    public long onDeleteHistoryItems(int itemId, boolean isFromListSelection) {
        long result = databaseHelper.deleteHistoryItems(itemId);

        if(result > 0) {
            if ((isFromListSelection) && (mActionMode != null) && (adapter.getSelectedIds() != null) && (adapter.getSelectedIds().size() > 0) && (adapter.getSelectedIds().get(itemId))) {
                adapter.getSelectedIds().delete(itemId);
                updateActionMode();
            }

            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_HISTORY, AnalyticHelper.ACTION.DELETE, getContext());
        }

        return result;
    }

    /**
     * Toggles a row. The first selection starts the action mode and redraws every row. Removing
     * the last selection finishes the mode, and onDestroyActionMode then clears mActionMode. The
     * title shows the selected count.
     */
    @Override
    public void onListItemSelect(HistoryAdapter.DictItemHolder holder) {
        adapter.toggleSelectionItem(holder);

        boolean hasSelectItem = (adapter.getSelectedCount() > 0);

        if (hasSelectItem && (mActionMode == null)) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
            adapter.notifyDataSetChanged();
        }
        else if (!hasSelectItem && (mActionMode != null)) {
            mActionMode.finish();
        }

        if (mActionMode != null)
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
    }

    /**
     * Refreshes the count title or ends the mode once no selection is left, without starting a new
     * mode.
     */
    private void updateActionMode() {
        boolean hasSelectItem = (adapter.getSelectedCount() > 0);

        if (hasSelectItem && (mActionMode != null))
            mActionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
        else if (!hasSelectItem && (mActionMode != null)) {
            mActionMode.finish();
        }
    }

    /**
     * Checkbox clicks count only while the action mode is active. Outside it, selection starts
     * through onListItemSelect.
     */
    @Override
    public void onCheckBoxClicked(HistoryAdapter.DictItemHolder holder) {
        if (mActionMode != null)
            onListItemSelect(holder);
    }

    /**
     * Bounds and null checks stop a stale position from reaching showDescription.
     */
    @Override
    public void onDictItemClick(int position) {
        if ((items != null) && (position < items.size()) && (position >= 0)
                && (items.get(position) != null)) {
            componentBox.showDescription(((DictItem) items.get(position)).id, getFragmentId());
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            actionMode.getMenuInflater().inflate(R.menu.action_mode_selected_menu_v2, menu);

            // Text-to-speech, favorite, bookmark and export actions are hidden when the
            // configuration says the feature or its page is unavailable.
            if (!Configuration.isTtsSupport(getActivity()))
                menu.findItem(R.id.action_mode_tts).setVisible(false);

            if(!Configuration.getPageVisibility(getContext(), 3))
                menu.findItem(R.id.action_mode_favorite).setVisible(false);

            if(!Configuration.getPageVisibility(getContext(), 5))
                menu.findItem(R.id.action_mode_bookmark).setVisible(false);

            if(!Configuration.isExportSupport(getActivity()))
                menu.findItem(R.id.action_mode_export).setVisible(false);

            // disable switching between fragments
            componentBox.setEnableActionMode(true);
            componentBox.descriptionViewUpdateSize();

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.action_mode_bookmark) {
                addItemsToBookmark();
            } else if (menuItem.getItemId() == R.id.action_mode_delete) {
                removeSelections();
            } else if (menuItem.getItemId() == R.id.action_mode_export) {
                exportItems();
            } else if (menuItem.getItemId() == R.id.action_mode_tts) {
                showTextToSpeechDialog();
            } else if (menuItem.getItemId() == R.id.action_mode_favorite) {
                addFavoriteItems();
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // enable switching between fragments again

            if (componentBox != null) {
                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }

            // Clearing the selection and nulling mActionMode here lets the next long press start a
            // new action mode, whichever way this one ended.
            adapter.removeSelection();

            if (mActionMode != null)
                mActionMode = null;
        }
    }

    /**
     * Runs only after the user confirms. It passes false to onDeleteHistoryItems so the selection
     * is not changed while it is being walked by index. A deletion during the loop would shift the
     * keyAt positions and skip entries.
     */
    private void removeSelections() {
        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0,  getContext(), false, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if((adapter.getSelectedIds() != null) && (adapter.getSelectedIds().size() > 0)) {
                    for (int i = 0; i < adapter.getSelectedIds().size(); i++) {
                        int itemId = adapter.getSelectedIds().keyAt(i);
                        if (onDeleteHistoryItems(itemId, false) > 0)
                            items.remove(new HistoryItem(itemId));
                    }

                    adapter.notifyDataSetChanged();
                }

                finishActionMode();
                // The success message is shown after the loop even if no row was deleted.
                Helper.showSnackMessage(PageHistory.this.getView(),
                        R.string.messages_successfully_removed, null);
            }
        });
    }

    /**
     * Clears mActionMode here as well, so a repeated call after the mode has ended does nothing.
     */
    private void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    /**
     * Walks the selection from the last key to the first. It loads each item, and only when
     * updateFavorite returns FAV_UPDATE does it mark the item and tell the other pages. Finishing
     * the mode clears the selection through onDestroyActionMode.
     */
    private void addFavoriteItems() {

        if (adapter != null) {
            if ((adapter.getSelectedIds() == null) || (adapter.getSelectedIds().size() == 0))
                return;

            int count = adapter.getSelectedIds().size();

            for (int i = 0; i < count; i++){
                int itemId = adapter.getSelectedIds().keyAt(count - 1 - i);
                DictItem dictItem = databaseHelper.getItem(itemId, false, false);
                if (dictItem != null) {
                    if(DatabaseHelper.FAV_UPDATE == databaseHelper.updateFavorite(dictItem.id, true)) {
                        dictItem.favorite = 1;
                        componentBox.addFavorite(getFragmentId(), dictItem);
                    }
                }
            }
            mActionMode.finish();
            adapter.notifyDataSetChanged();
            Helper.showSnackMessage(getView(), R.string.messages_successfully_added, null);
        }
    }

    /**
     * Passes the selected ids in reverse key order. The selection is cleared and the mode ended
     * only when the bookmark dialog reports acceptance, so cancelling keeps the selection.
     */
    private void addItemsToBookmark() {
        if ((adapter.getSelectedIds() == null) || (adapter.getSelectedIds().size() == 0))
            return;

        int items[];
        int count = adapter.getSelectedIds().size();

        items = new int[count];

        for (int i = 0; i < count; i++){
            items[i] = adapter.getSelectedIds().keyAt(count - 1 - i);
        }

        BookmarkManager bookmarkManager = BookmarkManager.newInstance(items, BookmarkManager.ACTION_TYPE.ADD_ITEMS);

        bookmarkManager.setListener(new BookmarkManager.Listener() {
            @Override
            public void onAcceptedEvent() {
                if (adapter != null)
                    adapter.removeSelection();
                finishActionMode();
                Helper.showSnackMessage(PageHistory.this.getView(),
                        R.string.messages_successfully_added, null);
            }
        });

        // The dialog is shown only while the activity is alive, and a failure to show it is logged
        // rather than thrown.
        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            try {
                bookmarkManager.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    /**
     * Exports the selected ids in key order and leaves the action mode open.
     */
    private void exportItems() {
        if ((adapter.getSelectedIds() == null) || (adapter.getSelectedIds().size() == 0))
            return;

        int itemIds[];
        int count = adapter.getSelectedIds().size();

        itemIds = new int[count];

        for (int i = 0; i < count; i++){
            itemIds[i] = adapter.getSelectedIds().keyAt(i);
        }

        DialogFragment dialogExport = DialogExport.newInstance(itemIds);

        if ((getActivity() != null) && (!getActivity().isFinishing())) {
            try {
                dialogExport.show(getFragmentManager(), "export_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_HISTORY, AnalyticHelper.ACTION.EXPORT_DLG, getContext());
    }

    /**
     * Passes the selected ids in key order to the speech dialog. The analytics event is logged
     * even if the dialog could not be shown.
     */
    private void showTextToSpeechDialog() {

        if ((adapter.getSelectedIds() == null)
                || (adapter.getSelectedIds().size() == 0))
            return;

        int ids[];
        int count = adapter.getSelectedIds().size();

        ids = new int[count];

        for (int i = 0; i < count; i++) {
            ids[i] = adapter.getSelectedIds().keyAt(i);
        }

        if (ids.length > 0) {
            DialogFragment dialogTextToSpeech;

            dialogTextToSpeech = DialogTextToSpeech.newInstance(ids);

            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                try {
                    dialogTextToSpeech.show(getFragmentManager(), "tts_dialog");
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_HISTORY, AnalyticHelper.ACTION.TTS_PLAYER, getContext());
        }
    }

    /**
     * Ends any open action mode so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        finishActionMode();
    }

    /**
     * Re-applies the adapter's style and redraws every row, for example after a style setting
     * changes.
     */
    @Override
    public void updateViews() {
        if (adapter == null)
            return;

        adapter.updateStyle();
        adapter.notifyDataSetChanged();
    }

    /**
     * Switches the shared toolbar from a custom view to a plain title for this page, provided the
     * activity has an action bar.
     */
    @Override
    public void customizeToolbar() {
        if ((componentBox != null) && (componentBox.getSupportActionBar() != null)) {
            componentBox.getSupportActionBar().setDisplayShowCustomEnabled(false);
            componentBox.getSupportActionBar().setDisplayShowTitleEnabled(true);
            componentBox.setTitle(R.string.nav_history_title);
        }
    }
}
