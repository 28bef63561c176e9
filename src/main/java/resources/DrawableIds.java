/*
 * Names the launcher icon and the tab list's page icons, each id copied from the generated R
 * class.
 */
package resources;

import com.bravolor.model.R;

/** Drawable resource ids Prefs reads. */
public final class DrawableIds {
    public static final int task_icon = R.drawable.ic_launcher;

    // settings: page icons of the tab list
    public static final int page_icon_9 = R.drawable.ic_home_24dp;
    /**
     * Page numbers run 1 to 14 without 4, 6 and 13 and are declared out of order; each page_icon_N
     * matches page_support_N and page_item_support_N in FlagIds.
     */
    public static final int page_icon_1 = R.drawable.ic_magnify_24dp;
    public static final int page_icon_3 = R.drawable.ic_heart_outline_24dp;
    public static final int page_icon_5 = R.drawable.ic_bookmark_outline_24dp;
    public static final int page_icon_8 = R.drawable.ic_note_outline_24dp;
    public static final int page_icon_2 = R.drawable.ic_history_24dp;
    public static final int page_icon_7 = R.drawable.ic_light_outline_24dp;
    public static final int page_icon_10 = R.drawable.ic_cards_outline_grey600_24dp;
    public static final int page_icon_12 = R.drawable.ic_quiz_outline_grey600_24dp;
    public static final int page_icon_11 = R.drawable.ic_reminder_24dp;
    public static final int page_icon_14 = R.drawable.ic_wordle_24dp;

    private DrawableIds() {
    }
}
