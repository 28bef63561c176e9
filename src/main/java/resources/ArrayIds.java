/*
 * Gives constant names to the alphabet, keyboard, UI language, character map and colour array
 * resources, each id copied from the generated R class.
 */
package resources;

import com.bravolor.model.R;

/** Array resource ids under the names Prefs reads them by. */
public final class ArrayIds {
    public static final int alpha_list = R.array.alpha_list;
    public static final int alpha_list_both_lang = R.array.alpha_list_both_lang;
    public static final int alpha_list_second_lang = R.array.alpha_list_second_lang;
    public static final int search_keyboard_characters = R.array.search_keyboard_characters;
    public static final int ui_available_languages_list = R.array.ui_available_languages_list;
    public static final int ui_language_country = R.array.ui_language_country;
    public static final int ui_language_titles = R.array.ui_language_titles;
    /**
     * character_map points at replacer_maps and primary_color_values at primarydarkcolors, so
     * these names do not follow their resource names.
     */
    public static final int character_map = R.array.replacer_maps;
    public static final int primary_colors = R.array.primarycolors;
    public static final int primary_color_values = R.array.primarydarkcolors;

    private ArrayIds() {
    }
}
