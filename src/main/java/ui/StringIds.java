package ui;

import com.bravolor.model.R;

/** String ids of the single-card screen under the names their users import. */
public final class StringIds {
    public static final int EXIT_MESSAGE = R.string.single_exit_message;
    public static final int ITEM_NOT_FOUND = R.string.single_item_not_found;
    public static final int FLIP_HINT = R.string.single_flip_hint;
    public static final int UNIT_NOT_INSTALLED = R.string.single_unit_not_installed;
    public static final int DICTIONARY_LIST_TITLE = R.string.single_dictionary_list_title;
}
