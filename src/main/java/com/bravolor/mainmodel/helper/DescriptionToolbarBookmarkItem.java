package com.bravolor.mainmodel.helper;

import com.bravolor.model.R;

/**
 * The bookmark button (id 2) of the description toolbar: while the entry is in bookmark folders
 * it shows their number, tinted with the newest folder's colour. Other-version twin:
 * app.model.StatsTracker.
 */
public class DescriptionToolbarBookmarkItem extends DescriptionToolbarItem {
    /** In how many folders the entry is; DescriptionToolbarAdapter shows it when above 0. */
    public int count;

    public DescriptionToolbarBookmarkItem() {
        super(DescriptionToolbarHelper.ID_BOOKMARK, R.drawable.ic_bookmark_outline_24dp,
                R.string.toolbar_bookmark, R.string.toolbar_bookmark);
    }

    public void setState(int count, int color) {
        this.count = count;
        imageResourceId = R.drawable.ic_bookmark_24dp;
        colorFilter = color;
    }

    /** Only "off" changes anything: the plain icon, the default tint and no count. */
    public void setState(boolean state) {
        if (!state) {
            count = 0;
            imageResourceId = R.drawable.ic_bookmark_outline_24dp;
            colorFilter = -1;
        }
    }
}
