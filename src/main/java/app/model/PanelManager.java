/*
 * Menu option 3 that can switch to a highlighted icon and tint. The tint colour is resolved once
 * from the first non-null context and kept in a static field shared by all instances.
 */
package app.model;

import android.content.Context;

import com.bravolor.mainmodel.helper.Helper;

public class PanelManager extends MenuItemModel {
    private static Integer cachedTint;

    public PanelManager() {
        this.optionId = 3;
        this.iconRes = res.DrawableIds.option3Icon;
        this.descriptionRes = res.StringIds.option3Description;
        this.titleRes = res.StringIds.option3Title;
    }

    public void setHighlighted(boolean highlighted, Context context) {
        if (cachedTint == null) {
            // When no tint is cached and no context is given, the call leaves the icon and tint
            // unchanged.
            if (context == null) {
                return;
            }
            cachedTint = Integer.valueOf(Helper.resolveColor(context, res.ColorIds.highlightTint));
        }
        this.tintColor = highlighted ? cachedTint.intValue() : -1;
        this.iconRes = highlighted ? res.DrawableIds.option3HighlightedIcon : res.DrawableIds.option3Icon;
    }
}
