package res;

import com.bravolor.model.R;

/** Array resource ids under the names their users import. */
public final class ArrayIds {
    // wordtools: NoteManager
    public static final int noteTypes = R.array.note_manager_positions;
}
