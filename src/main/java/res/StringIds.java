package res;

import com.bravolor.model.R;

/** String resource ids under the names their users import. */
public final class StringIds {
    // wordtools: NoteManager
    public static final int deleteNoteConfirm = R.string.note_manager_delete_confirm;
    public static final int noteDeleted = R.string.note_manager_deleted;
    public static final int noteSaved = R.string.note_manager_saved;
    public static final int operationFailed = R.string.error_occurs;
    public static final int emptyFieldError = R.string.action_empty_field_error;
    // favorites: FavoriteAdapter
    public static final int deleteConfirmMessage = R.string.favorite_delete_confirm;
}
