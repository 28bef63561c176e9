/*
 * Click handler that keeps an adapter, a list item and its position. On click it shows a confirm
 * dialog using the adapter's context, and passes this listener to the dialog's callback so the
 * callback can reach all three values.
 */
package app.model;

import android.view.View;

import com.bravolor.mainmodel.helper.Helper;

import res.StringIds;

class DeleteClickListener implements View.OnClickListener {
    final SelectionAdapter adapter;
    final ListItem unit;
    final int position;

    DeleteClickListener(SelectionAdapter adapter, ListItem finalUnit, int finalI) {
        this.adapter = adapter;
        this.unit = finalUnit;
        this.position = finalI;
    }

    @Override
    public void onClick(View view) {
        // The two false flags and the 0 are passed through to Helper.showConfirmDialog unchanged.
        Helper.showConfirmDialog(StringIds.delete_confirmation, 0, adapter.context, false, false, new ConfirmDeleteListener(this));
    }
}
