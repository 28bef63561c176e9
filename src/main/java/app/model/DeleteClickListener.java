/*
 * Click handler for a note row that opens a confirmation dialog before deletion. It keeps the
 * adapter, note and bound position for ConfirmDeleteListener to use.
 */
package app.model;

import android.view.View;

import com.bravolor.mainmodel.helper.Helper;

import res.StringIds;

class DeleteClickListener implements View.OnClickListener {
    final NoteListAdapter adapter;
    final NoteItem item;
    /**
     * Adapter position as it was when the row was bound; ConfirmDeleteListener passes it to the
     * removal notifications.
     */
    final int position;

    DeleteClickListener(NoteListAdapter adapter, NoteItem item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Helper.showConfirmDialog(StringIds.confirmDelete, 0, adapter.context, false, false, new ConfirmDeleteListener(this));
    }
}
