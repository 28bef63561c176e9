/*
 * Gives layout resource ids constant names grouped by the screens that inflate them; several names
 * differ from the layout file they point at.
 */
package res;

import com.bravolor.model.R;

/** Layout resource ids under the names their users import. */
public final class LayoutIds {
    /**
     * These three keep the layout file name as the field name, camel-cased only for the first.
     */
    public static final int colorHorizontalScrollView = R.layout.color_horizontal_scroll_view;
    public static final int wordle_letter_item = R.layout.wordle_letter_item;
    public static final int unit_list_item = R.layout.unit_list_item;
    // wordtools: HistoryManager, NoteManager
    public static final int historyDialog = R.layout.history_manager;
    public static final int historyItem = R.layout.history_manager_item;
    /**
     * Named like historyDialog, though it points at the note_manager layout.
     */
    public static final int noteDialog = R.layout.note_manager;
    // apps: AppsAdapter
    public static final int appListItem = R.layout.app_list_item;
    // bookmarkpage: BookmarkItemAdapter
    public static final int selectable_list_item = R.layout.list_bookmark_dict_item;
    // favorites: FavoriteAdapter
    public static final int noteItem = R.layout.favorite_item;
    // wordle: PageWordle
    public static final int item_keyboard_key = R.layout.item_keyboard_key;
    /**
     * The five wordle dialogs keep their file names as field names, one each for info, lose,
     * settings, statistics and win.
     */
    public static final int dialog_wordle_info = R.layout.dialog_wordle_info;
    public static final int dialog_wordle_lose = R.layout.dialog_wordle_lose;
    public static final int dialog_wordle_settings = R.layout.dialog_wordle_settings;
    public static final int dialog_wordle_statistics = R.layout.dialog_wordle_statistics;
    public static final int dialog_wordle_win = R.layout.dialog_wordle_win;
}
