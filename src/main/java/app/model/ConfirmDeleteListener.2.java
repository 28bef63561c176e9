package app.model;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener outer;

    ConfirmDeleteListener(DeleteClickListener outer) {
        this.outer = outer;
    }

    /**
     * The row is removed only if deleteItem reports more than 0. Otherwise the list and views stay
     * unchanged.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (outer.adapter.listener.deleteItem(outer.unit.id, outer.unit.kind, true) > 0) {
            outer.adapter.units.remove(outer.unit);
            outer.adapter.notifyItemRemoved(outer.position);
            // Rebinds the rows from the removed position onward, so their numbers and stored
            // positions update.
            outer.adapter.notifyItemRangeChanged(outer.position, outer.adapter.getItemCount());
            outer.adapter.listener.onListChanged();
        }
    }
}
