/*
 * Builds and caches the toolbar actions offered on the description screen. getAll creates a
 * candidate for each feature the configuration allows, then has every item load its enabled,
 * active and order settings. init keeps only items that are both enabled and active, sorts them by
 * orderId and stores the list statically so later calls reuse it. update discards that cache and
 * rebuilds it after those settings change, and get finds an item in a list by id.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;

import com.bravolor.model.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DescriptionToolbarHelper {
    public static final int ID_FAVORITE = 1;
    public static final int ID_BOOKMARK = 2;
    public static final int ID_NOTE = 3;
    public static final int ID_SHARE = 4;
    public static final int ID_TTS_TITLE = 5;
    public static final int ID_RANDOM = 6;
    public static final int ID_TTS_DESCRIPTION = 7;
    public static final int ID_NEXT = 8;
    public static final int ID_PREVIOUS = 9;
    public static final int ID_EDIT = 10;
    public static final int ID_VIEW_MODE = 11;
    public static final int ID_TEXT_SIZE_INCREASE = 12;
    public static final int ID_TEXT_SIZE_DECREASE = 13;
    public static final int ID_HISTORY = 14;
    public static final int ID_SETTING = 15;
    public static final int ID_CLIPBOARD = 16;

    /**
     * Shared cache filled by init, where null means not built yet. Callers receive this same list,
     * so edits to it carry into later init calls.
     */
    private static List<DescriptionToolbarItem> items;

    public DescriptionToolbarHelper() {
    }

    /**
     * Searches with a probe item that carries only the id. This works because
     * DescriptionToolbarItem equality compares ids alone, subclasses included. Returns null for a
     * null list or when nothing matches.
     */
    public static DescriptionToolbarItem get(List<DescriptionToolbarItem> list, int id) {
        if (list == null) {
            return null;
        }
        DescriptionToolbarItem item = null;
        int index = list.indexOf(new DescriptionToolbarItem(id));
        if (index > -1) {
            item = list.get(index);
        }
        return item;
    }
    public static List<DescriptionToolbarItem> getAll(Activity activity) {
        List<DescriptionToolbarItem> list = new ArrayList<>();
        // page ids: 3 favorites, 5 bookmarks, 8 notes, 2 history
        if (Configuration.getPageVisibility(activity, 3))
          list.add(new DescriptionToolbarFavoriteItem());
        if (Configuration.getPageVisibility(activity, 5))
            list.add(new DescriptionToolbarBookmarkItem());
        if (Configuration.getPageVisibility(activity, 8))
            list.add(new DescriptionToolbarNoteItem());

        // Both speech items are added together, with separate ids for title and description.
        if (Configuration.isTtsSupport(activity)) {
            list.add(new DescriptionToolbarTTSItem(ID_TTS_TITLE, R.drawable.ic_volume_title_24dp
                    , R.string.toolbar_listen_title, R.string.toolbar_listen_title));
            list.add(new DescriptionToolbarTTSItem(ID_TTS_DESCRIPTION
                    , R.drawable.ic_volume_description_24dp, R.string.toolbar_listen_description
                    , R.string.toolbar_listen_description));
        }

        if (Configuration.isRandomSupport(activity)) {
            list.add(new DescriptionToolbarItem(ID_RANDOM, R.drawable.ic_dice_24dp
                    , R.string.toolbar_random, R.string.flashcard_set_random
                    , true, true, R.string.toolbar_random_tooltip));
        }

        if (Configuration.isSupportEditWord(activity)) {
            list.add(new DescriptionToolbarItem(ID_EDIT, R.drawable.ic_lead_pencil_24dp
                    , R.string.toolbar_edit, R.string.toolbar_edit));
        }

        if (Configuration.getPageVisibility(activity, 2))
            list.add(new DescriptionToolbarItem(ID_HISTORY, R.drawable.ic_history_24dp
                    , R.string.toolbar_history, R.string.flashcard_set_history));

        // Share, next, previous, text size, clipboard and setting items are always candidates;
        // whether they show is decided by their stored status in init.
        list.add(new DescriptionToolbarItem(ID_SHARE, R.drawable.ic_share_variant_24dp
                , R.string.toolbar_share, R.string.toolbar_share));
        list.add(new DescriptionToolbarItem(ID_NEXT, R.drawable.ic_arrow_right_24dp
                , R.string.toolbar_next, R.string.next
                , true, true, R.string.toolbar_next_tooltip));
        list.add(new DescriptionToolbarItem(ID_PREVIOUS, R.drawable.ic_arrow_left_24dp
                , R.string.toolbar_previous, R.string.previous
                , true, true, R.string.toolbar_previous_tooltip));

        list.add(new DescriptionToolbarItem(ID_TEXT_SIZE_INCREASE
                , R.drawable.ic_font_size_increase_24dp, R.string.toolbar_font_size_increase
                , R.string.toolbar_font_size_increase));
        list.add(new DescriptionToolbarItem(ID_TEXT_SIZE_DECREASE
                , R.drawable.ic_font_size_decrease_24dp, R.string.toolbar_font_size_decrease
                , R.string.toolbar_font_size_decrease));

        list.add(new DescriptionToolbarItem(ID_CLIPBOARD, R.drawable.ic_content_copy_grey600_24dp
                , R.string.toolbar_clipboard, R.string.toolbar_clipboard
                , true, true, R.string.toolbar_copying_tooltip));

        list.add(new DescriptionToolbarSettingItem());

        // Loads each item's enabled, active and order values from Configuration by id, before init
        // filters and sorts on them.
        for (DescriptionToolbarItem item : list) {
            item.updateStatus(activity);
        }

        return list;
    }
    public static List<DescriptionToolbarItem> init(Activity activity) {
         if (items == null) {
            items = getAll(activity);
            // Removing an item shifts later items down one place, so i steps back to check the
            // item that moved into the slot. With [A off, B on], A is removed at 0, i becomes -1,
            // then B is checked at 0.
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isEnabled() || !items.get(i).isActive()) {
                    items.remove(i);
                    i--;
                }
            }

            sort(items);
        }

        return items;
    }

    /**
     * Sorts the cached list in place by ascending orderId and does nothing before init has run.
     * Collections.sort is stable, so items with equal orderId keep their getAll order.
     */
    public static void sort() {
        if (items == null) {
            return;
        }
        Collections.sort(items, new Comparator<DescriptionToolbarItem>() {
            @Override
            public int compare(DescriptionToolbarItem a, DescriptionToolbarItem b) {
                return a.orderId > b.orderId ? 1 : (a.orderId < b.orderId ? -1 : 0);
            }
        });
    }
    public static void sort(List<DescriptionToolbarItem> list) {
        if (list == null) {
            return;
        }
        Collections.sort(list, new Comparator<DescriptionToolbarItem>() {
            @Override
            public int compare(DescriptionToolbarItem a, DescriptionToolbarItem b) {
                return a.orderId > b.orderId ? 1 : (a.orderId < b.orderId ? -1 : 0);
            }
        });
    }

    /**
     * Clearing first forces init to rebuild from current settings instead of returning the old
     * list.
     */
    public static void update(Activity activity) {
        items = null;
        init(activity);
    }

}
