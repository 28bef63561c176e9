/*
 * Extends DictItem with category tree data, and adds static helpers that resolve category icons by
 * drawable name and supply one shared root category.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.os.Bundle;

import com.bravolor.model.R;

import java.util.HashMap;

public class CategoryItem extends DictItem {
    public int parentId;
    public int itemCount;
    public int folderCount;
    public int index_1;
    public int index_2;
    public boolean isNew;
    public boolean isUpdated;
    public Bundle bundle;
    public boolean hasIcon;

    private static CategoryItem rootItem;

    private static HashMap<String, Integer> iconMap = new HashMap<>();
    private static int smallIcon = R.drawable.ic_folder_single_small;
    private static int largeIcon = R.drawable.ic_folder_grey600_24dp;

    public static int defaultLargeIcon(){
        return largeIcon;
    }

    public static int defaultSmallIcon(){
        return smallIcon;
    }

    /**
     * Builds the drawable name from the id, so id 7 with large set gives ic_category_large_7, and
     * resolves it only once. A lookup result of 0 means no such drawable, so the default folder
     * icon is cached instead. Later calls for the same name return the cached id without touching
     * resources.
     */
    public static int getIcon(int id, boolean large, Context context) {
        String name = (large) ? "ic_category_large_" + id: "ic_category_" + id;
        if (!iconMap.containsKey(name)) {
            int resId = context.getResources().getIdentifier(
                    name, "drawable", context.getPackageName());
            if (resId == 0) {
                resId = (large) ? CategoryItem.defaultLargeIcon() : CategoryItem.defaultSmallIcon();
            }
            iconMap.put(name, resId);
        } else {
            return iconMap.get(name);
        }

        return iconMap.get(name);
    }

    /**
     * Created on first call and shared by every caller, with id and parentId 0 and folderCount 1,
     * so changes made to it are seen everywhere.
     */
    public static CategoryItem root() {
        if (rootItem == null) {
            rootItem = new CategoryItem();
            rootItem.folderCount = 1;
            rootItem.id = 0;
            rootItem.parentId = 0;
        }
        return rootItem;
    }
}
