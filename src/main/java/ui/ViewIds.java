/*
 * Maps R.id view ids to upper-case names, grouped by the layout that holds each view, so screens
 * find their views through these aliases. The class holds only constants and no state.
 */
package ui;

import com.bravolor.model.R;

/** View ids under the names their users import. */
public final class ViewIds {
    /**
     * The splash layout contributes just this one view id.
     */
    public static final int SPLASH_CONTAINER = R.id.splash_container;

    // activity_single_page: ad banner holder, card holder and the bottom bar
    public static final int CONTAINER = R.id.single_ad_container;
    public static final int FRAGMENT_CONTAINER = R.id.single_card_container;
    public static final int COUNT_TEXT = R.id.single_favorite_count;
    public static final int FAVORITE_ICON = R.id.single_favorite_icon;
    /**
     * LIKE_ICON and FAVORITE_ICON are different views, so the like button and the favourite
     * indicator are updated separately.
     */
    public static final int LIKE_ICON = R.id.single_like;
    public static final int SHARE = R.id.single_share;
    public static final int NEXT = R.id.single_next;
    public static final int PREVIOUS = R.id.single_previous;
    public static final int FAVORITE = R.id.single_favorite;

    // single_word_card and single_flashcard
    public static final int CARD = R.id.card_root;
    /**
     * Both card layouts use these ids, so code that fills a card works the same whichever of the
     * two layouts was inflated.
     */
    public static final int CARD_TITLE = R.id.card_title;
    public static final int CARD_CATEGORY = R.id.card_category;
    public static final int CARD_DESCRIPTION = R.id.card_description;
    public static final int CARD_SCROLL = R.id.card_scroll;
    public static final int CARD_HINT = R.id.card_hint;

    // activity_dictionary_list
    public static final int TOOLBAR = R.id.dictionary_list_toolbar;
    /**
     * The unit list sits below TOOLBAR in activity_dictionary_list.
     */
    public static final int UNIT_LIST = R.id.dictionary_unit_list;
}
