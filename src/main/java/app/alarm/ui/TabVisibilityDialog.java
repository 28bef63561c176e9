/*
 * Builds a full-screen dialog that lists the app's page tabs so the user can reorder them by
 * dragging and change their visibility, then writes the choices back to settings. onCreateDialog
 * gathers the available pages into items with their stored lock, visibility and order, sorts them,
 * and hands the list to a TabAdapter in the DragListView through setupList. Dragging sets the
 * adapter's isOrderChanged flag. The OK button reads that flag and the adapter's isChanged flag to
 * decide what to save, sets the recreate-activity flag if anything changed, and notifies the
 * optional OnApplyListener. Cancel or a touch outside closes the dialog without saving.
 */
package app.alarm.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Configuration;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import com.bravolor.mainmodel.fb.AnalyticHelper;
import tabs.TabAdapter;
import tabs.TabItem;
import resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

public class TabVisibilityDialog extends DialogFragment {

    /**
     * Rebuilt from stored settings on every onCreateDialog, so unsaved edits from a cancelled
     * session do not carry over.
     */
    List<TabItem> items;
    /**
     * Assigned in onCreateDialog before setupList runs, because setupList and the click handlers
     * read it.
     */
    DragListView dragList;
    /**
     * Optional; when null, OK still saves and dismisses but notifies no one.
     */
    private OnApplyListener listener;

    /**
     * Attaches a vertical layout and a TabAdapter over items to dragList, and turns off horizontal
     * dragging so rows only move up and down. Both items and dragList must already be assigned, as
     * onCreateDialog does.
     */
    private void setupList() {
        dragList.setLayoutManager(new LinearLayoutManager(getContext()));
        TabAdapter listAdapter = new TabAdapter(items, LayoutIds.tab_item, ViewIds.tab_drag_handle, true, getContext());
        dragList.setAdapter(listAdapter, true);

        dragList.setCanDragHorizontally(false);
        dragList.setCustomDragItem(new TabItem.TabDragItem(getContext(), LayoutIds.tab_item));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.dialog_tab_visibility, null);

        items = new ArrayList<>();
        // Every page except page 1 is listed only when Configuration reports it available, and
        // page 1 is always added. Insertion order settles ties: Collections.sort is stable, so two
        // tabs with the same stored order keep the order they are added in here, for example 9
        // before 1.
        if (Configuration.getPageAvailability(getContext(), 9)) {
            items.add(new TabItem(9, getString(StringIds.page_title_9),
                    DrawableIds.page_icon_9, Configuration.isPageLocked(getContext(), 9), AppSettings.isPageVisible(getContext(), 9)));
        }
        items.add(new TabItem(1, getString(StringIds.page_title_1),
                DrawableIds.page_icon_1, Configuration.isPageLocked(getContext(), 1), AppSettings.isPageVisible(getContext(), 1)));

        if (Configuration.getPageAvailability(getContext(), 3)) {
            items.add(new TabItem(3, getString(StringIds.page_title_3),
                    DrawableIds.page_icon_3, Configuration.isPageLocked(getContext(), 3), AppSettings.isPageVisible(getContext(), 3)));
        }
        if (Configuration.getPageAvailability(getContext(), 5)) {
            items.add(new TabItem(5, getString(StringIds.page_title_5),
                    DrawableIds.page_icon_5, Configuration.isPageLocked(getContext(), 5), AppSettings.isPageVisible(getContext(), 5)));
        }
        if (Configuration.getPageAvailability(getContext(), 8)) {
            items.add(new TabItem(8, getString(StringIds.page_title_8),
                    DrawableIds.page_icon_8, Configuration.isPageLocked(getContext(), 8), AppSettings.isPageVisible(getContext(), 8)));
        }
        if (Configuration.getPageAvailability(getContext(), 2)) {
            items.add(new TabItem(2, getString(StringIds.page_title_2),
                    DrawableIds.page_icon_2, Configuration.isPageLocked(getContext(), 2), AppSettings.isPageVisible(getContext(), 2)));
        }
        if (Configuration.getPageAvailability(getContext(), 7)) {
            items.add(new TabItem(7, getString(StringIds.page_title_7),
                    DrawableIds.page_icon_7, Configuration.isPageLocked(getContext(), 7), AppSettings.isPageVisible(getContext(), 7)));
        }
        if (Configuration.getPageAvailability(getContext(), 10)) {
            items.add(new TabItem(10, getString(StringIds.page_title_10),
                    DrawableIds.page_icon_10, Configuration.isPageLocked(getContext(), 10), AppSettings.isPageVisible(getContext(), 10)));
        }
        if (Configuration.getPageAvailability(getContext(), 12)) {
            items.add(new TabItem(12, getString(StringIds.page_title_12),
                    DrawableIds.page_icon_12, Configuration.isPageLocked(getContext(), 12), AppSettings.isPageVisible(getContext(), 12)));
        }
        if (Configuration.getPageAvailability(getContext(), 11)) {
            items.add(new TabItem(11, getString(StringIds.page_title_11),
                    DrawableIds.page_icon_11, Configuration.isPageLocked(getContext(), 11), AppSettings.isPageVisible(getContext(), 11)));
        }
        if (Configuration.getPageAvailability(getContext(), 14)) {
            items.add(new TabItem(14, getString(StringIds.page_title_14),
                    DrawableIds.page_icon_14, Configuration.isPageLocked(getContext(), 14), AppSettings.isPageVisible(getContext(), 14)));
        }

