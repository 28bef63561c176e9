/*
 * Collects string resource ids for the note manager, favourites list and wordle page as named
 * constants; many names differ from the resource they point at, so search by the resource name
 * before renaming one.
 */
package res;

import com.bravolor.model.R;

/** String resource ids under the names their users import. */
public final class StringIds {
    // wordtools: NoteManager
    public static final int deleteNoteConfirm = R.string.note_manager_delete_confirm;
    public static final int noteDeleted = R.string.note_manager_deleted;
    public static final int noteSaved = R.string.note_manager_saved;
    /**
     * operationFailed and emptyFieldError point at general strings, error_occurs and
     * action_empty_field_error, rather than at note_manager ones.
     */
    public static final int operationFailed = R.string.error_occurs;
    public static final int emptyFieldError = R.string.action_empty_field_error;
    // favorites: FavoriteAdapter
    public static final int deleteConfirmMessage = R.string.favorite_delete_confirm;
    // wordle: PageWordle
    public static final int wordle_time_format = R.string.wordle_time_format;
    public static final int next_word_in = R.string.wordle_next_word_in;
    /**
     * One string per difficulty level, numbered 4 to 7 like the difficulty_level_N view ids in
     * ViewIds.
     */
    public static final int difficulty_level_4_text = R.string.wordle_difficulty_level_4;
    public static final int difficulty_level_5_text = R.string.wordle_difficulty_level_5;
    public static final int difficulty_level_6_text = R.string.wordle_difficulty_level_6;
    public static final int difficulty_level_7_text = R.string.wordle_difficulty_level_7;
    public static final int wordle_how_to_play_title = R.string.wordle_how_to_play_title;
    /**
     * The info texts and the examples are both numbered 1 to 3, like the info_text_N view ids in
     * ViewIds.
     */
    public static final int wordle_info_text_1 = R.string.wordle_info_text_1;
    public static final int wordle_info_text_2 = R.string.wordle_info_text_2;
    public static final int wordle_info_text_3 = R.string.wordle_info_text_3;
    public static final int wordle_info_example_1 = R.string.wordle_info_example_1;
    public static final int wordle_info_example_2 = R.string.wordle_info_example_2;
    public static final int wordle_info_example_3 = R.string.wordle_info_example_3;
    public static final int settings_title = R.string.wordle_settings_title;
    public static final int statistics_title = R.string.wordle_statistics_title;
    /**
     * Comes from android.R, so its text is the platform's own translated OK label, not one from
     * this app's resources.
     */
    public static final int ok_button = android.R.string.ok;
    /**
     * Points at the plain error string, not at a wordle one.
     */
    public static final int error_title = R.string.error;
    public static final int not_in_word_list = R.string.wordle_not_in_word_list;
    public static final int not_enough_letters = R.string.wordle_not_enough_letters;
    public static final int word_not_found = R.string.wordle_word_not_found;
    public static final int no_words_for_this_configuration = R.string.wordle_no_words_for_this_configuration;
    public static final int language_not_available = R.string.wordle_language_not_available;
    public static final int wordle_rewarded_ad_hint_message = R.string.wordle_rewarded_ad_hint_message;
    public static final int watch_ad = R.string.wordle_watch_ad;
    /**
     * In this group most field names drop the wordle_ prefix that their resource names carry.
     */
    public static final int rewarded_ad_not_ready = R.string.wordle_rewarded_ad_not_ready;
    public static final int nav_wordle_title = R.string.nav_wordle_title;
}
