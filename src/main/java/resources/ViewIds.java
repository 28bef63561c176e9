package resources;

import com.bravolor.model.R;

/** View ids of the Wordle keyboard key (item_keyboard_key) that KeyboardBuilder reads. */
public final class ViewIds {
    public static final int keyCard = R.id.key_card;
    public static final int keyText = R.id.key_text;

    private ViewIds() {
    }
}
