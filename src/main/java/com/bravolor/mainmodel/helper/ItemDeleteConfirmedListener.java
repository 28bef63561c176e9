/*
 * Runs when a delete is confirmed in the dialog. It asks the listener to delete by item id and
 * bookmark id. Only a positive result drops the item from the list, notifies the removal and the
 * shifted rows, and refreshes the result layout.
 */
package com.bravolor.mainmodel.helper;

import android.content.DialogInterface;

class ItemDeleteConfirmedListener implements DialogInterface.OnClickListener {
    final ItemDeleteClickListener outer;

    ItemDeleteConfirmedListener(ItemDeleteClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (outer.adapter.listener.onDeleteBookmarkItem(outer.item.id, outer.item.bookmarkItemId, true) > 0) {
            outer.adapter.units.remove(outer.item);
            outer.adapter.notifyItemRemoved(outer.position);
            // Rows after the removed one shift down and their numbers change, so the range from
            // the removed position onward is rebound.
            outer.adapter.notifyItemRangeChanged(outer.position, outer.adapter.getItemCount());
            outer.adapter.listener.updateResultLayout();
        }
    }
}
