/*
 * Handles a delete click on a bookmark list entry by opening a confirmation dialog through Helper.
 * It keeps the adapter, entry and position, so the ItemDeleteConfirmedListener, which is given
 * this listener, can act once the user confirms.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.view.View;

import com.bravolor.model.R;

class ItemDeleteClickListener implements View.OnClickListener {
        final DictItem item;
        final int position;
        final BookmarkItemAdapter adapter;

        ItemDeleteClickListener(BookmarkItemAdapter adapter, DictItem item, int position) {
            this.adapter = adapter;
            this.item = item;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            int messageResId = R.string.action_confirmation_dialog_message;
            Context context = adapter.context;
            Helper.promptConfirmationDialog(messageResId, 0
                    , context, false, false, new ItemDeleteConfirmedListener(this));
        }
    }
