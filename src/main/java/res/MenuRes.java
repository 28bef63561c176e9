package res;

import com.bravolor.model.R;

/** Menu resource ids under the names their users import. */
public final class MenuRes {
    // wordle: PageWordle
    public static final int menu_wordle = R.menu.menu_wordle;
    public static final int menu_wordle_language = R.menu.menu_wordle_language;
    public static final int menu_wordle_difficulty = R.menu.menu_wordle_difficulty;
}
