/*
 * Builds and caches the option list for the menu. buildOptions first adds the feature-dependent
 * options that AppSettings reports as visible or supported, then a fixed set, then the divider. It
 * then has every option load its enabled, supported and order values. getOptions builds once into
 * a static cache shared by all callers, drops options that are not both enabled and supported, and
 * sorts by sortOrder. reset discards the cache and rebuilds it so that changed settings take
 * effect.
 */
package app.model;

import android.app.Activity;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.FavoriteHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MenuBuilder {
    private static List<MenuItemModel> cachedOptions;

    public static List<MenuItemModel> buildOptions(Activity activity) {
        List<MenuItemModel> list = new ArrayList<>();
        if (AppSettings.isPageVisible(activity, 3)) {
            list.add(new FavoriteHelper());
        }
        if (AppSettings.isPageVisible(activity, 5)) {
            list.add(new StatsTracker());
        }
        if (AppSettings.isPageVisible(activity, 8)) {
            list.add(new PanelManager());
        }
        if (AppSettings.isTtsSupported(activity)) {
            list.add(new SelectedItemHolder(5, res.DrawableIds.option5Icon, res.StringIds.option5Title, res.StringIds.option5Title));
            list.add(new SelectedItemHolder(7, res.DrawableIds.option7Icon, res.StringIds.option7Title, res.StringIds.option7Title));
        }
        if (AppSettings.isRandomSupported(activity)) {
            list.add(new MenuItemModel(6, res.DrawableIds.option6Icon, res.StringIds.option6Description, res.StringIds.option6Title, true, true, res.StringIds.option6Label));
        }
        if (AppSettings.isEditWordSupported(activity)) {
            list.add(new MenuItemModel(10, res.DrawableIds.option10Icon, res.StringIds.option10Title, res.StringIds.option10Title));
        }
        if (AppSettings.isPageVisible(activity, 2)) {
            list.add(new MenuItemModel(14, res.DrawableIds.option14Icon, res.StringIds.option14Description, res.StringIds.option14Title));
        }
        list.add(new MenuItemModel(4, res.DrawableIds.option4Icon, res.StringIds.option4Title, res.StringIds.option4Title));
        list.add(new MenuItemModel(8, res.DrawableIds.option8Icon, res.StringIds.option8Description, res.StringIds.option8Title, true, true, res.StringIds.option8Label));
        list.add(new MenuItemModel(9, res.DrawableIds.option9Icon, res.StringIds.option9Description, res.StringIds.option9Title, true, true, res.StringIds.option9Label));
        list.add(new MenuItemModel(12, res.DrawableIds.option12Icon, res.StringIds.option12Title, res.StringIds.option12Title));
        list.add(new MenuItemModel(13, res.DrawableIds.option13Icon, res.StringIds.option13Title, res.StringIds.option13Title));
        list.add(new MenuItemModel(16, res.DrawableIds.option16Icon, res.StringIds.option16Title, res.StringIds.option16Title, true, true, res.StringIds.option16Label));
        list.add(new DividerOption());
        // refreshState must run before getOptions filters and sorts, because the filter and the
        // sort read the values it loads.
        for (MenuItemModel item : list) {
            item.refreshState(activity);
        }
        return list;
    }

    public static List<MenuItemModel> getOptions(Activity activity) {
        // Only the first call's activity is used to build the list. Later calls return the same
        // list instance until reset.
        if (cachedOptions == null) {
            cachedOptions = buildOptions(activity);
            // drop options that are disabled or not supported
            for (int i = 0; i < cachedOptions.size(); i++) {
                if (!cachedOptions.get(i).isEnabled() || !cachedOptions.get(i).isSupported()) {
                    cachedOptions.remove(i);
                    // Stepping back after a removal re-checks the element that shifted into slot
                    // i. For example, with [A off, B off, C] at index 0, A is removed, then B, and
                    // C is kept.
                    i--;
                }
            }
            sortOptions(cachedOptions);
        }
        return cachedOptions;
    }

    public static void sortOptions(List<MenuItemModel> list) {
        if (list == null) {
            return;
        }
        // Collections.sort is stable, so options with equal sortOrder keep the order in which
        // buildOptions added them.
        Collections.sort(list, new Comparator<MenuItemModel>() {
            @Override
            public int compare(MenuItemModel left, MenuItemModel right) {
                return left.sortOrder > right.sortOrder ? 1 : (left.sortOrder < right.sortOrder ? -1 : 0);
            }
        });
    }

    /**
     * Returns nothing; callers fetch the rebuilt list through getOptions.
     */
    public static void reset(Activity activity) {
        cachedOptions = null;
        getOptions(activity);
    }
}
