package tabs;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;
import com.woxthebox.draglistview.DragItem;

/**
 * One page in the tab list: its switch (visible or hidden), its lock and its place in the tab
 * order. The order is the one MainActivity sorts its tabs by.
 */
public class TabItem {
    public final int id;
    /** Stable id of the row while it is dragged. */
    public final long stableId;
    public final String title;
    public final int icon;
    public int order;
    private final boolean locked;
    private boolean visible;
    private boolean changed;

    public TabItem(int id, String title, int icon, boolean locked, boolean visible) {
        this.id = id;
        this.stableId = id;
        this.title = title;
        this.icon = icon;
        this.locked = locked;
        this.visible = visible;
    }

    public void loadOrder(Context context) {
        order = Configuration.getPageOrderId(context, id);
    }

    public void saveOrder(Context context, int order) {
        this.order = order;
        Configuration.setPageOrderId(context, id, order);
    }

    public boolean isLocked() {
        return locked;
    }

    /** A locked page has no switch. */
    public boolean isEnabled() {
        return !locked;
    }

    public boolean isVisible() {
        return visible;
    }

    /** The switch state; the same as isVisible. */
    public boolean isActive() {
        return visible;
    }

    public void setActive(boolean active) {
        visible = active;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /** The row drawn under the finger while a tab is dragged: a copy of the row picked up. */
    public static class TabDragItem extends DragItem {

        public TabDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            ((TextView) dragView.findViewById(R.id.filter_title)).setText(((TextView) clickedView.findViewById(R.id.filter_title)).getText());
            ((ImageView) dragView.findViewById(R.id.tab_icon)).setImageDrawable(((ImageView) clickedView.findViewById(R.id.tab_icon)).getDrawable());
            SwitchCompat tabSwitch = dragView.findViewById(R.id.tab_switch);
            tabSwitch.setChecked(((SwitchCompat) clickedView.findViewById(R.id.tab_switch)).isChecked());
            tabSwitch.setVisibility(clickedView.findViewById(R.id.tab_switch).getVisibility());
            dragView.findViewById(R.id.tab_lock).setVisibility(clickedView.findViewById(R.id.tab_lock).getVisibility());
        }
    }
}
