/*
 * Gives constant names to the app's bool resources: feature switches for ads, purchases, backup,
 * sharing, search, speech and wordle languages, settings defaults, and per-page availability
 * flags, each id copied from the generated R class.
 */
package resources;

import com.bravolor.model.R;

/** Bool resource ids under the names Prefs reads them by; page_support_N is page N's availability. */
public final class FlagIds {
    /**
     * Most fields keep their bool resource name unchanged; default_show_recent_searches and the
     * page_support_N flags are the exceptions.
     */
    public static final int added_write_external_storage_permission = R.bool.added_write_external_storage_permission;
    public static final int ads_support = R.bool.ads_support;
    public static final int app_open_ad_support = R.bool.app_open_ad_support;
    public static final int backup_support = R.bool.backup_support;
    public static final int compressor_support = R.bool.compressor_support;
    public static final int default_keyboard_on = R.bool.default_keyboard_on;
    public static final int default_search_flag = R.bool.default_search_flag;
    public static final int default_show_dictionary = R.bool.default_show_dictionary;
    public static final int default_show_suggestions = R.bool.default_show_suggestions;
    public static final int export_support = R.bool.export_support;
    public static final int iap_support = R.bool.iap_support;
    public static final int iap_support_permanently_disabled = R.bool.iap_support_permanently_disabled;
    public static final int include_app_name_on_share = R.bool.include_app_name_on_share;
    public static final int include_title_on_share = R.bool.include_title_on_share;
    /**
     * interstitial_ads_support and show_interstitial_ad_on_description_close are separate
     * resources from the general ads_support and app_open_ad_support flags.
     */
    public static final int interstitial_ads_support = R.bool.interstitial_ads_support;
    public static final int is_category_mode_enabled = R.bool.is_category_mode_enabled;
    public static final int is_fulltext_search_enabled = R.bool.is_fulltext_search_enabled;
    public static final int normalize_text = R.bool.normalize_text;
    public static final int random_support = R.bool.random_support;
    public static final int search_filter_support = R.bool.search_filter_support;
    public static final int search_keyboard_support = R.bool.search_keyboard_support;
    public static final int settings_show_additional_title = R.bool.settings_show_additional_title;
    public static final int show_alphabet = R.bool.show_alphabet;
    public static final int show_interstitial_ad_on_description_close = R.bool.show_interstitial_ad_on_description_close;
    public static final int show_recent_searches = R.bool.show_recent_searches;
    public static final int show_whatsnew_dialog_on_startup = R.bool.show_whatsnew_dialog_on_startup;
    public static final int show_whatsnew_dialog_on_startup_update = R.bool.show_whatsnew_dialog_on_startup_update;
    public static final int sr_support = R.bool.sr_support;
    /**
     * sr_support has one flag for the feature and one per language, lang_1 and lang_2, as
     * tts_support does with its first and second language flags.
     */
    public static final int sr_support_lang_1 = R.bool.sr_support_lang_1;
    public static final int sr_support_lang_2 = R.bool.sr_support_lang_2;
    public static final int support_add_new_word = R.bool.support_add_new_word;
    public static final int support_authentication = R.bool.support_authentication;
    public static final int support_dropbox_backup = R.bool.support_dropbox_backup;
    public static final int support_edit_word = R.bool.support_edit_word;
    public static final int support_facebook_link = R.bool.support_facebook_link;
    public static final int support_two_language = R.bool.support_two_language;
    public static final int support_vk_link = R.bool.support_vk_link;
    public static final int tts_support = R.bool.tts_support;
    public static final int tts_support_first_lang = R.bool.tts_support_first_lang;
    public static final int tts_support_second_lang = R.bool.tts_support_second_lang;
    public static final int widget_support = R.bool.widget_support;
    /**
     * Wordle has one flag for the first and one for the second language, matching the
     * first_language and second_language view ids in res.ViewIds.
     */
    public static final int wordle_support_first_language = R.bool.wordle_support_first_language;
    public static final int wordle_support_second_language = R.bool.wordle_support_second_language;
    /**
     * Unlike show_recent_searches above, this points at preference_recent_searches_default_value,
     * so the two can hold different values.
     */
    public static final int default_show_recent_searches = R.bool.preference_recent_searches_default_value;
    /**
     * Page N maps to a <name>_page_availability resource: 1 search, 2 history, 3 favorite, 5
     * bookmark, 7 apps, 8 note, 9 home, 10 training, 11 reminder, 12 quiz, 14 wordle; pages 4, 6
     * and 13 have no flag.
     */
    public static final int page_support_1 = R.bool.search_page_availability;
    public static final int page_support_2 = R.bool.history_page_availability;
    public static final int page_support_3 = R.bool.favorite_page_availability;
    public static final int page_support_5 = R.bool.bookmark_page_availability;
    public static final int page_support_7 = R.bool.apps_page_availability;
    public static final int page_support_8 = R.bool.note_page_availability;
    public static final int page_support_9 = R.bool.home_page_availability;
    public static final int page_support_10 = R.bool.training_page_availability;
    public static final int page_support_11 = R.bool.reminder_page_availability;
    public static final int page_support_12 = R.bool.quiz_page_availability;
    public static final int page_support_14 = R.bool.wordle_page_availability;
    /**
     * page_item_support_N uses the same page numbers but its own page_item_support_N resources, so
     * a page's availability and its item flag are held in separate resources.
     */
    public static final int page_item_support_1 = R.bool.page_item_support_1;
    public static final int page_item_support_2 = R.bool.page_item_support_2;
    public static final int page_item_support_3 = R.bool.page_item_support_3;
    public static final int page_item_support_5 = R.bool.page_item_support_5;
    public static final int page_item_support_7 = R.bool.page_item_support_7;
    public static final int page_item_support_8 = R.bool.page_item_support_8;
    public static final int page_item_support_9 = R.bool.page_item_support_9;
    public static final int page_item_support_10 = R.bool.page_item_support_10;
    public static final int page_item_support_11 = R.bool.page_item_support_11;
    public static final int page_item_support_12 = R.bool.page_item_support_12;
    public static final int page_item_support_14 = R.bool.page_item_support_14;

    /**
     * Private so the class serves only as a holder of constants.
     */
    private FlagIds() {
    }
}
