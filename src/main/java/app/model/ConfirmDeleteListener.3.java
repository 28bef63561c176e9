package app.model;

import android.content.DialogInterface;

/**
 * Runs when the delete dialog is confirmed. The note leaves the list only if deleteNote reports a
 * count above 0.
 */
class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener outer;

    ConfirmDeleteListener(DeleteClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (outer.adapter.listener.deleteNote(outer.note.noteId, true) > 0) {
            // Removal matches by noteId through BaseItem.equals.
            outer.adapter.notes.remove(outer.note);
            outer.adapter.notifyItemRemoved(outer.position);
            // Rows after the removed one must rebind so their shown numbers shift down by one.
            outer.adapter.notifyItemRangeChanged(outer.position, outer.adapter.getItemCount());
            outer.adapter.listener.onCountChanged(outer.adapter.getItemCount());
        }
    }
}
