/*
 * Shows the enabled description-toolbar entries in a full-screen dialog as a drag-sortable list,
 * where each entry can be reordered and switched on or off. onCreateDialog copies the enabled
 * DescriptionToolbarItems, sorted by DescriptionToolbarHelper, into ToolbarItem rows that
 * ItemAdapter displays. Save writes each row's active flag and list position to Configuration.
 * Reset, after a confirmation, restores both to their defaults. Both then refresh
 * DescriptionToolbarHelper, tell the Listener and dismiss, while cancel writes nothing.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bravolor.mainmodel.dialogs.toolbar.ItemAdapter;
import com.bravolor.mainmodel.fb.AnalyticHelper;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeHelper;

import java.util.ArrayList;
import java.util.List;

public class DescriptionToolbarManager extends DialogFragment implements View.OnClickListener {
    private DragListView mDragListView;
    private ListSwipeHelper mSwipeHelper;
    private Listener listener;
    /**
     * Rows shown by the drag list; the adapter is built on this list, and save() reads each row's
     * order and isActive from it.
     */
    List<ToolbarItem> toolbarItems;
    ComponentBox componentBox;

    public static DescriptionToolbarManager newInstance() {
        return new DescriptionToolbarManager();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onClick(View v) {
        // button1 cancels without writing, button2 saves, and button3 asks for confirmation before
        // restoring defaults.
        if (v.getId() == R.id.button1) {
            if (listener != null) {
                listener.onCanceled();
            }
            dismiss();
        } else if (v.getId() == R.id.button2) {
            save();
        } else if (v.getId() == R.id.button3) {
            reset();
        }
    }

    /**
     * Tells the host how the dialog ended; only onSaved and onRestored follow a change to stored
     * settings.
     */
    public interface Listener {
        void onRestored();

        void onSaved();

        void onCanceled();
    }

    /**
     * Row model holding the icon and title resource ids and the on/off state that save() stores.
     */
    public class ToolbarItem {
        public ToolbarItem(int id, int iconResId, int titleResId, boolean isActive) {
            this.id = id;
            this.iconResId = iconResId;
            this.titleResId = titleResId;
            this.isActive = isActive;
        }

        public int id;
        public int iconResId;
        public int titleResId;
        public boolean isActive;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toolbarItems = new ArrayList<>();
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TOOLBAR_MANAGER, AnalyticHelper.ACTION.LAUNCH, getContext());
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.footer_toolbar_manager, null);
        // The host activity must implement ComponentBox, or this cast throws.
        componentBox = (ComponentBox) getActivity();
        mDragListView = v.findViewById(R.id.drag_list_view);
        mDragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        List<DescriptionToolbarItem> list = DescriptionToolbarHelper.getAll(getActivity());
        DescriptionToolbarHelper.sort(list);
        // Disabled items are removed in place. i-- re-checks the index the next item slid into:
        // removing index 2 moves the old index 3 to 2, which must be checked next.
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isEnabled()) {
                list.remove(i);
                i--;
            }
        }
        // Rows start in the order DescriptionToolbarHelper.sort left the list.
        for (int i = 0 ; i < list.size(); i++) {
            DescriptionToolbarItem item = list.get(i);
            toolbarItems.add(new ToolbarItem(item.id, item.imageResourceId, item.titleResourceId, item.isActive()));
        }
        setupListRecyclerView();
        v.findViewById(R.id.button1).setOnClickListener(this);
        v.findViewById(R.id.button3).setOnClickListener(this);
        v.findViewById(R.id.button2).setOnClickListener(this);
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    private void reset() {
        // Nothing is reset unless the user confirms, and only the items listed in this dialog are
        // restored.
        Helper.promptConfirmationDialog(R.string.are_you_sure, 0,getContext(), true, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.PAGE_DESCRIPTION, AnalyticHelper.ACTION.RESET, getContext());
                for (int i = 0 ; i < toolbarItems.size(); i++) {
                    ToolbarItem item = toolbarItems.get(i);
                    Configuration.restoreToolbarItemState(getActivity(), item.id);
                    Configuration.restoreOrderId(getActivity(), item.id);
                }
                DescriptionToolbarHelper.update(getActivity());
                if (listener != null) {
                    listener.onRestored();
                }
                dismiss();
            }
        });
    }

    private void save() {
        AnalyticHelper.logEvent(AnalyticHelper.CATEGORY.TOOLBAR_MANAGER, AnalyticHelper.ACTION.SAVE, getContext());
        // Order ids are 1-based list positions taken at save time, so the first row gets 1 and the
        // fifth row gets 5.
        for (int i = 0; i < toolbarItems.size(); i++) {
            ToolbarItem item = toolbarItems.get(i);
            Configuration.setToolbarItemState(getActivity(), item.id, item.isActive);
            Configuration.setOrderId(getActivity(), item.id, (i + 1));
        }
        DescriptionToolbarHelper.update(getActivity());
        if (listener != null) {
            listener.onSaved();
        }
        dismiss();
    }

    private void setupGridVerticalRecyclerView() {
        // Five-column grid variant with horizontal dragging and no custom drag view.
        mDragListView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        ItemAdapter listAdapter = new ItemAdapter(toolbarItems, R.layout.grid_item, R.id.item_layout, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(true);
        mDragListView.setCustomDragItem(null);
    }

    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemAdapter listAdapter = new ItemAdapter(toolbarItems, R.layout.grid_item, R.id.item_layout, true);
        mDragListView.setAdapter(listAdapter, true);
        // In the vertical list horizontal dragging is off, and MyDragItem draws the floating row.
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getContext(), R.layout.grid_item));
    }

    /**
     * Builds the floating view that follows the finger while a row is dragged, copied from the row
     * that was picked up.
     */
    private static class MyDragItem extends DragItem {

        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // The picked-up row's tag must hold its ToolbarItem. The checkbox is read from the
            // view, so the copy shows the state currently on screen.
            ToolbarItem item = (ToolbarItem) clickedView.getTag();
            boolean isActive = ((CheckBox)clickedView.findViewById(R.id.checkbox)).isChecked();
            ((TextView) dragView.findViewById(R.id.text)).setText(item.titleResId);
            ((ImageView) dragView.findViewById(R.id.icon)).setImageResource(item.iconResId);
            ((CheckBox)dragView.findViewById(R.id.checkbox)).setChecked(isActive);
            // Skips the checkbox's state-change animation, so the copy appears already checked or
            // unchecked.
            dragView.findViewById(R.id.checkbox).jumpDrawablesToCurrentState();
            View dragLayout = dragView.findViewById(R.id.item_layout);
            // A grey background sets the dragged copy apart from the rows beneath it.
            dragLayout.setBackgroundColor(dragView.getResources().getColor(R.color.gray_600));
        }
    }
}
