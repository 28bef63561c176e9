package app.model;

import android.view.View;

import com.bravolor.mainmodel.helper.Helper;

/**
 * Captures the note and its position at bind time and opens a confirmation dialog. Deletion itself
 * happens in ConfirmDeleteListener.
 */
class DeleteClickListener implements View.OnClickListener {
    final FavoriteAdapter adapter;
    final BaseItem note;
    final int position;

    DeleteClickListener(FavoriteAdapter adapter, BaseItem note, int position) {
        this.adapter = adapter;
        this.note = note;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        Helper.showConfirmDialog(
                res.StringIds.deleteConfirmMessage, 0, this.adapter.context, false, false,
                new ConfirmDeleteListener(this));
    }
}
