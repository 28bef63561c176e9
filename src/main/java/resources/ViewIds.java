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

    // history: rows of the History page (helper.HistoryAdapter)
    public static final int name = R.id.history_item_title;
    public static final int icon = R.id.history_item_delete_icon;
    public static final int container = R.id.history_item_delete;
    public static final int indexText = R.id.history_item_number;
    public static final int background = R.id.history_item_layout;
    public static final int typeIcon = R.id.history_item_flag;
    public static final int badge = R.id.history_item_note;
    public static final int pinIcon = R.id.history_item_edited;
    public static final int lockIcon = R.id.history_item_added;
    public static final int extraRow = R.id.history_item_category_layout;
    public static final int extraIcon = R.id.history_item_category_icon;
    public static final int extraText = R.id.history_item_category_title;
    public static final int checkBox = R.id.history_item_checkbox;
    public static final int checkArea = R.id.history_item_checkbox_layout;
    public static final int thumb = R.id.history_item_view_icon;
    public static final int countText = R.id.history_item_view_count;
    public static final int dateText = R.id.history_item_date;

    private ViewIds() {
    }
}
