package resources;

import com.bravolor.model.R;

/** View ids under the names the tab dialog and the Wordle keyboard (item_keyboard_key) read them by. */
public final class ViewIds {
    public static final int tab_list = R.id.drag_list_view;
    public static final int tab_drag_handle = R.id.mainLayout;
    public static final int ok_button = R.id.button2;
    public static final int cancel_button = R.id.button3;
    // wordle: KeyboardBuilder
    public static final int keyCard = R.id.key_card;
    public static final int keyText = R.id.key_text;

    // history: rows of the History page (helper.HistoryAdapter), the layout of the Search page's recent searches
    public static final int name = R.id.dict_item_title;
    public static final int icon = R.id.delete_favorite;
    public static final int container = R.id.delete_favorite_layout;
    public static final int indexText = R.id.dict_item_n;
    public static final int background = R.id.mainLayout;
    public static final int typeIcon = R.id.his_item_flag;
    public static final int badge = R.id.dict_item_note;
    public static final int pinIcon = R.id.dict_item_edited;
    public static final int lockIcon = R.id.dict_item_added;
    public static final int extraRow = R.id.dict_item_category_layout;
    public static final int extraIcon = R.id.dict_item_category_icon;
    public static final int extraText = R.id.dict_item_category_title;
    public static final int checkBox = R.id.item_checkbox;
    public static final int checkArea = R.id.item_checkbox_layout;
    public static final int thumb = R.id.dict_item_view_icon;
    public static final int countText = R.id.dict_item_view;
    public static final int dateText = R.id.dict_item_date;

    private ViewIds() {
    }
}
