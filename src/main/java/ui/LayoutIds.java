/*
 * Maps R.layout ids of the splash, single-page, card and dictionary-list screens to upper-case
 * names; the class holds nothing but these five constants.
 */
package ui;

import com.bravolor.model.R;

/** Layout resource ids under the names their users import. */
public final class LayoutIds {
    public static final int ACTIVITY_SPLASH = R.layout.activity_splash;
    public static final int ACTIVITY_SINGLE_PAGE = R.layout.activity_single_page;
    public static final int SINGLE_WORD_CARD = R.layout.single_word_card;
    public static final int SINGLE_FLASHCARD = R.layout.single_flashcard;
    public static final int ACTIVITY_DICTIONARY_LIST = R.layout.activity_dictionary_list;
}
