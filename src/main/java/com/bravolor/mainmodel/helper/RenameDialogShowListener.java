package com.bravolor.mainmodel.helper;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.bravolor.model.R;

/**
 * Wires OK of BookmarkAdapter's rename dialog once it is shown: a blank name keeps the dialog
 * open with an error; otherwise the folder takes the new title through the listener, its row is
 * redrawn and the dialog closes. A failed rename restores the old title.
 */
class RenameDialogShowListener implements DialogInterface.OnShowListener {
    final BookmarkAdapter adapter;
    final AlertDialog dialog;
    final EditText input;
    final Bookmark item;
    final int position;

    RenameDialogShowListener(BookmarkAdapter adapter, AlertDialog dialog, EditText input, Bookmark item, int position) {
        this.adapter = adapter;
        this.dialog = dialog;
        this.input = input;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = input.getText().toString().trim();
                if (title.isEmpty()) {
                    input.setError(adapter.context.getString(R.string.bookmark_name_cannot_be_empty));
                    return;
                }
                String oldTitle = item.title;
                item.title = title;
                if (adapter.listener.onRenameBookmark(item))
                    adapter.notifyItemChanged(position);
                else
                    item.title = oldTitle;
                dialog.dismiss();
            }
        });
    }
}
