/*
 * Gives view ids constant names grouped by screen; some ids appear under two names and many names
 * differ from the id they hold, so search by the R.id name before renaming a view.
 */
package res;

import com.bravolor.model.R;

/** View ids under the names their users import. */
public final class ViewIds {
    /**
     * These first four camel-case their R.id names.
     */
    public static final int scrollRoot = R.id.scroll_root;
    public static final int scrollItems = R.id.scroll_items;
    public static final int root = R.id.root;
    public static final int letterText = R.id.letter_text;
    /**
     * The unit_* fields keep their R.id names unchanged, from unit_title down to unit_pin_button.
     */
    public static final int unit_title = R.id.unit_title;
    public static final int unit_icon = R.id.unit_icon;
    public static final int unit_info = R.id.unit_info;
    public static final int unit_languages = R.id.unit_languages;
    public static final int unit_badge = R.id.unit_badge;
    public static final int unit_label = R.id.unit_label;
    public static final int unit_installed = R.id.unit_installed;
    public static final int unit_featured = R.id.unit_featured;
    public static final int unit_color = R.id.unit_color;
    public static final int unit_android_badge = R.id.unit_android_badge;
    public static final int unit_ios_badge = R.id.unit_ios_badge;
    public static final int unit_active = R.id.unit_active;
    public static final int unit_first_flag = R.id.unit_first_flag;
    public static final int unit_second_flag = R.id.unit_second_flag;
    public static final int unit_pin_button = R.id.unit_pin_button;
    // wordtools: HistoryManager, NoteManager
    public static final int okButton = R.id.ok_button;
    public static final int cancelButton = R.id.cancel_button;
    public static final int deleteButton = R.id.delete_button;
    public static final int emptyView = R.id.empty_view;
    public static final int emptyIcon = R.id.empty_icon;
    public static final int historyList = R.id.history_list;
    /**
     * itemNumber holds the same id as item_number below, and itemDate the same as item_date, so
     * either name finds the same view.
     */
    public static final int itemNumber = R.id.item_number;
    public static final int itemDate = R.id.item_date;
    public static final int noteInput = R.id.note_input;
    public static final int noteTypeGroup = R.id.note_type_group;
    public static final int noteTypeFirst = R.id.note_type_first;
    public static final int noteTypeSecond = R.id.note_type_second;
    // apps: AppsAdapter
    public static final int appTitle = R.id.app_title;
    /**
     * The app* fields camel-case their R.id names one to one, from app_title to app_link_badge.
     */
    public static final int appIcon = R.id.app_icon;
    public static final int appDescription = R.id.app_description;
    public static final int appLanguage = R.id.app_language;
    public static final int appFeaturedIcon = R.id.app_featured_icon;
    public static final int appSubtitle = R.id.app_subtitle;
    public static final int appExternalBadge = R.id.app_external_badge;
    public static final int appFeaturedBadge = R.id.app_featured_badge;
    public static final int appInstalledIcon = R.id.app_installed_icon;
    public static final int appLinkBadge = R.id.app_link_badge;
    // bookmarkpage: BookmarkItemAdapter
    public static final int item_row = R.id.item_row;
    /**
     * item_number and item_date repeat the values of itemNumber and itemDate above; each other
     * item_* id appears only once in this class.
     */
    public static final int item_number = R.id.item_number;
    public static final int item_text = R.id.item_text;
    public static final int item_delete = R.id.item_delete;
    public static final int item_flag = R.id.item_flag;
    public static final int item_first_icon = R.id.item_first_icon;
    public static final int item_second_icon = R.id.item_second_icon;
    public static final int item_third_icon = R.id.item_third_icon;
    public static final int item_category_holder = R.id.item_category_holder;
    public static final int item_category_icon = R.id.item_category_icon;
    public static final int item_category_label = R.id.item_category_label;
    public static final int item_checkbox = R.id.item_checkbox;
    public static final int item_selection_overlay = R.id.item_selection_overlay;
    public static final int item_date = R.id.item_date;
    // favorites: FavoriteAdapter (the other version names its row views note*)
    public static final int noteTitle = R.id.favorite_item_title;
    public static final int noteAttachIcon = R.id.favorite_item_attach_icon;
    public static final int noteRowLayout = R.id.favorite_item_remove;
    public static final int noteIndex = R.id.favorite_item_index;
    public static final int noteHighlight = R.id.favorite_item_highlight;
    public static final int noteLanguageIcon = R.id.favorite_item_language_icon;
    public static final int noteStarredIcon = R.id.favorite_item_note_icon;
    public static final int noteEditedIcon = R.id.favorite_item_edited_icon;
    public static final int noteAddedIcon = R.id.favorite_item_added_icon;
    public static final int noteContactRow = R.id.favorite_item_category_row;
    public static final int noteSyncIcon = R.id.favorite_item_sync_icon;
    public static final int noteContact = R.id.favorite_item_category;
    public static final int noteCheckBox = R.id.favorite_item_check_box;
    public static final int noteCheckArea = R.id.favorite_item_check_area;
    /**
     * favorite_item_date is a different id from the item_date held by itemDate and item_date
     * above.
     */
    public static final int noteDate = R.id.favorite_item_date;
    // wordle: PageWordle
    public static final int info_text_1 = R.id.info_text_1;
    /**
     * Every field in this wordle group keeps its R.id name unchanged, so a renamed view id needs
     * the same rename here.
     */
    public static final int info_text_2 = R.id.info_text_2;
    public static final int info_text_3 = R.id.info_text_3;
    public static final int share_button = R.id.share_button;
    public static final int rewarded_ad_button = R.id.rewarded_ad_button;
    public static final int countdown_button = R.id.countdown_button;
    public static final int difficulty_level_text = R.id.difficulty_level_text;
    public static final int difficulty_level_button = R.id.difficulty_level_button;
    /**
     * Level ids run 4 to 7, the same numbers as the difficulty_level_N_text strings in StringIds.
     */
    public static final int difficulty_level_4 = R.id.difficulty_level_4;
    public static final int difficulty_level_5 = R.id.difficulty_level_5;
    public static final int difficulty_level_6 = R.id.difficulty_level_6;
    public static final int difficulty_level_7 = R.id.difficulty_level_7;
    public static final int language_text = R.id.language_text;
    public static final int language_button = R.id.language_button;
    /**
     * Only two language ids exist, matching the two flags wordle_support_first_language and
     * wordle_support_second_language in resources.FlagIds.
     */
    public static final int first_language = R.id.first_language;
    public static final int second_language = R.id.second_language;
    public static final int apply_button = R.id.apply_button;
    public static final int played_count = R.id.played_count;
    public static final int win_percent = R.id.win_percent;
    public static final int result_layout = R.id.result_layout;
}
