/*
 * Backs a drag-sortable list of tabs, where each row shows a title, a tinted icon, and either an
 * on/off switch or a lock icon. Flipping a switch, directly or by tapping the row, sets the tab's
 * active state and marks both the tab and the adapter as changed through isChanged. Row dragging
 * is handled by the DragItemAdapter base, using the grab handle id and long-press setting passed
 * to the constructor. Item ids come from each tab's stableId.
 */
package tabs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.List;

public class TabAdapter extends DragItemAdapter<TabItem, TabAdapter.ViewHolder> {

    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    public boolean isChanged;
    public boolean isOrderChanged;
    private int colorId;

    public TabAdapter(List<TabItem> list, int layoutId, int grabHandleId, boolean dragOnLongPress, Context context) {
        // This parsed colour is replaced at the end of the constructor by the configured primary
        // colour.
        colorId = Color.parseColor("#009688");
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        isChanged = false;
        isOrderChanged = false;
        // Stable ids are switched on before the list is set, so the drag library tracks rows by
        // getUniqueItemId.
        setHasStableIds(true);
        setItemList(list);
        colorId = Configuration.getPrimaryColor(context);
    }

    /**
     * Stable ids come from stableId, so each tab needs a distinct one for drag reordering to track
     * items.
     */
    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).stableId;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final TabItem tabMenu = mItemList.get(position);
        holder.titleView.setText(tabMenu.title);
        holder.tabIcon.setImageResource(tabMenu.icon);
        // SRC_IN paints the icon's shape in the single primary colour.
        holder.tabIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        holder.itemView.setTag(mItemList.get(position));

        // Locked tabs hide the switch, show the lock and disable the row.
        if (!tabMenu.isEnabled()) {
            holder.tabSwitch.setVisibility(View.GONE);
            holder.lockIcon.setVisibility(View.VISIBLE);
            holder.itemView.setEnabled(false);
        } else {
            holder.tabSwitch.setVisibility(View.VISIBLE);
            holder.lockIcon.setVisibility(View.GONE);
            // The old listener is cleared first, so restoring the state on a recycled holder does
            // not fire the previous tab's listener and mark it changed.
            holder.tabSwitch.setOnCheckedChangeListener(null);
            holder.tabSwitch.setChecked(tabMenu.isActive());
            holder.itemView.setEnabled(true);
        }
        // Set for both branches; each bind replaces the previous listener, so only the tab now
        // bound is updated.
        holder.tabSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isChanged = true;
                tabMenu.setActive(isChecked);
                tabMenu.setChanged(true);
            }
        });
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row flips the switch, which fires the listener above and goes
                // through the same change bookkeeping.
                holder.tabSwitch.setChecked(!holder.tabSwitch.isChecked());
            }
        });
    }

    @Override
    public TabAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new TabAdapter.ViewHolder(view);
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {
        TextView titleView;
        ImageView tabIcon;
        View mainLayout;

        SwitchCompat tabSwitch;
        ImageView lockIcon;

        ViewHolder(final View itemView) {
            // The base holder receives the grab handle id and the long-press flag and starts drags
            // from them.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            tabIcon = itemView.findViewById(R.id.tab_icon);
            titleView = itemView.findViewById(R.id.filter_title);

            tabSwitch = itemView.findViewById(R.id.tab_switch);
            lockIcon = itemView.findViewById(R.id.tab_lock);
        }
    }
}
