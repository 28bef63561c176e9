/*
 * Gives the wordle cell backgrounds and the app-list icons constant names, each id copied from the
 * generated R class.
 */
package res;

import com.bravolor.model.R;

/** Drawable resource ids under the names their users import. */
public final class DrawableIds {
    /**
     * itemBackground0 to 4 take the drawables empty, absent, present, correct and key, in the
     * order of their numbers.
     */
    public static final int itemBackground0 = R.drawable.wordle_item_empty;
    public static final int itemBackground1 = R.drawable.wordle_item_absent;
    public static final int itemBackground2 = R.drawable.wordle_item_present;
    public static final int itemBackground3 = R.drawable.wordle_item_correct;
    public static final int itemBackground4 = R.drawable.wordle_item_key;
    public static final int default_app_icon = R.drawable.default_app_icon;
    public static final int ic_pin = R.drawable.ic_pin;
    public static final int ic_pin_outline = R.drawable.ic_pin_outline;
    /**
     * Holds the same id as default_app_icon, so both names load one drawable.
     */
    public static final int appIconPlaceholder = R.drawable.default_app_icon;
}
