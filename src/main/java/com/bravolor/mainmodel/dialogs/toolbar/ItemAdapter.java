/*
 * Shows toolbar items in a list the user can reorder by dragging, with a checkbox per row marking
 * whether each item is active. The constructor stores the row layout, grab-handle view id and drag
 * mode; onCreateViewHolder inflates that layout and ViewHolder hands the handle and mode to the
 * drag library. Stable ids come from each item's own id, so a row keeps its identity while it is
 * moved. Tapping a row flips its checkbox and writes the new state straight into that ToolbarItem
 * object.
 */
package com.bravolor.mainmodel.dialogs.toolbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.mainmodel.dialogs.DescriptionToolbarManager;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public class ItemAdapter extends DragItemAdapter<DescriptionToolbarManager.ToolbarItem, ItemAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;

    public ItemAdapter(List<DescriptionToolbarManager.ToolbarItem> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // Stable ids are enabled before the list is set, so the adapter reports ids from
        // getUniqueItemId below from the start.
        setHasStableIds(true);
        setItemList(list);
    }

    @Override
    public long getUniqueItemId(int position) {
        // Item ids must be unique within the list. Two items with the same id would be treated as
        // the same row while dragging.
        return mItemList.get(position).id;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final DescriptionToolbarManager.ToolbarItem item = mItemList.get(position);
        holder.titleText.setText(item.titleResId);
        holder.icon.setImageResource(item.iconResId);
        holder.itemView.setTag(mItemList.get(position));
        holder.checkBox.setChecked(mItemList.get(position).isActive);
        // Skips the checkbox's check animation, so a recycled row shows the new item's state at
        // once and does not animate from the previous item's state.
        holder.checkBox.jumpDrawablesToCurrentState();
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures this binding's holder and item. A rebind replaces it, so a
                // tap always updates the item currently shown in the row.
                holder.checkBox.setChecked(!holder.checkBox.isChecked());
                item.isActive = holder.checkBox.isChecked();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new ViewHolder(view);
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        View itemLayout;
        ImageView icon;
        TextView titleText;
        CheckBox checkBox;

        ViewHolder(final View itemView) {
            // The grab-handle id and drag mode are read from the adapter fields, so they must be
            // set in the adapter constructor before any holder is created.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            itemLayout = itemView.findViewById(R.id.item_layout);
            icon = itemView.findViewById(R.id.icon);
            titleText = itemView.findViewById(R.id.text);
            checkBox = itemView.findViewById(R.id.checkbox);
        }
    }
}
