package ui;

import com.bravolor.model.R;

/** Drawable ids of the single-card screen under the names their users import. */
public final class DrawableIds {
    /** Flashcard background of an entry that is not a favourite. */
    public static final int CARD_STYLE_DEFAULT = R.drawable.single_card_default;
    /** Flashcard background of a favourite entry. */
    public static final int CARD_STYLE_ALT = R.drawable.single_card_liked;
    /** Like button of a favourite entry. */
    public static final int ICON_FILLED = R.drawable.ic_single_liked;
    /** Like button of an entry that is not a favourite. */
    public static final int ICON_OUTLINE = R.drawable.ic_single_not_liked;
}
