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

    private ViewIds() {
    }
}
