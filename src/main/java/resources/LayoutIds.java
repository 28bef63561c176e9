package resources;

import com.bravolor.model.R;

/** Layout resource ids under the names the tab dialog reads them by. */
public final class LayoutIds {
    public static final int dialog_tab_visibility = R.layout.tab_visibility_view;
    public static final int tab_item = R.layout.list_search_filter;

    // history: rows of the History page (helper.HistoryAdapter), as the Search page's recent searches
    public static final int historyItem = R.layout.list_history_dict_item_v2;

    private LayoutIds() {
    }
}
