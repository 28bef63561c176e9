/*
 * Handles the confirming button of the delete dialog opened by DeleteClickListener. It works on
 * the adapter, note and row position that listener captured when the row was bound.
 */
package app.model;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteListener;

    ConfirmDeleteListener(DeleteClickListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int position) {
        // The note leaves the list only when the host's confirmDelete returns true. After that
        // come the row notifications and the count callback.
        if (deleteListener.adapter.listener.confirmDelete(deleteListener.item, true)) {
            deleteListener.adapter.items.remove(deleteListener.item);
            deleteListener.adapter.notifyItemRemoved(deleteListener.position);
            // Rows show position + 1 as their number, so every row from the removed position
            // onward is rebound to renumber.
            deleteListener.adapter.notifyItemRangeChanged(deleteListener.position, deleteListener.adapter.getItemCount());
            deleteListener.adapter.listener.onCountChanged(deleteListener.adapter.getItemCount());
        }

    }
}
