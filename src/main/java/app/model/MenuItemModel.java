/*
 * Describes one menu option by its optionId and the resource ids used to draw it, plus loading and
 * per-user state. refreshState copies enabled, supported and sortOrder from AppSettings, keyed by
 * optionId. The tooltip methods read and set a per-option flag kept there. Equality and hash code
 * use optionId only, so two instances with the same id are interchangeable in collections.
 */
package app.model;

import android.app.Activity;

import com.bravolor.mainmodel.helper.AppSettings;

public class MenuItemModel {
    public int descriptionRes;
    public boolean fullWidth;
    public int hintRes;
    private boolean loading;
    public boolean longClickable;
    public int optionId;
    public int sortOrder;
    private boolean supported;
    public int tintColor;
    public int titleRes;

    public int labelRes = 0;

    private boolean enabled;

    public int iconRes;
    private boolean dismissible = false;

    /**
     * Each constructor sets the same defaults directly rather than chaining: not loading, not full
     * width, long-clickable, the shared hint icon and a tintColor of -1. Subclasses without an
     * explicit super call start from this constructor and then set their own id and resources.
     */
    public MenuItemModel() {
        this.loading = false;
        this.fullWidth = false;
        this.longClickable = true;
        this.hintRes = res.DrawableIds.optionHint;
        this.tintColor = -1;
    }

    // falls back to the default label when no valid label is set
    public int getLabelRes() {
        // Zero counts as unset here. A zero or negative labelRes returns the default label.
        int label = this.labelRes;
        return label > 0 ? label : res.StringIds.defaultOptionLabel;
    }

    public boolean isSupported() {
        return this.supported;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isLoading() {
        return this.loading;
    }

    /**
     * Reads the tooltip-shown flag that AppSettings keeps for this optionId.
     */
    public boolean isActiveFor(Activity activity) {
        return AppSettings.isTooltipShown(activity, this.optionId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MenuItemModel)) {
            return false;
        }
        return this.optionId == ((MenuItemModel) obj).optionId;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void markChecked(Activity activity) {
        AppSettings.setToolbarItemTooltipShown(activity, this.optionId, true);
    }

    public boolean isDismissible() {
        return this.dismissible;
    }

    @Override
    public int hashCode() {
        return this.optionId;
    }

    /**
     * Must be called before isEnabled, isSupported or sortOrder are read; until then they keep
     * Java's defaults of false and 0.
     */
    public void refreshState(Activity activity) {
        this.enabled = AppSettings.isToolbarItemStatus(activity, this.optionId);
        this.supported = AppSettings.isToolbarItemState(activity, this.optionId);
        this.sortOrder = AppSettings.getToolbarItemOrder(activity, this.optionId);
    }

    public MenuItemModel(int optionId, int iconRes, int descriptionRes, int titleRes) {
        this.loading = false;
        this.fullWidth = false;
        this.longClickable = true;
        this.hintRes = res.DrawableIds.optionHint;
        this.tintColor = -1;
        this.optionId = optionId;
        this.iconRes = iconRes;
        this.descriptionRes = descriptionRes;
        this.titleRes = titleRes;
    }

    /**
     * fullWidth is first reset to false with the other defaults and then overwritten by the
     * argument. A labelRes of 0 passed here still falls back in getLabelRes.
     */
    public MenuItemModel(int optionId, int iconRes, int descriptionRes, int titleRes, boolean fullWidth, boolean dismissible, int labelRes) {
        this.loading = false;
        this.fullWidth = false;
        this.longClickable = true;
        this.hintRes = res.DrawableIds.optionHint;
        this.tintColor = -1;
        this.optionId = optionId;
        this.iconRes = iconRes;
        this.descriptionRes = descriptionRes;
        this.titleRes = titleRes;
        this.fullWidth = fullWidth;
        this.dismissible = dismissible;
        this.labelRes = labelRes;
    }

    public MenuItemModel(int optionId) {
        this.loading = false;
        this.fullWidth = false;
        this.longClickable = true;
        this.hintRes = res.DrawableIds.optionHint;
        this.tintColor = -1;
        this.optionId = optionId;
    }
}
