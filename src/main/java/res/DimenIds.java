/*
 * Gives the wordle letter-item dimension resources short constant names, each id copied from the
 * generated R class, so renaming a resource breaks compiling here.
 */
package res;

import com.bravolor.model.R;

/** Dimension resource ids under the names their users import. */
public final class DimenIds {
    /**
     * Widths and heights come in pairs sharing a suffix 0, 1 or 2, one pair per item size.
     */
    public static final int itemWidth0 = R.dimen.wordle_item_width_0;
    public static final int itemHeight0 = R.dimen.wordle_item_height_0;
    public static final int itemWidth1 = R.dimen.wordle_item_width_1;
    public static final int itemHeight1 = R.dimen.wordle_item_height_1;
    public static final int itemWidth2 = R.dimen.wordle_item_width_2;
    public static final int itemHeight2 = R.dimen.wordle_item_height_2;
}
