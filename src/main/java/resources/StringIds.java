/*
 * Holds only aliases: each constant is the int id of an R.string resource, so the code that reads
 * these names stays the same while the resource behind a name may be called something else. The
 * class has no state, and its private constructor means it cannot be instantiated.
 */
package resources;

import com.bravolor.model.R;

/** String resource ids under the names Prefs and LanguageManager read them by. pref_key_custom_keyboard is the night mode switch. */
public final class StringIds {
    /**
     * The ad, link, keyboard, language and page-id entries in this block keep the resource's own
     * name. Only defaultLanguage and the entries after it go by a different name.
     */
    public static final int ad_unit_id = R.string.ad_unit_id;
    public static final int app_ad_provider = R.string.app_ad_provider;
    public static final int app_store_app_url = R.string.app_store_app_url;
    public static final int app_units_file_url = R.string.app_units_file_url;
    public static final int app_units_list_data_url = R.string.app_units_list_data_url;
    public static final int app_units_list_version_url = R.string.app_units_list_version_url;
    public static final int appodeal_api_key = R.string.appodeal_api_key;
    public static final int apps_list_data_url = R.string.apps_list_data_url;
    public static final int apps_list_version_url = R.string.apps_list_version_url;
    public static final int contact_developer_email = R.string.contact_developer_email;
    public static final int default_keyboard_characters = R.string.default_keyboard_characters;
    public static final int facebook_page_id = R.string.facebook_page_id;
    public static final int interstitial_ad_unit_id = R.string.interstitial_ad_unit_id;
    public static final int replacer_json = R.string.replacer_json;
    public static final int rewarded_ad_unit_id = R.string.rewarded_ad_unit_id;
    public static final int special_character = R.string.special_character;
    public static final int special_character_begining = R.string.special_character_begining;
    public static final int sr_lang_1 = R.string.sr_lang_1;
    public static final int sr_lang_2 = R.string.sr_lang_2;
    public static final int sr_language = R.string.sr_language;
    public static final int toolbar_lang_type_1_short = R.string.toolbar_lang_type_1_short;
    public static final int toolbar_lang_type_2_short = R.string.toolbar_lang_type_2_short;
    public static final int tts_first_lang = R.string.tts_first_lang;
    public static final int tts_second_lang = R.string.tts_second_lang;
    public static final int vk_page_id = R.string.vk_page_id;
    /**
     * From here on the field name and the resource name differ. For example, locale reads
     * local_lang and task_label reads app_name, so searching for the field name in the resources
     * finds nothing.
     */
    public static final int defaultLanguage = R.string.default_language;
    public static final int default_color_index = R.string.defaultcolorindex;
    public static final int locale = R.string.local_lang;
    public static final int task_label = R.string.app_name;
    public static final int pref_key_custom_keyboard = R.string.key_night_mode;
    /**
     * Each pref_key_* constant points at a resource named key_*, and the suffix can change too.
     * For example, pref_key_text_size reads key_font_size and pref_key_show_recent_searches reads
     * key_recent_searches.
     */
    public static final int pref_key_default_keyboard = R.string.key_default_keyboard;
    public static final int pref_key_search_flag = R.string.key_search_flag;
    public static final int pref_key_show_dictionary = R.string.key_show_dictionary;
    public static final int pref_key_show_recent_searches = R.string.key_recent_searches;
    public static final int pref_key_show_suggestions = R.string.key_show_suggestions;
    public static final int pref_key_text_size = R.string.key_font_size;
    public static final int pref_key_theme = R.string.key_theme;

    // settings: page titles of the tab list
    public static final int page_title_9 = R.string.nav_home_title;
    /**
     * The numeric suffixes do not follow the line order and skip 4, 6 and 13. Only the suffixes
     * declared here have a title, so code that builds a page_title_N name for another N finds no
     * constant.
     */
    public static final int page_title_1 = R.string.nav_search_title;
    public static final int page_title_3 = R.string.nav_favorite_title;
    public static final int page_title_5 = R.string.nav_bookmark_title;
    public static final int page_title_8 = R.string.nav_note_title;
    public static final int page_title_2 = R.string.nav_history_title;
    public static final int page_title_7 = R.string.nav_apps_title;
    public static final int page_title_10 = R.string.nav_training_title;
    public static final int page_title_12 = R.string.nav_quiz_title;
    public static final int page_title_11 = R.string.nav_reminder_title;
    public static final int page_title_14 = R.string.nav_wordle_title;

    // history: helper.HistoryAdapter's delete question
    public static final int deleteConfirm = R.string.action_confirmation_dialog_message;

    // app.backup.WidgetPickFragment's title
    public static final int page_title_widget_pick = R.string.page_title_widget_pick;

    /**
     * The private constructor blocks instantiation; the class is reached only through its static
     * fields.
     */
    private StringIds() {
    }
}
