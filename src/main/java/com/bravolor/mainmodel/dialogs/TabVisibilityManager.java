/*
 * Shows a full-screen dialog where the user drags navigation tabs into a new order and toggles
 * which ones are visible, then saves both choices. onCreateDialog builds a TabMenu list from
 * Configuration for each available page id, sorts it by order id and hands it to a drag-enabled
 * list. That list's adapter records visibility edits in isChanged, and drag ends set its
 * isOrderChanged. The first button writes the changes, flags the activity for recreation, notifies
 * the optional Listener and dismisses; the second only dismisses.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.others.TabMenu;
import com.bravolor.mainmodel.others.TabVisibilityRecyclerViewAdapter;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TabVisibilityManager extends DialogFragment {

    /**
     * Filled in onCreateDialog and given to the adapter; saving reads the adapter's getItemList
     * rather than this field, so the adapter's current order is what gets stored.
     */
    List<TabMenu> tabMenus;
    DragListView dragListView;
    /**
     * May stay null; the save handler checks before calling it.
     */
    private Listener listener;

    /**
     * Must run after dragListView is found and tabMenus is filled, because the adapter is built
     * from the list as it is at that moment.
     */
    private void setupListRecyclerView() {
        dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        TabVisibilityRecyclerViewAdapter listAdapter = new TabVisibilityRecyclerViewAdapter(tabMenus, R.layout.list_search_filter, R.id.mainLayout, true, getContext());
        dragListView.setAdapter(listAdapter, true);
        // Items can move only up or down, and the floating drag item reuses the same row layout as
        // the list rows.
        dragListView.setCanDragHorizontally(false);
        dragListView.setCustomDragItem(new TabMenu.TabMenuDragItem(getContext(), R.layout.list_search_filter));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the view is later set as the whole dialog content.
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.tab_visibility_view, null);
        tabMenus = new ArrayList<>();
        // Each page is listed only if Configuration reports it available; id 1 is added without
        // that check, so the list always has at least one entry.
        if (Configuration.getPageAvailability(getContext(), 9))
            tabMenus.add(
                    new TabMenu(
                            9,
                            getString(R.string.nav_home_title),
                            R.drawable.ic_home_24dp,
                            Configuration.isPageLocked(getContext(), 9),
                            Configuration.getPageVisibility(getContext(), 9)));
        tabMenus.add(
                new TabMenu(
                        1,
                        getString(R.string.nav_search_title),
                        R.drawable.ic_magnify_24dp,
                        Configuration.isPageLocked(getContext(), 1),
                        Configuration.getPageVisibility(getContext(), 1)));
        if (Configuration.getPageAvailability(getContext(), 3))
            tabMenus.add(
                    new TabMenu(
                            3,
                            getString(R.string.nav_favorite_title),
                            R.drawable.ic_heart_outline_24dp,
                            Configuration.isPageLocked(getContext(), 3),
                            Configuration.getPageVisibility(getContext(), 3)));
        if (Configuration.getPageAvailability(getContext(), 5))
            tabMenus.add(
                    new TabMenu(
                            5,
                            getString(R.string.nav_bookmark_title),
                            R.drawable.ic_bookmark_outline_24dp,
                            Configuration.isPageLocked(getContext(), 5),
                            Configuration.getPageVisibility(getContext(), 5)));
        if (Configuration.getPageAvailability(getContext(), 8))
            tabMenus.add(
                    new TabMenu(
                            8,
                            getString(R.string.nav_note_title),
                            R.drawable.ic_note_outline_24dp,
                            Configuration.isPageLocked(getContext(), 8),
                            Configuration.getPageVisibility(getContext(), 8)));
        if (Configuration.getPageAvailability(getContext(), 2)) {
            tabMenus.add(
                    new TabMenu(
                            2,
                            getString(R.string.nav_history_title),
                            R.drawable.ic_history_24dp,
                            Configuration.isPageLocked(getContext(), 2),
                            Configuration.getPageVisibility(getContext(), 2)));
        }
        if (Configuration.getPageAvailability(getContext(), 7)) {
            tabMenus.add(
                    new TabMenu(
                            7,
                            getString(R.string.nav_apps_title),
                            R.drawable.ic_light_outline_24dp,
                            Configuration.isPageLocked(getContext(), 7),
                            Configuration.getPageVisibility(getContext(), 7)));
        }
        if (Configuration.getPageAvailability(getContext(), 10))
            tabMenus.add(
                    new TabMenu(
                            10,
                            getString(R.string.nav_training_title),
                            R.drawable.ic_cards_outline_grey600_24dp,
                            Configuration.isPageLocked(getContext(), 10),
                            Configuration.getPageVisibility(getContext(), 10)));
        if (Configuration.getPageAvailability(getContext(), 12)) {
            tabMenus.add(
                    new TabMenu(
                            12,
                            getString(R.string.nav_quiz_title),
                            R.drawable.ic_quiz_outline_grey600_24dp,
                            Configuration.isPageLocked(getContext(), 12),
                            Configuration.getPageVisibility(getContext(), 12)));
        }
        if (Configuration.getPageAvailability(getContext(), 11)) {
            tabMenus.add(
                    new TabMenu(
                            11,
                            getString(R.string.nav_reminder_title),
                            R.drawable.ic_reminder_24dp,
                            Configuration.isPageLocked(getContext(), 11),
                            Configuration.getPageVisibility(getContext(), 11)));
        }
        // Each item's orderId is refreshed through updateOrderId before sorting, so the comparator
        // below sees current values rather than the constructor's.
        for (TabMenu tabMenu : tabMenus) {
            tabMenu.updateOrderId(getContext());
        }
        // Sorts ascending by orderId, so ids with orderIds 3, 1, 2 come out as 1, 2, 3; explicit
        // comparisons avoid overflow from subtraction, and Collections.sort is stable, so equal
        // orderIds keep the insertion order above.
        Collections.sort(tabMenus, new Comparator<TabMenu>() {
            @Override
            public int compare(TabMenu o1, TabMenu o2) {
                return (o1.orderId < o2.orderId) ? -1 : ((o1.orderId == o2.orderId) ? 0 : 1);
            }
        });

        dragListView = v.findViewById(R.id.drag_list_view);
        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragListView.setClickable(true);
        setupListRecyclerView();
        // Any finished drag marks the order as changed, even one dropped back at its starting
        // position.
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                super.onItemDragEnded(fromPosition, toPosition);
                try {
                    // A failed cast or lookup is swallowed, leaving isOrderChanged unset, so the
                    // new order would not be saved.
                    TabVisibilityRecyclerViewAdapter adapter = (TabVisibilityRecyclerViewAdapter) dragListView.getAdapter();
                    adapter.isOrderChanged = true;
                } catch (Exception e) {

                }
            }
        });
        // Save handler: visibility first, then order, then the recreate flag and the callback.
        v.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabVisibilityRecyclerViewAdapter adapter = (TabVisibilityRecyclerViewAdapter) dragListView.getAdapter();
                if (adapter.isChanged) {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TAB_VISIBILITY, AnalyticHelper.ACTION.CHANGED, getContext());
                    for (TabMenu tabMenu : adapter.getItemList()) {
                        // Locked tabs are skipped, and so are tabs whose own isChanged is false,
                        // so only edited unlocked tabs are written.
                        if (!tabMenu.isLocked() && tabMenu.isChanged())
                            Configuration.setPageVisibility(getContext(), tabMenu.id, tabMenu.isActive());
                    }
                }
                // Renumbers every item from 1 in on-screen order; for example, three tabs dragged
                // into the order C, A, B get order ids 1, 2 and 3.
                if (adapter.isOrderChanged) {
                    int i = 1;
                    for (TabMenu tabMenu : adapter.getItemList()) {
                        tabMenu.updateOrderId(getContext(), i);
                        i++;
                    }
                }
                // The activity is marked for recreation only when a visibility or order change was
                // recorded.
                if (adapter.isChanged || adapter.isOrderChanged)
                    Configuration.setActivityRecreate(getActivity(), true);
                // The callback fires on every save click, even when nothing changed.
                if (listener != null)
                    listener.onSave();
                dismiss();
            }
        });
        // Dismisses without writing anything; edits held in the adapter are lost because the list
        // is rebuilt the next time onCreateDialog runs.
        v.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Logged each time the dialog is built, not only on the first open.
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TAB_VISIBILITY, AnalyticHelper.ACTION.OPENED, getContext());
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(v);
        // A touch outside the dialog closes it the same way as the second button.
        dialog.setCanceledOnTouchOutside(true);
        // Set after setContentView so the window fills the screen in both directions.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Must be called before the user saves for onSave to be delivered.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Receives onSave after the save handler has finished writing, just before the dialog
     * dismisses.
     */
    public interface Listener {
        void onSave();
    }
}
