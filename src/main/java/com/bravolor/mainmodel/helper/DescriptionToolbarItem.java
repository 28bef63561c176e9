/*
 * Describes one toolbar action: its id, icon, titles, tooltip and look, plus runtime state.
 * updateStatus loads the enabled, active and order settings from Configuration by id, and the
 * helper filters and sorts on them. Whether the tooltip was shown is also stored per id, and
 * identity is the id alone.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;

import com.bravolor.model.R;

public class DescriptionToolbarItem {
    public int id;
    public int imageResourceId;
    public int titleResourceId;
    public int secondTitleResId;
    public int layoutBackground = R.drawable.shape_button_background;
    public int colorFilter = -1;
    public int tooltipTextId = 0;
    private boolean isRunning = false;
    public boolean isCustomizable = false;
    public boolean isLongPressEnabled = true;
    private boolean showTooltip = false;
    /**
     * isActive, isEnabled and orderId stay false and 0 until updateStatus runs.
     */
    private boolean isActive;
    private boolean isEnabled;
    public int orderId;

    public DescriptionToolbarItem() {}
    public DescriptionToolbarItem(int id) {
        this.id = id;
    }

    public DescriptionToolbarItem(int id, int imageResourceId, int titleResourceId, int secondTitleResId) {
        this.id = id;
        this.imageResourceId = imageResourceId;
        this.titleResourceId = titleResourceId;
        this.secondTitleResId = secondTitleResId;
    }

    public DescriptionToolbarItem(int id, int imageResourceId, int titleResourceId,
                                  int secondTitleResId, boolean isCustomizable, boolean showTooltip,
                                  int tooltipTextId) {
        this.id = id;
        this.imageResourceId = imageResourceId;
        this.titleResourceId = titleResourceId;
        this.secondTitleResId = secondTitleResId;
        this.isCustomizable = isCustomizable;
        this.showTooltip = showTooltip;
        this.tooltipTextId = tooltipTextId;
    }

    /**
     * instanceof lets a subclass instance equal a plain item with the same id, which lookups by a
     * probe item rely on.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof DescriptionToolbarItem))
            return false;
        DescriptionToolbarItem dti = (DescriptionToolbarItem) obj;
        return (this.id == dti.id);
    }

    /**
     * Returns the stored id for any value of 0 or more, so the default of 0 comes back unchanged;
     * only a negative value falls back to the empty string resource.
     */
    public int getTooltipTextId() {
        return (tooltipTextId > -1) ? tooltipTextId : R.string.empty_string;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public boolean isActive() {
        return isActive;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Reads and writes persisted state keyed by id, so it survives the item being rebuilt.
     */
    public boolean isTooltipShowed(Activity activity) {
        return Configuration.getToolbarItemTooltipShowedState(activity, id);
    }

    public void setRunning(boolean state) {
        isRunning = state;
    }

    public void setTooltipShowed(Activity activity) {
        Configuration.setToolbarItemTooltipShowedState(activity, id, true);
    }

    public boolean showTooltip() {
        return showTooltip;
    }

    public void updateStatus(Activity activity) {
        isEnabled = Configuration.getToolbarItemStatus(activity, id);
        isActive = Configuration.getToolbarItemState(activity, id);
        orderId = Configuration.getOrderId(activity, id);
    }
}