        // Load the stored position of each tab before sorting
        for (TabItem item : items) {
            item.loadOrder(getContext());
        }

        // Sorts ascending by stored order, comparing with relational operators rather than
        // subtraction, so no overflow is possible. Example: stored orders 3, 1 and 2 for pages 9,
        // 1 and 3 give the row order 1, 3, 9.
        Collections.sort(items, new Comparator<TabItem>() {
            @Override
            public int compare(TabItem left, TabItem right) {
                return left.order > right.order ? 1
                        : (left.order < right.order ? -1 : 0);
            }
        });

        dragList = dialogView.findViewById(ViewIds.tab_list);
        dragList.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragList.setClickable(true);
        setupList();

        // Any completed drag marks the order as changed, even one dropped where it started. If the
        // cast or the adapter lookup throws, the flag is not set.
        dragList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                super.onItemDragEnded(fromPosition, toPosition);
                try {
                    TabAdapter adapter = (TabAdapter) dragList.getAdapter();
                    adapter.isOrderChanged = true;
                } catch (Exception e) {
                }
            }
        });

        dialogView.findViewById(ViewIds.ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabAdapter adapter = (TabAdapter) dragList.getAdapter();
                // Visibility is written only for unlocked tabs that report a change, and only when
                // the adapter flags a change at all.
                if (adapter.isChanged) {
                    AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TAB_VISIBILITY, AnalyticHelper.ACTION.CHANGED, getContext());
                    for (TabItem item : adapter.getItemList()) {
                        if (!item.isLocked() && item.isChanged()) {
                            AppSettings.setPageVisibility(getContext(), item.id, item.isVisible());
                        }
                    }
                }
                // Persist the new tab order, positions start at 1
                if (adapter.isOrderChanged) {
                    // Every tab is rewritten, not just the moved ones. After dragging the third of
                    // pages 1, 3, 9 to the top, page 9 is saved as 1, page 1 as 2 and page 3 as 3.
                    int position = 1;
                    for (TabItem item : adapter.getItemList()) {
                        item.saveOrder(getContext(), position);
                        position++;
                    }
                }
                // Either kind of change sets the recreate-activity flag. With no changes the flag
                // is left untouched.
                if (adapter.isChanged || adapter.isOrderChanged) {
                    AppSettings.setRecreateActivity(getActivity(), true);
                }
                // The listener is notified on every OK press, even when nothing was saved.
                if (listener != null) {
                    listener.onApplied();
                }
                dismiss();
            }
        });

        // Closes without saving. The next onCreateDialog reloads everything from settings.
        dialogView.findViewById(ViewIds.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TAB_VISIBILITY, AnalyticHelper.ACTION.OPENED, getContext());
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(dialogView);
        // A touch outside the dialog cancels it in the same way and discards the edits.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Can be set any time before OK is pressed, because the handler reads the field at click time.
     */
    public void setListener(OnApplyListener listener) {
        this.listener = listener;
    }

    /**
     * Called after OK has saved any changes and before the dialog is dismissed.
     */
    public interface OnApplyListener {
        public void onApplied();
    }
}
