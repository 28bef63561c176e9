package res;

import com.bravolor.model.R;

/** View ids under the names their users import. */
public final class ViewIds {
    public static final int scrollRoot = R.id.scroll_root;
    public static final int scrollItems = R.id.scroll_items;
    public static final int root = R.id.root;
    public static final int letterText = R.id.letter_text;
}
